// Stand-in for the phone's camera, in place of MicroEmulator's Manager (whose createPlayer answers
// null): capture://video gives a camera player whose snapshot is the image file (PNG or JPEG)
// named by the system property camera.image, read at each snapshot. It draws no video.
package javax.microedition.media;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import javax.microedition.media.control.VideoControl;

public final class Manager
{
	public static Player createPlayer(String locator) throws MediaException
	{
		if(!"capture://video".equals(locator))
		{
			throw new MediaException("No player for " + locator);
		}
		Camera camera = new Camera();
		// Without a readable image there is no camera.
		camera.getSnapshot(null);
		return camera;
	}

	private static final class Camera implements Player, VideoControl
	{
		private int state = UNREALIZED;
		private PlayerListener listener;

		public void realize() { state = REALIZED; }
		public void prefetch() { state = PREFETCHED; }
		/**
		 * Goes to STARTED from any state and notifies the listener at once, whereas a JSR-135
		 * player throws IllegalStateException once it is closed.
		 */
		public void start()
		{
			state = STARTED;
			if(listener != null)
			{
				listener.playerUpdate(this, PlayerListener.STARTED, null);
			}
		}
		public void stop() { state = PREFETCHED; }
		public void deallocate() { state = REALIZED; }
		public void close() { state = CLOSED; }
		public long setMediaTime(long now) { return TIME_UNKNOWN; }
		public long getMediaTime() { return TIME_UNKNOWN; }
		public int getState() { return state; }
		public long getDuration() { return TIME_UNKNOWN; }
		public String getContentType() { return "video"; }
		public void setLoopCount(int count) { }
		public void addPlayerListener(PlayerListener playerListener) { listener = playerListener; }
		public void removePlayerListener(PlayerListener playerListener) { listener = null; }
		public Control[] getControls() { return new Control[] { this }; }
		public Control getControl(String type) { return "VideoControl".equals(type) ? this : null; }

		public Object initDisplayMode(int mode, Object arg) { return null; }
		public void setDisplayFullScreen(boolean fullScreen) { }
		public void setVisible(boolean visible) { }

		/**
		 * Ignores imageType and returns the file's bytes as they are.
		 */
		public byte[] getSnapshot(String imageType) throws MediaException
		{
			try
			{
				return Files.readAllBytes(Paths.get(System.getProperty("camera.image", "")));
			}
			catch(IOException e)
			{
				throw new MediaException("No camera image: " + e);
			}
		}
	}
}
