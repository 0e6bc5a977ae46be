import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/**
 * Writes the placeholder resources 1.v (sprite entries), 2.v (font metrics, texts) and 3.v
 * (images) into args[0], for a 128x160 screen. Texts come from args[1], else tools/texts.txt:
 * one line per id, id TAB "text"; # starts a comment; missing ids are empty.
 * Run: java tools/ResGen.java outDir [texts]
 */
public class ResGen {
	// 5x7 glyphs for ASCII 32-126, 7 rows each, one base-32 digit per row, 16 = left column;
	// g p q y are drawn one row lower in the 8-row cell (descenders).
	static final String FONT = "00000004444404aa00000aavavaa4fke5u4op248j3cik8lid44000002488842842224804lel40044v4400000c48000v00000000cc01248g0ehjlphe4c4444eeh1248vv2421he26aiv22vgu11he68guhhev124888ehhehheehhf12c0cc0cc00cc0c48248g84200v0v008421248eh12404eh1dlleehhvhhhuhhuhhuehggghesihhhisvgguggvvggugggehgnhhfhhhvhhhe44444e72222ichikokihggggggvhrllhhhhhpljhhehhhhheuhhugggehhhliduhhukihfgge11uv444444hhhhhhehhhhha4hhhlllahha4ahhhhha444v1248gve88888e0g84210e22222e4ah0000000000v842000000e1fhfggmphhu00egghe11djhhf00ehvge698s8880fhhf1eggmphhh40c444e20622icggikokic44444e00qllhh00mphhh00ehhhe0uhhugg0fhhf1100mpggg00ege1u88s889600hhhjd00hhha400hhlla00ha4ah0hhhf1e00v248v244844244444448442448008l200";
	static final int DARK = 0x202020, WHITE = 0xFFFFFF, GREEN = 0x30B040, RED = 0xD02020;
	static final int[] SEAT = { 0xE03030, 0x3060E0, 0x30B040, 0xE0C020 };
	static final int[] TOKEN = { 0xE03030, 0x3060E0, 0x30B040, 0xE0C020, 0xA040C0, 0xF08020, 0x20C0C0, 0xF070B0, 0x909090 };
	static final int[] BAND = { 0x8B5A2B, 0x9AD0F0, 0xD040A0, 0xF09020, 0xE02020, 0xF0E020, 0x20A040, 0x2040B0 };
	static final String GROUP = "0101002022030330404405055066060770700808"; // colour group of each space
	static final int[] PIPS = { 0x010, 0x101, 0x111, 0x145, 0x155, 0x16D }; // 3x3 pip grid per face

	/** Frames side by side in one image, plus the sequences of its sprite entry. */
	static class Sheet {
		final int flag;
		final List<Integer> pal = new ArrayList<>(List.of(0xFF00FF)); // index 0: transparent if flag 1
		final List<int[][]> frames = new ArrayList<>();
		final List<int[]> seqs = new ArrayList<>(); // speed, frame ids...

		Sheet(int flag) { this.flag = flag; }

		int c(int rgb) {
			if (!pal.contains(rgb)) pal.add(rgb);
			return pal.indexOf(rgb);
		}

		// fill or border -1: none
		int frame(int w, int h, int fill, int border) {
			int[][] p = new int[h][w];
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					p[y][x] = border >= 0 && (x == 0 || y == 0 || x == w - 1 || y == h - 1) ? c(border) : fill < 0 ? 0 : c(fill);
			frames.add(p);
			return frames.size() - 1;
		}

		void set(int f, int x, int y, int w, int h, int rgb) {
			for (int j = y; j < y + h; j++) Arrays.fill(frames.get(f)[j], x, x + w, c(rgb));
		}

		// dir 0 up, 1 down, 2 left, 3 right
		int tri(int w, int h, int dir, int rgb) {
			int f = frame(w, h, -1, -1);
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					if ((dir < 2 ? Math.abs(2 * x - w + 1) : Math.abs(2 * y - h + 1)) / 2 <= (dir == 0 ? y : dir == 1 ? h - 1 - y : dir == 2 ? x : w - 1 - x)) set(f, x, y, 1, 1, rgb);
			return f;
		}

		// speed: frames per second, | 64 to loop
		void seq(int speed, int... ids) { int[] s = new int[ids.length + 1]; s[0] = speed; System.arraycopy(ids, 0, s, 1, ids.length); seqs.add(s); }
		void still(int n, int f) { while (n-- > 0) seq(1, f); }

		int width() { return frames.stream().mapToInt(p -> p[0].length).sum(); }

		byte[] image() throws IOException {
			int w = width(), h = frames.stream().mapToInt(p -> p.length).max().getAsInt(), x0 = 0;
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			le(o, w); le(o, h); o.write(pal.size()); o.write(flag);
			for (int rgb : pal) { o.write(rgb >> 16); o.write(rgb >> 8); o.write(rgb); }
			byte[] px = new byte[w * h];
			for (int[][] p : frames) {
				for (int y = 0; y < p.length; y++)
					for (int x = 0; x < p[y].length; x++) px[y * w + x0 + x] = (byte) p[y][x];
				x0 += p[0].length;
			}
			o.write(px);
			return o.toByteArray();
		}

		// frames: source x, y, w, h, anchor 0, box w, h, box origin 0; each sequence's clip is its first frame
		byte[] entry() throws IOException {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			new DataOutputStream(o).writeInt(0);
			o.write(frames.size()); o.write(seqs.size());
			int[][] v = new int[10][frames.size()];
			for (int i = 0, x = 0; i < frames.size(); x += v[2][i++]) {
				v[0][i] = x; v[2][i] = v[6][i] = frames.get(i)[0].length; v[3][i] = v[7][i] = frames.get(i).length;
			}
			for (int[] a : v) for (int n : a) le(o, n);
			if (seqs.isEmpty()) return o.toByteArray();
			for (int[] s : seqs) le(o, frames.get(s[1])[0].length);
			for (int[] s : seqs) le(o, frames.get(s[1]).length);
			for (int i = 0; i < seqs.size() * 2; i++) le(o, 0);
			for (int[] s : seqs) o.write(s.length - 1);
			for (int[] s : seqs) o.write(s[0]);
			for (int[] s : seqs) {
				for (int i = 1; i < s.length; i++) o.write(s[i]);
				o.write(new byte[(s.length - 1) * 3]);
			}
			return o.toByteArray();
		}
	}

	static void le(OutputStream o, int v) throws IOException { o.write(v); o.write(v >> 8); }

	// count, total length, absolute offset of each part, the parts
	static byte[] pack(List<byte[]> parts) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		int at = 8 + 4 * parts.size(), total = at + parts.stream().mapToInt(p -> p.length).sum();
		o.writeInt(parts.size()); o.writeInt(total);
		for (byte[] p : parts) { o.writeInt(at); at += p.length; }
		for (byte[] p : parts) o.write(p);
		return b.toByteArray();
	}

	static void check(boolean ok, int id, String why) {
		if (!ok) throw new IllegalArgumentException("text " + id + ": " + why);
	}

	// u8 banks (1), u16 texts (426), 427 u16 offsets, the texts one byte per char
	static byte[] texts(Path src) throws IOException {
		String[] t = new String[426];
		Arrays.fill(t, "");
		for (String l : Files.readAllLines(src, StandardCharsets.ISO_8859_1))
			if (!l.isBlank() && !l.startsWith("#")) t[Integer.parseInt(l.substring(0, l.indexOf('\t')).trim())] = l.substring(l.indexOf('"') + 1, l.lastIndexOf('"'));
		Set<String> markers = new HashSet<>();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.write(1); o.writeShort(t.length); o.writeShort(0);
		int at = 0;
		for (int i = 0; i < t.length; i++) {
			String s = t[i];
			check(s.chars().allMatch(ch -> ch >= 32 && ch < 127), i, "not printable ASCII");
			check(s.indexOf('\\') < 0 || Arrays.asList(48, 52, 53, 60, 170, 424).contains(i), i, "backslash in an unformatted text");
			check(s.indexOf('|') < 0 || i == 28 || i >= 46 && i <= 52 || i == 60 || i >= 325 && i <= 388, i, "| outside the scrolling texts");
			check(i != 410 && i != 411 || s.length() == 1, i, "must be one character");
			check(i != 425 || s.isEmpty(), i, "must be empty");
			check(i < 260 || i > 270 || i == 267 || !s.isEmpty() && markers.add(s), i, "marker empty or not unique");
			o.writeShort(at += s.length());
		}
		check(at < 65536, t.length, "texts exceed 64 KB");
		for (String s : t) o.writeBytes(s);
		return b.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		Sheet[] img = new Sheet[27], ent = new Sheet[33];
		Sheet s;
		// 0: font sheet; ink = index 1 (white, black in the loader's copy)
		img[0] = s = new Sheet(1);
		s.c(WHITE);
		s.frame(95 * 6, 8, -1, -1);
		for (int g = 0; g < 95; g++)
			for (int y = 0; y < 7; y++)
				for (int x = 0; x < 5; x++)
					if ((Character.digit(FONT.charAt(g * 7 + y), 32) >> 4 - x & 1) != 0) s.set(0, g * 6 + x, y + ("gpqy".indexOf(32 + g) < 0 ? 0 : 1), 1, 1, WHITE);
		// 1, 2: splash cards; 3: title logo; 8: board background tile; 24: menu cursor
		(img[1] = new Sheet(0)).frame(96, 32, 0x2050A0, WHITE);
		(img[2] = new Sheet(0)).frame(96, 32, 0x40A060, DARK);
		(img[3] = new Sheet(0)).frame(100, 30, 0xC03030, WHITE);
		(img[8] = s = new Sheet(0)).frame(16, 16, 0x2E7D32, -1);
		s.set(0, 0, 0, 8, 8, 0x388E3C); s.set(0, 8, 8, 8, 8, 0x388E3C);
		(img[24] = new Sheet(1)).frame(40, 2, WHITE, -1);
		// 4-7 / entries 14, 15, 12, 13: scroll arrows, dark for the card box, white for dialogs
		for (int i = 0; i < 4; i++) (img[4 + i] = ent[new int[] { 14, 15, 12, 13 }[i]] = new Sheet(1)).tri(7, 4, i >> 1 ^ 1, i % 2 == 0 ? DARK : WHITE);
		// 9 / 18: side spaces (40-43 mortgaged); 10 / 19: corners
		img[9] = ent[18] = s = new Sheet(1);
		s.frame(24, 12, 0xE8E0C8, DARK); s.frame(24, 12, 0xA0A0A0, DARK);
		s.still(40, 0); s.still(4, 1);
		(img[10] = ent[19] = s = new Sheet(1)).frame(32, 16, 0xD8E8D0, DARK);
		s.still(31, 0);
		// 11 / 20: colour bands 1-39, houses 40-43, hotels 44-47, owner marks 48 + 4 * seat + side
		img[11] = ent[20] = s = new Sheet(1);
		for (int c : BAND) s.frame(24, 3, c, -1);
		s.frame(4, 4, GREEN, DARK); s.frame(6, 5, RED, DARK);
		for (int c : SEAT) s.frame(3, 3, c, -1);
		for (int i = 0; i < 40; i++) s.seq(1, Math.max(GROUP.charAt(i) - '1', 0));
		for (int i = 0; i < 8; i++) s.seq(4, 8 + i / 4, 8 + i / 4, 8 + i / 4, 8 + i / 4);
		for (int i = 0; i < 16; i++) s.seq(1, 10 + i / 4);
		// 12 / 16: ring icons 0-39, seat markers 40-43 and 45-48, current-player mark 49
		img[12] = ent[16] = s = new Sheet(1);
		s.frame(7, 7, 0xB0B0B0, DARK);
		for (int c : SEAT) s.frame(5, 5, c, DARK);
		s.frame(5, 5, -1, WHITE);
		s.still(40, 0);
		for (int i = 0; i < 10; i++) s.seq(1, i == 4 ? 0 : i == 9 ? 5 : 1 + i % 5);
		// 13 / 17: dice faces 0-5 and 6-11, rolling 12, shadow 13
		img[13] = ent[17] = s = new Sheet(1);
		for (int d = 0; d < 6; d++) {
			s.frame(12, 12, WHITE, DARK);
			for (int k = 0; k < 9; k++) if ((PIPS[d] >> k & 1) != 0) s.set(d, 2 + k % 3 * 3, 2 + k / 3 * 3, 2, 2, DARK);
		}
		s.frame(12, 12, -1, -1); s.set(6, 1, 9, 10, 3, 0x404040);
		for (int i = 0; i < 12; i++) s.seq(1, i % 6);
		s.seq(12 | 64, 0, 1, 2, 3, 4, 5); s.seq(1, 6);
		// 14-21 / 23-30: tokens; sequences 7-13 repeat 0-6
		for (int t = 0; t < 8; t++) {
			(img[14 + t] = ent[23 + t] = s = new Sheet(1)).frame(7, 10, TOKEN[t], DARK);
			for (int h = 0; h < 2; h++) {
				s.seq(1, 0); s.seq(10, 0, 0); s.seq(8 | 64, 0, 0); s.seq(10, 0, 0);
				s.seq(8, 0, 0, 0, 0); s.seq(8, 0, 0, 0, 0); s.seq(4, 0, 0);
			}
		}
		// 22 / 21: layout; seq 0 clipY = cellHeight 12, seq 28 clipY = margin 5
		img[22] = ent[21] = s = new Sheet(1);
		int bar = s.frame(8, 12, 0x1E5A3C, -1), none = s.frame(1, 1, -1, -1);
		int[] l = new int[52];
		l[0] = bar; l[1] = s.tri(5, 3, 0, GREEN); l[2] = s.tri(5, 3, 1, RED);
		l[3] = s.tri(3, 5, 2, RED); l[4] = s.tri(3, 5, 3, RED);
		l[5] = l[6] = l[9] = l[10] = l[11] = l[12] = l[46] = l[49] = none;
		l[7] = s.tri(4, 7, 2, WHITE); l[8] = s.tri(4, 7, 3, WHITE);
		int[] ring = { 0x404040, 0x2080C0, 0x80C0E0 }; // depot, utility 12, utility 28: owned / not owned
		for (int i = 0; i < 6; i++) l[13 + i] = i % 2 == 0 ? s.frame(7, 7, ring[i / 2], WHITE) : s.frame(7, 7, -1, ring[i / 2]);
		for (int i = 0; i < 9; i++) l[19 + i] = s.frame(7, 10, TOKEN[i], DARK);
		for (int i = 0; i < 4; i++) l[28 + 4 * i] = l[29 + 4 * i] = l[30 + 4 * i] = l[31 + 4 * i] = s.frame(5, 5, SEAT[i], DARK);
		l[44] = s.frame(5, 5, GREEN, DARK); l[45] = s.frame(7, 6, RED, DARK);
		l[47] = s.frame(7, 9, 0xF0A040, DARK); l[48] = s.frame(7, 9, 0x40A0F0, DARK);
		l[50] = s.frame(5, 5, GREEN, -1); l[51] = s.frame(5, 5, RED, -1);
		for (int f : l) s.seq(1, f);
		// 23 / 22: bar pieces, 8 styles x (left cap, middle, right cap); style 7 = jail bars
		img[23] = ent[22] = s = new Sheet(1);
		int[] style = { SEAT[0], SEAT[1], SEAT[2], SEAT[3], 0x707070, 0xC0A030, 0x305070 };
		for (int c : style) { // style 5 is an overlay: its middle keeps only the edges
			s.frame(2, 12, DARK, -1);
			int e = c == style[5] ? c : DARK;
			s.set(s.frame(4, 12, c == style[5] ? -1 : c, -1), 0, 0, 4, 1, e); s.set(s.frames.size() - 1, 0, 11, 4, 1, e);
			s.frame(2, 12, DARK, -1);
		}
		s.frame(1, 12, DARK, -1); s.set(s.frame(4, 12, -1, -1), 1, 0, 1, 12, DARK); s.frame(1, 12, DARK, -1);
		for (int i = 0; i < 24; i++) s.seq(1, i);
		// 25 / 31: card decks 0 and 2 (750 ms), 1 and 3 unused; 26 / 32: card picture
		img[25] = ent[31] = s = new Sheet(1);
		s.frame(24, 16, 0xF0A040, DARK); s.frame(24, 16, 0x40A0F0, DARK);
		s.seq(4, 0, 0, 0); s.seq(1, 0); s.seq(4, 1, 1, 1); s.seq(1, 1);
		(img[26] = ent[32] = s = new Sheet(1)).frame(40, 40, 0xC0C0E0, DARK);
		s.seq(1, 0);
		// 0-11: free entries, a 1x1 static sprite each
		for (int i = 0; i < 12; i++) (ent[i] = new Sheet(1)).frame(1, 1, -1, -1);

		Path out = Files.createDirectories(Paths.get(args[0]));
		List<byte[]> images = new ArrayList<>(), entries = new ArrayList<>();
		for (Sheet i : img) images.add(i.image());
		for (Sheet e : ent) entries.add(e.entry());
		Files.write(out.resolve("3.v"), pack(images));
		Files.write(out.resolve("1.v"), pack(entries));
		// 2.v: tag, file length, font block start 16, table block start; font: cell height 8,
		// line height 8, advance 6, first char 32, 95 glyphs
		byte[] font = { 8, 8, 6, 32, 95 }, table = texts(Paths.get(args.length > 1 ? args[1] : "tools/texts.txt"));
		DataOutputStream o = new DataOutputStream(new FileOutputStream(out.resolve("2.v").toFile()));
		o.writeInt(1); o.writeInt(16 + font.length + table.length); o.writeInt(16); o.writeInt(16 + font.length);
		o.write(font); o.write(table); o.close();
	}
}
