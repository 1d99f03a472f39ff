/*
 * Starts the device camera and shows its live feed full screen on a game canvas, then turns a
 * still capture into the small ARGB frame stored for the current slot. The constructor starts a
 * worker thread that builds the player, attaches the video control to the canvas and reports
 * success or failure through GameManager. takeSnapshot depends on that thread having stored
 * videoControl, and on GameManager.frameMask and frameSlot being set. It crops a 160x160 region,
 * halves it to 80x80, applies the mask, and halves again to 40x40 unless the slot is 2.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public final class CameraCapture implements PlayerListener
{
    public Player           player;
    /**
     * Static and shared with takeSnapshot; it stays null until the capture thread obtains the
     * control, and a snapshot taken before then fails and returns false.
     */
    public static VideoControl videoControl = null;
    private Canvas canvas   = null;

    /**
     * Set to true only by playerUpdate once the player reports the STARTED state.
     */
    public boolean           playing  = false;
    
    public static Image snapshot;
	
    //frame buffers, one per slot; slot 2 keeps the full 80x80 frame
	public static int[][] frameBuffers = new int[3][];

    public CameraCapture(Canvas canvas)
    {
        this.canvas = canvas;
        // Capture runs on its own thread, so the constructor returns before the camera is ready.
        this.startCapture();
    }
    
    private void startCapture()
    {
    	new Thread()
    	{
    		private final CameraCapture capture = CameraCapture.this;
    		public final void run()
    		{
    			try
    			{
    				capture.player = Manager.createPlayer("capture://video");
    				capture.player.addPlayerListener(capture);
    				capture.player.realize();
    				CameraCapture.videoControl = (VideoControl)capture.player.getControl("VideoControl");
    				if(CameraCapture.videoControl != null)
                    {
                        // The video must be bound to the canvas after realize and before start, so
                        // the feed draws directly on that canvas.
                        CameraCapture.videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO,capture.canvas);
                        CameraCapture.videoControl.setDisplayFullScreen(true);
                        CameraCapture.videoControl.setVisible(true);
    				}
    				capture.player.start();
    				// The display is cleared and then set back to the canvas, and only after that
    				// is cameraStarted raised.
    				Display.getDisplay(GloftCHUK.getInstance()).setCurrent(null);
    				Display.getDisplay(GloftCHUK.getInstance()).setCurrent(capture.canvas);
    				GameManager.cameraStarted = true;
    			}
    			catch(Exception e)
    			{
    				// Any failure along the way rolls the game back to the slot screen and clears
    				// the camera step and the frame mask.
    				GameManager.handleCameraError();
    				GameManager.showScreen(GameManager.previousScreen, 1);
                    GameManager.setState(GameManager.STATE_SLOTS);
                    GameManager.cameraStep = 0;
                    GameManager.frameMask = null;
    				
    			}   		
    			
    		}
    	}.start();
    }
    
    public static boolean takeSnapshot()
    {
        int k;
        try
        {
        	byte[] data;
            try
            {
                data = CameraCapture.videoControl.getSnapshot(null);
            }
            catch(SecurityException _ex)
            {
            	_ex.printStackTrace();
                return false;
            }
            CameraCapture.snapshot = Image.createImage(data, 0, data.length);
            int w = CameraCapture.snapshot.getWidth();
            int h = CameraCapture.snapshot.getHeight();
            
            int w_offset = 160;
            int h_offset = 206;
            boolean landscape = w > h;
            // Picks the top-left corner of the 160x160 crop: (160,206) for a portrait snapshot and
            // (240,126) for a landscape one. A snapshot too small for that region makes getRGB
            // throw, and the method returns false.
            w_offset = landscape ? 240 : 160;
            h_offset = landscape ? 126 : 206;
                
            CameraCapture.frameBuffers[GameManager.frameSlot] = new int[6400];
            
            int temp[] = new int[25600];
            CameraCapture.snapshot.getRGB(temp, 0, 160, w_offset, h_offset, 160, 160);

            //downsample the 160x160 region to 80x80, taking every other pixel of every other row
            k = 0;
            // Jumping ahead one row whenever i reaches a row start means only odd rows are read.
            // Starting at i=160 gives temp[160], temp[162], and so on up to 318; then 320 jumps to
            // 480. That yields 80 rows of 80, so k ends at 6400.
            for(int i = 0; i < 25600; i+=2)
            {
                if(i% 160 == 0) i += 160;
                CameraCapture.frameBuffers[GameManager.frameSlot][k] = temp[i];
                k++;
            }
            
            //clear the alpha where the mask is opaque black
            GameManager.frameMask.getRGB(temp, 0, 80, 0, 0, 80, 80);
            for(int u = 0; u < 80; u++)
            {
            	for(int p = 0; p < 80; p++)
            	{
            		// Only an exact opaque black mask pixel clears the alpha; any other mask
            		// colour keeps the camera pixel as it is.
            		if(temp[u*80+p] == 0xFF000000)
            		{
            			CameraCapture.frameBuffers[GameManager.frameSlot][u*80+p] = 0x00FFFFFF & CameraCapture.frameBuffers[GameManager.frameSlot][u*80+p];
            		}
            	}
            }
            if(GameManager.frameSlot != 2)
            {
	            //downsample again to 40x40
	            k = 0;
	            // The same odd-row and even-column pick on the 80-wide frame gives 40x40, which is
	            // 1600 pixels collected in temp.
	            for(int i = 0; i < 6400; i+=2)
	            {
	                if(i%80 == 0) i += 80;
	                temp[k] = CameraCapture.frameBuffers[GameManager.frameSlot][i];
	                k++;
	            }
	            // The slot array is zeroed before the 1600 pixels are copied back, so its
	            // remaining 4800 entries read as 0 (fully transparent).
	            resetCamStreamBuffer();
	            for(int i = 0; i < 1600; i++)
	            {
	                CameraCapture.frameBuffers[GameManager.frameSlot][i] = temp[i];
	            }
	            
            }
            CameraCapture.snapshot = null;
            return true;
        }
        catch(Exception ex)
        {
            System.out.println((new StringBuffer("Exception snapshot: ")).append(ex.toString()).toString());
        }
        return false;
    }
    
    /**
     * Works on whichever slot GameManager.frameSlot selects at the moment it is called.
     */
    private static void resetCamStreamBuffer()
    {
    	for(int i = 0; i < CameraCapture.frameBuffers[GameManager.frameSlot].length; i++)
        {
            CameraCapture.frameBuffers[GameManager.frameSlot][i] = 0;
        }
    	
    }
    
    public final void playerUpdate(Player player1, String event, Object eventData)
    {
        // Chooses by the player's current state rather than the event string; only STARTED marks
        // playback and repaints the canvas.
        switch(player1.getState())
        {
        case Player.CLOSED:
            return;

        case Player.PREFETCHED:
            return;

        case Player.REALIZED:
            return;

        case Player.STARTED:
            playing = true;
            canvas.repaint();
            break;

        }
    }
}
