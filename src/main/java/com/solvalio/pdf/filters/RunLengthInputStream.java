/*
 * Decodes run-length data, either a whole array at once with decode or as a stream where each
 * fillBuffer call decodes one run. A length byte of 0 to 127 copies the next length+1 bytes, 129
 * to 255 repeats the next byte 257-length times, and 128 ends the data. When recording is on,
 * every byte read from the source is also kept for getRecordedBytes.
 */
package com.solvalio.pdf.filters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RunLengthInputStream extends FilterStream {
	private boolean recording = false;
	private ByteArrayOutputStream recorded;

	public RunLengthInputStream(InputStream in, boolean record) {
		super(in);
		this.recording = record;
		if (record)
			recorded = new ByteArrayOutputStream();
	}

	public static byte[] decode(byte[] b) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		int pos = 0;
		while (pos < b.length) {
			int length = 0xff & b[pos];
			if (length <= 127) {
				// A literal run that would reach the last byte is cut to the bytes left. Example:
				// with b.length 5, pos 0 and length 10, length becomes 5-1-1 = 3, so 4 bytes are
				// copied.
				if (pos + 1 + length + 1 >= b.length)
					length = b.length - (pos + 1) - 1;
				baos.write(b, pos + 1, length + 1);
				pos += (length + 2);
			} else if (length == 128) {
				break;
			} else {
				// A repeat count with no byte after it ends the data.
				if (pos + 1 >= b.length)
					break;
				// 257-length gives runs of 2 to 128 copies: 255 gives 2 and 129 gives 128.
				for (int i = 0; i < 257 - length; i++)
					baos.write(b[pos + 1]);
				pos += 2;
			}
		}

		return baos.toByteArray();
	}

	@Override
	protected int fillBuffer(byte[] b) throws IOException {
		int length = this.source.read();

		// End of input returns 0, which FilterStream treats as the end of the data.
		if (length == -1)
			return 0;

		if (recording)
			recorded.write(length);

		int i = 0;
		if (length <= 127) {
			// A literal run writes up to 128 bytes into b, which the 4096-byte default buffer
			// holds; truncated input stops the run early.
			for (int m = 0; m < length + 1; m++) {
				int byt = this.source.read();

				if (byt == -1)
					break;

				if (recording)
					recorded.write(byt);

				b[i++] = (byte) byt;
			}
		} else if (length == 128) {
			return 0;
		} else {
			int byt = this.source.read();

			if (byt == -1)
				return 0;

			if (recording)
				recorded.write(byt);

			// A repeat run writes 2 to 128 copies of the single byte read.
			for (int m = 0; m < 257 - length; m++)
				b[i++] = (byte) byt;
		}

		return i;
	}

	public byte[] getRecordedBytes() {
		return recorded != null ? recorded.toByteArray() : null;
	}
}
