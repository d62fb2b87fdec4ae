package iaik.smime;

import iaik.DebugCMS;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Attributes;
import iaik.cms.CertificateIdentifier;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.SigningTime;
import iaik.smime.attributes.MSOEEncryptionKeyPreference;
import iaik.smime.attributes.SMIMECapabilities;
import iaik.smime.attributes.SMIMECapability;
import iaik.smime.attributes.SMIMEEncryptionKeyPreference;
import iaik.utils.LineInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;

/**
 * Static utility methods for the rest of the classes
 *
 */
public class SMimeUtil {
  

  static void skipToBoundary(LineInputStream in, String boundary)
    throws IOException {

    // Trailing spaces and tabs are stripped from both the boundary and each line before comparing,
    // so a line "--abc \t" matches boundary "abc"; leading whitespace is kept.
    boundary = trimTrailingWhitespace(boundary);
    String delimiter = new StringBuffer().append("--").append(boundary).toString();
    while ( true ) {
      String line = in.readLine();
      // Reaching end of stream without the delimiter is an error rather than an empty result.
      if ( line == null )
        throw new EOFException("No boundary " + delimiter + " before the end of the stream");
      line = trimTrailingWhitespace(line);
      // Exact match only: the closing delimiter "--abc--" does not match, so scanning continues
      // past it. The matching line is consumed.
      if ( line.equals(delimiter) )
        break;
    }
    
  }
  
  
  // Replace the headers in the given MimePart with the
  // headers in the given InternetHeaders.  If saveChanges is
  // true, the method calls saveChanges() if the MimePart is
  // a MimeMessage.
  //
  static void replaceHeaders(MimePart msg, InternetHeaders headers, boolean saveChanges) throws MessagingException {        
    
    // With a null message or null headers nothing changes and saveChanges is not called.
    if (msg == null || headers == null)
        return;
        
    // All names are removed before any are added; removing and adding one header at a time would
    // let the removal for a repeated name, such as a second Received header, delete a value just
    // added.
    Enumeration e = headers.getAllHeaders();
    // An empty header set also returns early, so saveChanges is skipped.
    if (!e.hasMoreElements())
        return; // no headers to copy over

    // remove the headers that are going to be replaced
    while (e.hasMoreElements()) 
        msg.removeHeader(((Header)e.nextElement()).getName());

    // now set all the headers 
    Enumeration en = headers.getAllHeaders();
    while (en.hasMoreElements()) {
        Header h = (Header)en.nextElement();
        msg.addHeader(h.getName(), h.getValue()); 
    }

    // Only a MimeMessage has saveChanges; other MimePart types keep the new headers without it.
    if (saveChanges && msg instanceof MimeMessage) 
        ((MimeMessage)msg).saveChanges();
  }



  /**
   * Trim away any trailing spaces and tabs (either, or both).
   */
  static String trimTrailingWhitespace(String line) {
    if (line == null)
      return null;
  
    int len;
    // Only ' ' and '\t' are stripped: "ab \t " becomes "ab", and a line made only of those becomes
    // "".
    while ( (len = line.length()) != 0 ) {
    
      char c;
      c = line.charAt(len-1);
      if ( (c == ' ') || (c == '\t') )
        line = line.substring(0,len-1);
      else
        return line;
    }
    return line;
  }




  /**
   * Creates the standard signed S/MIME attributes:
   * 1) content type
   * 2) signing time
   * 3) SMIMECapabilities
   * 4) if signingCert is given, SMIMEEncryptionKeyPreference
   *    (and MSOEEncryptionKeyPreference if requested)
   *
   * @param signingCert the certificate identifier for the encryption key preference, may be null
   * @param msoeCompatible set to true if you want to have the MSOEEncryptionKeyPreference attribute
   *                       included, in order to allow for decryption by MS Outlook Express
   *                       (only if the identifier is an IssuerAndSerialNumber)
   * @param contentType the content-type of the signed content
   * @return Attributes: a list of the standard signed SMIME attributes
   * @exception SMimeException if adding the standard attributes failed
   */
  public static Attributes makeStandardAttributes(CertificateIdentifier signingCert, boolean msoeCompatible, ObjectID contentType) throws SMimeException {
    
    Attributes retVal = new Attributes();

    try {
      Attribute a;

      // set content-type 
      a = new Attribute(new CMSContentType(contentType));
      // Attributes are added in a fixed order: content type, signing time, capabilities, then key
      // preferences.
      retVal.addAttribute(a);

      // set SigningTime
      a = new Attribute(new SigningTime());
      retVal.addAttribute(a);

      // set SMIMECapability attribute
      a = new Attribute(makeSMIMECapabilitiesAttribute());
      retVal.addAttribute(a);
      
      if (signingCert != null) {
        // Key preference attributes are added only when signingCert is given.
        a = new Attribute(new SMIMEEncryptionKeyPreference(signingCert));
        retVal.addAttribute(a);
        // key id type 0: issuer and serial number
        if (msoeCompatible && (signingCert.getKeyIdType() == 0)) {
          // The cast relies on the key id type 0 check above.
          a = new Attribute(new MSOEEncryptionKeyPreference((IssuerAndSerialNumber) signingCert));
          retVal.addAttribute(a);
        }         
      }
    } catch (Exception ex) {
      // Any failure becomes an SMimeException that carries only the original exception's text.
      throw new SMimeException("Error adding attribute: " + ex.toString());
    }

    return retVal;
  }




  /**
   * Same as {@link #makeStandardAttributes(CertificateIdentifier, boolean, ObjectID)}
   * with contentType set to 'data'.
   *
   * @param signingCert the certificate identifier for the encryption key preference, may be null
   * @param msoeCompatible set to true if you want to have the MSOEEncryptionKeyPreference attribute
   *                       included (used for backwards compatibility only)
   * @return Attributes: a list of the standard signed SMIME attributes
   * @exception SMimeException if adding the standard attributes failed
   */
  public static Attributes makeStandardAttributes(CertificateIdentifier signingCert, boolean msoeCompatible) throws SMimeException {
    // 'data' is the content type used whenever none is given.
    return makeStandardAttributes(signingCert, msoeCompatible, ObjectID.cms_data);
  }


  /**
   * Creates the standard signed S/MIME attributes for content type 'data',
   * without encryption key preference.
   *
   * @return Attributes: a list of the standard signed SMIME attributes
   * @exception SMimeException if adding the standard attributes failed
   */
  public static Attributes makeStandardAttributes() throws SMimeException {
    return makeStandardAttributes(null, false, ObjectID.cms_data);
  }


  /**
   * Create the standard SMIMECapabilities attribute.
   * @return SMIMECapabilities the standard SMIMECapabilities sorted by their precedence.
   * @see SMIMECapabilities
   */
  public static SMIMECapabilities makeSMIMECapabilitiesAttribute() {
    // order:
    // 1) DES-EDE3_CBC
    // 2) RC2_CBC 128
    // 3) RC2_CBC 64
    // 4) RC2_CBC 40
    SMIMECapability[] capabilities = new SMIMECapability[4];
    // Array index is the preference order; the three RC2 entries share one OID and differ only in
    // their INTEGER parameter.
    capabilities[0] = new SMIMECapability(AlgorithmID.des_EDE3_CBC.getAlgorithm());
    capabilities[1] = new SMIMECapability(AlgorithmID.rc2_CBC.getAlgorithm());
    capabilities[1].setParameters(new INTEGER(128));
    capabilities[2] = new SMIMECapability(AlgorithmID.rc2_CBC.getAlgorithm());
    capabilities[2].setParameters(new INTEGER(64));
    capabilities[3] = new SMIMECapability(AlgorithmID.rc2_CBC.getAlgorithm());
    capabilities[3].setParameters(new INTEGER(40));

    return new SMIMECapabilities(capabilities);
  }

  /**
   * Same as {@link #makeStandardAttributes(CertificateIdentifier, boolean, ObjectID)},
   * but returns the attributes as an array.
   *
   * @param signingCert the certificate identifier for the encryption key preference, may be null
   * @param msoeCompatible set to true if you want to have the MSOEEncryptionKeyPreference attribute
   *                       included (used for backwards compatibility only)
   * @param contentType the content-type of the signed content
   * @return Attribute[]: an array of the standard signed SMIME attributes
   * @exception SMimeException if adding the standard attributes failed
   */
  public static Attribute[] createStandardAttributes(CertificateIdentifier signingCert, boolean msoeCompatible, ObjectID contentType) throws SMimeException {
    // Array form, as taken by SignerInfo.setSignedAttributes.
    return SMimeUtil.makeStandardAttributes(signingCert, msoeCompatible, contentType).toArray();
  }

  /**
   * Same as {@link #createStandardAttributes(CertificateIdentifier, boolean, iaik.asn1.ObjectID)} with contentType set to 'data'.
   */

  public static Attribute[] createStandardAttributes(CertificateIdentifier signingCert, boolean msoeCompatible) throws SMimeException {
    return createStandardAttributes(signingCert, msoeCompatible, ObjectID.cms_data);
  }

  /**
   * Same as {@link #createStandardAttributes(CertificateIdentifier, boolean, iaik.asn1.ObjectID)}
   * with no certificate identifier and contentType set to 'data'.
   */
  public static Attribute[] createStandardAttributes() throws SMimeException {
    return createStandardAttributes(null, false, ObjectID.cms_data);
  }

  /**
   * This class contains only static methods.
   */
  private SMimeUtil() {
  }

  /**
   * The debug flag.
   */
  private static boolean debug = DebugCMS.getDebugMode() && SMimeUtil.debug;


}
