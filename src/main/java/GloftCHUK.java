/*
 * MIDlet entry point that records itself as a static singleton, which other code uses to obtain
 * the Display, and creates the GameManager. Lifecycle calls from the platform are passed on to
 * GameManager.
 */
import javax.microedition.midlet.MIDlet;

public class GloftCHUK extends MIDlet {
	public static final long _id = -1L;
	// ===========================================================
	// Static Fields
	// ===========================================================
	public static String platformUrl;
	// ===========================================================
	// Fields
	// ===========================================================
	private GameManager game;
	private static GloftCHUK instance;

	// ===========================================================
	// Static Methods
	// ===========================================================
	public static GloftCHUK getInstance() {
		return GloftCHUK.instance;
	}

	// ===========================================================
	// Constructor
	// ===========================================================
	public GloftCHUK() {
		// The instance is set before GameManager is created, so getInstance already works during
		// that construction.
		GloftCHUK.instance = this;

		this.game = new GameManager();
	}

	// ===========================================================
	// Methods
	// ===========================================================
	@Override
	public void startApp() {
		this.game.start();
	}

	@Override
	public void pauseApp() {
		GameManager.pause();
	}

	@Override
	public void destroyApp(final boolean unconditional) {
		
		// Only a URL longer than two characters is handed to the platform; any exception from that
		// request is ignored so shutdown continues.
		if (platformUrl != null && platformUrl.length() > 2)
		{
			try {
				
				this.platformRequest(platformUrl);
			} catch (final Exception e) {
			}
		}
		// The game is shut down before notifyDestroyed tells the platform the MIDlet has finished.
		GameManager.exit();
		this.notifyDestroyed();
	}
}
