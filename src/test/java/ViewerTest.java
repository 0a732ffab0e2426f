import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A real ZImageApplet in a 400x300 Frame, with the test as its host: an AppletStub and an
 * AppletContext give the parameters and the document base, and record showDocument. init() and
 * start() are called after the frame is shown. What the applet shows is read from the screen with
 * Robot; keys, drags and clicks are posted to the panel. The test picture (1000x500) fits at
 * 400x200, 50 pixels down, so its middle band is 16 pixels wide; at 100% it is 40.
 */
public class ViewerTest
{
	private static final int MAGENTA = 0xFF00FF;
	private static final int WHITE = 0xFFFFFF;
	private static PyramidWriter file;

	private final Map params = new HashMap( );
	private final List shown = new Vector( );
	private RangeServer server;
	private Frame frame;
	private ZImageApplet applet;
	private Robot robot;

	@BeforeClass
	public static void writeFile( ) throws Exception
	{
		file = new PyramidWriter( PyramidWriter.testPicture( ), 105 );
	}

	@Before
	public void host( ) throws Exception
	{
		server = new RangeServer( file.data );
		robot = new Robot( );
		params.put( "file", "test.pyr" );
		params.put( "backColor", "#FF00FF" );
		URL base = server.url( "page.html" );
		AppletContext context = ( AppletContext )Proxy.newProxyInstance( getClass( ).getClassLoader( ),
			new Class[] { AppletContext.class }, ( proxy, method, args ) ->
			{
				if ( method.getName( ).equals( "showDocument" ) )
					shown.add( args[ 0 ] + " " + args[ 1 ] );
				return null;
			} );
		AppletStub stub = ( AppletStub )Proxy.newProxyInstance( getClass( ).getClassLoader( ),
			new Class[] { AppletStub.class }, ( proxy, method, args ) ->
			{
				switch ( method.getName( ) )
				{
					case "getParameter": return params.get( args[ 0 ] );
					case "getAppletContext": return context;
					case "isActive": return true;
					default: return base;
				}
			} );
		applet = new ZImageApplet( );
		applet.setStub( stub );
		frame = new Frame( );
		frame.setUndecorated( true );
		frame.add( applet );
		frame.setBounds( 0, 0, 400, 300 );
	}

	@After
	public void close( )
	{
		applet.stop( );
		frame.dispose( );
		server.stop( );
	}

	/** As a host does: init() and start() once the frame is shown. */
	private void launch( )
	{
		frame.setVisible( true );
		applet.init( );
		applet.start( );
	}

	private void start( ) throws Exception
	{
		launch( );
		waitFor( 100, 100, PyramidWriter.QUARTERS[ 0 ] );
	}

	private Component panel( )
	{
		return applet.getComponent( 0 );
	}

	private void post( int id, int x, int y, int key, int modifiers )
	{
		panel( ).postEvent( new Event( panel( ), System.currentTimeMillis( ), id, x, y, key, modifiers ) );
	}

	private void holdKey( int key, int millis ) throws InterruptedException
	{
		post( Event.KEY_PRESS, 0, 0, key, 0 );
		Thread.sleep( millis );
		post( Event.KEY_RELEASE, 0, 0, key, 0 );
	}

	private void click( int x, int y )
	{
		post( Event.MOUSE_DOWN, x, y, 0, 0 );
		post( Event.MOUSE_UP, x, y, 0, 0 );
	}

	private void drag( int fromX, int toX ) throws InterruptedException
	{
		post( Event.MOUSE_DOWN, fromX, 150, 0, 0 );
		post( Event.MOUSE_DRAG, toX, 150, 0, 0 );
		Thread.sleep( 300 );
		post( Event.MOUSE_UP, toX, 150, 0, 0 );
	}

	private BufferedImage shot( )
	{
		return robot.createScreenCapture( new Rectangle( applet.getLocationOnScreen( ), applet.getSize( ) ) );
	}

	private static void assertColor( BufferedImage shot, int x, int y, int expected )
	{
		int color = shot.getRGB( x, y );
		assertTrue( x + "," + y + ": " + Integer.toHexString( color ), PyramidWriter.near( color, expected ) );
	}

	private void waitFor( int x, int y, int color ) throws InterruptedException
	{
		for ( int i = 0; i < 100 && !PyramidWriter.near( shot( ).getRGB( x, y ), color ); i++ )
			Thread.sleep( 100 );
		assertColor( shot( ), x, y, color );
	}

	/** Waits until two captures 200 ms apart are the same: the tiles are loaded and drawn. */
	private BufferedImage settled( ) throws InterruptedException
	{
		int[] last = null;
		for ( int i = 0; i < 50; i++ )
		{
			Thread.sleep( 200 );
			BufferedImage shot = shot( );
			int[] pixels = shot.getRGB( 0, 0, 400, 300, null, 0, 400 );
			if ( Arrays.equals( last, pixels ) )
				return shot;
			last = pixels;
		}
		fail( "the view keeps changing" );
		return null;
	}

	/** Rows of column 100 that show the picture rather than the background. */
	private int imageHeight( int background ) throws InterruptedException
	{
		BufferedImage shot = settled( );
		int rows = 0;
		for ( int y = 0; y < 300; y++ )
			rows += PyramidWriter.near( shot.getRGB( 100, y ), background ) ? 0 : 1;
		return rows;
	}

	/** Dark pixels of row 120 between columns 100 and 300: the width of the middle band. */
	private int bandWidth( ) throws InterruptedException
	{
		BufferedImage shot = settled( );
		int dark = 0;
		for ( int x = 100; x < 300; x++ )
			dark += PyramidWriter.near( shot.getRGB( x, 120 ), 0 ) ? 1 : 0;
		return dark;
	}

	private static int resourceColor( String name ) throws Exception
	{
		return ImageIO.read( ZoomPanel.class.getResource( name ) ).getRGB( 10, 10 );
	}

	/** J1, J5: the parameters are read, and the picture is fitted and centred on backColor. */
	@Test
	public void startFitsPictureOnBackColor( ) throws Exception
	{
		params.put( "maxZoom", "200" );
		start( );
		BufferedImage shot = settled( );
		assertEquals( new Dimension( 400, 300 ), panel( ).getSize( ) );
		assertColor( shot, 200, 20, MAGENTA );
		assertColor( shot, 200, 280, MAGENTA );
		assertColor( shot, 300, 100, PyramidWriter.QUARTERS[ 1 ] );
		assertColor( shot, 100, 200, PyramidWriter.QUARTERS[ 2 ] );
		assertColor( shot, 300, 200, PyramidWriter.QUARTERS[ 3 ] );
		assertEquals( 200, imageHeight( MAGENTA ), 1 );
		assertEquals( 16, bandWidth( ), 2 );
		/* A 400 pixel view draws from the 500 pixel level. */
		assertTrue( server.requests.contains( "bytes=" + file.levelStart[ 3 ] + "-" + ( file.levelStart[ 2 ] - 1 ) ) );

		holdKey( 'a', 3000 );
		assertEquals( 80, bandWidth( ), 4 );
	}

	/** J2 */
	@Test
	public void splashStaysWithoutFile( ) throws Exception
	{
		params.remove( "file" );
		launch( );
		waitFor( 200, 150, resourceColor( "splash.gif" ) );
		Thread.sleep( 1000 );
		assertColor( shot( ), 200, 150, resourceColor( "splash.gif" ) );
	}

	/** J6: coarser tiles stand in until the visible tiles of the level arrive in one span. */
	@Test
	public void refineLoadsVisibleTilesInOneSpan( ) throws Exception
	{
		server.delayAfter = 3;
		server.delay = 1500;
		start( );
		for ( int i = 0; i < 50 && server.requests.size( ) < 4; i++ )
			Thread.sleep( 20 );
		int[] coarse = shot( ).getRGB( 0, 0, 400, 300, null, 0, 400 );
		BufferedImage shot = settled( );
		assertFalse( Arrays.equals( coarse, shot.getRGB( 0, 0, 400, 300, null, 0, 400 ) ) );
		assertColor( shot, 300, 200, PyramidWriter.QUARTERS[ 3 ] );
		assertEquals( "bytes=" + file.levelStart[ 3 ] + "-" + ( file.levelStart[ 2 ] - 1 ), server.requests.get( 3 ) );
		assertEquals( 4, server.requests.size( ) );
	}

	/** J7, with the fall-backs for a bad backColor and a missing maxZoom. */
	@Test
	public void keysZoomBetweenFittedSizeAndMaxZoom( ) throws Exception
	{
		params.put( "backColor", "orange" );
		start( );
		assertColor( settled( ), 200, 20, WHITE );
		holdKey( 'a', 2000 );
		assertEquals( 40, bandWidth( ), 3 );
		holdKey( Event.ESCAPE, 50 );
		assertEquals( 16, bandWidth( ), 2 );
		holdKey( 'z', 1000 );
		assertEquals( 200, imageHeight( WHITE ), 1 );
	}

	/** J8, with the default zoomSpeed of 4% a step. */
	@Test
	public void modifierKeysZoomOneStep( ) throws Exception
	{
		params.put( "isnetscape6mac", "1" );
		start( );
		post( Event.MOUSE_MOVE, 10, 10, 0, Event.SHIFT_MASK );
		assertEquals( 208, imageHeight( MAGENTA ), 1 );
		post( Event.MOUSE_MOVE, 10, 10, 0, Event.CTRL_MASK );
		assertEquals( 200, imageHeight( MAGENTA ), 1 );
	}

	/** J9 */
	@Test
	public void dragPansWithinTheEdges( ) throws Exception
	{
		start( );
		holdKey( 'a', 2000 );
		drag( 200, 260 );
		BufferedImage shot = settled( );
		assertColor( shot, 260, 120, 0 );
		assertColor( shot, 200, 120, PyramidWriter.QUARTERS[ 0 ] );
		drag( 100, 2100 );
		shot = settled( );
		assertColor( shot, 20, 120, 0 );
		assertColor( shot, 60, 120, PyramidWriter.QUARTERS[ 0 ] );
		drag( 300, -2000 );
		shot = settled( );
		assertColor( shot, 380, 120, 0 );
		assertColor( shot, 340, 120, PyramidWriter.QUARTERS[ 1 ] );
	}

	/** J10 */
	@Test
	public void logoClickShowsInfoPage( ) throws Exception
	{
		params.put( "infoPage", "http://info.example/about" );
		start( );
		assertColor( settled( ), 356, 284, resourceColor( "logo.gif" ) );
		click( 200, 150 );
		click( 356, 284 );
		assertEquals( Collections.singletonList( "http://info.example/about _new" ), shown );
	}

	/** J11: stop ends the render loop; start builds a new panel that loads again. */
	@Test
	public void stopThenStartLoadsAgain( ) throws Exception
	{
		start( );
		int[] before = settled( ).getRGB( 0, 0, 400, 300, null, 0, 400 );
		Component stopped = panel( );
		applet.stop( );
		holdKey( 'a', 500 );
		assertTrue( Arrays.equals( before, shot( ).getRGB( 0, 0, 400, 300, null, 0, 400 ) ) );

		/* The stopped panel itself, made smaller, starts again: fitted anew at 300x150, 25 down. */
		stopped.setSize( 300, 200 );
		( ( ZoomPanel )stopped ).startViewer( );
		waitFor( 60, 40, PyramidWriter.QUARTERS[ 0 ] );
		( ( ZoomPanel )stopped ).stopViewer( );

		server.requests.clear( );
		applet.start( );
		assertNotSame( stopped, panel( ) );
		waitFor( 100, 100, PyramidWriter.QUARTERS[ 0 ] );
		assertEquals( "bytes=0-128", server.requests.get( 0 ) );
		click( 356, 284 );
		assertEquals( Collections.singletonList( ZoomPanel.LOGO_URL + " _new" ), shown );
	}
}
