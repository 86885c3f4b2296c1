/*
 * STAND-IN, not the real thing: the pop-up (an ad screen) that the game shows while it loads is
 * not rebuilt. This one shows nothing and, on its own thread, hands control straight back to the
 * canvas as the pop-up's close would: mode 0 runs the first load, mode 1 loads the level.
 */
package unnamed;

public final class Popup implements Runnable {

	public int mode;
	private final PacmanCanvas canvas;

	private Popup(PacmanCanvas canvas, int mode) {
		this.canvas = canvas;
		this.mode = mode;
	}

	public static Popup create(PacmanCanvas canvas, int mode) {
		return new Popup(canvas, mode);
	}

	public void show() {
		new Thread(this).start();
	}

	public void close() {
	}

	public void run() {
		canvas.handleSoftKey(mode, 0);
	}
}
