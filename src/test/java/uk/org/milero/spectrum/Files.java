/*
 * Builds, byte by byte, the snapshot and tape files that the tests write to storage and load
 * through the app. Programs from portReader, store or BEEPER go into a RAM image from ram48 or
 * into bank 3, and are then wrapped as SNA or Z80. BASIC blocks from program and block are framed
 * by tap, or by standard and message inside tzx. All output is uncompressed and built in memory.
 */
package uk.org.milero.spectrum;

import java.io.ByteArrayOutputStream;

/** Builds the tests' own snapshot and tape files. */
final class Files {
	/** Reads the given port forever and stores the low 5 bits as the first attribute cell. */
	static byte[] portReader(int port) {
		return new byte[] {(byte)0xf3, 0x01, (byte)port, (byte)(port >> 8), (byte)0xed, 0x78, (byte)0xe6, 0x1f,
			0x32, 0x00, 0x58, 0x18, (byte)0xf4};
	}

	/** Stores value in the first attribute cell and stops there. */
	static byte[] store(int value) {
		return new byte[] {0x3e, (byte)value, 0x32, 0x00, 0x58, 0x18, (byte)0xfe};
	}

	/** Toggles the beeper (EAR bit) every few scanlines. */
	static final byte[] BEEPER = {(byte)0xf3, (byte)0xee, 0x10, (byte)0xd3, (byte)0xfe, 0x06, 0x32, 0x10, (byte)0xfe,
		0x18, (byte)0xf6};

	/** 48K of RAM from 0x4000: the program at 0x8000, the stack below 0xfefe holding 0x8000. */
	static byte[] ram48(byte[] program) {
		// Index 0 is address 0x4000, so the program lands at 0x8000. ram[0xbeff] is address
		// 0xfeff, the high byte of the little-endian word at 0xfefe, whose low byte stays 0.
		byte[] ram = new byte[0xc000];
		ram[0] = (byte)0xf0;
		System.arraycopy(program, 0, ram, 0x4000, program.length);
		ram[0xbeff] = (byte)0x80;
		return ram;
	}

	private static byte[] header(int sp) {
		byte[] h = new byte[27];
		h[23] = (byte)sp;
		h[24] = (byte)(sp >> 8);
		h[25] = 1;
		h[26] = 7;
		return h;
	}

	static byte[] sna48(byte[] program) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// SP 0xfefe points at the 0x8000 word that ram48 leaves, which the 48K SNA format takes as
		// the program counter.
		out.writeBytes(header(0xfefe));
		out.writeBytes(ram48(program));
		return out.toByteArray();
	}

	/** 128K SNA with the program at 0xc000 in bank 3, paged in by port 0x7ffd. */
	static byte[] sna128(byte[] program) {
		byte[][] banks = new byte[8][0x4000];
		banks[5][0] = (byte)0xf0;
		System.arraycopy(program, 0, banks[3], 0, program.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(header(0x8000));
		// Banks 5, 2 and 3 make the 0x4000 to 0xffff image, followed by PC 0xc000 low byte first,
		// the 0x7ffd value 3 and one zero byte. Bank 3 is not repeated among the rest, so the file
		// is 31 + 8 × 16384 = 131103 bytes.
		out.writeBytes(banks[5]);
		out.writeBytes(banks[2]);
		out.writeBytes(banks[3]);
		out.write(0x00);
		out.write(0xc0);
		out.write(3);
		out.write(0);
		for (int b : new int[] {0, 1, 4, 6, 7}) out.writeBytes(banks[b]);
		return out.toByteArray();
	}

	/**
	 * A Z80 file running the program at 0x8000: version 1 (48K, hw ignored), 2 or 3 with the
	 * header's hardware mode hw; 128K modes page bank 0 at 0xc000. joystick is byte 29's bits 6-7.
	 */
	static byte[] z80(int version, int hw, int joystick, byte[] program) {
		byte[] ram = ram48(program);
		// Any version other than 1 or 2 gets the 54 extra header bytes, as version 3 does.
		int extra = version == 2 ? 23 : 54;
		byte[] h = new byte[version == 1 ? 30 : 32 + extra];
		h[8] = (byte)0xfe;
		h[9] = (byte)0xfe;
		// Bits 1 to 3 of byte 12 hold 7 and bit 5 stays clear, so version 1 RAM is read
		// uncompressed.
		h[12] = 7 << 1;
		h[29] = (byte)(1 | joystick << 6);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A non-zero PC at bytes 6 and 7 is what marks version 1. Later versions leave it 0 and
		// put 0x8000 at bytes 32 and 33.
		if (version == 1) {
			h[6] = 0x00;
			h[7] = (byte)0x80;
			out.writeBytes(h);
			out.writeBytes(ram);
			return out.toByteArray();
		}
		h[30] = (byte)extra;
		h[33] = (byte)0x80;
		h[34] = (byte)hw;
		out.writeBytes(h);
		boolean big = version == 2 ? hw >= 3 : hw >= 4;
		// Each page is written as length 0xffff, meaning uncompressed 16K, then its number. 128K
		// modes use pages 8, 5 and 3 for banks 5, 2 and 0, and 48K modes use pages 8, 4 and 5, so
		// the program sits at 0x8000 either way.
		int[][] pages = big ? new int[][] {{8, 0}, {5, 0x4000}, {3, 0x8000}} : new int[][] {{8, 0}, {4, 0x4000}, {5, 0x8000}};
		for (int[] p : pages) {
			out.write(0xff);
			out.write(0xff);
			out.write(p[0]);
			out.write(ram, p[1], 0x4000);
		}
		return out.toByteArray();
	}

	/** A TAP or TZX data block: flag, data, checksum. */
	private static byte[] block(int flag, byte[] data) {
		byte[] b = new byte[data.length + 2];
		b[0] = (byte)flag;
		System.arraycopy(data, 0, b, 1, data.length);
		// The last byte starts at 0 and takes the XOR of the flag and every data byte: flag 0 with
		// data {1, 2} gives 3.
		for (int i = 0; i < b.length - 1; i++) b[b.length - 1] ^= b[i];
		return b;
	}

	/** The header and data blocks of the BASIC program 10 BORDER 2, run from line 10. */
	static byte[][] program() {
		byte[] basic = {0, 10, 9, 0, (byte)0xe7, '2', 0x0e, 0, 0, 2, 0, 0, 0x0d};
		// The two 13s and the 10 match basic: its 13-byte length and the line it runs from.
		byte[] header = {0, 'b', 'o', 'r', 'd', 'e', 'r', ' ', ' ', ' ', ' ', 13, 0, 10, 0, 13, 0};
		return new byte[][] {block(0, header), block(0xff, basic)};
	}

	static byte[] tap(byte[]... blocks) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] b : blocks) {
			// Length in two bytes, low byte first; write keeps only the low 8 bits, so a 19-byte
			// block gets 0x13, 0x00.
			out.write(b.length);
			out.write(b.length >> 8);
			out.writeBytes(b);
		}
		return out.toByteArray();
	}

	/** A TZX of the given blocks, each its ID then its body. */
	static byte[] tzx(byte[]... blocks) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] {'Z', 'X', 'T', 'a', 'p', 'e', '!', 0x1a, 1, 20});
		for (byte[] b : blocks) out.writeBytes(b);
		return out.toByteArray();
	}

	/** TZX standard speed data block (0x10) with a 1 s pause. */
	static byte[] standard(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] {0x10, (byte)0xe8, 3, (byte)data.length, (byte)(data.length >> 8)});
		out.writeBytes(data);
		return out.toByteArray();
	}

	/** TZX message block (0x31) shown for the given seconds. */
	static byte[] message(int seconds, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] {0x31, (byte)seconds, (byte)text.length()});
		out.writeBytes(text.getBytes());
		return out.toByteArray();
	}
}
