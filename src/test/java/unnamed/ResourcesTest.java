package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The generated resources (1.v, 2.v, 3.v) and the text engine, through MonopolyCanvas in the running MIDlet. */
public class ResourcesTest {
	private static final String MC = "unnamed.MonopolyCanvas";

	@Before
	public void setUp() throws Throwable {
		Emulator.startGame();
	}

	@After
	public void tearDown() throws Throwable {
		Emulator.stopGame();
	}

	@Test
	public void textsLoadConcatFormatAndWrap() throws Throwable {
		assertEquals("New game Help", Emulator.call(null, MC, "concatText", text(32), text(36)).toString());
		assertTrue(Emulator.call(text(60), "unnamed.PackedText", "formatOne", "9.9").toString().endsWith("||Version 9.9"));
		Object args = Array.newInstance(Emulator.type("unnamed.PackedText"), 3);
		for (int i = 0; i < 3; i++) Array.set(args, i, text(36 + i));
		assertEquals("HelpAboutExit", Emulator.call(text(424), "unnamed.PackedText", "format", args).toString());
		// a two-byte argument (encoding 0 with the top bit set) is copied two bytes a character
		Object wide = packed("");
		Emulator.set("unnamed.PackedText", "data", wide, new byte[] {0, 'A', 0, 'B'});
		Emulator.set("unnamed.PackedText", "length", wide, (short) 2);
		Emulator.set("unnamed.PackedText", "encoding", wide, (byte) 0x80);
		Array.set(args, 0, wide);
		assertEquals("x AB", Emulator.call(packed("x \\0"), "unnamed.PackedText", "format", args).toString());
		// a pattern whose start matches the last characters is not found
		assertEquals(-1, Emulator.call(packed("ab:"), "unnamed.PackedText", "indexOf", packed(":x"), 0));
		// text 46 has two '|' breaks; 60 px hold 10 chars of the 6 px font
		Object help = text(46);
		short[] lines = new short[32];
		Emulator.call(null, "unnamed.CharCodec", "wrap", help, lines, 60, (short) '|');
		String s = "";
		for (int k = 1; k <= lines[0]; k++) s += "[" + help.toString().substring(lines[2 * k - 1], lines[2 * k]) + "]";
		assertEquals("[Buy lots,][collect][rent and][build on][your lots.][A player][who cannot][pay is][out.][The last][player][left wins.]", s);
	}

	@Test
	public void allImagesDecodeAndEachUsedSpriteEntryLoads() throws Throwable {
		Image[] images = (Image[]) Emulator.get(MC, "frameImages", null);
		assertEquals(27, images.length);
		for (Image i : images) assertTrue(i.getWidth() > 0);
		int[] rgb = new int[1];
		images[3].getRGB(rgb, 0, 1, 50, 15, 1, 1); // title logo fill
		assertEquals(0xFFC03030, rgb[0]);
		images[4].getRGB(rgb, 0, 1, 0, 3, 1, 1); // down arrow, bottom left: palette index 0 is transparent
		assertEquals(0, rgb[0] >>> 24);
		// image, 1.v entry, sequences: the pairs the game loads
		int[][] used = {{4, 14, 0}, {5, 15, 0}, {6, 12, 0}, {7, 13, 0}, {9, 18, 44}, {10, 19, 31}, {11, 20, 64}, {12, 16, 50}, {13, 17, 14},
				{22, 21, 52}, {23, 22, 24}, {25, 31, 4}, {26, 32, 1}, {14, 23, 14}, {15, 24, 14}, {16, 25, 14}, {17, 26, 14}, {18, 27, 14},
				{19, 28, 14}, {20, 29, 14}, {21, 30, 14}};
		for (int[] u : used) {
			Object sprite = Emulator.call(null, MC, "loadSprite", u[0], u[1]);
			String cls = "unnamed.AnimatedSprite";
			assertEquals("entry " + u[1], (byte) u[2], Emulator.get(cls, "sequenceCount", sprite));
			short[] x = (short[]) Emulator.get(cls, "offsetX", sprite), w = (short[]) Emulator.get(cls, "width", sprite);
			for (int f = 0; f < x.length; f++) assertTrue("entry " + u[1], x[f] + w[f] <= images[u[0]].getWidth());
		}
	}

	private static Object packed(String s) throws Throwable {
		return Emulator.type("unnamed.PackedText").getConstructor(String.class).newInstance(s);
	}

	private static Object text(int id) throws Throwable {
		return Emulator.call(null, MC, "loadText", id);
	}
}
