import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

public final class HttpSocketSource implements DataSource {
	private static final String CRLF = "\r\n";
	private static final String ERR_HTTP_ONLY = "Only Http requests are supported";
	private static final String ERR_OUTPUT = "Can't open Socket for Output";
	private static final String ERR_INPUT = "Can't open Socket for Input";
	private static final String ERR_RESPONSE = "Response Failed";
	private static final String ERR_NULL_RANGE = "Null ByteRange not allowed";
	private static final String STATUS_OK = "200";
	private static final String STATUS_PARTIAL = "206";
	private static final String STATUS_UNAUTHORIZED = "401";

	private URL					url;
	private String				file;
	private InetAddress			address;
	private int 				port;
	private Socket				socket; 
	private long 				contentLength;	

	public HttpSocketSource(URL inURL) throws MalformedURLException {
		this.url	= inURL;
		this.socket = null;
		
		this.port = this.url.getPort();
		this.file = this.url.getFile();
		this.port = (port == -1) ? 80 : port;
		
		try
		{
			this.address = InetAddress.getByName(url.getHost());
		}
		catch( UnknownHostException exception )
		{
			/* The host could not be resolved. */
			throw new MalformedURLException(ERR_HTTP_ONLY);
		}
	}
	
	/* PUBLIC */
	
	/**
	 * Open socket
	 */

	public void open()  throws IOException {

		this.socket = new Socket(address, port);
	}

	/**
	 * Close socket
	 */
	public void close()  throws IOException{
		if (socket != null)
		{
			socket.close();
		}
		socket = null;
	} 

	public long getContentLength() {
		return contentLength;
	}

	public DataInputStream openRange(RangeList list, int index) throws IOException {
		return requestRange(file, list, index);
	}

	/**
	 * Request a url
	 */
	private DataInputStream requestRange(String inQuery, RangeList inRangeList, int index) throws IOException {
		try {
			DataOutputStream outStream = null;
			DataInputStream inStream = null;
			String hostName;
	    String statusCode;
	    
			if(inRangeList == null)
			{
				throw new IOException(ERR_NULL_RANGE);
			}
			
			/* Create the output stream. */
			outStream = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			
			/* Check for valid response. */
			if(outStream == null)
			{
				throw new IOException(ERR_OUTPUT);
			}	
			
			hostName = "HOST: ";
			hostName += address.getHostName();
			
			outStream.writeBytes("GET ");
			
			outStream.writeBytes(inQuery);
			outStream.writeBytes(" HTTP/1.1");
			outStream.writeBytes(CRLF);
			outStream.writeBytes(hostName);
			outStream.writeBytes(CRLF);
			
			/* Handle a ByteRange handling here. */
			if ( ( inRangeList != null ) && ( inRangeList.size() > 0 ) )
			{
				String rangeString = "Range: bytes=";
				rangeString += inRangeList.getStart( index );
				rangeString += "-";
				rangeString += inRangeList.getEnd( index );
				outStream.writeBytes(rangeString + CRLF);
			}
			
			outStream.writeBytes(CRLF);
			outStream.flush();
			
			
			/* Create the input stream. */
			inStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			if( inStream == null )
			{
				throw new IOException( ERR_INPUT );
			}
			
			/* Determine the response code. */	
			statusCode = readStatusCode( inStream );
			if( STATUS_OK.equals( statusCode ) )
			{
				readHeaders( inStream );
			}
			else if( STATUS_PARTIAL.equals( statusCode ) )
			{
			}
			else if( STATUS_UNAUTHORIZED.equals( statusCode ) )
			{
				close( );
				return null;
			}
			else
			{
				throw new IOException( ERR_RESPONSE );
			}
			return inStream;
		}
		catch( IOException exception ) {
			close();
			throw exception;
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
		if( statusLine == null )
		{
			throw new IOException( ERR_RESPONSE );
		}
		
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
		String headerLine;
		StringTokenizer scanner;
		String bytesString;
		boolean done;
		boolean result;
		
		/* Read a line into the buffer. */
		headerLine = inRaw.readLine( );
		done = false;
		result = true;
		
		do
		{
			/* The connection closed before the blank line that ends the headers. */
			if( headerLine == null )
			{
				throw new IOException( ERR_RESPONSE );
			}
			/* Test for the content length, and keep it if provided. */
			if( headerLine.startsWith( "Content-Length:" ) )
			{
				/* Tokenize the header values. */
				scanner = new StringTokenizer( headerLine, " " );
				
				/* Discard the identifier. */
				bytesString = scanner.nextToken( );
				bytesString = scanner.nextToken( );
				
				/* Hang onto the size. */
				contentLength = Long.valueOf(bytesString).longValue();
			}
			if ( headerLine.startsWith ( "Content-Range:" ) )
			{
					result = true;
			}
			if( headerLine.length( ) == 0 )
			{
				done = true;
			}
			else
			{
				headerLine = inRaw.readLine( );
			}
		} while( !done );
		
		/* All contents of the header have been read. */
		return result;
	}
}
