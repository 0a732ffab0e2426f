import java.io.DataInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

public final class HttpRangeUrlSource implements DataSource {
	private static final String CRLF = "\r\n";
	private static final String ERR_HTTP_ONLY = "Only Http requests are supported";
	private static final String ERR_OUTPUT = "Can't open Socket for Output";
	private static final String ERR_INPUT = "Can't open Socket for Input";
	private static final String ERR_RESPONSE = "Response Failed";
	private static final String ERR_NULL_RANGE = "Null ByteRange not allowed";
	private static final String STATUS_OK = "200";
	private static final String STATUS_PARTIAL = "206";
	private static final String STATUS_UNAUTHORIZED = "401";
	private static final String GET_RANGE_MARKER = "GetRange";

	private DataInputStream stream;

	private String				file;
	private String				host;
	private String				protocol;
	private int 				port;
	private long 				contentLength;	
	private boolean				useGetRangeQuery = false;

	public HttpRangeUrlSource(URL inURL) throws MalformedURLException {
		int index;

		this.port = inURL.getPort();
		this.file = inURL.getFile();
		this.host = inURL.getHost();
		this.protocol = inURL.getProtocol();

		this.port = (port == -1) ? 80 : port;
		index = file.indexOf('?');

		/* A query starting with the marker already carries parameters. */
		if (index > 0) {
			if (file.startsWith(GET_RANGE_MARKER, index + 1)) {
				useGetRangeQuery = true;
			}
		}
	}
	
	/* PUBLIC */
	
	/**
	 * Nothing to open; each range opens its own connection.
	 */
	public void open()  throws IOException {

		// DUMMY - Not used
	}

	/**
	 * Close the current stream
	 */
	public void close()  throws IOException {
	
		if (stream != null) {
			stream.close();
		}

		stream = null;
	} 

	public long getContentLength() {
		return contentLength;
	}

	public DataInputStream openRange(RangeList list, int index) throws IOException {
		return openRangeUrl(file, list, index);
	}

	/**
	 * Request a url
	 */
	private DataInputStream openRangeUrl( String inQuery, RangeList inRangeList, int index) throws IOException {
		try {

			if(inRangeList == null)
			{
				throw new IOException(ERR_NULL_RANGE);
			}

			/* Pass the byte range as query parameters. */

			String urlString;

			if (useGetRangeQuery) {

				urlString = "http://"+ host + ":" + port + file +
					"&begin=" + inRangeList.getStart( index ) + "&end=" +
					inRangeList.getEnd( index );
			} else {
				urlString = "http://"+ host + ":" + port + file +
					( file.indexOf('?') > 0 ? "&" : "?" ) + "begin=" + inRangeList.getStart( index ) + "&end=" +
					inRangeList.getEnd( index );
			}

			contentLength = inRangeList.getEnd( index ) -
				inRangeList.getStart( index ) + 1;

			URL url = new URL(urlString);
			stream = new DataInputStream(url.openStream());
			return stream;

		} catch( IOException e ) {
			System.out.println("exception!!!\n" + e);
			close( );
			throw e;
		}
	}
	
	/**
	 * Read status code
	 */
	private String readStatusCode(DataInputStream inRaw) throws IOException
	{
		String statusLine;
		StringTokenizer scanner;
		String dummy;
		String responseCode;
		
		/* Read a line into the buffer. */
		statusLine = inRaw.readLine( );
		
		/* Tokenize the first two elements of the status line. */
		scanner = new StringTokenizer(statusLine.trim(), " ");
		
		/* Discard the version. */
		dummy = scanner.nextToken();
		
		/* Load the response code. */
		responseCode = scanner.nextToken();
		return responseCode;
	}

	/**
	 * Read headers
	 */
	public boolean readHeaders(DataInputStream inRaw) throws IOException
	{
		//skip headers for now...
		return true;
	}
}
