// Stand-in for the outside ASN.1 toolkit, written from this project's callers.
package iaik.asn1;

/** ASN.1 SET; the components are kept and written in the order given (see ASN.createSetOf). */
public class SET extends ConstructedType {
  /** Empty definite-length SET. */
  public SET() { super(ASN.SET); }
}
