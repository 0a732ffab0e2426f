import java.applet.Applet;
import java.awt.Color;
import java.net.URL;

/**
 * The ZImageApplet class is the main class for the viewer applet. It is responsible
 * for reading parameters from the HTML page as well as instantiating and managing the
 * ZoomPanel class, which implements the zoom and pan functionality.
**/
public final class ZImageApplet extends Applet
{
	private ZoomPanel   			viewer          = null;
    private Color                   backgroundColor = Color.white;
    private URL                     documentBase    = null;
    private String                  fileName        = null;
    private double                  zoomSpeed       = 0.04;
    private float                   maxZoom         = 1.0f;

    /** The URL of the information page for users to click on the logo */
    private String                  infoPage        = null;
    private boolean                 isNetscape6Mac  = false;    
    private boolean                 useCgi          = false;    

    public String getAppletInfo()
    {
        return ZoomPanel.APP_TITLE + "\r\n" + ZoomPanel.COPYRIGHT_TEXT;
    }
    
    /**
     * Method to read the parameters from the HTML page that contain the initial
     * settings of the applet.
    **/
    private void readParameters()
    {
        // This flag is handed to ZoomPanel as its modifierKeys argument, so "1" turns on zooming
        // with the shift and ctrl keys.
        isNetscape6Mac = "1".equals(getParameter("isnetscape6mac"));

        parseBackColor(getParameter("backColor"));
       	fileName 		= getParameter("file");
        infoPage       	= getParameter("infoPage");
        useCgi          = "1".equals(getParameter("useCgi"));

        documentBase	= getDocumentBase();

        try
        {
            // A missing or non-numeric zoomSpeed makes this throw, which falls back to the default
            // speed.
            zoomSpeed = Double.valueOf(getParameter("zoomSpeed")).doubleValue();
        }
        catch (Throwable e)
        {
            zoomSpeed = ZoomPanel.DEFAULT_ZOOM_SPEED;
        }

        try
        {
            // maxZoom is given as a whole percentage, so "250" allows 2.5 times the full
            // resolution; missing or non-integer text falls back to the default.
            maxZoom = Integer.valueOf(getParameter("maxZoom")).intValue() / 100f;
        }
        catch (Throwable e)
        {
            maxZoom = ZoomPanel.DEFAULT_MAX_ZOOM;
        }
    }
    
    public void init()
    {
    	setLayout(null);		
    }
    
    private void parseBackColor(String param)
    {
        try
        {
            // Every '#' becomes a space and trim removes the outer ones, so "#FF8000" parses as
            // hex 0xFF8000; a null or bad value gives white.
            String hexString = param.replace('#', ' ');
            backgroundColor = new Color(Integer.parseInt(hexString.trim(), 16));
        }
        catch (Throwable e)
        {
            backgroundColor = Color.white;
        }
    }

	/**
	 * Reads the parameters and constructs a new ZoomPanel filling the applet.
	**/
    public void start()
    {
    	// start can run again after stop, and each run adds a new panel, so the earlier one is
    	// removed first.
    	removeAll();
		readParameters();
			
        viewer = new ZoomPanel(getAppletContext(), isNetscape6Mac);

	 	// The layout is null, so the panel must be sized by hand; startViewer sizes its pixel
	 	// buffer from this size.
	 	viewer.reshape(0,0,size().width,size().height);
	 	add(viewer);

        // All settings must be in place before startViewer, which reads the background color and
        // starts the render thread.
        viewer.setUseCgi(useCgi);
        viewer.setBackColor(backgroundColor);
        viewer.setZoomSpeed(zoomSpeed);
        viewer.setMaxZoom(maxZoom);
        viewer.setInfoUrl(infoPage);
        viewer.setImageUrl(documentBase, fileName);

        viewer.startViewer();
    }
    
    public void stop()
	{
		// This ends the panel's render loop and closes its tile loader; a later start builds a
		// fresh panel.
		viewer.stopViewer();
    }

}
