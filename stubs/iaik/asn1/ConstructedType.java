// Stand-in for the outside ASN.1 toolkit, written from this project's callers.
package iaik.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Base of SEQUENCE and SET: an ordered list of components. getValue() gives them as an array. */
public abstract class ConstructedType extends ASN1Object {
  final List<ASN1Object> components = new ArrayList<>();

  ConstructedType(ASN type) { super(type); }

  public void addComponent(ASN1Object c) { components.add(c); }

  public ASN1Object getComponentAt(int i) throws CodingException {
    if (i < 0 || i >= components.size()) throw new CodingException(asnType + " has no component " + i);
    return components.get(i);
  }

  public int countComponents() { return components.size(); }

  public Object getValue() { return components.toArray(new ASN1Object[0]); }

  public String toString() { return asnType + " " + components; }

  boolean constructed() { return true; }

  void writeContents(OutputStream out) throws IOException {
    boolean told = listener == null || listenerPos < 0;
    // components added by the listener are written too
    for (int i = 0; i < components.size(); i++) {
      DerCoder.write(components.get(i), out);
      if (!told && i == listenerPos) { told = true; DerCoder.tell(this); }
    }
    if (!told) {
      int n = components.size();
      DerCoder.tell(this);
      for (int i = n; i < components.size(); i++) DerCoder.write(components.get(i), out);
    }
  }
}
