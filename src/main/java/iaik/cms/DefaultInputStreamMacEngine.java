/*
 * Computes a MAC over data as it is read, using a MacInputStream wrapped around the source.
 */
package iaik.cms;

import javax.crypto.Mac;
import iaik.utils.MacInputStream;

import java.io.InputStream;

class DefaultInputStreamMacEngine implements InputStreamMacEngine {

	private MacInputStream macStream;
	private Mac mac;
	private InputStream input;

	public byte[] getMac() {
		// Mac.doFinal also resets the Mac, so each call starts a new computation.
		return this.mac.doFinal();
	}

	public InputStream getInputStream() {
		if (this.macStream == null) {
			this.macStream = new MacInputStream(this.input, this.mac);
		}

		return this.macStream;
	}

	public DefaultInputStreamMacEngine(InputStream input, Mac mac) {
		this.input = input;
		this.mac = mac;
	}
}
