/*
 * STAND-IN, not the real thing: the premium-SMS billing is not rebuilt. This one sends nothing
 * and always answers unpaid, on its own thread after the time a reply takes, through
 * canvas.onSendResult(..., false). No switch makes it answer paid.
 */
package unnamed;

public final class SmsSender implements Runnable {

	/** How long the answer takes, in ms */
	private static final long REPLY_TIME = 2000;

	private final String number;
	private final String code;
	private final PacmanCanvas canvas;
	private String text = "";

	public SmsSender(String number, String code, Object unused, PacmanCanvas canvas) {
		this.number = number;
		this.code = code;
		this.canvas = canvas;
	}

	public void setParams(String a, String b, String c, String d, String e, String f, String g, String h, String i) {
		text = a + b + c + d + e + f + g + h + i;
	}

	public void send() {
		new Thread(this).start();
	}

	public void run() {
		try {
			Thread.sleep(REPLY_TIME);
		} catch (InterruptedException ex) {
		}
		canvas.onSendResult(number, code, text, false);
	}
}
