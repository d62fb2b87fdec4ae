// Stand-in for the outside ASN.1 toolkit, written from this project's callers.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import java.util.Enumeration;
import java.util.Vector;

/** GeneralNames ::= SEQUENCE OF GeneralName; equal if the names are, in the same order. */
public class GeneralNames {
  private final Vector<GeneralName> names = new Vector<>();

  /** Holds one name. */
  public GeneralNames(GeneralName name) { names.addElement(name); }

  /** Decodes a SEQUENCE OF GeneralName. */
  public GeneralNames(ASN1Object obj) throws CodingException {
    for (int i = 0; i < obj.countComponents(); i++) names.addElement(new GeneralName(obj.getComponentAt(i)));
  }

  /** Returns the GeneralName objects. */
  public Enumeration getNames() { return names.elements(); }

  /** Returns the SEQUENCE OF GeneralName. */
  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE seq = new SEQUENCE();
    for (GeneralName n : names) seq.addComponent(n.toASN1Object());
    return seq;
  }

  public boolean equals(Object o) { return o instanceof GeneralNames && names.equals(((GeneralNames) o).names); }

  public int hashCode() { return names.hashCode(); }

  public String toString() { return names.toString(); }
}
