/*
 * Calls the game's static helpers in the test's own class loader, with no emulator: the MD5
 * digest, the expiry check, the screen size looked up from the platform property, the records
 * table and little-endian reads. Tests that change a static field or a system property put the old
 * value back in finally, so later tests see it unchanged.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import tjge.GameMIDlet;

/** Rules of the game's own code that need no running emulator */
public class RulesTest {

	@Test
	public void md5HexDigestOfKnownStrings() {
		Md5Hasher md5 = new Md5Hasher();
		// These are expected digests of fixed inputs, from the empty string up to an input that
		// spans two blocks.
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", md5.hexDigest(""));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", md5.hexDigest("abc"));
		assertEquals("9e107d9d372bb6826bd81d3542a419d6", md5.hexDigest("The quick brown fox jumps over the lazy dog"));
		// 80 characters take two blocks
		assertEquals("57edf4a22be3c955ac49da2e2107b67a",
				md5.hexDigest("12345678901234567890123456789012345678901234567890123456789012345678901234567890"));
	}

	@Test
	public void expiredOnlyAfterTheClockLimit() {
		int[] limit = PacmanCanvas.clockLimit;
		try {
			// isExpired is true with the class's own limit and false with the replaced one.
			assertTrue(PacmanCanvas.isExpired());
			PacmanCanvas.clockLimit = new int[] {9999, 0, 1, 0, 0, 0};
			assertFalse(PacmanCanvas.isExpired());
		} finally {
			PacmanCanvas.clockLimit = limit;
		}
	}

	private static int[] screenOf(String platform) {
		// null clears the property, as on a platform that reports none.
		if (platform == null) {
			System.clearProperty("microedition.platform");
		} else {
			System.setProperty("microedition.platform", platform);
		}
		int[] size = {0, 0};
		// size is returned only when fillScreenSize fills it. null means the model is unknown.
		return GameMIDlet.fillScreenSize(size) ? size : null;
	}

	@Test
	public void fillScreenSizeMapsNokiaModels() {
		String platform = System.getProperty("microedition.platform");
		try {
			// A version may follow the model after a slash. A bare maker name, another maker's
			// model, or no property at all gives null.
			assertArrayEquals(new int[] {208, 208}, screenOf("Nokia6230i/2.0"));
			assertArrayEquals(new int[] {128, 128}, screenOf("Nokia6230/2.0"));
			assertArrayEquals(new int[] {176, 208}, screenOf("Nokia3230"));
			assertArrayEquals(new int[] {128, 160}, screenOf("Nokia6101/04.10"));
			assertArrayEquals(new int[] {240, 320}, screenOf("NokiaN73-1/2.0"));
			assertEquals(null, screenOf("Nokia"));
			assertEquals(null, screenOf("SonyEricssonK750i"));
			assertEquals(null, screenOf(null));
		} finally {
			screenOf(platform);
		}
	}

	private static void assertTable(int... scores) {
		for (int i = 0; i < 5; i++) {
			assertEquals("entry " + i, scores[i], GameUtil.getStat(6, i));
		}
	}

	@Test
	public void recordsTableKeepsTheFiveBestInOrder() {
		// initRecords empties the table. Each setStat(6, s) inserts s in order and drops anything
		// below fifth place: 60 pushes out 10, a second 30 ties fifth place and changes nothing,
		// and 100000 goes to the top.
		GameUtil.initRecords();
		for (int score : new int[] {30, 90, 10, 70, 50}) {
			GameUtil.setStat(6, score);
		}
		assertTable(90, 70, 50, 30, 10);
		GameUtil.setStat(6, 60);
		assertTable(90, 70, 60, 50, 30);
		GameUtil.setStat(6, 30);
		assertTable(90, 70, 60, 50, 30);
		GameUtil.setStat(6, 100000);
		assertTable(100000, 90, 70, 60, 50);
	}

	@Test
	public void littleEndianKeepsOnlyTheTopByteSign() {
		assertEquals(0x1234, GameUtil.readLittleEndian(new byte[] {0x34, 0x12}, 0, 2));
		// The top byte keeps its sign and the low byte is read unsigned: -128 * 256 + 255 =
		// -32513.
		assertEquals(-32513, GameUtil.readLittleEndian(new byte[] {(byte) 0xFF, (byte) 0x80}, 0, 2));
		// Offset 1 reads 200 then 0. The low byte stays unsigned: 200 + 0 * 256 = 200.
		assertEquals(200, GameUtil.readLittleEndian(new byte[] {9, (byte) 200, 0}, 1, 2));
	}
}
