package iaik.cms;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.PolicyInformation;
import iaik.cms.ae.com.fourthpass.ClassLookup;
import iaik.cms.attributes.CMSMessageDigest;
import java.security.cert.Certificate;
import iaik.smime.ess.ESSCertID;
import iaik.smime.ess.SigningCertificate;
import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

/**
 * This class holds different utility methods.
 */
public class Utils {
  
  /**
   * Private constructor, to prevent instantiation.
   */
  private Utils() {
  }
  
  /**
   * If the attributes do not contain the message digest attribute, the passed message digest attribute gets added.
   * 
   * @param attributes attributes to add to
   * @param hash the message digest
   * @return the updated attributes
   * @throws CMSException if adding the message digest attribute fails
   */
  static Attribute[] addMessageDigestAttribute(Attribute[] attributes, byte[] hash) throws CMSException {
    
    if(attributes != null && attributes.length > 0) {
        boolean found = false;
        
        int numberOfAttributes = attributes.length;
        for(int i = 0; i < numberOfAttributes; i++) {
            if(attributes[i].getType().equals(ObjectID.messageDigest)) {
              found = true;
              break;
            }
        }
        
        if(!found) {
          try {
            attributes = (Attribute[])Util.resizeArray(attributes, numberOfAttributes + 1);
            attributes[numberOfAttributes] = new Attribute(new CMSMessageDigest(hash));
          } catch(Exception e) {
            throw new CMSException("Unable to calculate MessageDigest attribute: " + e.getMessage());
          }
          
        }
    }
    
    return attributes;
    
  }
  
  /**
   * Utility function used by toString() methods to print multi-line strings indented
   * with a single space.
   * 
   * @param string the text to print
   * @param internal if <code>true</code>, the first line is indented as well, otherwise
   *    only the following lines are indented.
   * @param buffer StringBuffer to use
   */
  public static void printIndented(String string, boolean internal, StringBuffer buffer) {
    printIndented(string, internal, " ", buffer);
  }
  
  /**
   * Utility function used by toString() methods to print multi-line strings indented.
   * 
   * @param string the text to print
   * @param internal if <code>true</code>, the first line is indented as well, otherwise
   *    only the following lines are indented.
   * @param indentString string to put in front of each line (example for an indentation of four: "    ")
   * @param buffer StringBuffer to use
   */
  public static void printIndented(String string, boolean internal, String indentString, StringBuffer buffer) {
    
    indentString = (indentString == null) ? "" : indentString;
    StringTokenizer st = new StringTokenizer(string, "\n");

    String firstLine = st.hasMoreTokens() ? st.nextToken() : "";
    if(!internal) {
      buffer.append(firstLine);
    } else {
      buffer.append(indentString + firstLine);
    }
    while(st.hasMoreTokens()) {
      buffer.append("\n" + indentString + st.nextToken());
    }
  }

  /**
   * Utility function used by toString() methods to print multi-line strings indented.
   * 
   * @param string the text to print
   * @param internal if <code>true</code>, the first line is indented as well, otherwise
   *    only the following lines are indented.
   * @param indentString string to put in front of each line
   * @return the text block with the indentation strings at the beginning of the lines
   */
  public static String printIndented(String string, boolean internal, String indentString) {
    
    StringBuffer sb = new StringBuffer();
    printIndented(string, internal, indentString, sb);
    return sb.toString();
  }

  /**
   * Utility function used by toString() methods to print multi-line strings indented.
   * 
   * @param string the text to print
   * @param internal if <code>true</code>, the first line is indented as well, otherwise
   *    only the following lines are indented.
   * @return the text block with the indentation strings at the beginning of the lines
   */
  public static String printIndented(String string, boolean internal) {

    return printIndented(string, internal, " ");
  }
  
  /**
   * Create and configure a <code>SigningCertificate</code> by taking its input parameters.
   *
   * @param certIDs
   *          the mandatory array of <code>ESSCertID</code>s to be included in
   *          the new <code>SigningCertificate</code>.
   * @param policies
   *          additional optional <code>PolicyInformation</code>. May be
   *          <code>null</code>.
   * @return the new <code>SigningCertificate</code>.
   */
  public static SigningCertificate makeSigningCertificate(ESSCertID[] certIDs, PolicyInformation[] policies) {
    SigningCertificate sigCert = new SigningCertificate(certIDs);
    sigCert.setPolicies(policies);
    return sigCert;
  }
  
  /**
   * Create and configure a <code>SigningCertificate</code> by taking its input parameters.
   *
   * @param certs
   *          the mandatory array of <code>Certificate</code>s to be included
   *          in the new <code>SigningCertificate</code>.
   * @param policies
   *          additional optional <code>PolicyInformation</code>. May be
   *          <code>null</code>.
   * @param includeIssuerSerial
   *          passed on to the <code>SigningCertificate</code> to include the
   *          issuer and serial number of each certificate.
   * @param sp security provider to use
   * @return the new <code>SigningCertificate</code>.
   * @throws CMSException  if there is a problem to create the new
   *                       <code>SigningCertificate</code>.
   */
  public static SigningCertificate makeSigningCertificate(Certificate[] certs, PolicyInformation[] policies, boolean includeIssuerSerial, SecurityProvider sp) throws CMSException {
    try {
      SigningCertificate sigCert = new SigningCertificate(certs, includeIssuerSerial, sp);
      sigCert.setPolicies(policies);
      return sigCert;
    } catch (Exception ex) {
      throw new CMSException("Cannot create ESS SigningCertificate: " + ex.getMessage());
    }
  }

  /**
   * Create and configure a <code>SigningCertificate</code> by taking its input parameters.
   *
   * @param certs
   *          the mandatory array of <code>Certificate</code>s to be included
   *          in the new <code>SigningCertificate</code>.
   * @param policies
   *          additional optional <code>PolicyInformation</code>. May be
   *          <code>null</code>.
   * @param includeIssuerSerial
   *          passed on to the <code>SigningCertificate</code> to include the
   *          issuer and serial number of each certificate.
   * @return the new <code>SigningCertificate</code>.
   * @throws CMSException  if there is a problem to create the new
   *                       <code>SigningCertificate</code>.
   */
  public static SigningCertificate makeSigningCertificate(Certificate[] certs, PolicyInformation[] policies, boolean includeIssuerSerial) throws CMSException {
    return makeSigningCertificate(certs, policies, includeIssuerSerial, null);
  }
  
  
  /**
   * Tests, if the class with the given name is available.
   * @param className the full class name with packages
   * @return true if the class is available, otherwise false
   */
  public static boolean isClassAvailable(String className) {
    try {
      return ClassLookup.forName(className) != null;
    } catch (Throwable t) {
      return false;
    }
  }
  
  /**
   * Function to copy input stream to outputStream using a buffer. It
   * is just reading and writing until EOF is reached. No marking etc.
   * This function ignores a null output stream, i.e. it just reads from
   * the input stream until EOF is reached.
   *
   * @param in      The InputStream to be read.
   * @param out     The OutputStream to be written to.
   * @param buffer  The usable read/write buffer. If <CODE>null</CODE> a new buffer
   *                is allocated.
   * @exception     IOException thrown if the underlying streams throw an exception
   *                during read/write.
   */
  public static void copyStream(InputStream in, OutputStream out, byte[] buffer)
    throws IOException {
    
    if (in == null) {
      throw new NullPointerException("Argument \"source\" must not be null.");
    }
    if (buffer == null) {
      buffer = new byte[4096];
    }
    int read;
    if(out != null) {
      while ((read = in.read(buffer)) >= 0) {
        out.write(buffer, 0,  read);
      }
    } else {
      while ((in.read(buffer)) >= 0);
    }
  }

 
}
