// Stand-in for the outside ASN.1 toolkit, written from this project's callers.
package iaik.asn1;

/** Signals an ASN.1 encoding or decoding failure (checked, not an IOException). */
public class CodingException extends Exception {
  /** Creates an exception with the given message. */
  public CodingException(String msg) { super(msg); }
}
