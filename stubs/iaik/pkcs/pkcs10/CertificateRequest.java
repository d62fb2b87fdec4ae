// Stand-in for the outside toolkit, written from this project's callers.
package iaik.pkcs.pkcs10;

import iaik.pkcs.PKCSParsingException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.CertificationRequest;

/** A PKCS#10 certificate request, checked and kept in its DER encoding. */
public class CertificateRequest {

  private final byte[] encoded;

  /**
   * Reads one DER encoded request from the stream.
   *
   * @throws PKCSParsingException if the input is not a certificate request
   */
  public CertificateRequest(InputStream in) throws IOException, PKCSParsingException {
    ASN1Primitive obj;
    try {
      obj = new ASN1InputStream(in).readObject();
    } catch (IOException | RuntimeException ex) {
      throw new PKCSParsingException("Invalid encoding: " + ex.getMessage());
    }
    if (obj == null) {
      throw new PKCSParsingException("No certificate request in input");
    }
    try {
      encoded = CertificationRequest.getInstance(obj).getEncoded(ASN1Encoding.DER);
    } catch (RuntimeException ex) {
      throw new PKCSParsingException("Not a certificate request: " + ex.getMessage());
    }
  }

  /** Writes the DER encoding to the stream. */
  public void writeTo(OutputStream out) throws IOException {
    out.write(encoded);
  }
}
