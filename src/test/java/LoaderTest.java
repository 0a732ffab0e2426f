/*
 * Runs TileLoader against a local RangeServer that serves the bytes of a pyramid file built by
 * PyramidWriter, and records every range or query the loader asks for. load() starts a new server
 * and loader for each file and waits until the loader stops running. loadTile() requests one tile
 * and waits the same way. The tests then check the recorded requests, the pixels that were decoded
 * and the tile geometry. close() runs after each test, and tests that load a second file call it
 * first themselves, because load() overwrites both fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Canvas;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.beans.Introspector;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

/**
 * TileLoader with its two data sources against RangeServer, and the rules under it: RangeList,
 * PixelBuffer.drawScaled, the error paths. Also the applet's info (J12).
 */
public class LoaderTest
{
	/**
	 * Set by load() and cleared by close(); observer is only the image observer handed to
	 * getTilePixels.
	 */
	private RangeServer server;
	private TileLoader loader;
	private Canvas observer = new Canvas( );

	@After
	public void close( )
	{
		// close() may run twice in one test, mid-test and again as @After, so the null checks and
		// the resets make the second call do nothing.
		if ( loader != null )
			loader.close( );
		if ( server != null )
			server.stop( );
		loader = null;
		server = null;
	}

	private void load( byte[] data, String file, boolean useCgi ) throws Exception
	{
		server = new RangeServer( data );
		loader = new TileLoader( );
		// The flag picks the transport: true sends begin=&end= queries instead of a Range header,
		// as loadsThroughRangeScript shows.
		loader.open( server.url( file ), useCgi );
		waitIdle( );
	}

	private void waitIdle( ) throws InterruptedException
	{
		// Polls for at most 1000 × 10 ms, about 10 s, and returns without failing, so a stalled
		// load shows up in the caller's assertions.
		for ( int i = 0; i < 1000 && loader.isRunning( ); i++ )
			Thread.sleep( 10 );
	}

	private void loadTile( int level, int x, int y ) throws InterruptedException
	{
		assertTrue( loader.requestTile( level, x, y ) );
		loader.startLoading( );
		waitIdle( );
	}

	private void assertColor( int expected, int actual )
	{
		// Compared through near() because JPEG and scaling shift each channel by up to 40.
		assertTrue( Integer.toHexString( expected ) + " expected, was " + Integer.toHexString( actual ),
			PyramidWriter.near( actual, expected ) );
	}

	private void assertQuarters( int[] tile, int width, int height )
	{
		// Tile rows are 64 ints apart whatever the tile's width. For the 62x31 coarsest tile the
		// samples are at row 7, columns 12 and 49, clear of the black borders (about 2.5 px) and
		// of the middle band (about columns 30 to 32).
		assertColor( PyramidWriter.QUARTERS[ 0 ], tile[ height / 4 * 64 + width / 5 ] );
		assertColor( PyramidWriter.QUARTERS[ 1 ], tile[ height / 4 * 64 + width * 4 / 5 ] );
		assertColor( PyramidWriter.QUARTERS[ 2 ], tile[ height * 3 / 4 * 64 + width / 5 ] );
		assertColor( PyramidWriter.QUARTERS[ 3 ], tile[ height * 3 / 4 * 64 + width * 4 / 5 ] );
	}

	/** J3: header, index from 904, coarsest tile, for each offset layout; then a finer tile. */
	@Test
	public void loadsEachVersionByRangeRequests( ) throws Exception
	{
		for ( int version : new int[] { 101, 103, 104, 105 } )
		{
			PyramidWriter file = new PyramidWriter( PyramidWriter.testPicture( ), version );
			load( file.data, "test.pyr", false );
			assertTrue( "version " + version, loader.isComplete( ) );
			// Three requests: the header, the index from 904 to the first tile's offset, then the
			// coarsest level's one tile, which the writer puts last so it runs to the end of the
			// file.
			assertEquals( Arrays.asList( "bytes=0-128", "bytes=904-" + file.levelStart[ 4 ],
				"bytes=" + file.levelStart[ 0 ] + "-" + ( file.data.length - 1 ) ), server.requests );
			assertQuarters( loader.getTilePixels( loader.getTile( 0, 0, 0 ), observer ), 62, 31 );

			// Level 2 is 250x125 in 4x2 tiles, and (3,1) is its last tile; levels are stored
			// finest first, so that tile ends just before level 1 begins.
			loadTile( 2, 3, 1 );
			assertTrue( ( ( String )server.requests.get( 3 ) ).endsWith( "-" + ( file.levelStart[ 1 ] - 1 ) ) );
			int[] pixels = loader.getTilePixels( loader.getTile( 2, 3, 1 ), observer );
			// Tile pixel (30,30) is (222,94) on level 2, which is (888,376) at full size, in the
			// yellow quarter; (50,30) maps to x 968, in the right border.
			assertColor( PyramidWriter.QUARTERS[ 3 ], pixels[ 30 * 64 + 30 ] );
			assertColor( 0, pixels[ 30 * 64 + 50 ] );
			close( );
		}
	}

	/** J4: the range script's queries, in both forms. */
	@Test
	public void loadsThroughRangeScript( ) throws Exception
	{
		byte[] data = new PyramidWriter( PyramidWriter.testPicture( ), 105 ).data;
		load( data, "test.pyr", true );
		assertTrue( loader.isComplete( ) );
		assertEquals( "begin=0&end=128", server.requests.get( 0 ) );
		assertQuarters( loader.getTilePixels( loader.getTile( 0, 0, 0 ), observer ), 62, 31 );
		close( );

		// With a query already in the URL, the range parameters are appended after it with "&".
		// The end offset depends on the file, so its digits are stripped before comparing.
		load( data, "test.pyr?GetRange", true );
		assertTrue( loader.isComplete( ) );
		assertEquals( "GetRange&begin=904&end=", ( ( String )server.requests.get( 1 ) ).replaceAll( "\\d+$", "" ) );
	}

	@Test
	public void geometryOfLevelsAndEdgeTiles( ) throws Exception
	{
		load( new PyramidWriter( PyramidWriter.testPicture( ), 105 ).data, "test.pyr", false );
		assertEquals( 5, loader.getLevelCount( ) );
		// Columns: level width, level height, tile columns, tile rows, then the size of the edge
		// tiles. For 1000 wide, 16 columns leave 1000 - 15×64 = 40 for the last column.
		int[][] expected = { { 62, 31, 1, 1, 62, 31 }, { 125, 62, 2, 1, 61, 62 }, { 250, 125, 4, 2, 58, 61 },
			{ 500, 250, 8, 4, 52, 58 }, { 1000, 500, 16, 8, 40, 52 } };
		for ( int level = 0; level < 5; level++ )
		{
			assertEquals( expected[ level ][ 0 ], loader.getLevelWidth( level ) );
			assertEquals( expected[ level ][ 1 ], loader.getLevelHeight( level ) );
			assertEquals( expected[ level ][ 2 ], loader.getLevelTileColumns( level ) );
			assertEquals( expected[ level ][ 3 ], loader.getLevelTileRows( level ) );
			assertEquals( expected[ level ][ 4 ], loader.getTileWidth( level ) );
			assertEquals( expected[ level ][ 5 ], loader.getTileHeight( level ) );
		}
	}

	/** J6: a coarser loaded tile stands in until the level's own tile is loaded. */
	@Test
	public void bestTileFallsBackToCoarserLoadedTile( ) throws Exception
	{
		load( new PyramidWriter( PyramidWriter.testPicture( ), 104 ).data, "test.pyr", false );
		// Tile (15,7) of level 4 starts at (960,448); shifted right by 3 that is (120,56), which
		// falls in tile (1,0) of level 1, row-major index 1.
		assertEquals( 0, loader.getBestTile( 4, 15, 7 ).level );
		loadTile( 1, 1, 0 );
		TileEntry tile = loader.getBestTile( 4, 15, 7 );
		assertEquals( 1, tile.level );
		assertEquals( 1, tile.index );
		loadTile( 4, 15, 7 );
		assertEquals( 4, loader.getBestTile( 4, 15, 7 ).level );
		close( );

		/* 257 wide: the last column of level 2 has no tile one level coarser. */
		load( new PyramidWriter( new BufferedImage( 257, 128, BufferedImage.TYPE_INT_RGB ), 105 ).data, "test.pyr", false );
		assertEquals( 0, loader.getBestTile( 2, 4, 0 ).level );
		loadTile( 2, 4, 0 );
		assertEquals( 2, loader.getBestTile( 2, 4, 0 ).level );
	}

	@Test
	public void badFilesStopTheLoad( ) throws Exception
	{
		PyramidWriter file = new PyramidWriter( PyramidWriter.testPicture( ), 104 );
		byte[] negative = file.data.clone( );
		// Offset 124 follows the version, 104 bytes of padding, the extra length and the level
		// count; it holds the tile count.
		ByteBuffer.wrap( negative ).putInt( 124, -1 );
		byte[] tooLong = file.data.clone( );
		// In version 104 sharedAt points past the short tile sizes, at the shared JPEG table
		// length.
		ByteBuffer.wrap( tooLong ).putInt( file.sharedAt, 16001 );
		// Errors are read from System.err. The finally restores it even when an assertion inside
		// fails, and the texts are checked only after the restore.
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream( );
		System.setErr( new PrintStream( printed, true ) );
		try
		{
			load( negative, "test.pyr", false );
			assertFalse( loader.isComplete( ) );
			close( );
			load( tooLong, "test.pyr", false );
			assertFalse( loader.isComplete( ) );
		}
		finally
		{
			System.setErr( err );
		}
		assertTrue( printed.toString( ).contains( "Invalid tile count: -1" ) );
		assertTrue( printed.toString( ).contains( "Invalid shared data length: 16001" ) );
	}

	@Test
	public void socketSourceStatusAnswers( ) throws Exception
	{
		server = new RangeServer( new byte[ 10 ] );
		RangeList list = new RangeList( );
		list.addChunk( 0, 9, null );
		HttpSocketSource source = new HttpSocketSource( server.url( "test.pyr" ) );
		// A non-zero status makes the server answer every request with that code and no body. Here
		// 401 yields null, while 404 throws.
		server.status = 401;
		source.open( );
		assertNull( source.openRange( list, 0 ) );
		server.status = 404;
		source.open( );
		try
		{
			source.openRange( list, 0 );
			fail( "404 accepted" );
		}
		catch ( IOException e )
		{
			assertEquals( "Response Failed", e.getMessage( ) );
		}
	}

	@Test
	public void rangeListJoinsAdjoiningChunks( )
	{
		RangeList list = new RangeList( );
		TileEntry[] chunks = { new TileEntry( ), new TileEntry( ), new TileEntry( ), new TileEntry( ), new TileEntry( ) };
		list.addChunk( 100, 199, chunks[ 0 ] );
		list.addChunk( 200, 299, chunks[ 1 ] );
		list.addChunk( 50, 99, chunks[ 2 ] );
		list.addChunk( 301, 400, chunks[ 3 ] );
		// The one-byte chunk at 300 extends the first range to 300 but does not join it to the
		// range starting at 301, so two ranges remain. Their chunks are kept in byte order.
		list.addChunk( 300, 300, chunks[ 4 ] );
		assertEquals( 2, list.size( ) );
		assertEquals( 50, list.getStart( 0 ) );
		assertEquals( 300, list.getEnd( 0 ) );
		assertEquals( Arrays.asList( chunks[ 2 ], chunks[ 0 ], chunks[ 1 ], chunks[ 4 ] ), list.getChunks( 0 ) );
		assertEquals( 301, list.getStart( 1 ) );
	}

	@Test
	public void drawScaledCopiesScalesAndAverages( )
	{
		/* Red grows 0x10 a column and blue 0x10 a row. */
		int[] src = new int[ 64 * 64 ];
		for ( int i = 0; i < src.length; i++ )
			src[ i ] = 0xFF000000 | ( i % 64 ) << 20 | ( i / 64 ) << 4;
		PixelBuffer buffer = new PixelBuffer( 8, 4 );

		// The first rectangle is the area in the buffer and the second the area in src, whose rows
		// are 64 apart; equal sizes copy, here shifted by one column.
		buffer.drawScaled( src, new Rectangle( 0, 0, 4, 1 ), new Rectangle( 1, 0, 4, 1 ) );
		assertEquals( src[ 1 ], buffer.pixels[ 0 ] );
		assertEquals( src[ 4 ], buffer.pixels[ 3 ] );

		/* Twice as large: the pixels between two source pixels are their average. */
		buffer.drawScaled( src, new Rectangle( 0, 0, 8, 4 ), new Rectangle( 0, 0, 4, 2 ) );
		assertEquals( src[ 0 ], buffer.pixels[ 0 ] );
		// Halfway between src[0] (red 0x00) and src[1] (red 0x10) gives red 0x08. Row 1 likewise
		// averages src[0] with src[64] for blue 0x08.
		assertEquals( 0xFF080000, buffer.pixels[ 1 ] );
		assertEquals( src[ 1 ], buffer.pixels[ 2 ] );
		assertEquals( 0xFF000008, buffer.pixels[ 8 ] );
		assertEquals( src[ 64 ], buffer.pixels[ 16 ] );

		/* Half size, starting left of the buffer: the columns outside it are skipped. */
		buffer.drawScaled( src, new Rectangle( -2, 0, 4, 1 ), new Rectangle( 0, 0, 8, 1 ) );
		// Buffer column k takes source column 2×(k+2), so columns -2 and -1 are dropped and column
		// 0 gets src[4].
		assertEquals( src[ 4 ], buffer.pixels[ 0 ] );
		assertEquals( src[ 6 ], buffer.pixels[ 1 ] );
	}

	/** J12 */
	@Test
	public void appletInfoAndBeanInfo( ) throws Exception
	{
		assertEquals( ZoomPanel.APP_TITLE + "\r\n" + ZoomPanel.COPYRIGHT_TEXT, new ZImageApplet( ).getAppletInfo( ) );
		// The bean class of the bean info resolved for ZImageApplet must be ZImageApplet itself.
		assertEquals( ZImageApplet.class, Introspector.getBeanInfo( ZImageApplet.class ).getBeanDescriptor( ).getBeanClass( ) );
	}
}
