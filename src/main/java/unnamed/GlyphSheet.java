/*
 * Loads sprite sheets, each a frame table plus one or more images, from packed resources and
 * caches up to ten by index with a use flag. loadSheet reads frame offsets and sizes from one
 * resource, then builds each image from a shared image blob that later images patch in place.
 * drawFrame draws one frame by clipping to it and shifting the whole image. A flag of 1 marks a
 * shared sheet: markUsed never lowers it and clearUnusedFlags keeps it. Any other flag is cleared
 * to 0, after which releaseUnused disposes the sheet. Callers clear flags, re-mark the sheets they
 * need, then release.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tjge.GameMIDlet;

public final class GlyphSheet {

	public short frameCount;
	public short imageCount;

	private short[] offsetX;
	private short[] offsetY;
	private short[] widths;
	private short[] heights;
	/**
	 * Slots and flags are indexed by sheet index, 0 to 9.
	 */
	private static GlyphSheet[] cache = new GlyphSheet[10];
	private static int[] cacheUse = new int[10];

	private Image currentImage;
	private Image[] images;

	private GlyphSheet() {}

	/**
	 * Clips to the frame and shifts the whole image so the frame lands at (x,y). The clip is left
	 * set for the caller
	 */
	public final void drawFrame(Graphics graphics, int x, int y, int frame, int image) {
		short w = widths[frame];
		short h = heights[frame];
		currentImage = images[image];
		graphics.setClip(x, y, w, h);
		// A frame at sheet offset (32,16) drawn at (10,10) places the image at (-22,-6).
		graphics.drawImage(currentImage, x - offsetX[frame], y - offsetY[frame], Graphics.TOP | Graphics.LEFT);
	}

	public static final void clearUnusedFlags() {
		for (int i = 0; i < cacheUse.length; i++) {
			if (cacheUse[i] != 1) {
				cacheUse[i] = 0;
			}
		}
	}

	public static final void releaseUnused() {
		for (int i = 0; i < cacheUse.length; i++) {
			if (cacheUse[i] == 0 && cache[i] != null) {
				cache[i].dispose();
				cache[i] = null;
				cacheUse[i] = 0;
			}
		}
	}

	public final void dispose() {
		offsetX = null;
		offsetY = null;
		widths = null;
		heights = null;
		currentImage = null;
		for (int i = 0; i < images.length; i++) {
			images[i] = null;
		}
		images = null;
	}

	public final int getFrameWidth(int frame) {
		return widths[frame];
	}

	public final int getFrameHeight(int frame) {
		return heights[frame];
	}

	/**
	 * The sheet of that index, loaded on demand with the use flag that markUsed set before
	 */
	public final static GlyphSheet getTypeData(int index) {
		return loadSheet(index, cacheUse[index]);
	}

	public final static boolean isShared(int index) {
		return cacheUse[index] == 1;
	}

	/**
	 * A flag of 1 is sticky; any other value overwrites.
	 */
	public final static void markUsed(int index, int use) {
		if (cacheUse[index] != 1) {
			cacheUse[index] = use;
		}
	}

	public final static GlyphSheet loadSheet(int index, int use) {
		// A cached sheet is re-flagged but not reloaded.
		if (cache[index] != null) {
			markUsed(index, use);
			return cache[index];
		}
		GlyphSheet sheet = new GlyphSheet();
		try {
			String path;
			if (index == 4) {
				path = "/res/level1/t.bin";
			} else {
				path = GameMIDlet.getResourcePath("/t.bin");
			}
			InputStream stream;
			GameUtil.readByte(stream = GameUtil.openResourceStream(path, index));
			GameUtil.readByte(stream);
			sheet.frameCount = GameUtil.readShort(stream);
			sheet.offsetX = new short[sheet.frameCount];
			sheet.offsetY = new short[sheet.frameCount];
			sheet.widths = new short[sheet.frameCount];
			sheet.heights = new short[sheet.frameCount];
			for (int frame = 0; frame < sheet.frameCount; frame++) {
				sheet.offsetX[frame] = GameUtil.readShort(stream);
				sheet.offsetY[frame] = GameUtil.readShort(stream);
				sheet.widths[frame] = GameUtil.readByte(stream);
				// Sizes are stored as bytes; adding 256 maps signed values into 0 to 255, so -56
				// becomes 200.
				if (sheet.widths[frame] < 0) {
					sheet.widths[frame] += 256;
				}
				sheet.heights[frame] = GameUtil.readByte(stream);
				if (sheet.heights[frame] < 0) {
					sheet.heights[frame] += 256;
				}
			}
			sheet.imageCount = GameUtil.readByte(stream);
			short sheetOffset = 0;
			short sheetSize = 0;
			byte[] chunk = null;
			sheet.images = new Image[sheet.imageCount];
			// The patch offset and size appear only when the sheet has more than one image.
			if (sheet.imageCount > 1) {
				sheetOffset = GameUtil.readShort(stream);
				sheetSize = GameUtil.readShort(stream);
			}
			String apngPath;
			if (index == 4) {
				apngPath = "/res/level1/apng.bin";
			} else {
				apngPath = GameMIDlet.getResourcePath("/apng.bin");
			}
			byte[] apng = GameUtil.readResource(apngPath, index);
			for (int img = 0; img < sheet.imageCount; img++) {
				if (img > 0) {
					if (chunk == null) {
						chunk = new byte[sheetSize];
					}
					// Later images patch a block of the base image data
					stream.read(chunk);
					// Patches add up, so image n contains every earlier patch as well as its own.
					System.arraycopy(chunk, 0, apng, sheetOffset, sheetSize);
				}
				sheet.images[img] = Image.createImage(apng, 0, apng.length);
			}
			stream.close();
			sheet.images[0].getWidth();
			sheet.images[0].getHeight();
			// Cached only after a full load; a failure returns null and leaves the slot empty. The
			// flag is set directly here, not through markUsed.
			cache[index] = sheet;
			cacheUse[index] = use;
			return sheet;
		} catch (Exception ex) {
			return null;
		}
	}

}
