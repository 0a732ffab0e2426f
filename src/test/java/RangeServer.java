import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: an HTTP server on this machine that serves one file's bytes at every path, by
 * "Range: bytes=a-b" (206) or by a query holding begin=a&end=b (200), and records each request's
 * range or query.
 */
class RangeServer implements HttpHandler
{
	private static final Pattern RANGE = Pattern.compile( "(?:bytes=|begin=)(\\d+)(?:-|&end=)(\\d+)" );

	final List requests = Collections.synchronizedList( new Vector( ) );
	byte[] data;
	int status = 0;					/* When set, every request is answered with this status. */
	int delayAfter = -1;			/* When set, requests after this many wait delay ms. */
	int delay = 0;
	private HttpServer server;

	RangeServer( byte[] data ) throws IOException
	{
		this.data = data;
		server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		server.createContext( "/", this );
		server.start( );
	}

	URL url( String file ) throws IOException
	{
		return new URL( "http://127.0.0.1:" + server.getAddress( ).getPort( ) + "/" + file );
	}

	void stop( )
	{
		server.stop( 0 );
	}

	public void handle( HttpExchange exchange ) throws IOException
	{
		String range = exchange.getRequestHeaders( ).getFirst( "Range" );
		String asked = range != null ? range : exchange.getRequestURI( ).getQuery( );
		requests.add( asked );
		if ( delayAfter >= 0 && requests.size( ) > delayAfter )
		{
			try { Thread.sleep( delay ); } catch ( InterruptedException e ) { }
		}
		if ( status != 0 )
		{
			exchange.sendResponseHeaders( status, -1 );
			exchange.close( );
			return;
		}
		byte[] body = data;
		int code = 200;
		Matcher m = RANGE.matcher( asked == null ? "" : asked );
		if ( m.find( ) )
		{
			body = Arrays.copyOfRange( data, Integer.parseInt( m.group( 1 ) ), Integer.parseInt( m.group( 2 ) ) + 1 );
			code = range != null ? 206 : 200;
		}
		exchange.sendResponseHeaders( code, body.length );
		OutputStream out = exchange.getResponseBody( );
		out.write( body );
		out.close( );
	}
}
