/*
 * Builds a stream that compresses (type 0) or decompresses (type 1) data as it is read, with any
 * other type rejected.
 */
package iaik.cms;

import java.io.InputStream;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

class DefaultInputStreamCompressEngine implements InputStreamCompressEngine {
	private InputStream input;

	public DefaultInputStreamCompressEngine(InputStream inputStream, int type, int bufSize) {

		// With a null input, nothing is built and getInputStream returns null.
		if (inputStream != null) {
			if (type == 0) {
				this.input = new DeflaterInputStream(inputStream, new Deflater(), bufSize);
			} else {
				if (type != 1) {
					throw new IllegalArgumentException("Invalid compression mode (" + type + "). Expected 0 (COMPRESS) or 1 (DECOMPRESS)!");
				}
				// When decompressing, a size of zero or below uses the default buffer; the
				// compress branch passes bufSize through unchanged.
				if (bufSize <= 0) {
					this.input = new InflaterInputStream(inputStream);
				} else {
					this.input = new InflaterInputStream(inputStream, new Inflater(), bufSize);
				}
			}
		}
	}

	//获取inputstream
	public InputStream getInputStream() {
		return this.input;
	}
}
