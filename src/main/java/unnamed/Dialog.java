package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A framed box of wrapped text above the two soft-key labels. Up and down scroll the text by a
 * line
 */
public final class Dialog {

	private int x;
	private int y;
	private int width;
	private int height;
	private String text;
	private Font font;
	private String ok;
	private String back;
	private int firstLine;

	public final void setup(int x, int y, int width, int height, String text, Font font, String ok, String back) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.text = text;
		this.font = font;
		this.ok = ok;
		this.back = back;
		this.firstLine = 0;
	}

	public final void draw(Graphics graphics, int action) {
		GameUtil.drawLabels(graphics, GameState.panelSheet, ok, back);
		// The box ends above the label band
		int boxHeight = height - font.getHeight() - 4;
		GameUtil.drawFrame(graphics, GameState.panelSheet, x, y, width, boxHeight);
		int lineHeight = font.getHeight();
		int maxLines = (boxHeight - 16) / lineHeight;
		int lines = GameUtil.countLines(font, text, x + 8, y + 8, width - 16);
		if (action == 4 && firstLine > 0) {
			firstLine--;
		} else if (action == 8 && firstLine + maxLines < lines) {
			firstLine++;
		}
		graphics.setColor(0);
		GameUtil.drawWrappedText(graphics, text, firstLine, maxLines, x + 8, y + 8, width - 16, lineHeight);
	}
}
