import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/*
	This class is responsible for reading tile data into the decoder.
*/
class TileLoader implements Runnable
{

	/**
	 * Version number constants.
	 */
	private static final int ERR_VERSION = 0;
	private static final int VER_101 = 101;
	private static final int VER_104 = 104;
		
	private boolean	loaded = false;
	private boolean	initialized = false;
	private int		extraHeaderSize = 0;
	private byte[]	sharedBuffer = new byte[ 16000 ];
	private int		sharedLength = 0;
	
	/* Miscellaneous constants. */
	private static int cacheSize = 160;
	private static int maxCacheSize = 1000;
	private static final int HEADER_SIZE = 128;					/* Size of header. */
	private static final int INDEX_ENTRY_SIZE = 136;			/* Size of index entry. */
	private static final int LEVEL_RECORD_SIZE = 20;			/* Size of level record. */
	private static final int DATA_START = 904;					/* File offset of the index data. */
	
	
	/* Header information. */
	
	private int			version = ERR_VERSION;		/* File format version. */
	
	private int			dataOffset = 0;				/* Byte offset of tile data. */
	
	private int			height = 0;					/* Image height. */
	private int			width = 0;					/* Image width. */
	
	/* Tile information. */
	
	private int			levelCount = 0;				/* Number of levels. */
	private Point		levelSizes[] = null;		/* Size of each level. */
	private Point		levelTileCounts[] = null;	/* Number of tiles in each level.  */
	private int			tileWidths[] = null;		/* Width of each tile in a level.  */
	private int			tileHeights[] = null;		/* Height of each tile in a level.  */
	private int			levelTileOffsets[] = null;	/* Index of first tile in each level.  */
	private int			indexEntryCount = 0;		/* Number of index entries. */
	private int			levelRecordCount = 0;		/* Number of level records. */
	private int			tileCount = 0;				/* Total number of tiles */
	
	private TileEntry	tiles[] = null;				/* All of the tiles. */
	private int			levelZeroPixels[] = null;	/* Decoded pixels of the level 0 tile. */
	
	private Dimension	tileSize = new Dimension( 64, 64 );
	
	/* Access information. */
	
	private DataSource	source = null;
	
	private RangeList	rangeList = new RangeList();
	
	private Vector		pendingTiles = new Vector();
	
	private Hashtable	decodedCache = new Hashtable( cacheSize + 1 );
	private Vector		cacheOrder = new Vector( cacheSize + 1 );
	private int 		decodeCount = 0;
	private int			prefetchThreshold = 2;
	private Vector		loadQueue = new Vector( maxCacheSize + 1 );
	
	/* Thread information. */
	
	private Thread thread = null;
	private boolean running = false;
	
	/**
	* Stops the loader thread.
	*/
	public synchronized void stopLoading()
	{
		if (thread != null) {
			thread.stop();
		}
	}
	
	/* PRIVATE */

	/**
	 * Drops the data of the oldest tiles when the load queue is full.
	 */
	private void evictOldest()
	{
		synchronized ( loadQueue )
		{
			if ( loadQueue.size( ) > maxCacheSize )
			{
				for ( int loop = 0; loop < 4; loop++ )
				{
					TileEntry tile = ( TileEntry )loadQueue.elementAt( 0 );
					loadQueue.removeElementAt( 0 );
					
					tile.data = null;
					tile.state = TileEntry.STATE_EMPTY;
				}
			}
		}
	}
	
	/* PACKAGE */
	
	/**
	 * Returns an array of pixels for the given tile entry.
	 * @param	TileEntry tile to use for the data source.
	 */
	public synchronized int[] getTilePixels( TileEntry tile, Component observer )
	{
		if ( tile.level == 0 )
		{
			if ( levelZeroPixels == null )
			{
				levelZeroPixels = new int[ tileSize.width * tileSize.height ];
				
				if ( version < VER_104 )
				{
					PixelBuffer.decodeTileData( tile.data, levelZeroPixels, observer, tileSize );
				}
				else
				{
					PixelBuffer.appendTileData
						( sharedBuffer, sharedLength, tile.data, levelZeroPixels, observer, tileSize );
				}
				
				tile.state = TileEntry.STATE_DECODED;
			}
			return levelZeroPixels;
		}
		else
		{
			int[] tilePixels = ( int[] )decodedCache.get( tile );
			
			if ( ( tilePixels == null ) && ( tile.data != null ) )
			{
				// Flush LRU tile
				if ( cacheOrder.size( ) > cacheSize )
				{
					TileEntry flush = ( TileEntry )cacheOrder.elementAt( 0 );
					cacheOrder.removeElementAt( 0 );
					tilePixels = ( int[] )decodedCache.remove( flush );
					flush.state = TileEntry.STATE_LOADED;
				}

				// Decode tile
				if ( tilePixels == null )
				{
					tilePixels = new int[ tileSize.width * tileSize.height ];
				}

				if ( version < VER_104 )
				{
					PixelBuffer.decodeTileData( tile.data, tilePixels, observer, tileSize );
				}
				else
				{
					PixelBuffer.appendTileData
						( sharedBuffer, sharedLength, tile.data, tilePixels, observer, tileSize );
				}
				
				tile.state = TileEntry.STATE_DECODED;
				
				decodedCache.put( tile, tilePixels );
				decodeCount++;
			}
			
			// Update LRU history
			if ( tilePixels != null )
			{
				cacheOrder.removeElement( tile );
				cacheOrder.addElement( tile );
			}
		
			return tilePixels;
		}
	}
	
	/**
	 * Returns the tile entry for a given level and section.
	 * @param	level We want to start with the level.
	 * @param	x The tile x location.
	 * @param	y The tile y location.
	 */
	public TileEntry getBestTile( int level, int x, int y )
	{
		synchronized ( loadQueue )
		{
			int originalLevel = level;

			while ( level > 0 )
			{
				TileEntry tile = getTile( level, x, y );

				if ( tile != null && ( ( tile.state == TileEntry.STATE_DECODED ) ||
					 ( tile.state == TileEntry.STATE_LOADED &&
						( decodeCount < prefetchThreshold ||
						( originalLevel - level ) >= 1 ) ) ) )
				{
					touchTile( tile );
					return tile;
				}
				x >>= 1;
				y >>= 1;
				level--;
			}
		}

		return getTile( 0, 0, 0 );
	}
	
	/**
	 * Gets the maximum vertical offset for an image.
	 */
	public int getHeight()
	{
		return height;
	}
	
	/**
	 * Gets the number of levels
	 */
	public int getLevelCount()
	{
		return levelCount;
	}
		
	/**
	 * Returns the level entry for a given level of the image.
	 * @param	level Level of the image.
	 */
	public int getLevelHeight( int level )
	{
		return levelSizes[ level ].y;
	}
	
	/**
	 * Returns the level entry for a given level of the image.
	 * @param	level Level of the image.
	 */
	public int getLevelTileRows( int level )
	{
		return levelTileCounts[ level ].y;
	}
	
	/**
	 * Returns the level entry for a given level of the image.
	 * @param	level Level of the image.
	 */
	public int getLevelTileColumns( int level )
	{
		return levelTileCounts[ level ].x;
	}
	
	/**
	 * Returns the level entry for a given level of the image.
	 * @param	level Level of the image.
	 */
	public int getLevelWidth( int level )
	{
		return levelSizes[ level ].x;
	}

	/**
	 * Returns the tile entry for a given level and section.
	 * @param	level Level of the image.
	 * @param	x The tile x location.
	 * @param	y The tile y location.
	 */
	public TileEntry getTile( int level, int x, int y )
	{
		int index = 0;
		
		/* Range check the level. */
		if ( level >= levelCount )
		{
			System.out.println( "Level :" + level + " is out of range." );
			return null;
		}
		
		/* Range check the x index. */
		if ( x >= levelTileCounts[ level ].x )
		{
			System.out.println( "X param :" + x + " is out of range." );
			return null;
		}
		
		/* Range check the y index. */
		if ( y >= levelTileCounts[ level ].y )
		{
			System.out.println( "Y param :" + y + " is out of range." );
			return null;
		}
		
		/* Calculate the index. */
		index = y * levelTileCounts[ level ].x + x;
		/* Get the tile. */
		index = getTileIndex( level, index );
		return tiles[ index ];
	}
	

	/**
	 * Gets the virtual tile height for a level.
	 * @param	level Level of the image.
	 */
	public int getTileHeight( int level )
	{
		return tileHeights[ level ];
	}
	
	/**
	 * Gets the tile data range.
	 * @param	level Level of the image.
	 */
	private ByteRange getTileRange( int level, int index )
	{
		int i = 0;
		ByteRange range = new ByteRange( 0, 0 );

		/* Calculate the offset base. */
		i = getTileIndex( level, index );
		/* Get the range. */
		if ( i == 0 )
		{
			range.start = dataOffset;
		}
		else
		{
			range.start = tiles[ i - 1 ].offset;
		}
		range.end = ( tiles[ i ].offset - 1 );
		return range;
	}
	
	/**
	 * Gets the tile index.
	 * @param	level Level of the image.
	 */
	private int getTileIndex( int level, int index )
	{
		/* Range check the level. */
		if ( ( level >= levelCount ) || ( level < 0 ) )
		{
			System.out.println( "Level :" + level + " is out of range: " + ( levelCount - 1 ) );
		}
		return levelTileOffsets[ level ] + index;
	}
	
	/**
	 * Gets the tile width for a level.
	 * @param	level Level of the image.
	 */
	public int getTileWidth( int level )
	{
		return tileWidths[ level ];
	}
	
	/**
	 * Gets the maximum horizontal offset for an image.
	 */
	public int getWidth()
	{
		return width;
	}
	
	/**
	 * Grows the cache size to fit a view of the given size.
	 * @param	dimX The view width in pixels.
	 * @param	dimY The view height in pixels.
	 */
	public void updateCacheSize( int dimX, int dimY )
	{
		int sizeInTiles = ( int )( ( ( dimX / 32 ) + 1 ) * ( ( dimY / 32 ) + 1  ) * 1.1f );
		if ( sizeInTiles > cacheSize ) cacheSize = sizeInTiles;
		if ( cacheSize >= maxCacheSize / 2 )
		{
			maxCacheSize = cacheSize * 2;
		}
	}
		
	/**
	* Checks to see if the TileLoader is running.
	@return	True if a thread is currently running.
	*/
	public boolean isRunning()
	{
		return ( ( thread != null ) || running );
	}
	
	/*
	* Returns the loading state of the TileLoader.
	* @return	True if the header and index have been loaded.
	*/
	public boolean isComplete()
	{
		return loaded;
	}
	
	/**
	 * Loads header information from the DataInputStream.
	 * @param	stream The stream to read from.
	 */
	private void readHeader(DataInputStream stream) throws IOException
	{
		/* Skip the first two words. */
		stream.skip( 4 );
		stream.skip(4);
		
		/* Get the version. */
		version = stream.readInt();

		/* Skip the rest of the stuff that we don't care about. */
		stream.skip( 16 );
		stream.skip( 4 );
		stream.skip( 16 );
		stream.skip( 16 );
		stream.skip( 16 );
		stream.skip( 16 );
		stream.skip( 16 );
		stream.skip( 4 );
		
		/* Get the extra header size */
		extraHeaderSize = stream.readInt();
		
		if ( version < VER_104 )
			 extraHeaderSize = 0;
		
		indexEntryCount = stream.readInt();
		levelRecordCount = indexEntryCount;
		tileCount = stream.readInt();
		
		if ( tileCount < 0 )
		{
			throw new IOException( "Invalid tile count: " + tileCount );
		}
		
		/* Create the tiles. */
		tiles = new TileEntry[ tileCount ];		
	}
	
	/**
	 * Loads the header and level information.
	 * @param	stream The stream to read from.
	 */
	private void readLevels(DataInputStream stream) throws IOException
	{
		int indexSize = indexEntryCount * INDEX_ENTRY_SIZE;
		int levelInfoSize = levelRecordCount * LEVEL_RECORD_SIZE;
		int nTileInfoSize;
		
		if ( version == VER_101 )
		{
			nTileInfoSize = tileCount *  4;
		}
		else if ( ( version > VER_101 ) && ( version <= VER_104 ) )
		{
			nTileInfoSize = tileCount *  2;
		}
		else
		{
			nTileInfoSize = tileCount *  8;
		}
		
		dataOffset = DATA_START + indexSize + levelInfoSize + nTileInfoSize + extraHeaderSize;
		
		/* Skip indices. */
		stream.skip(indexSize);
		
		/* Read level information. Be sure to set height and width appropriately.  	*/
		for ( int loop = 0; loop < levelRecordCount; loop++ )
		{
			stream.skip( 12 );
			width = stream.readInt();
			height = stream.readInt();        }
			
		/* Read and create tiles (the order depends on the version). */
		if( version <= VER_104 )
		{
			readTileOffsets(stream);
			readSharedData(stream);
		}
		else
		{
			readSharedData(stream);
			readTileOffsets(stream);
		}
		
		/* Calculate the geometry. */
		levelCount = 1;
		int levelWidth = width;
		int levelHeight = height;
		
		while ( ( levelWidth > 64 ) || ( levelHeight > 64 ) )
		{
			levelWidth /= 2;
			levelHeight /= 2;
			levelCount++;
		}
		levelTileCounts = new Point[ levelCount ];
		levelSizes = new Point[ levelCount ];
		levelTileOffsets = new int[ levelCount ];
		tileWidths = new int[ levelCount ];
		tileHeights = new int[ levelCount ];
		levelWidth = width;
		levelHeight = height;
		
		int loop = levelCount - 1;
		
		do
		{
			levelSizes[ loop ] = new Point( 0, 0 );
			levelSizes[ loop ].x = levelWidth;
			levelSizes[ loop ].y = levelHeight;
			levelTileCounts[ loop ] = new Point( 0, 0 );
			levelTileCounts[ loop ].x = levelWidth / 64;
			tileWidths[ loop ] = 64;
			
			if ( levelWidth % 64 != 0 )
			{
				tileWidths[ loop ] = levelWidth % 64;
				levelTileCounts[ loop ].x++;
			}
			
			levelTileCounts[ loop ].y = levelHeight / 64;
			tileHeights[ loop ] = 64;
			
			if ( levelHeight % 64 != 0 )
			{
				tileHeights[ loop ] = levelHeight % 64;
				levelTileCounts[ loop ].y++;
			}
			
			levelWidth /= 2;
			levelHeight /= 2;
		} while ( --loop >= 0 );
		
		int count = tileCount;
		
		for ( loop = 0; loop < levelCount; loop++ )
		{
			levelTileOffsets[ loop ] =
				( count - ( levelTileCounts[ loop ].x * levelTileCounts[ loop ].y ) );
				count -= levelTileCounts[ loop ].x * levelTileCounts[ loop ].y;
		}
		
		for ( loop = 0; loop < levelCount; loop++ )
		{
			for ( int loop2 = 0; loop2 < levelTileCounts[ loop ].y; loop2++ )
			{
				for ( int loop3 = 0; loop3 < levelTileCounts[ loop ].x; loop3++ )
				{
					TileEntry tile = getTile( loop, loop3, loop2 );
					tile.level = ( byte )loop;
					tile.index = loop2 * levelTileCounts[ loop ].x + loop3;
				}
			}
		}		
	}
	
	/**
	 * Loads tile data into a buffer.
	 * @param	stream The stream to read from.
	 */
	private void loadTiles( DataInputStream stream, Vector vector ) throws IOException
	{
		TileEntry tile;
		
		for( int loop = 0; loop < vector.size(); ++loop )
		{
			// Make room in the load queue before adding the tile.
			evictOldest();
			tile = ( TileEntry )vector.elementAt( loop );
			
			ByteRange range = getTileRange( tile.level, tile.index );
			byte[] data = new byte[ ( int )( range.end - range.start + 1 ) ];
			
			stream.readFully( data );
			
			tile.data = data;						
			tile.state = TileEntry.STATE_LOADED;
			touchTile(tile);
		}
	}
	
	/**
	* Loads the header, the index and the first tile.
	*/
	private boolean initialize()
	{
		DataInputStream stream = null;
		int headerSize = 0;
		
		if (initialized) {
			return initialized;
		}
		if (source == null) {
			return false;
		}
		try {
		
			// Open URL
			source.open();

			// Read headers
			rangeList.clear();
			rangeList.addChunk(0, HEADER_SIZE, null);
			stream = source.openRange(rangeList, 0);
			source.readHeaders(stream);

			// Load header
			readHeader(stream);
			stream = null;
			// Close URL
			source.close();
			
			// Open URL
			source.open();

			stream = null;
			
			/* Calculate the end of the index: the extra header, index, level records and tile offsets. */
			
			if( version == VER_101 )
			{
				headerSize = DATA_START + extraHeaderSize + ( indexEntryCount * INDEX_ENTRY_SIZE ) +
				( levelRecordCount * LEVEL_RECORD_SIZE ) + ( tileCount * 4 );
			}
			else if( ( version > VER_101 ) && ( version <= VER_104 ) )
			{
				headerSize = DATA_START + extraHeaderSize + ( indexEntryCount * INDEX_ENTRY_SIZE ) +
				( levelRecordCount * LEVEL_RECORD_SIZE ) + ( tileCount * 2 );
			}
			else
			{
				headerSize = DATA_START + extraHeaderSize + ( indexEntryCount * INDEX_ENTRY_SIZE ) +
				( levelRecordCount * LEVEL_RECORD_SIZE ) + ( tileCount * 8 );
			}

			rangeList.clear();
			rangeList.addChunk(DATA_START, headerSize, null);
			stream = source.openRange(rangeList, 0);
			source.readHeaders(stream);
			
			// Load indexes
			readLevels(stream);
			
			// Close URL
			stream = null;
			source.close();
			
			// Open URL
			source.open();

			stream = null;
			
			// Read tile 0,0
			ByteRange range = getTileRange(0, 0);
			TileEntry tile = getTile(0, 0, 0);

			rangeList.clear();
			rangeList.addChunk(range.start, range.end, tile);
			stream = source.openRange(rangeList, 0);
			source.readHeaders(stream);

			// Load 0,0
			loadTiles(stream, rangeList.getChunks(0));
			
			// Close URL
			stream = null;
			source.close();
			
			// Initialization complete
			loaded = true;
			initialized = true;
			
			return true;
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Loads shared data into buffer.
	 * @param	stream The stream to read from.
	 */
	private void readSharedData( DataInputStream stream ) throws IOException 
	{
		int count = 0;
		
		if ( version >= VER_104 )
		{
			// Read the extended header
			if ( extraHeaderSize > 0 )
			{
				int extraHeaderVersion = stream.readInt();
				count += 4;				
				
				if ( extraHeaderVersion > 0 )
				{
					int length = stream.readInt( );
					count += 4;
					
					if ( ( length < 0 ) || ( length > sharedBuffer.length ) )
					{
						throw new IOException( "Invalid shared data length: " + length );
					}
					sharedLength = length;
								
					stream.readFully(sharedBuffer, 0, sharedLength);
					count += sharedLength;					
				}
				
				if ( extraHeaderSize > count )
				{
					stream.skip( extraHeaderSize - count );				
				}			
			}
		}
	}
	
	/**
	 * Loads tile offset information, then creates tiles appropriately.
	 * @param	stream The stream to read from.
	 */
	private void readTileOffsets( DataInputStream stream ) throws IOException
	{
		if( version == VER_101 )
		{
			for ( int loop = 0; loop < tileCount; loop++ )
			{
				tiles[ loop ] = new TileEntry();
				tiles[ loop ].offset	= stream.readInt();

			}
		}
		else if ( ( version <= VER_104) && ( version > VER_101 ) )
		{
			for ( int loop = 0; loop < tileCount; loop++ )
			{
				long offset = stream.readShort();
				tiles[ loop ] = new TileEntry();
				
				if ( loop == 0 )
					tiles[ loop ].offset = dataOffset + offset;
				else
					tiles[ loop ].offset = tiles[ loop - 1 ].offset + offset;
			}
		}
		else	//when version > VER_104
		{
			for ( int loop = 0; loop < tileCount; loop++ )
			{
				tiles[ loop ] = new TileEntry();
				tiles[ loop ].offset = stream.readLong(	 );
			}
		}
	}
	
	/**
	* Starts loading a tile if not already loaded.
	* @param	level Level of the image.
	*/
	public synchronized boolean requestTile( int level, int x, int y )
	{
		TileEntry tile = getTile( level, x, y );
		
		if ( tile == null ) return false;
		if ( tile.state != TileEntry.STATE_EMPTY ) return false;
		
		ByteRange range = getTileRange( level, y * levelTileCounts[ level ].x + x );
		
		rangeList.addChunk( range.start, range.end, tile );
		tile.state = TileEntry.STATE_QUEUED;
		pendingTiles.addElement( tile );
		
		return true;
	}
	
	/**
	 * Touch tile by putting it on back of queue
	 */
	private void touchTile( TileEntry tile )
	{
		synchronized ( loadQueue )
		{
		loadQueue.removeElement( tile );
		loadQueue.addElement( tile );
		}
	}

	/**
	* Thread method for reading in tile data.
	*/
	public void run()
	{
		DataInputStream stream = null;
		
		try
		{
			// If initialized is false, read the header and the first tile in
			if (initialized) {
				// Iterate over the requests...
				for ( int loop = 0; loop < rangeList.size(); loop++ )
				{
					stream = null;
					source.open();
					stream = source.openRange(rangeList, loop);
					source.readHeaders( stream );
					loadTiles(stream, rangeList.getChunks(loop));
					stream = null;
					source.close();
				}
			}
			else 
			{
				initialize();
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}   
		finally
		{
			try { source.close(); } catch ( IOException exception ) {}
			
			synchronized ( pendingTiles )
			{
				rangeList.clear();
				
				for ( int loop = pendingTiles.size( ) - 1; loop >= 0; loop-- )
				{
					TileEntry tile = ( TileEntry )pendingTiles.elementAt( loop );
				
					if ( tile.state == TileEntry.STATE_QUEUED )
					{
						tile.state = TileEntry.STATE_EMPTY;
					}
				}
				
				pendingTiles.removeAllElements();
			}
			thread = null;
			running = false;
		}
	}

	/**
	 * Reset this count that we use to 
	 * prioritize loaded vs. unloaded tiles
	 * call it at the beginning of each frame...
	 */
	public void resetDecodeCount( )
	{
		decodeCount = 0;
	}
	
	/**
	* Starts the loader background thread.
	*/
	public synchronized void startLoading()
	{
		if ( thread == null )
		{
			thread = new Thread( this );
			running = true;
			thread.start();
		}
		else
		{
			System.out.println("Can't start multiple requests.");
		}
		
		
	}
	
	/**
	* Sets how many tiles may be decoded per frame before loaded tiles are skipped.
	*/
	public void setPrefetchThreshold( int threshold )
	{
		prefetchThreshold = threshold;
	}
	
	/**
	 * Open source for transfer
	 */
	public void open( URL url, boolean useRangeUrl ) throws MalformedURLException
	{ 
		/* Start up the decoder. */
		if ( useRangeUrl ) 
		{
			source = new HttpRangeUrlSource( url );
		}
		else 
		{
			source = new HttpSocketSource( url );
		}

		thread = new Thread( this );
		running = true;
		thread.start();
	}	
		
	/**
	 * Close input and clean up
	 */
	public void close()
	{ 
		try
		{
			if (thread != null) {
				thread.stop();
				while (running)
		    		Thread.sleep(10);
			}
			
			thread = null;
		
			if (source != null) {
		     	source.close();
			}
			
			source = null;
			
			if (rangeList != null) {
		 		rangeList.clear();
			}
			
			rangeList = null;
			tiles = null;

	 		decodedCache.clear();
			cacheOrder.removeAllElements();
 			pendingTiles.removeAllElements();
 			loadQueue.removeAllElements();
 		}
 		catch( Throwable t )
 		{
 		}

	} 
}
