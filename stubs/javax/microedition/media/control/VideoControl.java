// Stand-in for the phone's camera: the video control of a camera player, with only the members
// that CameraCapture calls (MicroEmulator has no javax.microedition.media.control.VideoControl).
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Extends Control directly; JSR-135's VideoControl extends GUIControl.
 */
public interface VideoControl extends Control
{
	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	void setDisplayFullScreen(boolean fullScreen) throws MediaException;

	void setVisible(boolean visible);

	byte[] getSnapshot(String imageType) throws MediaException;
}
