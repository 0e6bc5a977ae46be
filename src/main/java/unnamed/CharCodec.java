package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Texts and fixed-width bitmap fonts from 2.v. A font block is cell height, line height, advance,
 * first char and glyph count, one byte each; glyph k is the cell at x = k * advance of the
 * image. The table block is u8 banks, u16 texts, per bank (texts+1) u16 BE offsets, then the
 * banks' one-byte texts.
 */
public final class CharCodec {
	private static byte[]	table;
	private static int		index;
	private static int		base;
	private static Image	image;
	private static byte[]	metrics;
	private static Graphics	graphics;
	private static MIDlet	midlet;

	private static int u16(int pos) {
		return (table[pos] & 255) << 8 | table[pos + 1] & 255;
	}

	public static void loadTable(byte[] data) {
		table = data;
		select(0);
	}

	// Picks text bank n, clamped to the last one.
	public static void select(int n) {
		int texts = u16(1) + 1;
		if (n >= table[0]) n = table[0] - 1;
		index = 3 + n * texts * 2;
		base = 3 + table[0] * texts * 2;
		for (int b = 0; b < n; b++) base += u16(3 + (b * texts + texts - 1) * 2);
	}

	public static Object createFont(Image glyphs, byte[] data) {
		return new Object[] { glyphs, data };
	}

	public static void setFont(Object font) {
		image = (Image) ((Object[]) font)[0];
		metrics = (byte[]) ((Object[]) font)[1];
	}

	public static void setMidlet(MIDlet m) {
		midlet = m;
	}

	public static void setGraphics(Graphics g) {
		graphics = g;
	}

	// Points into (a new text when null) at text id in the table bytes.
	public static PackedText load(int id, PackedText into) {
		if (into == null) into = new PackedText();
		into.data = table;
		into.encoding = 1;
		into.offset = base + u16(index + id * 2);
		into.length = (short) (u16(index + id * 2 + 2) - u16(index + id * 2));
		return into;
	}

	public static int fontHeight() {
		return metrics[0];
	}

	public static int lineHeight() {
		return metrics[1];
	}

	public static int widthOf(PackedText t) {
		return t.length * metrics[2];
	}

	// Width in pixels of chars [start, start+len), whatever the name says.
	public static int countLines(PackedText t, int start, int len) {
		return len * metrics[2];
	}

	// Texts are one byte per char and the font covers ASCII only, so codes map to themselves.
	public static short mapChar(int ch, int fromEnc, int toEnc) {
		return (short) ch;
	}

	public static int readChar(byte[] data, int pos) {
		return (data[pos] & 255) << 8 | data[pos + 1] & 255;
	}

	public static void draw(PackedText t, int x, int y, int flags) {
		drawRegion(t, 0, t.length, x, y, flags);
	}

	// y is the vertical centre of the line; chars without a glyph are left blank.
	public static void drawRegion(PackedText t, int start, int len, int x, int y, int flags) {
		y -= metrics[0] + 1 >> 1;
		for (int i = 0; i < len; i++, x += metrics[2]) {
			int g = t.charAt(start + i) - metrics[3];
			if (g >= 0 && g < metrics[4]) graphics.drawRegion(image, g * metrics[2], 0, metrics[2], metrics[0], 0, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * lines[0] gets the line count; line k (from 1) runs from lines[2k-1] to lines[2k]. Lines
	 * break after breakChar, which is dropped, and at the last space that still fits.
	 */
	public static void wrap(PackedText t, short[] lines, int maxWidth, short breakChar) {
		int n = 0, start = 0, space = -1, max = maxWidth / metrics[2];
		for (int i = 0; i <= t.length && 2 * n + 2 < lines.length; i++) {
			int c = i < t.length ? t.charAt(i) : breakChar;
			if (c == breakChar || i - start >= max) {
				boolean drop = c == breakChar || c == ' ';
				int end = drop || space <= start ? i : space;
				lines[++n * 2 - 1] = (short) start;
				lines[n * 2] = (short) end;
				start = drop || end < i ? end + 1 : i;
			}
			if (c == ' ') space = i;
		}
		lines[0] = (short) n;
	}

	// Lines first..first+count-1 (from 1), the first line's top-left at x, y.
	public static void drawLines(PackedText t, short[] lines, int first, int count, int x, int y, int flags) {
		for (int k = first; k < first + count && k <= lines[0]; k++, y += metrics[1])
			drawRegion(t, lines[k * 2 - 1], lines[k * 2] - lines[k * 2 - 1], x, y + (metrics[0] + 1 >> 1), flags);
	}
}
