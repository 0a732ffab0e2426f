/**
 * This is class used to access simple tile data.
 */
class TileEntry
{
	/**
	 * Public Member Constants.
	 */
	public static final byte STATE_EMPTY = 0;
	public static final byte STATE_QUEUED = 1;
	public static final byte STATE_LOADED = 2;
	public static final byte STATE_DECODED = 3;
	
	/**
	 * Public Member Variables.
	 */
	public byte state = STATE_EMPTY;			// One of four possible states.
	public byte level = 0;						// Level of the image.
	public int index = 0;						// Index of the tile within its level.
	public long offset = 0;						// Byte offset just past the tile data.
	public byte[] data = null;					// Raw tile data.
}
