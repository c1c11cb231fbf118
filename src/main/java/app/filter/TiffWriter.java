/*
 * Builds a complete TIFF file in memory and then writes it out. createStates turns one image into
 * one TiffState whose entries are directory tags, and setStates hands such states to a writer.
 * write lays out each state in turn: strip data first, then values too long for an entry, then the
 * sorted directory. It patches the previous next-directory word to point at each new directory.
 * Option 1, set before write, picks the byte order that Out keeps for every number.
 */
package app.filter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.filter.tiff.TiffEntry;
import app.io.DataSink;

import valritor.logging.jiLogManager;

/**
 * Wraps raw image data in a TIFF file: createStates describes the image (size, bits per pixel,
 * compression, resolution and palette) as the entries of one image file directory, and write
 * writes the directories and the image data. Option 1 selects little-endian ("II") byte order;
 * otherwise the file is big-endian ("MM").
 */
public class TiffWriter {

	/**
	 * TIFF field type codes; valueBytes sizes them at 2, 4 and 8 bytes (a rational is two LONGs).
	 */
	private static final int SHORT = 3;
	private static final int LONG = 4;
	private static final int RATIONAL = 5;

	private final String logId;
	/**
	 * Only option 1 is read; its first element chooses little-endian output.
	 */
	private final Map<Integer, boolean[]> options = new HashMap<Integer, boolean[]>();
	private TiffState[] states = new TiffState[0];

	public TiffWriter(FilterContext2 config, String logId) {
		this.logId = logId;
	}

	public void setOption(int option, boolean[] value) {
		options.put(Integer.valueOf(option), value);
	}

	public void setStates(TiffState[] states) {
		this.states = states != null ? states : new TiffState[0];
	}

	/**
	 * Describes one image: data is its strip (compressed with the TIFF compression scheme given,
	 * 1 for none), bytesPerLine is the length of an uncompressed row. A palette holds RGB
	 * triplets; a bilevel image without palette has black ink on a white background unless
	 * background is non-zero.
	 */
	public static TiffState[] createStates(String logId, byte[] data, int compression, int width, int height,
			int bitsPerPixel, int bytesPerLine, double hdpi, double vdpi, byte[] palette, boolean bilevel, int colorType,
			int background) {
		TiffState state = new TiffState();
		// Depths of 24 and up split into 8-bit samples, for example 24 bpp gives 3 samples of 8
		// bits, while 8 bpp or 1 bpp stays one sample of that depth.
		int samples = bitsPerPixel >= 24 ? bitsPerPixel / 8 : 1;
		int bitsPerSample = samples > 1 ? 8 : bitsPerPixel;
		int photometric;
		// A palette is used only for one non-bilevel sample (3); otherwise three or more samples
		// give RGB (2), and a bilevel or 1-bpp image gives 0 unless background is non-zero.
		if (palette != null && samples == 1 && !bilevel)
			photometric = 3;
		else if (samples >= 3)
			photometric = 2;
		else if (bilevel || bitsPerPixel == 1)
			photometric = background != 0 ? 1 : 0;
		else
			photometric = 1;

		state.putEntry(entry(256, LONG, width));
		state.putEntry(entry(257, LONG, height));
		int[] bits = new int[samples];
		java.util.Arrays.fill(bits, bitsPerSample);
		state.putEntry(entry(258, SHORT, bits));
		// A compression of zero or below is written as 1.
		state.putEntry(entry(259, SHORT, compression > 0 ? compression : 1));
		state.putEntry(entry(262, SHORT, photometric));
		// The strip offset is written as 0 here; write swaps it for the real position of the
		// attached data.
		TiffEntry strip = entry(273, LONG, 0);
		strip.data = data;
		state.putEntry(strip);
		state.putEntry(entry(277, SHORT, samples));
		// Rows per strip equals the height, so the whole image is one strip; data must not be
		// null.
		state.putEntry(entry(278, LONG, height));
		state.putEntry(entry(279, LONG, data.length));
		state.putEntry(rational(282, hdpi));
		state.putEntry(rational(283, vdpi));
		state.putEntry(entry(296, SHORT, 2));
		if (photometric == 3) {
			// The colour map holds 2^bitsPerSample values for red, then green, then blue;
			// multiplying by 257 maps 255 to 65535. Entries beyond a short palette stay 0.
			int n = 1 << bitsPerSample;
			int[] map = new int[3 * n];
			for (int i = 0; i < n && 3 * i + 2 < palette.length; i++) {
				map[i] = (palette[3 * i] & 0xFF) * 257;
				map[n + i] = (palette[3 * i + 1] & 0xFF) * 257;
				map[2 * n + i] = (palette[3 * i + 2] & 0xFF) * 257;
			}
			state.putEntry(entry(320, SHORT, map));
		}
		if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
			jiLogManager.logText(logId, "TIFF " + width + "x" + height + " bpp " + bitsPerPixel + " compression " + compression);
		return new TiffState[] { state };
	}

	private static TiffEntry entry(int tag, int type, int... values) {
		TiffEntry e = new TiffEntry();
		e.tag = tag;
		e.type = type;
		e.count = values.length;
		if (values.length == 1)
			e.value = values[0];
		else
			e.values = values;
		return e;
	}

	private static TiffEntry rational(int tag, double dpi) {
		TiffEntry e = new TiffEntry();
		e.tag = tag;
		e.type = RATIONAL;
		e.count = 1;
		// The dpi is kept in hundredths, so 300 becomes 30000/100; a dpi of zero or below becomes
		// 72.
		e.numerator = (int) Math.round((dpi > 0 ? dpi : 72) * 100);
		e.denominator = 100;
		return e;
	}

	/** Writes the images described by the states to the sink. */
	public void write(DataSink sink, Object extra1, Object extra2, String logName, boolean[] flags) throws IOException {
		boolean[] order = options.get(Integer.valueOf(1));
		boolean little = order != null && order.length > 0 && order[0];
		Out out = new Out(little);
		out.bytes(little ? new byte[] { 'I', 'I' } : new byte[] { 'M', 'M' });
		out.u16(42);
		// This marks the word that receives the next directory's offset: the header word at first,
		// then each directory's closing word.
		int ifdOffsetPosition = out.size();
		out.u32(0);
		for (int s = 0; s < states.length; s++) {
			List<TiffEntry> entries = new ArrayList<TiffEntry>();
			for (Enumeration<?> en = states[s].getEntries(); en.hasMoreElements();)
				entries.add((TiffEntry) en.nextElement());
			// Tags are sorted because TIFF directories list their entries in ascending tag order.
			Collections.sort(entries, new Comparator<TiffEntry>() {
				@Override
				public int compare(TiffEntry a, TiffEntry b) {
					return Integer.compare(a.tag, b.tag);
				}
			});
			// image data first, then values that do not fit in an entry, then the directory
			Map<TiffEntry, Integer> offsets = new HashMap<TiffEntry, Integer>();
			for (TiffEntry e : entries) {
				if (e.data instanceof byte[]) {
					// Offsets are kept even by padding with one zero byte.
					out.align();
					offsets.put(e, Integer.valueOf(out.size()));
					out.bytes((byte[]) e.data);
				}
			}
			for (TiffEntry e : entries) {
				// Values over four bytes cannot sit in the entry, for example three SHORT
				// bits-per-sample (6 bytes) or any rational (8 bytes).
				if (!(e.data instanceof byte[]) && valueBytes(e) > 4) {
					out.align();
					offsets.put(e, Integer.valueOf(out.size()));
					writeValues(out, e);
				}
			}
			out.align();
			out.patch32(ifdOffsetPosition, out.size());
			out.u16(entries.size());
			for (TiffEntry e : entries) {
				out.u16(e.tag);
				out.u16(e.type);
				out.u32(e.count);
				Integer offset = offsets.get(e);
				if (offset != null)
					out.u32(offset.intValue());
				else if (e.type == SHORT) {
					out.u16(e.value);
					out.u16(0);
				} else
					out.u32(e.value);
			}
			ifdOffsetPosition = out.size();
			// A zero here ends the chain unless a later state patches it.
			out.u32(0);
		}
		byte[] file = out.toByteArray();
		if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
			jiLogManager.logText(logId, "Writing TIFF of " + states.length + " image(s), " + file.length + " bytes");
		sink.write(file, 0, file.length);
		sink.flush();
	}

	private static int valueBytes(TiffEntry e) {
		int size = e.type == SHORT ? 2 : (e.type == RATIONAL ? 8 : 4);
		return size * e.count;
	}

	private static void writeValues(Out out, TiffEntry e) {
		if (e.type == RATIONAL) {
			out.u32(e.numerator);
			out.u32(e.denominator);
			return;
		}
		// A single value is written as a one-element array.
		int[] values = e.values instanceof int[] ? (int[]) e.values : new int[] { e.value };
		for (int v : values) {
			if (e.type == SHORT)
				out.u16(v);
			else
				out.u32(v);
		}
	}

	/** A growing byte buffer with TIFF number writing in one byte order. */
	private static final class Out extends ByteArrayOutputStream {
		private final boolean little;

		Out(boolean little) {
			this.little = little;
		}

		void bytes(byte[] b) {
			write(b, 0, b.length);
		}

		void u16(int v) {
			if (little) {
				write(v & 0xFF);
				write((v >> 8) & 0xFF);
			} else {
				write((v >> 8) & 0xFF);
				write(v & 0xFF);
			}
		}

		void u32(int v) {
			if (little) {
				u16(v & 0xFFFF);
				u16((v >>> 16) & 0xFFFF);
			} else {
				u16((v >>> 16) & 0xFFFF);
				u16(v & 0xFFFF);
			}
		}

		void align() {
			if ((count & 1) != 0)
				write(0);
		}

		void patch32(int position, int v) {
			// count is ByteArrayOutputStream's write position; moving it back overwrites four
			// bytes, and restoring it keeps the end of the data.
			int saved = count;
			count = position;
			u32(v);
			count = saved;
		}
	}
}
