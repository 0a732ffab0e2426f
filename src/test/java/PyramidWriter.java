import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;
import javax.imageio.ImageIO;

/**
 * Test helper: writes an image as the tiled pyramid file that TileLoader reads, with 64x64 JPEG
 * tiles, finest level first. Versions 101 (int end offsets), 103 (short tile sizes), 104 (short
 * sizes, then the shared JPEG tables) and 105 (shared tables, then long end offsets).
 * Run with a file name, it writes the sample picture.
 */
class PyramidWriter
{
	byte[] data;					/* The whole file. */
	int[] levelStart;				/* File offset of each level's first tile, coarsest level first. */
	int sharedAt;					/* File offset of the shared data length (104 and later). */

	/** The colours of the test picture's quarters: top left, top right, bottom left, bottom right. */
	static final int[] QUARTERS = { 0xDC1E1E, 0x1EB41E, 0x1E1EDC, 0xE6E61E };

	PyramidWriter( BufferedImage image, int version ) throws IOException
	{
		int levels = 1;
		for ( int w = image.getWidth( ), h = image.getHeight( ); w > 64 || h > 64; w /= 2, h /= 2 )
			levels++;

		Vector tiles = new Vector( );
		int[] tileCounts = new int[ levels ];
		for ( int level = levels - 1; level >= 0; level-- )
		{
			int w = image.getWidth( ) >> ( levels - 1 - level );
			int h = image.getHeight( ) >> ( levels - 1 - level );
			for ( int y = 0; y < h; y += 64 )
			{
				for ( int x = 0; x < w; x += 64 )
				{
					BufferedImage tile = new BufferedImage( 64, 64, BufferedImage.TYPE_INT_RGB );
					Graphics2D g = tile.createGraphics( );
					g.drawImage( image, -x, -y, w - x, h - y, 0, 0, image.getWidth( ), image.getHeight( ), null );
					g.dispose( );
					ByteArrayOutputStream jpeg = new ByteArrayOutputStream( );
					ImageIO.write( tile, "jpg", jpeg );
					tiles.addElement( jpeg.toByteArray( ) );
					tileCounts[ level ]++;
				}
			}
		}

		/* The JPEG tables before the frame marker are the same in every tile. */
		byte[] shared = new byte[ 0 ];
		if ( version >= 104 )
		{
			byte[] first = ( byte[] )tiles.elementAt( 0 );
			int frame = 2;
			while ( ( first[ frame ] & 0xFF ) != 0xFF || ( first[ frame + 1 ] & 0xFF ) != 0xC0 )
				frame++;
			shared = Arrays.copyOf( first, frame );
			for ( int i = 0; i < tiles.size( ); i++ )
			{
				byte[] tile = ( byte[] )tiles.elementAt( i );
				tiles.setElementAt( Arrays.copyOfRange( tile, frame, tile.length ), i );
			}
		}
		int extra = version >= 104 ? 8 + shared.length : 0;
		int offsetSize = version == 101 ? 4 : version <= 104 ? 2 : 8;
		int dataOffset = 904 + levels * ( 136 + 20 ) + tiles.size( ) * offsetSize + extra;

		ByteArrayOutputStream bytes = new ByteArrayOutputStream( );
		DataOutputStream out = new DataOutputStream( bytes );
		out.writeInt( 0 );
		out.writeInt( 0 );
		out.writeInt( version );
		out.write( new byte[ 104 ] );
		out.writeInt( extra );
		out.writeInt( levels );
		out.writeInt( tiles.size( ) );
		out.write( new byte[ 904 - 128 + levels * 136 ] );
		for ( int level = 0; level < levels; level++ )
		{
			out.write( new byte[ 12 ] );
			out.writeInt( image.getWidth( ) >> ( levels - 1 - level ) );
			out.writeInt( image.getHeight( ) >> ( levels - 1 - level ) );
		}
		if ( version >= 105 )
			writeShared( out, shared );
		long end = dataOffset;
		for ( int i = 0; i < tiles.size( ); i++ )
		{
			int size = ( ( byte[] )tiles.elementAt( i ) ).length;
			end += size;
			if ( version == 101 )
				out.writeInt( ( int )end );
			else if ( version <= 104 )
				out.writeShort( size );
			else
				out.writeLong( end );
		}
		if ( version == 104 )
			writeShared( out, shared );

		levelStart = new int[ levels ];
		for ( int level = levels - 1, i = 0; level >= 0; level-- )
		{
			levelStart[ level ] = out.size( );
			for ( int n = 0; n < tileCounts[ level ]; n++ )
				out.write( ( byte[] )tiles.elementAt( i++ ) );
		}
		data = bytes.toByteArray( );
	}

	/** Whether two colours are within 40 a channel: JPEG and scaling shift colours a little. */
	static boolean near( int color, int expected )
	{
		for ( int shift = 0; shift < 24; shift += 8 )
		{
			if ( Math.abs( ( color >> shift & 0xFF ) - ( expected >> shift & 0xFF ) ) > 40 )
				return false;
		}
		return true;
	}

	private void writeShared( DataOutputStream out, byte[] shared ) throws IOException
	{
		out.writeInt( 1 );
		sharedAt = out.size( );
		out.writeInt( shared.length );
		out.write( shared );
	}

	/**
	 * The tests' picture: 1000x500, red, green, blue and yellow quarters, a black border 40 pixels
	 * wide at the left and right edges, and a black band 40 pixels wide down the middle.
	 */
	static BufferedImage testPicture( )
	{
		BufferedImage image = new BufferedImage( 1000, 500, BufferedImage.TYPE_INT_RGB );
		Graphics2D g = image.createGraphics( );
		for ( int i = 0; i < 4; i++ )
		{
			g.setColor( new Color( QUARTERS[ i ] ) );
			g.fillRect( i % 2 * 500, i / 2 * 250, 500, 250 );
		}
		g.setColor( Color.black );
		g.fillRect( 0, 0, 40, 500 );
		g.fillRect( 960, 0, 40, 500 );
		g.fillRect( 480, 0, 40, 500 );
		return image;
	}

	/**
	 * The sample: 800x360, a grid of coloured cells with a dark frame and a cross at its centre,
	 * so where each part of the picture lies can be seen.
	 */
	public static void main( String[] args ) throws IOException
	{
		BufferedImage image = new BufferedImage( 800, 360, BufferedImage.TYPE_INT_RGB );
		Graphics2D g = image.createGraphics( );
		for ( int x = 0; x < 8; x++ )
		{
			for ( int y = 0; y < 4; y++ )
			{
				g.setColor( Color.getHSBColor( x / 8f, 0.3f + y * 0.2f, 0.95f ) );
				g.fillRect( x * 100, y * 90, 100, 90 );
			}
		}
		g.setColor( Color.darkGray );
		g.fillRect( 395, 0, 10, 360 );
		g.fillRect( 0, 175, 800, 10 );
		for ( int i = 0; i < 6; i++ )
			g.drawRect( i, i, 799 - 2 * i, 359 - 2 * i );
		FileOutputStream file = new FileOutputStream( args[ 0 ] );
		file.write( new PyramidWriter( image, 105 ).data );
		file.close( );
	}
}
