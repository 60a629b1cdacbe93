/*
 * Static helpers: integer sine and cosine from a quarter-wave table, rectangle overlap, random
 * numbers, a record store of numbered slots holding bytes or ints, and resource loaders. readBytes
 * is the shared reader. decodeImage reads an image and a palette file through it, copies the
 * palette into the image's PLTE chunk and rewrites that chunk's checksum. Loaders and store
 * accessors swallow failures and return zeros, null or a 1x1 image instead of throwing.
 */
package app.render;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GeometryUtil {
	static final Random random = new Random();

	static final short[] SIN = { 0, 4, 9, 13, 18, 22, 27, 31, 36, 40, 44, 49, 53, 58, 62, 66, 71, 75, 79, 83, 88, 92,
			96, 100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 139, 143, 147, 150, 154, 158, 161, 165, 168, 171,
			175, 178, 181, 184, 187, 190, 193, 196, 199, 202, 204, 207, 210, 212, 215, 217, 219, 222, 224, 226, 228,
			230, 232, 234, 236, 237, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 254, 255,
			255, 255, 256, 256, 256, 256 };

	static int[] crcTable;

	static RecordStore store;

	/**
	 * The unsigned shift clears the sign bit, so the remainder is never negative; n must be
	 * positive, since zero throws.
	 */
	public static int randomInt(int n) {
		return (random.nextInt() >>> 1) % n;
	}

	/**
	 * Gives a up to b - 1, so b must exceed a: randomRange(5, 8) yields 5, 6 or 7.
	 */
	public static int randomRange(int a, int b) {
		return a + randomInt(b - a);
	}

	public static int randomPercent() {
		return randomInt(100);
	}

	public static int between(int a, int b) {
		return (a + b) / 2;
	}

	/**
	 * Comparisons are strict, so boxes that only share an edge, such as r1 10 and l2 10, do not
	 * overlap.
	 */
	public static boolean intersects(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2) {
		return l1 < r2 && l2 < r1 && t1 < b2 && t2 < b1;
	}

	/**
	 * Folds any angle, negatives included, into 0..359 and then into the 0..90 table by quadrant
	 * symmetry: -30 becomes 330 and returns -SIN[30], and 200 returns -SIN[20].
	 */
	public static int sin(int degrees) {
		int d = degrees % 360;
		if (d < 0) {
			d += 360;
		}
		if (d <= 90) {
			return SIN[d];
		}
		if (d <= 180) {
			return SIN[180 - d];
		}
		if (d <= 270) {
			return -SIN[d - 180];
		}
		return -SIN[360 - d];
	}

	public static int cos(int degrees) {
		return sin(degrees + 90);
	}

	/**
	 * Returns 0 when the store already exists and 1 when it was created with slots records of four
	 * zero bytes; MIDP record IDs start at 1, so slots run 1..slots. A failed creation leaves
	 * store null, and every read then returns 0.
	 */
	public static int openStore(String name, int slots) {
		try {
			store = RecordStore.openRecordStore(name, false);
			return 0;
		} catch (RecordStoreException ex) {
		}
		try {
			store = RecordStore.openRecordStore(name, true);
			byte[] empty = new byte[4];
			for (int i = 0; i < slots; i++) {
				store.addRecord(empty, 0, empty.length);
			}
		} catch (RecordStoreException ex) {
			store = null;
		}
		return 1;
	}

	public static void closeStore() {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (RecordStoreException ex) {
			}
			store = null;
		}
	}

	/**
	 * Any failure, including a null store or a missing slot, reads as 0.
	 */
	public static byte readByte(int slot) {
		try {
			return store.getRecord(slot)[0];
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * Replaces the slot with one byte, so a later readInt of that slot fails and returns 0.
	 */
	public static void writeByte(byte value, int slot) {
		try {
			store.setRecord(slot, new byte[] { value }, 0, 1);
		} catch (Exception ex) {
		}
	}

	public static int readInt(int slot) {
		try {
			return new DataInputStream(new ByteArrayInputStream(store.getRecord(slot))).readInt();
		} catch (Exception ex) {
			return 0;
		}
	}

	public static void writeInt(int value, int slot) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new DataOutputStream(bytes).writeInt(value);
			store.setRecord(slot, bytes.toByteArray(), 0, 4);
		} catch (Exception ex) {
		}
	}

	/**
	 * A negative size reads to end of stream; otherwise at most size bytes are read, stopping
	 * early at end of stream, and the array is trimmed to what arrived. delta is subtracted from
	 * each byte. A missing resource throws IOException, and the stream is closed either way.
	 */
	static byte[] readBytes(String path, int size, byte delta) throws IOException {
		InputStream is = GeometryUtil.class.getResourceAsStream(path);
		if (is == null) {
			throw new IOException(path);
		}
		try {
			byte[] data;
			int length;
			if (size < 0) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int n;
				while ((n = is.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
				data = out.toByteArray();
				length = data.length;
			} else {
				data = new byte[size];
				length = 0;
				int n;
				while (length < size && (n = is.read(data, length, size - length)) > 0) {
					length += n;
				}
			}
			for (int i = 0; i < length; i++) {
				data[i] = (byte) (data[i] - delta);
			}
			if (length < data.length) {
				byte[] shorter = new byte[length];
				System.arraycopy(data, 0, shorter, 0, length);
				data = shorter;
			}
			return data;
		} finally {
			is.close();
		}
	}

	public static Frame loadFrame(String path) {
		try {
			byte[] data = readBytes(path, -1, (byte) 0);
			Image image = Image.createImage(data, 0, data.length);
			return new Frame(image, image.getWidth(), image.getHeight());
		} catch (Exception ex) {
			return null;
		}
	}

	public static Image decodeImage(String image, String palette, int imageSize, int paletteSize, byte delta) {
		try {
			byte[] png = readBytes(image, imageSize, delta);
			byte[] colors = readBytes(palette, paletteSize, delta);
			// Skips the 8-byte PNG signature; each chunk is a 4-byte length, a 4-byte type, the
			// data and a 4-byte CRC, hence the step of 12 + length.
			int pos = 8;
			while (pos + 8 <= png.length) {
				int length = readInt(png, pos);
				if (length < 0) {
					break;
				}
				if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
					// Copies whole entries, up to the smaller count: a 48-byte PLTE and a 30-byte
					// palette copy 30 bytes and keep the last 6 original entries.
					int count = Math.min(length / 3, colors.length / 3);
					System.arraycopy(colors, 0, png, pos + 8, count * 3);
					// The CRC covers type and data, length + 4 bytes from pos + 4, and is written
					// big-endian after the data, where PNG decoders check it.
					int crc = crc(png, pos + 4, length + 4);
					png[pos + 8 + length] = (byte) (crc >>> 24);
					png[pos + 9 + length] = (byte) (crc >>> 16);
					png[pos + 10 + length] = (byte) (crc >>> 8);
					png[pos + 11 + length] = (byte) crc;
					break;
				}
				pos += 12 + length;
			}
			return Image.createImage(png, 0, png.length);
		} catch (Exception ex) {
			return Image.createImage(1, 1);
		}
	}

	static int readInt(byte[] data, int pos) {
		return (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8
				| data[pos + 3] & 0xff;
	}

	/**
	 * Builds the 256-entry table on first use, then runs a reflected table-driven CRC with an
	 * all-ones start and final inversion.
	 */
	static int crc(byte[] data, int offset, int length) {
		if (crcTable == null) {
			crcTable = new int[256];
			for (int n = 0; n < 256; n++) {
				int c = n;
				for (int k = 0; k < 8; k++) {
					c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
				}
				crcTable[n] = c;
			}
		}
		int c = 0xffffffff;
		for (int i = offset; i < offset + length; i++) {
			c = crcTable[(c ^ data[i]) & 0xff] ^ (c >>> 8);
		}
		return c ^ 0xffffffff;
	}

	/**
	 * Reads count rows of columns big-endian signed shorts in row order; after any failure, a
	 * missing resource included, unread cells stay zero.
	 */
	public static int[][] loadModuleTable(int count, int columns, String path) {
		int[][] table = new int[count][columns];
		try {
			DataInputStream in = new DataInputStream(GeometryUtil.class.getResourceAsStream(path));
			try {
				for (int i = 0; i < count; i++) {
					for (int j = 0; j < columns; j++) {
						table[i][j] = in.readShort();
					}
				}
			} finally {
				in.close();
			}
		} catch (Exception ex) {
		}
		return table;
	}

	public static int[][][] loadFrameTable(int count, int columns, String rowsPath, String framesPath) {
		int[][][] frames = new int[count][][];
		try {
			byte[] rows = readBytes(rowsPath, count, (byte) 0);
			for (int i = 0; i < count; i++) {
				// A frame's row count is one unsigned byte of the rows file; frames past its end
				// get no rows.
				frames[i] = new int[i < rows.length ? rows[i] & 0xff : 0][columns];
			}
			DataInputStream in = new DataInputStream(GeometryUtil.class.getResourceAsStream(framesPath));
			try {
				for (int i = 0; i < count; i++) {
					for (int r = 0; r < frames[i].length; r++) {
						for (int j = 0; j < columns; j++) {
							frames[i][r][j] = in.readShort();
						}
					}
				}
			} finally {
				in.close();
			}
		} catch (Exception ex) {
		}
		return frames;
	}

	public static void finishLoading() {
		System.gc();
	}

	public static void release() {
		System.gc();
	}
}
