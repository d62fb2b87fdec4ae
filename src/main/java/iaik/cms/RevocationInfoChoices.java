package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.x509.X509CRL;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRL;
import java.util.Enumeration;
import java.util.Vector;

/**
 * (Abstract syntax) class representing the RevocationInfoChoices type of CMS, the twin of
 * {@link CertificateSet} for revocation information.
 * <pre>
 * RevocationInfoChoices ::= SET OF RevocationInfoChoice
 *
 * RevocationInfoChoice ::= CHOICE {
 *   crl CertificateList,
 *   other [1] IMPLICIT OtherRevocationInfoFormat }
 *
 * OtherRevocationInfoFormat ::= SEQUENCE {
 *   otherRevInfoFormat OBJECT IDENTIFIER,
 *   otherRevInfo ANY DEFINED BY otherRevInfoFormat }
 * </pre>
 */
public class RevocationInfoChoices {

  /** X509CRL and OtherRevocationInfo entries, in insertion order. */
  private Vector entries;

  /**
   * Creates an empty RevocationInfoChoices.
   */
  public RevocationInfoChoices() {
    entries = new Vector();
  }

  /**
   * Creates a RevocationInfoChoices from a stream supplying its encoded SET.
   *
   * @param in the encoded RevocationInfoChoices
   * @exception CMSParsingException if the encoding is malformed
   * @exception IOException if an I/O related error occurs
   */
  public RevocationInfoChoices(InputStream in) throws CMSParsingException, IOException {
    this();
    decode(in);
  }

  /**
   * Decodes the RevocationInfoChoices from the given stream and adds its entries to this set.
   *
   * @param in the encoded RevocationInfoChoices
   * @exception CMSParsingException if the encoding is malformed
   * @exception IOException if an I/O related error occurs
   */
  public void decode(InputStream in) throws CMSParsingException, IOException {
    if (!(in instanceof DerInputStream)) {
      in = new DerInputStream(in);
    }
    // A DerInputStream passed in is read in place; any other stream is wrapped first.
    DerInputStream set = ((DerInputStream) in).readSet();
    try {
      // Entries are appended to those already held, so decoding twice accumulates both sets.
      while (set.nextTag() > -1) {
        // A context-specific tag can only be the [1] other choice. Anything untagged is parsed as
        // a CertificateList.
        if (set.nextIsContextSpecific()) {
          // Tag [1] is IMPLICIT, so the content under it is the OtherRevocationInfoFormat SEQUENCE
          // itself.
          int tag = set.readContextSpecific(16);
          if (tag != 1) {
            throw new CMSParsingException("Invalid implicit tag " + tag + " for RevocationInfoChoice!");
          }
          DerInputStream ois = set.readSequence();
          // The format OID is read here. OtherRevocationInfo gets only the rest of the sequence,
          // and toASN1Object writes it back the same way.
          ObjectID otherRevInfoFormat = ois.readObjectID();
          entries.addElement(new OtherRevocationInfo(otherRevInfoFormat, ois));
        } else {
          entries.addElement(new X509CRL(set));
        }
      }
    } catch (CMSParsingException ex) {
      // CMSParsingException and IOException pass through unchanged; only other failures, such as
      // CRL parsing errors, are wrapped.
      throw ex;
    } catch (IOException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new CMSParsingException("Error parsing revocation info: " + ex.getMessage());
    }
  }

  /**
   * Returns the ASN.1 SET of this RevocationInfoChoices.
   *
   * @return the ASN.1 object
   * @exception CodingException if an entry cannot be encoded
   */
  public ASN1Object toASN1Object() throws CodingException {
    SET set = new SET();
    Enumeration en = entries.elements();
    while (en.hasMoreElements()) {
      Object entry = en.nextElement();
      if (entry instanceof OtherRevocationInfo) {
        OtherRevocationInfo other = (OtherRevocationInfo) entry;
        // Rebuilds the OtherRevocationInfoFormat SEQUENCE: format OID first, then the info value.
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(other.getOtherRevInfoFormat());
        seq.addComponent(other.toASN1Object());
        // Tagged [1], as the RevocationInfoChoice syntax requires.
        set.addComponent(new CON_SPEC(1, seq, true));
      } else {
        try {
          // The CRL's own encoding is decoded to an ASN1Object so it can be placed into the SET.
          set.addComponent(DerCoder.decode(new ByteArrayInputStream(((X509CRL) entry).getEncoded())));
        } catch (Exception ex) {
          throw new CodingException("Cannot encode CRL: " + ex.getMessage());
        }
      }
    }
    return set;
  }

  /**
   * Replaces the revocation information of this set with the given CRLs.
   *
   * @param crls X509CRL or OtherRevocationInfo objects
   * @exception IllegalArgumentException if a CRL is of any other type
   */
  public void setRevocationInfos(CRL[] crls) {
    // Cleared first. If a later element is rejected, the set keeps only the entries that came
    // before it.
    entries.removeAllElements();
    addRevocationInfos(crls);
  }

  /**
   * Adds the given CRLs to this set.
   *
   * @param crls X509CRL or OtherRevocationInfo objects
   * @exception IllegalArgumentException if a CRL is of any other type
   */
  public void addRevocationInfos(CRL[] crls) {
    for (int i = 0; i < crls.length; i++) {
      // A null element fails this test and is rejected as well. Entries added before a rejected
      // one stay added.
      if (!(crls[i] instanceof X509CRL) && !(crls[i] instanceof OtherRevocationInfo)) {
        throw new IllegalArgumentException("Only iaik.x509.X509CRLs "
                                           + "or iaik.cms.OtherRevocationInfos are allowed!");
      }
      entries.addElement(crls[i]);
    }
  }

  /**
   * Removes all revocation information from this set.
   */
  public void removeAllRevocationInfos() {
    entries.removeAllElements();
  }

  /**
   * Checks whether this set is empty.
   *
   * @return true if this set holds no revocation information
   */
  public boolean isEmpty() {
    return entries.isEmpty();
  }

  /**
   * Returns the X.509 CRLs of this set.
   *
   * @return the X.509 CRLs, in insertion order; empty if there are none
   */
  public X509CRL[] getX509CRLs() {
    // A new array is built on every call, so changing it does not change this set.
    Vector v = select(X509CRL.class);
    X509CRL[] crls = new X509CRL[v.size()];
    v.copyInto(crls);
    return crls;
  }

  /**
   * Returns the other revocation information of this set.
   *
   * @return the OtherRevocationInfo objects, in insertion order; empty if there are none
   */
  public OtherRevocationInfo[] getOtherRevocationInfos() {
    Vector v = select(OtherRevocationInfo.class);
    OtherRevocationInfo[] infos = new OtherRevocationInfo[v.size()];
    v.copyInto(infos);
    return infos;
  }

  /**
   * Checks whether this set holds other revocation information.
   *
   * @return true if there is at least one OtherRevocationInfo
   */
  public boolean containsOtherRevocationInfos() {
    return !select(OtherRevocationInfo.class).isEmpty();
  }

  /**
   * Returns the number of CRLs and of other revocation information.
   */
  public String toString() {
    return "RevocationInfos: " + entries.size() + " -- "
      + select(OtherRevocationInfo.class).size() + " other revocation info(s)\n";
  }

  /** Returns the entries of the given class. */
  private Vector select(Class c) {
    // Keeps insertion order. The result is empty, never null, when nothing matches.
    Vector v = new Vector();
    Enumeration en = entries.elements();
    while (en.hasMoreElements()) {
      Object entry = en.nextElement();
      if (c.isInstance(entry)) {
        v.addElement(entry);
      }
    }
    return v;
  }
}
