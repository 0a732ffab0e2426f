/**
 * This is class used to access byte range data.
 */
class ByteRange
{
	/**
	 * Package Variables.
	 */
	long start = 0L;
	long end = 0L;
	
	
	/**
	 * Constructors.
	 * @param	start The start index.
	 * @param	finish The end index.
	 */
	ByteRange( long start, long finish )
	{
		this.start = start;
		this.end = finish;
	}
}
