// Stand-in for the outside toolkit, written from this project's callers.
package iaik.security.dh;

import java.math.BigInteger;
import java.util.Objects;
import javax.crypto.spec.DHParameterSpec;
import org.bouncycastle.jcajce.spec.DHDomainParameterSpec;

/** X9.42 Diffie-Hellman domain parameters p, g and q (q may be unknown); equal by value. */
public class ESDHParameterSpec extends DHDomainParameterSpec {

  ESDHParameterSpec(BigInteger p, BigInteger q, BigInteger g) {
    super(p, q, g);
  }

  /** Returns the given parameters as ESDHParameterSpec (null stays null). */
  static ESDHParameterSpec of(DHParameterSpec spec) {
    if (spec == null || spec instanceof ESDHParameterSpec) {
      return (ESDHParameterSpec) spec;
    }
    BigInteger q = spec instanceof DHDomainParameterSpec ? ((DHDomainParameterSpec) spec).getQ() : null;
    return new ESDHParameterSpec(spec.getP(), q, spec.getG());
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof ESDHParameterSpec)) {
      return false;
    }
    ESDHParameterSpec o = (ESDHParameterSpec) obj;
    return getP().equals(o.getP()) && getG().equals(o.getG()) && Objects.equals(getQ(), o.getQ());
  }

  public int hashCode() {
    return getP().hashCode() ^ getG().hashCode();
  }
}
