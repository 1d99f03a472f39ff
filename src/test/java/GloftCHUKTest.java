/*
 * Tests the photo game end to end by starting the MIDlet from a written descriptor, waiting until
 * its canvas is current, and then sending key presses straight to keyPressed. photo writes a PNG
 * where each pixel encodes its own coordinates and points the camera.image property at that file,
 * so a test can tell exactly which source pixels reach a slot buffer. screen() renders paint into
 * an off-screen image to check what would be drawn. The static fields of GameManager and
 * CameraCapture outlive each test, so launch resets them and several tests poll them through
 * await.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

// Drives the real MIDlet in MicroEmulator's headless host, with the camera stand-in of stubs/.
public class GloftCHUKTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The canvas that the MIDlet set current, which is GameManager.start's doing.
	 */
	private GameManager game;

	// Every start reads the suite's JAD, which names the URL asked for at exit.
	private void launch() throws Exception
	{
		File jad = folder.newFile("game.jad");
		FileWriter writer = new FileWriter(jad);
		writer.write("MIDlet-Info-URL: http://localhost/game\n");
		writer.close();
		// Set before the host starts, so AWT runs without a display.
		System.setProperty("java.awt.headless", "true");
		// Statics persist between tests in the same JVM, so slots and selection start empty and at
		// 0 every time.
		CameraCapture.frameBuffers = new int[3][];
		GameManager.frameSlot = 0;
		Headless.main(new String[] {"--propertiesjad", jad.getPath(), "--appclassloader", "system", "GloftCHUK"});
		// The host starts the MIDlet on its own thread, so this waits until the instance exists
		// and a displayable is current.
		await(() -> GloftCHUK.getInstance() != null && Display.getDisplay(GloftCHUK.getInstance()).getCurrent() != null);
		game = (GameManager) Display.getDisplay(GloftCHUK.getInstance()).getCurrent();
	}

	private static void await(BooleanSupplier done) throws InterruptedException
	{
		// Polls up to 250 times at 20 ms (about five seconds). The final assert makes a timeout
		// fail the test instead of passing silently.
		for(int i = 0; i < 250 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	private void press(int action)
	{
		// Maps the game action to a key code so that getGameAction inside keyPressed gives the
		// same action back.
		game.keyPressed(game.getKeyCode(action));
	}

	// A PNG photo whose every pixel tells its own x and y; the camera stand-in returns it.
	private void photo(int width, int height) throws IOException
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for(int y = 0; y < height; y++)
		{
			for(int x = 0; x < width; x++)
			{
				image.setRGB(x, y, pixel(x, y));
			}
		}
		File file = folder.newFile();
		ImageIO.write(image, "png", file);
		System.setProperty("camera.image", file.getPath());
	}

	private static int pixel(int x, int y)
	{
		// Opaque, with x from bit 12 up and y in the low 12 bits; for example, pixel(160, 209) is
		// 0xFF0A00D1. It is unique while x and y stay below 4096.
		return 0xFF000000 | x << 12 | y;
	}

	private CameraCapture openCamera() throws Exception
	{
		press(Canvas.FIRE);
		// FIRE on the slots opens the camera; the snapshot FIRE is ignored until cameraStarted
		// turns true, so this waits for it.
		await(() -> GameManager.cameraStarted);
		return GameManager.camera;
	}

	private int[] screen()
	{
		Image image = Image.createImage(game.getWidth(), game.getHeight());
		game.paint(image.getGraphics());
		int[] pixels = new int[game.getWidth() * game.getHeight()];
		// Row-major with a stride of the canvas width, so (x, y) is at y * width + x.
		image.getRGB(pixels, 0, game.getWidth(), 0, 0, game.getWidth(), game.getHeight());
		return pixels;
	}

	// The camera notice is the only drawing below the slots.
	private boolean notice()
	{
		int[] pixels = screen();
		// Starts at row 150, where GameManager draws the notice; any pixel that is not opaque
		// white counts.
		for(int i = 150 * game.getWidth(); i < pixels.length; i++)
		{
			if(pixels[i] != 0xFFFFFFFF)
			{
				return true;
			}
		}
		return false;
	}

	private void assertReleased(Player player)
	{
		assertEquals(Player.CLOSED, player.getState());
		assertFalse(GameManager.cameraStarted);
		assertEquals(0, GameManager.cameraStep);
		assertNull(GameManager.frameMask);
	}

	@Test
	public void launchShowsTheThreeEmptySlots() throws Exception
	{
		launch();
		int[] pixels = screen();
		int width = game.getWidth();
		// Top-left corners of the outlines of slots 0, 1 and 2; (30, 30) lies inside empty slot 0.
		assertEquals(0xFF000000, pixels[10 * width + 10]);
		assertEquals(0xFF000000, pixels[10 * width + 60]);
		assertEquals(0xFF000000, pixels[60 * width + 10]);
		assertEquals(0xFFFFFFFF, pixels[30 * width + 30]);
	}

	@Test
	public void pauseReleasesTheCameraAndStartShowsTheGameAgain() throws Exception
	{
		photo(320, 400);
		launch();
		Player player = openCamera().player;
		GloftCHUK.getInstance().pauseApp();
		assertReleased(player);
		GloftCHUK.getInstance().startApp();
		assertSame(game, Display.getDisplay(GloftCHUK.getInstance()).getCurrent());
		press(Canvas.RIGHT);
		// The key is handled only because release reset the state to STATE_SLOTS.
		assertEquals(1, GameManager.frameSlot);
	}

	@Test
	public void exitOpensTheInfoUrlReleasesTheCameraAndDestroysTheMidlet() throws Exception
	{
		StringBuffer messages = new StringBuffer();
		Message.addListener((level, title, text, error) -> messages.append(text));
		photo(320, 400);
		launch();
		assertEquals("http://localhost/game", GloftCHUK.platformUrl);
		Player player = openCamera().player;
		GloftCHUK midlet = GloftCHUK.getInstance();
		midlet.destroyApp(true);
		assertReleased(player);
		// The message comes asynchronously, so it is awaited rather than checked at once.
		assertNull(MIDletBridge.getMIDletContext(midlet));
		await(() -> messages.indexOf("http://localhost/game") >= 0);
	}

	@Test
	public void fireOpensTheCameraOnTheGameCanvas() throws Exception
	{
		photo(320, 400);
		launch();
		CameraCapture capture = openCamera();
		// Waits for CameraCapture's playing flag before reading the player state.
		await(() -> capture.playing);
		assertEquals(Player.STARTED, capture.player.getState());
		assertEquals(1, GameManager.cameraStep);
		assertSame(game, Display.getDisplay(GloftCHUK.getInstance()).getCurrent());
	}

	@Test
	public void photoGoesIntoTheChosenSlotAt40x40AndShows() throws Exception
	{
		photo(320, 400);
		launch();
		press(Canvas.RIGHT);
		// Three RIGHTs stop at slot 2 and one LEFT goes back to 1.
		press(Canvas.RIGHT);
		press(Canvas.RIGHT);
		press(Canvas.LEFT);
		Player player = openCamera().player;
		press(Canvas.FIRE);
		assertReleased(player);
		int[] frame = CameraCapture.frameBuffers[1];
		assertNull(CameraCapture.frameBuffers[0]);
		assertNull(CameraCapture.frameBuffers[2]);
		// Portrait origin 160,206; the odd rows and even columns, twice over.
		assertEquals(pixel(160, 209), frame[0]);
		// Output pixels step 4 source pixels both ways: 160 + 156 = 316, 209 + 156 = 365.
		assertEquals(pixel(160 + 4 * 39, 209 + 4 * 39), frame[1599]);
		for(int i = 1600; i < frame.length; i++)
		{
			assertEquals(0, frame[i]);
		}
		int[] pixels = screen();
		// Slot 1's top-left is (60, 10), so buffer index 5 * 40 + 7 shows at (67, 15).
		assertEquals(frame[5 * 40 + 7], pixels[(10 + 5) * game.getWidth() + 60 + 7]);
	}

	@Test
	public void slotTwoKeeps80x80FromTheLandscapeOriginUnderTheMask() throws Exception
	{
		photo(400, 300);
		launch();
		press(Canvas.RIGHT);
		press(Canvas.RIGHT);
		openCamera();
		int[] mask = new int[6400];
		mask[0] = 0xFF000000;
		mask[1] = 0x80000000;
		// Replaces the mask loaded from the resource, after the camera is open and before the
		// snapshot.
		GameManager.frameMask = Image.createRGBImage(mask, 80, 80, true);
		press(Canvas.FIRE);
		int[] frame = CameraCapture.frameBuffers[2];
		// Where the mask is fully opaque, the alpha byte is cleared; the half-alpha and zero-alpha
		// mask pixels leave the frame pixel whole.
		assertEquals(pixel(240, 127) & 0xFFFFFF, frame[0]);
		assertEquals(pixel(242, 127), frame[1]);
		// Here the step is 2: 240 + 2 * 79 = 398.
		assertEquals(pixel(240 + 158, 127 + 158), frame[6399]);
	}

	@Test
	public void noCameraOrAFailedSnapshotGoesBackToTheSlotsWithTheNotice() throws Exception
	{
		System.clearProperty("camera.image");
		launch();
		press(Canvas.FIRE);
		// The failure path runs releaseCamera, which zeroes cameraStep.
		await(() -> GameManager.cameraStep == 0);
		assertNull(GameManager.frameMask);
		assertTrue(notice());

		// A photo smaller than the 160x160 crop fails the snapshot.
		photo(200, 200);
		Player player = openCamera().player;
		// openCamera cleared cameraFailed, and the camera screen draws only its prompt.
		assertFalse(notice());
		press(Canvas.FIRE);
		assertReleased(player);
		assertTrue(notice());
		press(Canvas.RIGHT);
		assertEquals(1, GameManager.frameSlot);
	}
}
