/*
 * Holds text as a slice of a byte array with an encoding. Encoding 0 stores each character as two
 * high-byte-first bytes and any other value one byte, and getEncoding and charAt ignore bit 128.
 * charAt decodes one character, and format, concat and substring build new instances. format and
 * concat switch the result to encoding 0 when the encodings differ and the added text is not
 * encoding 1. substring shares the backing array, and trim narrows offset and length in place.
 */
package unnamed;

public final class PackedText {
	public byte[]	data;
	public int		offset;
	public short	length;
	public byte		encoding;

	public PackedText() {
	}

	/**
	 * Only the low byte of each char is kept, so this is exact only for characters up to 255.
	 */
	public PackedText(String text) {
		this.encoding = 1;
		this.offset = 0;
		this.length = (short) text.length();
		this.data = new byte[this.length];

		for (int i = 0; i < this.length; i++) {
			this.data[i] = (byte) text.charAt(i);
		}
	}

	// Encoding 0 stores two bytes per character, any other encoding one byte.
	private static int copyChars(byte src[], int srcOffset, byte dst[], int dstOffset,
			short count, int srcEncoding, int dstEncoding) {
		// Returns the bytes written in the destination encoding. Equal encodings copy raw bytes.
		// Otherwise one source byte is read per character, values above 127 are mapped through
		// CharCodec, and two bytes are written when the destination encoding is 0.
		int byteCount = dstEncoding == 0 ? count << 1 : count;
		if (srcEncoding == dstEncoding) {
			System.arraycopy(src, srcOffset, dst, dstOffset, byteCount);
		} else {
			for (int i = srcOffset; i < srcOffset + count; i++) {
				short ch;
				if ((ch = (short) (src[i] & 255)) > 127) {
					ch = CharCodec.mapChar(ch, srcEncoding, 0);
				}

				if (dstEncoding == 0) {
					dst[dstOffset++] = (byte) (ch >> 8);
				}

				dst[dstOffset++] = (byte) ch;
			}
		}

		return byteCount;
	}

	public final short charAt(int index) {
		byte enc;
		int step = (enc = (byte) (this.encoding & 127)) == 0 ? 2 : 1;
		index = this.offset + index * step;
		short ch;
		if (enc == 0) {
			ch = (short) ((this.data[index] & 255) << 8 | this.data[index + 1]
					& 255);
		} else {
			ch = (short) (this.data[index] & 255);
		}

		return ch;
	}

	// Replaces each "\N" (N counted from '0') with args[N]; "\\" stands for one backslash.
	public final PackedText format(PackedText args[]) {
		byte enc = (byte) (this.encoding & 127);
		PackedText result;
		(result = new PackedText()).encoding = enc;
		result.offset = 0;
		int extra = 0;

		// This first pass only sizes the result. Each placeholder adds the argument length minus
		// its two escape characters, each doubled backslash removes one, and an argument may force
		// encoding 0. For a\0b (4 characters) with a 3-character argument, the result has 4 + 1 =
		// 5 characters.
		for (int i = 0; i < this.length; i++) {
			if (this.charAt(i) == '\\' && ++i < this.length) {
				short next;
				if ((next = this.charAt(i)) == '\\') {
					extra--;
				} else if (next >= 48 && next <= 90) {
					// Characters '0' through 'Z' are accepted, so args needs at least next - 48 +
					// 1 entries.
					int argIndex = next - 48;
					if (args[argIndex].getEncoding() != result.encoding
							&& args[argIndex].getEncoding() != 1) {
						result.encoding = 0;
					}

					extra += args[argIndex].length - 2;
				}
			}
		}

		result.length = (short) (this.length + extra);
		result.data = new byte[result.encoding == 0 ? result.length << 1
				: result.length];
		int segmentStart = 0;
		int written = 0;
		int step = this.getEncoding() == 0 ? 2 : 1;

		// This second pass copies the literal run before each backslash, then the argument. For a
		// doubled backslash, the next run starts at the second backslash, so one backslash is
		// kept.
		for (int i = 0; i < this.length; i++) {
			if (this.charAt(i) == '\\') {
				written += copyChars(this.data, this.offset + segmentStart * step,
						result.data, written, (short) (i - segmentStart),
						this.getEncoding(), result.encoding);
				segmentStart = i;
				if (++i < this.length) {
					short next;
					if ((next = this.charAt(i)) == '\\') {
						segmentStart = i;
					} else if (next >= 48 && next <= 90) {
						int argIndex = next - 48;
						written += copyChars(args[argIndex].data, args[argIndex].offset,
								result.data, written, args[argIndex].length,
								args[argIndex].getEncoding(), result.encoding);
						segmentStart = i + 1;
					}
				}
			}
		}

		// Copies the remaining run after the last escape.
		copyChars(this.data, this.offset + segmentStart * step, result.data, written,
				(short) (this.length - segmentStart), this.getEncoding(), result.encoding);
		return result;
	}


	public final PackedText concat(PackedText other) {
		int thisEncoding = this.getEncoding();
		int otherEncoding = other.getEncoding();
		PackedText result;
		(result = new PackedText()).length = (short) (this.length + other.length);
		result.offset = 0;
		if (thisEncoding != otherEncoding && otherEncoding != 1) {
			result.encoding = 0;
		} else {
			result.encoding = (byte) thisEncoding;
		}

		result.data = new byte[result.encoding == 0 ? result.length << 1
				: result.length];
		int copied = copyChars(this.data, this.offset, result.data, 0, this.length,
				thisEncoding, result.encoding);
		copyChars(other.data, other.offset, result.data, copied, other.length, otherEncoding,
				result.encoding);
		return result;
	}


	public final String toString() {
		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < this.length; i++) {
			buffer.append((char) this.charAt(i));
		}

		return buffer.toString();
	}

	public final int getEncoding() {
		return this.encoding & 127;
	}

	// Shares the backing array with this text.
	public final PackedText substring(int start, int end) {
		PackedText result;
		(result = new PackedText()).encoding = (byte) this.getEncoding();
		int step = result.encoding == 0 ? 2 : 1;
		result.length = (short) (end - start);
		// offset counts bytes, so start is doubled for encoding 0.
		result.offset = this.offset + start * step;
		result.data = this.data;
		return result;
	}

	public final PackedText concatInt(int value) {
		return this.concat(new PackedText(String.valueOf(value)));
	}
	public final PackedText concatString(String text) {
		return this.concat(new PackedText(text));
	}
	/**
	 * The string becomes argument 0, which fills \0 placeholders.
	 */
	public final PackedText formatOne(String text) {
		PackedText[] args;
		PackedText arg = new PackedText(text);
		(args = new PackedText[1])[0] = arg;
		return this.format(args);
	}
	// Strips leading and trailing spaces in place.
	public final PackedText trim() {
		int startOffset = this.offset;
		short originalLength = this.length;

		// Leading spaces advance offset by one character width each. The trailing loop then only
		// shortens length.
		for (int i = 0; i < originalLength; i++) {
			if (this.getEncoding() == 0) {
				if (CharCodec.readChar(this.data, startOffset + (i << 1)) != ' ') {
					break;
				}

				this.offset += 2;
				this.length--;
			} else {
				if (this.data[startOffset + i] != ' ') {
					break;
				}

				this.offset++;
				this.length--;
			}
		}

		for (int i = this.length - 1; i >= 0; i--) {
			if (this.getEncoding() == 0) {
				int position = this.offset + (i << 1);
				if (CharCodec.readChar(this.data, position) != ' ') {
					break;
				}

				this.length--;
			} else {
				if (this.data[this.offset + i] != ' ') {
					break;
				}

				this.length--;
			}
		}

		return this;
	}

	public final int indexOf(PackedText pattern, int from) {
		// An empty pattern never matches and gives -1. Only starts where the whole pattern fits
		// are tried, so charAt stays within the text.
		while (from + pattern.length <= this.length) {
			for (int j = 0; j < pattern.length
					&& this.charAt(from + j) == pattern.charAt(j); j++) {
				if (j == pattern.length - 1) {
					return from;
				}
			}

			from++;
		}

		return -1;
	}

	/**
	 * Character codes are compared over the shared prefix, and when that prefix matches the
	 * shorter text sorts first. For example, ab against abc gives 2 - 3 = -1.
	 */
	public final int compareTo(PackedText other) {
		for (int i = 0; i < (this.length < other.length ? this.length
				: other.length); i++) {
			if (this.charAt(i) != other.charAt(i)) {
				return this.charAt(i) - other.charAt(i);
			}
		}

		if (this.length != other.length) {
			return this.length - other.length;
		} else {
			return 0;
		}
	}
}
