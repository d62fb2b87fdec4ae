// Stand-in for the outside ASN.1 toolkit, written from this project's callers.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SET;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/** A SET OF Attribute, kept in the order added or decoded. */
public class Attributes {

  /** The Attribute objects. */
  protected Vector attributes_ = new Vector();

  /** No attributes. */
  public Attributes() { }

  /** The given attributes. */
  public Attributes(Attribute[] attributes) {
    for (Attribute a : attributes) attributes_.addElement(a);
  }

  /** Decodes the DER encoding of a SET OF Attribute. */
  public Attributes(byte[] encoded) throws CodingException { this(DerCoder.decode(encoded)); }

  /** Reads a SET OF Attribute from the stream. */
  public Attributes(InputStream in) throws IOException, CodingException { this(DerCoder.decode(in)); }

  /** Decodes a SET OF Attribute. */
  public Attributes(ASN1Object obj) throws CodingException {
    for (int i = 0; i < obj.countComponents(); i++) attributes_.addElement(new Attribute(obj.getComponentAt(i)));
  }

  /** Appends an attribute. */
  public void addAttribute(Attribute attribute) { attributes_.addElement(attribute); }

  /** Returns the first attribute of the given type, null if there is none. */
  public Attribute getAttribute(ObjectID type) {
    for (Attribute a : toArray())
      if (a.getType().equals(type)) return a;
    return null;
  }

  /** Returns the attributes as an array. */
  public Attribute[] toArray() {
    Attribute[] a = new Attribute[attributes_.size()];
    attributes_.copyInto(a);
    return a;
  }

  /** Returns the SET OF Attribute, sorted into DER order if {@code sort}. */
  public SET toAsn1SET(boolean sort) throws CodingException { return ASN.createSetOf(toArray(), sort); }

  /** Returns the SET OF Attribute in the order held. */
  public SET toAsn1SET() throws CodingException { return toAsn1SET(false); }
}
