// Stand-in for the outside ASN.1 toolkit, written from this project's callers.
package iaik.asn1;

/** Told by the encoder when an object it was registered with is being encoded. */
public interface EncodeListener {
  /** Called while encoding {@code obj}; {@code id} is the id given at registration. */
  void encodeCalled(ASN1Object obj, int id) throws CodingException;
}
