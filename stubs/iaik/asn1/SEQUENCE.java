// Stand-in for the outside ASN.1 toolkit, written from this project's callers.
package iaik.asn1;

/** ASN.1 SEQUENCE. */
public class SEQUENCE extends ConstructedType {
  /** Definite-length SEQUENCE. */
  public SEQUENCE() { super(ASN.SEQUENCE); }

  /** SEQUENCE, written with indefinite length if {@code indefinite}. */
  public SEQUENCE(boolean indefinite) { this(); indefiniteLength = indefinite; }

  /**
   * Registers a listener that is told (with {@code id}) after the component at {@code position}
   * has been encoded; components it adds are encoded after it.
   */
  public void addEncodeListener(EncodeListener l, int id, int position) throws CodingException {
    if (position < 0) throw new CodingException("Invalid position " + position);
    listener = l;
    listenerId = id;
    listenerPos = position;
  }
}
