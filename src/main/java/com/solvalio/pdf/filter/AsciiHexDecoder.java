package com.solvalio.pdf.filter;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.util.ByteArrayBuilder;
import com.solvalio.pdf.util.ParseUtil;

import java.io.IOException;
import java.io.InputStream;

public class AsciiHexDecoder extends FilterStream
{

	public AsciiHexDecoder(InputStream in) {
		super(in);
	}

	@Override
	protected int fillBuffer(byte[] b) throws IOException {
		int read = 1;
		int cnt = 0;
		int temp = 0;
		int bit = 0;
		while ((bit != -1) && (cnt < b.length)) {
			bit = this.source.read();
			if (bit == '>') {
				// Only a pending high nibble is written; its low nibble is taken as 0.
				if (read == 0)
					b[cnt++] = (byte) temp;
				break;
			}
			if (ParseUtil.isHexDigit(bit)) {
				if (read == 1) {
					temp = (ParseUtil.hexValue(bit) << 4);
					read = 0;
				} else {
					temp += ParseUtil.hexValue(bit);
					b[cnt++] = (byte) temp;
					temp = 0;
					read = 1;
				}
			}
		}
		return cnt;
	}

	public static byte[] decode(byte[] in) throws PDFException {
		int i = 0;
		ByteArrayBuilder baos = new ByteArrayBuilder();

		// Skip anything before the first hex digit.
		while (i < in.length && !ParseUtil.isHexDigit(in[i] & 0xff))
			i++;

		int read = 1;
		int temp = 0;

		while (i < in.length) {
			int bit = in[i] & 0xff;

			if (bit == '>') {
				// Only a pending high nibble is written; its low nibble is taken as 0.
				if (read == 0)
					baos.writeByte((byte) temp);
				break;
			}

			if (ParseUtil.isHexDigit(bit)) {
				if (read == 1) {
					temp = (ParseUtil.hexValue(bit) << 4);
					read = 0;
				} else {
					temp += ParseUtil.hexValue(bit);
					baos.writeByte((byte) temp);
					temp = 0;
					read = 1;
				}
			}

			i++;
		}

		return baos.toByteArray();
	}

}
