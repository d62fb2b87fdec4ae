/*
 * Input filter that copies every byte read from the wrapped stream to an output stream, giving a
 * tee for data that passes through.
 */
package iaik.cms;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class CopyInputStream extends FilterInputStream {
	private OutputStream output;
	private byte[] singleByte;

	/**
	 * Only a positive count is copied, so end of stream (-1) writes nothing.
	 */
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int count = this.in.read(buffer, offset, length);
		if (count > 0) {
			this.output.write(buffer, offset, count);
		}
		return count;
	}

	public int read() throws IOException {
		// Reuses a one-byte buffer and locks on it so concurrent callers do not overwrite each
		// other's byte. It retries while zero bytes are read.
		synchronized (this.singleByte) {
			int count;
			do {
				count = this.read(this.singleByte, 0, 1);
			} while (count == 0);

			if (count > 0) {
				return this.singleByte[0] & 255;
			} else {
				return -1;
			}
		}
	}

	/**
	 * Mark and reset are turned off, because re-reading bytes would copy them to the output twice.
	 */
	public boolean markSupported() {
		return false;
	}

	public void mark(int readLimit) {
	}

	public CopyInputStream(InputStream inputStream, OutputStream outputStream) {
		super(inputStream);
		this.singleByte = new byte[1];
		this.output = outputStream;
	}
}
