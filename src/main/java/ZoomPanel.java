import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;

/**
 * The ZoomPanel class is responsible for retrieving the data tiles and managing
 * the zoom-and-pan functionality. The ZImageApplet class manages
 * the interaction between the ZoomPanel and the browser.
**/
class ZoomPanel extends Panel implements Runnable
{
    public static final String LOGO_URL = "http://www.acme.example/acmeLogo.asp";
 
    /**
     * A numeric factor that controls the speed of zooming. Values that are too large
     * cause the zooming to occur too rapidly. Values that are too small cause the zooming
     * to be too smooth and slow.
    **/
    public static final double DEFAULT_ZOOM_SPEED = 0.04;
    
    /**
     * A numeric factor that controls the maximum magnification of the image.
     * The value is a factor of the original resolution, so a value of 1.0 means that the
     * image can be magnified up to 100% of its actual resolution.
    **/
    public static final float DEFAULT_MAX_ZOOM = 1.0f;
    
    /** The title of the viewer */
    public static final String APP_TITLE = "Acme Java Viewer Version 2.03";

    /** A copyright statement */
    public static final String COPYRIGHT_TEXT = "\u00A92000-2002 Acme - All rights reserved.";


	/**
	 * The file name for the initial graphic displayed when the page opens
	**/
    private static final String SPLASH_FILE = "splash.gif";

    /** The file name of the logo */
    private static final String LOGO_FILE = "logo.gif";


    // options for the zoom state

    private static final int STATE_IDLE = 0;
    private static final int STATE_ACTIVE = 1;

    private boolean dataReady   = false;
    private boolean initialized = false;

    /** If true, the image will be automatically fitted to the window. */
    private boolean needsFit = true;
    
    /** flag indicating if the Thread should redraw the image */
    private boolean repaintPending = true;
    
    private Thread runner = null;

    /**
     * The URL of the data source.
    **/
    private URL imageUrl;

	/**
	 * A reference to the data source
	**/
    private TileLoader pyramid = null;


	/**
	 * A reference to the graphics area as a whole.
	**/
    private Graphics graphics	= null;

	/**
	 * The image for the logo
	**/
	private Image logoImage = null;

	/**
	 * The image of the splash screen when the data is first loaded.
	**/
	private Image splashImage = null;
	
	/**
	 * A dimension object used to indicate the size of the cached logo file
	**/
	private Dimension       logoSize = new Dimension(0, 0);
	
	/** The bounding rectangle of the logo, in window coordinates */
	private Rectangle		logoBounds = null;
	
	private int[] 			logoPixels   = null;

	/**
	 * A flag indicating if this viewer has been stopped and must stop updating the image.
	**/
	private boolean stopped	= false;
	
	/**
	 * The background color of the image. Also used as the initial color when the image is loading.
	**/
	private Color backColor = Color.white;

	/**
	 * The off-screen pixel buffer that is the destination for all graphic operations.
	**/
    private PixelBuffer     buffer = null;

	/**
	 * The outline of the scaled image when it is originally displayed to fill the available
	 * window.
	**/
    private Rectangle       homeRect = null;

	/**
	 * The rectangle describing the viewport around the image.
	**/
    private Rectangle       viewRect = null;

	/**
	 * The rectangle describing the location of the viewport.
	**/
    private Rectangle       displayRect = null;
    
	/**
	 * A reference rectangle that contains the coordinates and extents of a copied area
	 * of the image in pixels.
	**/
    private Rectangle       sourceRect = null;

	/**
	 * A reference rectangle that contains the coordinates and extents of a copied area
	 * of the image in pixels.
	**/
    private Rectangle       destRect = null;
    
	/**
	 * The range of tiles to be processed from the current level.
	**/
    private Rectangle       tileRange = null;
    
    /**
     * The maximum and minimum zoom, relative to the full image resolution.
     */    
    private float           maxZoomFactor = DEFAULT_MAX_ZOOM;
    private float           minZoomFactor = DEFAULT_MAX_ZOOM;    

    /**
     * A numeric factor that controls the speed of zooming. Values that are too large
     * cause the zooming to occur too rapidly. Values that are too small cause the zooming
     * to be too smooth and slow.
    **/
    private double          zoomSpeed = DEFAULT_ZOOM_SPEED;

    private boolean         keyZooming = false;
    private int             zoomDirection = 0;
    private boolean         dragging = false;
    
    /** If true supports shift/ctrl key zooming */
    private boolean         modifierKeys = false;
    
    private boolean         zoomInRequested = false;
    private boolean         zoomOutRequested = false;
    
    /** position where the mouse was pressed, used to determine if it was a click or a shift click */
    private int				pressX = 0;
    private int				pressY = 0;
    private int             lastX = 0;
    private int             lastY = 0;
    private int 			panDx = 0;
    private int 			panDy = 0;
    private boolean         macNetscape = false;    
    private boolean         useCgi = false;    
    
    /** The AppletContext instance passed into the App. */
    private AppletContext appContext = null;

    /** The URL opened when the logo is clicked. */
	private String infoUrl = ZoomPanel.LOGO_URL;	

	/**
	 * Creates a new instance of ZoomPanel.
	**/
   public ZoomPanel(AppletContext appContext, boolean modifierKeys)
    {
        setLayout(null);
        String osName = System.getProperty("os.name");
        String javaVendor = System.getProperty("java.vendor");
        // The macNetscape flag only changes mouseExit, which ends a drag when the pointer leaves
        // the panel.
        if ((osName.startsWith("Mac")) && (javaVendor.startsWith("Net"))) {
            macNetscape = true;
        }
        this.appContext = appContext;
        this.modifierKeys = modifierKeys;
    }

	/**
	 * This method zooms on the current view by the specified number of
	 * increments, using the zoom speed as a factor. It does not
	 * perform any range checking and is intended to be a private API.
	 * 
	 * @param increments The number of increments to zoom by
	**/
    private void zoomBy(double increments)
    {
        // Zooming out while already at the fitted home size does nothing.
        if ((increments == -1) && (viewRect.width == homeRect.width) && (viewRect.height == homeRect.height))
        {
            return;
        }

        double aspectRatio = (double)pyramid.getHeight() / (double)pyramid.getWidth();

        // This is the vector from the buffer centre to the view's top-left corner, taken relative
        // to the view size, so the same image point stays under the centre after resizing.
        double centerVectorX = viewRect.x - (double)buffer.width / 2;
        double centerVectorY = viewRect.y - (double)buffer.height / 2;
        double relCenterVectorX = centerVectorX / viewRect.width;
        double relCenterVectorY = centerVectorY / viewRect.height;

        // Worked example: x = -100, width 1000, buffer width 400 gives relative vector -0.3; one
        // step at speed 0.04 makes the width 1040 and x = -0.3 * 1040 + 200 = -112.
        viewRect.width	+= (int)(increments * viewRect.width * zoomSpeed);
        // Height always follows from the full image's aspect ratio, so repeated rounding cannot
        // distort the shape.
        viewRect.height	= (int)(aspectRatio * viewRect.width);

        viewRect.x = (int)(relCenterVectorX * viewRect.width + ((double)buffer.width / 2));
        viewRect.y = (int)(relCenterVectorY * viewRect.height + ((double)buffer.height / 2));
    }

	/**
	 * Ensures that the viewed region of the image remains in the image bounds and that
	 * the viewports are also within the edges of the image.
	**/
    private void clampToBounds()
    {
    	// Do not zoom in beyond the maximum zoom factor, and do not zoom out beyond
    	// the home rectangle (the display with the image fitted to fill the window).
    	if (viewRect.width > (int)(maxZoomFactor * pyramid.getWidth()))
        {
			// Past the maximum zoom, the view falls back to displayRect, the last accepted view,
			// and skips edge clamping.
			viewRect.reshape(displayRect.x, displayRect.y, displayRect.width, displayRect.height);
			return;
        }
        else if (((float)viewRect.width / (float)pyramid.getWidth()) < minZoomFactor)
        {
            // Below the minimum zoom, only the size resets to home; the position is fixed by the
            // edge checks below.
            viewRect.width = homeRect.width;
            viewRect.height = homeRect.height;
        }
        
        // If the left edge shows a gap while the right side overhangs, shift left by the overhang
        // but never past x = 0. For buffer 400: x 50, width 500 gives x 0; x 100, width 350 gives
        // x 50.
        if (viewRect.x > 0 && (viewRect.x + viewRect.width) > buffer.width)
        {
            if (viewRect.x < ((viewRect.x + viewRect.width)-buffer.width))
            {
            	viewRect.x = 0;
            }
            else
            {
            	viewRect.x = viewRect.x - ((viewRect.x + viewRect.width)-buffer.width);
            }
        }
        else if (viewRect.x < 0 && (viewRect.x + viewRect.width) < buffer.width)
        {
            // Mirror case: a gap on the right while the left overhangs; shift right, stopping when
            // the left edge reaches 0.
            int moveLeft = -viewRect.x;
            int moveRight = buffer.width - (viewRect.x + viewRect.width);
            if (moveLeft < moveRight)
            {
            	viewRect.x = 0;
            }
            else
            {
            	viewRect.x = viewRect.x + moveRight;
            }
        }
            
        if (viewRect.y > 0 && (viewRect.y + viewRect.height) > buffer.height)
        {
            if (viewRect.y < ((viewRect.y + viewRect.height)-buffer.height))
            {
		        viewRect.y = 0;
            }
            else
            {
		        viewRect.y = viewRect.y - ((viewRect.y + viewRect.height)-buffer.height);
            }
        }
        else if (viewRect.y < 0 && (viewRect.y + viewRect.height) < buffer.height)
        {
            int moveUp = -viewRect.y;
            int moveDown = buffer.height - (viewRect.y + viewRect.height);
            if (moveUp < moveDown)
            {
            	viewRect.y = 0;
            }
            else
            {
            	viewRect.y = viewRect.y + moveDown;
            }
        }
        
        // Remember this accepted view so an over-zoom on a later frame can roll back to it.
        displayRect.reshape(viewRect.x, viewRect.y, viewRect.width, viewRect.height);
    }

    /**
     * Loads and renders the next frame.
    **/
    private synchronized void renderFrame()
    {		
		int level;			// the current level
		
		// The logo is drawn differently depending on our mouse state, so we must
		// compute some values and state relative to it.
		//   1. whether we are zooming (shift or ctrl)
		//   2. whether we are panning the image
		//   3. whether we finished zooming and image is now off screen
		//   4. animate the pixels
		
		int zoomState = 	
			((zoomInRequested || zoomOutRequested) ? 
			ZoomPanel.STATE_ACTIVE : 
			ZoomPanel.STATE_IDLE);         
			              	
		// Any drag, key zoom or modifier zoom counts as interaction. zoomState is taken before the
		// requests below are cleared, so the frame that uses a modifier zoom still counts as
		// active.
		if ((dragging || keyZooming || zoomState == ZoomPanel.STATE_ACTIVE) == false)
        {
        	pyramid.setPrefetchThreshold(10);
        }
        else
        {
            pyramid.setPrefetchThreshold(1);
        }		
					
        // Each modifier-key request zooms one step and is consumed here, once per frame.
        if (zoomInRequested) {
            zoomBy(1);
            zoomInRequested = false;
        }
        if (zoomOutRequested) {
            zoomBy(-1);
            zoomOutRequested = false;
        }
        
        // Key zooming repeats every frame until keyUp clears it.
        if (keyZooming)
        {
        	if (zoomDirection == 0)
        	{
            	zoomBy(1);
            }
            else
            {
            	zoomBy(-1);
            }
        }		// if (keyZooming)
        
		if (dragging) {
		     // mouseDrag adds up its movement between frames; it is applied once here and reset so
		     // none is lost or repeated.
		     viewRect.translate(panDx, panDy);
			 panDx = 0;
			 panDy = 0;
		}		// if (dragging)
			
		// After updating the view state, ensure that the image is being displayed
		// legally within the image bounds.	
        clampToBounds();
        
        // fill backdrop if the image does not cover the entire panel
        if (viewRect.x > 0 || viewRect.y > 0 ||
        viewRect.x + viewRect.width < buffer.width ||
        viewRect.y + viewRect.height < buffer.height) {
            buffer.fill(backColor);
        }
        
        // prepare decode counter
        pyramid.resetDecodeCount();

		// determine which image level to display
        level = pyramid.getLevelCount() - 1;
        // The last level is treated as full width. Each doubling that still fits goes one level
        // down. Example: full width 4000, view 600 doubles to 1200 and 2400, so two levels below
        // the top.
        int levelViewW    = viewRect.width;
        
        // select a level of the quad-tree that has only slightly more pixels
        // than the displayed image
        while (levelViewW * 2 <= pyramid.getWidth())
        {
            levelViewW *= 2;
            level--;
        }
        // A view far smaller than the image would step below the coarsest level.
        if (level < 0)
        {
            level = 0;
        }
        
        // pre-compute some common values
		float levelW  = pyramid.getLevelWidth(level);
		float levelH  = pyramid.getLevelHeight(level);
		// On-screen size of one 64-pixel tile at this level; view width 600 over level width 1000
		// gives 38.4.
		float tileSizeW  = ((float)viewRect.width / levelW) * 64;
		float tileSizeH  = ((float)viewRect.height / levelH) * 64;
		// This is the fraction of the image hidden beyond the left or top edge. It is negative
		// when the image starts inside the window, so it is clamped to 0.
		float startOffsetX = (float)(-viewRect.x)/(float)viewRect.width;
		float startOffsetY = (float)(-viewRect.y)/(float)viewRect.height;
		
		if (startOffsetX < 0.0f) startOffsetX = 0.0f;
		if (startOffsetY < 0.0f) startOffsetY = 0.0f;
		
		// determine the range of tiles to fill the screen
		int startColumn = (int)((startOffsetX * levelW)/64);
		// Example: offset 0.25 of a 1000-pixel level gives 250 / 64, so column 3; rows are found
		// the same way.
		int startRow 	= (int)((startOffsetY * levelH)/64);
		float startX = viewRect.x + (int)(startColumn*tileSizeW);
		float startY = viewRect.y + (int)(startRow*tileSizeH);
		float xPos = startX;
		float yPos = startY;

		int endX = viewRect.x+viewRect.width;
		if (endX > buffer.width) endX = buffer.width;
		int endColumn = (int)(startColumn + (endX - startX) / tileSizeW);
		// The extra column covers a partly visible tile at the right edge; the result is then
		// capped at the last column index.
		endColumn++;		// ensure that edge tiles are always included
        if (endColumn >= pyramid.getLevelTileColumns(level) - 1)
        {
            endColumn = pyramid.getLevelTileColumns(level) - 1;
        }
		
		int endY	   = viewRect.y+viewRect.height;
		if (endY > buffer.height) endY = buffer.height;
		int endRow = (int)(startRow + (endY - startY) / tileSizeH);
        if (endRow >= pyramid.getLevelTileRows(level) - 1)
        {
            endRow = pyramid.getLevelTileRows(level) - 1;
        }
        
        // Width and height here are index differences, so the range is inclusive at both ends, as
        // requestTiles reads it.
        tileRange.reshape(startColumn, startRow, endColumn-startColumn, endRow-startRow);
                        
        destRect.x 		= (int)Math.ceil(startX);
        destRect.y 		= (int)Math.ceil(startY);
        destRect.width	= (int)Math.ceil(tileSizeW);
        destRect.height	= (int)Math.ceil(tileSizeH);
        
        boolean refreshTiles = false; 
                        
        // loop thru all tiles required to fill the screen
        for (int row = startRow; row <= endRow; row++)
        {
        	boolean bottomRow = false;
        	
        	// the pixel values for the bottom row may not be 64 x 64 pixels
        	if (row == pyramid.getLevelTileRows(level) - 1)
        	{
        		// The last row's tiles may be shorter than 64 pixels, so the destination height is
        		// scaled to the real tile height.
        		destRect.height = (int)Math.ceil(tileSizeH * (float)pyramid.getTileHeight(level)/64.0f);
        		bottomRow = true;
        	}

        	for (int col = startColumn; col <= endColumn; col++)
        	{
        		boolean rightmostColumn = false;
	        	// the pixel values for the rightmost column may not be 64 x 64 pixels
	        	if (col == pyramid.getLevelTileColumns(level) - 1)
	        	{
	        		rightmostColumn 	= true;
	        		// Likewise, the last column's destination width is scaled to the real tile
	        		// width.
	        		destRect.width 	= (int)Math.ceil(tileSizeW * (float)pyramid.getTileWidth(level)/64.0f);
	        	}

	        	// retrieve the best matching tile  	
			    TileEntry tile = pyramid.getBestTile(level, col, row);

	            // tile must already be in memory if it was on the level directly
	            if (tile.level == level)
	            {
	                // An exact-level tile is copied whole, trimmed only at the image's bottom and
	                // right edges.
	                sourceRect.x  	= 0;
	                sourceRect.y  	= 0;
	            	if (bottomRow == false)
	            		sourceRect.height  = 64;
	            	else
	            		sourceRect.height  = pyramid.getTileHeight(level);	            		

		            if (rightmostColumn == false)
		            	sourceRect.width  = 64;
		            else
	            		sourceRect.width  = pyramid.getTileWidth(level);	            		
	            }
	            else
	            {
	            	// A coarser tile stands in, so a redraw is still needed once the finer tile
	            	// arrives.
	            	refreshTiles = true;
	                        
	                // select a subregion of the tile
					sourceRect.x = (col * 64 / (int)Math.pow(2, level - tile.level)) % 64;
					// A tile d levels coarser covers 2^d tiles per side; take the matching
					// sub-square. Example: d = 1, column 5 gives 160 % 64 = 32, the right half, 32
					// pixels wide.
					sourceRect.y = (row * 64 / (int)Math.pow(2, level - tile.level)) % 64;		
            		
            		if (sourceRect.x > 64 - 1)
            			sourceRect.x = 64-1;
            		if (sourceRect.y > 64 - 1)
            			sourceRect.y = 64-1;

            		if (bottomRow == false)
            			sourceRect.height = Math.max(64 / (int)Math.pow(2, level - tile.level), 1);
            		else {
            			// ensure that sourceRect does not exceed bounds of tile
            			if (sourceRect.y >= pyramid.getTileHeight(tile.level))
            				sourceRect.y  = pyramid.getTileHeight(tile.level) - 1;
            			// The Math.max keeps at least one source pixel; the same applies to the
            			// width below.
            			sourceRect.height  = Math.max(pyramid.getTileHeight(tile.level) - sourceRect.y, 1);	            		
            		}
            		
            		if (rightmostColumn == false)
            			sourceRect.width = Math.max(64 / (int)Math.pow(2, level - tile.level), 1);
            		else {
            			// ensure that sourceRect does not exceed bounds of tile
            			if (sourceRect.x >= pyramid.getTileWidth(tile.level))
            				sourceRect.x  = pyramid.getTileWidth(tile.level) - 1;
            			sourceRect.width  = Math.max(pyramid.getTileWidth(tile.level) - sourceRect.x, 1);	            		
            		}
	            }
	            	            
                int[] tilePixels = pyramid.getTilePixels(tile, this);	    
        	    buffer.drawScaled(tilePixels, destRect, sourceRect);
                        
                destRect.x += destRect.width;
                xPos += tileSizeW;
                // Widths come from the running float position, so rounding does not build up
                // across a row and neighbouring tiles meet without gaps.
                destRect.width	= (int)Math.ceil(xPos + (tileSizeW))-destRect.x;
        	}	// for (col = startColumn; col <= endColumn; col++)
        	
        	// reset the destination rectangle x-position and width before incrementing row
        	destRect.x 		= (int)Math.ceil(startX);
        	// Every row starts again from the first column's position and width.
        	destRect.width 	= (int)Math.ceil(tileSizeW);
        	xPos 			= startX;
            destRect.y += destRect.height;
            yPos += tileSizeH;
            // Row heights are rebuilt from the float position too, for the same reason.
            destRect.height	= (int)(Math.ceil(yPos+tileSizeH)-destRect.y);
        }
        
        drawLogo(refreshTiles && (!dragging) && (!keyZooming) && 
			(zoomState == ZoomPanel.STATE_IDLE));
                        
        if (refreshTiles == true)
        {
            // New tiles are requested only when idle, so dragging and zooming do not start loads
            // that would soon be stale.
            if ((dragging == false) && (keyZooming == false) && (zoomState == ZoomPanel.STATE_IDLE))
            {
                requestTiles(level, tileRange);
            }
			repaintPending = true;
        }
        else if (keyZooming == false)
        {
            // While key zooming the flag stays set, so zoom frames keep coming.
            repaintPending = false;
        }
        // The logo is already in the buffer, so one copy shows the whole frame.
        graphics.drawImage(buffer.toImage(), 0, 0, null);
    }

	/**
	 * Draws the logo on the image offscreen buffer. Call this method
	 * just before flushing the image buffer.
	 *
	 * @param animate If true, the logo border is drawn with animated colors;
	 *        otherwise it is drawn in a fixed color.
	**/
    private void drawLogo(boolean animate)
    {
		// The logo is loaded and placed once per startViewer. Its bounds come from the buffer size at
		// that time: 4 pixels in from the bottom-right corner, cut down to fit the buffer.
		if (logoPixels == null)
		{
	        // Check to see if the logo image isn't known, but data already is.
	        if (logoImage == null)
	        {
    	        logoImage = loadImage(null, LOGO_FILE);
        	}

			logoPixels = PixelBuffer.loadImagePixels(logoImage, this, logoSize);    		
			logoBounds = new Rectangle(0,0);
		    logoBounds.x = Math.max(buffer.width - logoSize.width - 4, 0);
		    logoBounds.y = Math.max(buffer.height - logoSize.height - 4, 0);
		    logoBounds.width = Math.min(logoSize.width, buffer.width);
		    logoBounds.height = Math.min(logoSize.height, buffer.height);
		}
	        	
        if (logoPixels != null)
        {
        	// The outermost pixel ring of the cached logo pixels is overwritten on every frame.
        	int backFillColor = 0xFF000033;
        	int addPosition = 0;
        	
			if (animate)
			{
				// Clock-based phase from 0 to 255 that shifts the border colors over time.
				addPosition = (int)(System.currentTimeMillis() % 256);
			}
			int sideOffset = 0;
			int offsetGreen = 0x33;
			int offsetBlue = 0x66;
			// sideOffset walks the left column from the bottom-left pixel upward; sidePixelOffset
			// walks the right column from the top-right pixel downward.
			sideOffset = logoSize.width * (logoSize.height-1);
			int sidePixelOffset = logoSize.width-1;
			
			for (int row = logoSize.height; row > 0; row--)
			{
				if (animate)
				{
					offsetGreen = 0xFF - ((row + 4 * addPosition) % 256);
					offsetBlue = 0xFF - ((4 * row + 4 * addPosition) % 256);
				}
				
				backFillColor = 0xFF000000 | (offsetGreen << 8) | offsetBlue;
				logoPixels[sideOffset] = backFillColor;
				logoPixels[sidePixelOffset] = backFillColor;
				sideOffset -= logoSize.width;
				sidePixelOffset += logoSize.width;
			}
			
			int topOffset = 0;
			// bttmOffset starts at the bottom-right pixel and walks left while topOffset walks
			// right along the top row.
			int bttmOffset = logoSize.width * (logoSize.height-1) + (logoSize.width-1);
			offsetGreen = 0x33;
			offsetBlue = 0x66;
			
			for (int col = logoSize.width; col > 0; col--)
			{
				if (animate)
				{
					offsetGreen = 0xFF - ((col + 4 * addPosition) % 256);
					offsetBlue = 0xFF - ((4 * col + 4 * addPosition) % 256);
				}
				
				backFillColor = 0xFF000000 | (offsetGreen << 8) | offsetBlue;
				logoPixels[topOffset] = backFillColor;
				logoPixels[bttmOffset] = backFillColor;
				topOffset++;
				bttmOffset--;
			}
			// display logo over top of image
			int offset = buffer.width * logoBounds.y + logoBounds.x;
			// Rows are copied logoBounds.width wide but stepped logoSize.width in the source, so a
			// logo wider than the buffer is cropped.
			int sourceOffset = 0;
			for (int y = 0; y < logoBounds.height; y++)
			{
				System.arraycopy(logoPixels, sourceOffset, buffer.pixels, offset,
					logoBounds.width);
				offset += buffer.width;
				sourceOffset += logoSize.width;
			}
		}
	}
	
	/**
	 * Draws a centered splash screen on the graphics area while the image data loads. 
	**/
    private void drawSplash()
    {
    	// No graphics context exists before startViewer.
    	if (graphics == null)
    	{
    		return;
    	}
    		        
        if (splashImage == null)
        {
            splashImage = loadImage(splashImage, SPLASH_FILE);
        }
        
        if (splashImage != null)
        {
            int height  	= splashImage.getHeight(this);
	        int width   	= splashImage.getWidth(this);
        
	        // Image sizes are -1 until loading has gone far enough, so the splash is drawn only
	        // once both are known.
	        if ((width > 0) && (height > 0))
	        {
	            int x = (size().width >> 1) - (width >> 1);
	            int y = (size().height >> 1) - (height >> 1);
	            graphics.drawImage(splashImage, x, y, this);
	        }
        }
    }

	/**
	 * Handles shift/ctrl key zooming when modifier keys are enabled.
	 * 
	 * @param event The event received from the user
	**/
    public boolean handleEvent(Event event)
    {
        // Every event while shift or ctrl is held, mouse moves included, requests one zoom step.
        if (modifierKeys) {
            if (event.shiftDown()) {
                zoomInRequested = true;
                repaintPending = true;
            } else if (event.controlDown()) {
                zoomOutRequested = true;
                repaintPending = true;
            }
        }
        return super.handleEvent(event);
    }

    public boolean keyDown(Event event, int keyCode)
    {
        // Only handled keys return true; other keys keep their normal handling.
        boolean handled = false;
        
        switch ((char)keyCode)
        {
            case Event.ESCAPE:
                // Escape returns to the fitted home view.
                viewRect.reshape(homeRect.x, homeRect.y, homeRect.width, homeRect.height);
                repaintPending = true;
                handled = true;
                break;

        	case 'a':
        	case 'A':
        	case Event.PGUP:
        		zoomDirection = 0;
        		keyZooming = true;
                repaintPending = true;
                handled = true;
                break;
            
        	case 'z':
        	case 'Z':
        	case Event.PGDN: 
        		zoomDirection = 1;
        		keyZooming = true;
                repaintPending = true;
                handled = true;
                break;
            
	        default:
	        	break;
		}
		
		return handled;
	}

	public boolean keyUp(Event event, int keyCode)
	{
		// Releasing any key stops key zooming.
		keyZooming = false;
		return false;
	}

    /**
     * Loads an image resource, either through its URL or by reading the resource
     * stream, depending on the Java version.
    **/    
    private Image loadImage(Image image, String fileName)
    {
		// An image that is already loaded is returned unchanged.
		if (image != null)
    	{
    		return image;
    	}
    	
    	try
    	{
	        Class appletClass = getClass();

			// Java 1.3 loads through the resource URL; other versions read the resource bytes into
			// memory.
			if (System.getProperty("java.version").startsWith("1.3"))
			{
		        URL url = appletClass.getResource(fileName);
		        image = Toolkit.getDefaultToolkit().getImage(url);
		    }
		    else
		    {
				byte[] imageBuf;

				// The whole resource is read, whatever available() reports, and the stream is closed.
				try (InputStream input = appletClass.getResourceAsStream(fileName))
				{
					imageBuf = input.readAllBytes();
				}

				image = Toolkit.getDefaultToolkit().createImage(imageBuf);
		    }
        }
        
        catch (Throwable e)
        {
        	// Any failure leaves the image as passed in, which is null for first loads.
        	e.printStackTrace();
        }
        
        return image;
	} 


    public boolean mouseDown(Event event, int x, int y)
    {
        // The press point is kept so mouseUp can tell a click from a drag.
        dragging = true;
        pressX = x;
        pressY = y;
        lastX = x;
        lastY = y;
        return true;
    }
    
    public synchronized boolean mouseDrag(Event event, int x, int y)
    {
        panDx += x - lastX;
        panDy += y - lastY;
        lastX = x;
        lastY = y;
        repaintPending = true;
        return true;
    }

    public boolean mouseExit(Event event, int x, int y) {
        // Only on Mac with a "Net" Java vendor does leaving the panel end a drag.
        if (macNetscape) {
            // turn off dragging if mouse exits panel
            dragging = false;
            repaintPending = true;
        }
        return true;
    }
    
    public boolean mouseUp(Event event, int x, int y)
    {
    	dragging = false;
        
        // Movement under 3 pixels on both axes counts as a click.
        if ((Math.abs(x - pressX) < 3) &&
            (Math.abs(y - pressY) < 3)) {
        // if user clicks on the logo in the lower right corner, show the
        // info page
            if ((logoBounds != null) && (logoBounds.contains(x, y))) {
                try {
                    // An info URL that does not parse is ignored.
                    appContext.showDocument(new URL(infoUrl), "_new");
                } catch (Exception ignore) {}
            }
        }
        return true;
    }
        
    /**
     * paint, repaint and update only flag a redraw, and the render thread does all drawing;
     * overriding update also skips AWT clearing the panel first.
     */
    public void paint(Graphics g)
    {
    	repaintPending = true;
    }

    public void repaint()
    {
    	repaintPending = true;
    }

	/**
	 * This method requests the loading of all tiles that lie within the
	 * specified region and level.
	 * 
	 * @param level The level the loader should focus on.
	 * @param range The rectangle describing the positions of tiles to load.
	**/
	private void requestTiles(int level, Rectangle range)
	{
	    boolean prefetching = false; 
	       
	    // While the loader runs, nothing new is queued; it is only stopped if a visible tile is
	    // still empty. A later frame requests tiles once it has stopped.
	    if (this.pyramid.isRunning())
	    {
	    	for (int y = range.y; y <= range.y + range.height; y++)
	        {
	           	for (int x = range.x; x <= range.x + range.width; x++)
	            {
	            	TileEntry tile = pyramid.getTile(level, x, y);
	                if ((tile != null) && (tile.state == TileEntry.STATE_EMPTY))
	                {
	                    // stop the running loader for a visible tile that is still empty
	                    pyramid.stopLoading();
	                }
	            }		// for (int x = range.x; x <= range.x+range.width; x++)
	        }	        // for (int y = range.y; y <= y+range.height; y++)
	        return;
	    }		// if (this.pyramid.isRunning())
	    
	    // Both bounds are inclusive, matching how tileRange is built.
	    for (int y = range.y; y <= range.y + range.height; y++)
	    {
	        for (int x = range.x; x <= range.x + range.width; x++)
	        {
	            // The loader is started only if at least one tile was newly requested.
	            if (pyramid.requestTile(level, x, y))
	            	prefetching = true;
	        }
	    }
	
	    // start tile loader if it was not started before
	    if (prefetching)
	        pyramid.startLoading();
	}
	
	private void fitToWindow()
	{
		needsFit = false;

		double vwidth = (double)pyramid.getWidth()/(double)buffer.width;
		double vheight = (double)pyramid.getHeight()/(double)buffer.height;
		double factor;
	
		// The larger ratio makes the whole image fit. Example: image 4000x2000 in 400x300 gives
		// factor 10, view 400x200 at y = 50, and a minimum zoom of 0.1.
		factor = (vheight > vwidth) ? vheight : vwidth;
	
		viewRect.x = 0;
		viewRect.y = 0;
		viewRect.width = Math.min((int)((double)pyramid.getWidth()/factor), buffer.width);
		viewRect.height = Math.min((int)((double)pyramid.getHeight()/factor), buffer.height);
		if (viewRect.width < buffer.width)
			viewRect.x = (buffer.width-viewRect.width)/2;
		if (viewRect.height < buffer.height)
			viewRect.y = (buffer.height-viewRect.height)/2;
		
		// determine the state of the minZoomFactor value
		float widthRatio = (float)viewRect.width/(float)pyramid.getWidth();
		
		// Zooming out stops at this fitted size.
		this.minZoomFactor = widthRatio;
		
		displayRect.reshape(viewRect.x, viewRect.y, viewRect.width, viewRect.height);
		// displayRect and homeRect both start from the fitted view, giving the rollback and Escape
		// targets.
		homeRect.reshape(viewRect.x, viewRect.y, viewRect.width, viewRect.height);	
	
	}

    public void run()
    {
        // Focus is needed for keyDown to receive zoom keys.
        this.requestFocus();
        
        try {
            // A failed open is printed and the loop keeps showing the splash.
            pyramid.open(imageUrl, useCgi);
        } 
                
        catch (Exception e)
        {
            e.printStackTrace();
        }

        while (stopped == false)
        {
	        // Until the loader reports complete, only the splash is drawn.
	        dataReady = pyramid.isComplete();

            if (dataReady)
            {
	            if (repaintPending)
	            {
	           		// The first fit waits for data because it needs the image size.
	           		if (needsFit) fitToWindow();			
	           		try
	           		{
	                    renderFrame();
	           		}
	           		
	           		catch (Throwable e)
	           		{
	           			// A failed frame is printed so the loop keeps running.
	           			e.printStackTrace();
	           		}
                }
            } else
            {
                drawSplash();
            }

            try
            {
                // The loop checks about every 20 ms and draws only when a repaint is pending.
                Thread.sleep(20);
            }
            
            catch (InterruptedException e)
            {
            	// An interrupt ends the render thread.
            	break;
            }
        }
    }

    public void setBackColor(Color c)
    {
	    backColor = c;
    }

    public void setInfoUrl(String infoUrl)
    {
	    // Null or empty keeps the current info URL.
	    if ((infoUrl != null) && (infoUrl.length() > 0))
	    {
	        this.infoUrl = infoUrl;
	    }
    }

    public void setMaxZoom(float maxZoom)
    {
    	maxZoomFactor = maxZoom;
    }
        
    public void setImageUrl(URL documentBase, String fileName)
    {
        try
        {
            if (useCgi)
            {
            	imageUrl = new URL(documentBase, fileName);
            }
            else
            {
                imageUrl = new URL(documentBase, fileName);
            }
        } 
                
        catch (Throwable e)
        {
            e.printStackTrace();
        }
	}


    public void setUseCgi(boolean useCgi)
    {
	    this.useCgi = useCgi;	
	}

	public void setZoomSpeed(double zoomSpeed)
	{
		this.zoomSpeed = zoomSpeed;
	}

    
    public void startViewer()
    {
	    // Runs once until stopViewer clears the flag.
	    if (initialized == false)
	    {
            System.out.println("============================");
	        System.out.println(APP_TITLE);
	        System.out.println(COPYRIGHT_TEXT);
            System.gc();

            initialized = true;
            
	        setBackground(backColor);
	        
			homeRect 		= new Rectangle(0,0);
			displayRect 	= new Rectangle(0,0);
			viewRect 		= new Rectangle(0,0);
			sourceRect 		= new Rectangle(0,0);
			destRect 		= new Rectangle(0,0);
			tileRange		= new Rectangle(0,0);
	        // The buffer takes the panel's current size, so the panel must be sized before this
	        // call.
	        buffer 			= new PixelBuffer(size().width, size().height);
	        graphics		= getGraphics();
	        stopped			= false;		        
	        // A restart fits the view again and places the logo in the new buffer.
	        needsFit		= true;
	        logoPixels		= null;
	        
            pyramid = new TileLoader();
            pyramid.updateCacheSize(size().width, size().height);
        	
        	runner = new Thread(this);
        	runner.start();
     	}
    }


    public void stopViewer()
    {
       	this.appContext 	= null;
    	// The render loop sees this flag and exits within about one 20 ms sleep; its last frame
    	// ends before the loader is closed or a restart clears the flag.
    	this.stopped 		= true;
        try
        {
            runner.join();
        }
        catch (InterruptedException e)
        {
        }

        if (pyramid != null)
        {
            pyramid.close();
        }
        
        this.pyramid = null;
        
        if (this.splashImage != null)
        {
            this.splashImage.flush();
        }
    	this.splashImage = null;

	    // Clearing the flag lets startViewer set everything up again.
	    this.initialized = false;
    }


    public void update(Graphics g)
    {
        repaintPending = true;
    }
}
