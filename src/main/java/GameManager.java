/*
 * Runs a three-slot photo screen on a canvas: LEFT and RIGHT move the selection, FIRE opens the
 * camera, and a second FIRE takes a snapshot through CameraCapture and goes back to the slots. All
 * state is static and shared with CameraCapture, and the constructor must run first, because
 * setState, showScreen and releaseCamera repaint through the stored instance. Every way out of the
 * camera (pause, exit, a photo or a failure) goes through releaseCamera. paint draws the slots
 * from CameraCapture.frameBuffers, or a prompt while the camera screen is shown.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameManager extends Canvas
{
	// ===========================================================
	// Constants
	// ===========================================================
	private static final int SCREEN_CAMERA = 1;
	private static final int STATE_CAMERA = 1;
	static final int STATE_SLOTS = 2;

	// ===========================================================
	// Static Fields
	// ===========================================================
	public static boolean cameraStarted;
	/**
	 * Saved by openCamera and restored by releaseCamera.
	 */
	public static int previousScreen;
	public static int cameraStep;
	public static Image frameMask;
	/**
	 * Index of the selected slot, kept between 0 and 2 by keyPressed; paint rings that slot.
	 */
	public static int frameSlot;

	/**
	 * Set by the constructor; a static method called before then fails when it repaints.
	 */
	private static GameManager instance;
	static CameraCapture camera;
	private static int screen;
	private static int state;
	/**
	 * Set only by handleCameraError and cleared only by openCamera, so the notice stays while the
	 * selection moves.
	 */
	private static boolean cameraFailed;

	// ===========================================================
	// Constructor
	// ===========================================================
	public GameManager()
	{
		// GloftCHUK.getInstance() must already return the MIDlet here; getAppProperty gives null
		// when the descriptor has no MIDlet-Info-URL.
		GameManager.instance = this;
		GloftCHUK.platformUrl = GloftCHUK.getInstance().getAppProperty("MIDlet-Info-URL");
	}

	// ===========================================================
	// Methods
	// ===========================================================
	public void start()
	{
		setState(STATE_SLOTS);
		Display.getDisplay(GloftCHUK.getInstance()).setCurrent(this);
	}

	public static void pause()
	{
		releaseCamera();
	}

	public static void exit()
	{
		releaseCamera();
	}

	public static void handleCameraError()
	{
		cameraFailed = true;
		releaseCamera();
	}

	public static void showScreen(int newScreen, int unused)
	{
		screen = newScreen;
		instance.repaint();
	}

	public static void setState(int newState)
	{
		state = newState;
		instance.repaint();
	}

	/**
	 * Also runs when no camera was opened: the null checks skip the close, and the screen goes
	 * back to previousScreen.
	 */
	private static void releaseCamera()
	{
		if(camera != null && camera.player != null)
		{
			camera.player.close();
		}
		camera = null;
		cameraStarted = false;
		cameraStep = 0;
		frameMask = null;
		showScreen(previousScreen, 1);
		setState(STATE_SLOTS);
	}

	private void openCamera()
	{
		// Saved before the switch so that every later releaseCamera, including the one in the
		// failure path below, comes back to this screen.
		previousScreen = screen;
		cameraFailed = false;
		try
		{
			frameMask = Image.createImage("/frame_mask.png");
		}
		catch(IOException e)
		{
			handleCameraError();
			return;
		}
		cameraStep = 1;
		showScreen(SCREEN_CAMERA, 1);
		setState(STATE_CAMERA);
		// Created last. Nothing in this class sets cameraStarted true, so FIRE does nothing on the
		// camera screen until something outside this class sets it.
		camera = new CameraCapture(this);
	}

	protected void keyPressed(int keyCode)
	{
		int action = getGameAction(keyCode);
		if(state == STATE_SLOTS)
		{
			// The selection stops at the ends: LEFT at 0 and RIGHT at 2 are ignored.
			if(action == LEFT && frameSlot > 0)
			{
				frameSlot--;
			}
			else if(action == RIGHT && frameSlot < 2)
			{
				frameSlot++;
			}
			else if(action == FIRE)
			{
				openCamera();
			}
		}
		else if(action == FIRE && cameraStarted)
		{
			// Both branches release the camera; only a failed snapshot also sets the notice.
			if(CameraCapture.takeSnapshot())
			{
				releaseCamera();
			}
			else
			{
				handleCameraError();
			}
		}
		repaint();
	}

	protected void paint(Graphics g)
	{
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0x000000);
		if(screen == SCREEN_CAMERA)
		{
			g.drawString("FIRE: take the photo", 4, 4, Graphics.TOP | Graphics.LEFT);
			return;
		}
		// Slots 0 and 1 are 40x40 side by side, slot 2 is 80x80 below them.
		for(int i = 0; i < 3; i++)
		{
			int size = i == 2 ? 80 : 40;
			// For i = 1 this gives a 40 square at (60, 10); for i = 2 an 80 square at (10, 60).
			int x = i == 1 ? 60 : 10;
			int y = i == 2 ? 60 : 10;
			// The buffer is read as size by size ARGB pixels, so it needs at least 1600 entries
			// for slots 0 and 1 and 6400 for slot 2.
			if(CameraCapture.frameBuffers[i] != null)
			{
				// As an image rather than drawRGB, which MicroEmulator draws without the translation
				// below its status bar.
				g.drawImage(Image.createRGBImage(CameraCapture.frameBuffers[i], size, size, true), x, y, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				g.drawRect(x, y, size - 1, size - 1);
			}
			if(i == frameSlot)
			{
				// drawRect covers width plus one pixel, so the ring spans x - 3 to x + size + 2
				// and leaves two blank pixels around the slot outline.
				g.drawRect(x - 3, y - 3, size + 5, size + 5);
			}
		}
		if(cameraFailed)
		{
			// Drawn at y = 150, below slot 2 (which ends at y = 139) and its ring (which ends at y
			// = 142).
			g.drawString("Camera unavailable", 10, 150, Graphics.TOP | Graphics.LEFT);
		}
	}
}
