package iaik.smime.ess;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.PolicyInformation;
import iaik.cms.CertificateSet;
import iaik.cms.SecurityProvider;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import iaik.utils.CryptoUtils;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.attr.AttributeCertificate;
import iaik.x509.extensions.CertificatePolicies;

import java.util.Vector;

/**
 * <em>SigningCertificate</em> ANS.1 object according to [RFC2634]:
 *
 * The value of the <em>SigningCertificate</em> attribute contains an ordered 
 * list of certificate identifiers and optionally an ordered list of policy 
 * information terms. The sequence of the <em>ESSCertID</em> identifiers 
 * shall be the same as the sequence of pointers to the certificates present 
 * in the <em>SignedData</em> object.
 * The first <em>ESSCertID</em> identifies the signers certificate.
 * If present, the first policyInformation OID within the policies field 
 * shall identify a signature policy that was used in the signature generation 
 * process.
 * <pre>
 *   SigningCertificate ::= SEQUENCE {
 *           certs        SEQUENCE OF ESSCertID,
 *           policies     SEQUENCE OF PolicyInformation OPTIONAL}
 * </pre>
 *
 */
public class SigningCertificate extends ESSAttributeValue {
  
  /**
   * The security provider
   */
  private SecurityProvider securityProvider;  
  
  /**
   * The optional policy informations.
   */
  private PolicyInformation[] policies;
  
  /**
   * The certificate identifiers.
   */
  private ESSCertID[] essCertIDs;
  
  /**
   * The secific ESS attribute object id.
   */
  public static final ObjectID oid = ObjectID.signingCertificate; 
  
  /**
   * The debug option. 
   */
  private static boolean debug = DebugCMS.getDebugMode() && false;

  /**
   * Returns an ASN.1 type, ready to sign.
   *
   * @return the ASN.1 type for signing
   */
  public ASN1Object toASN1Object() {
    ConstructedType signingCert = new SEQUENCE();
    SEQUENCE certIDs = new SEQUENCE();
    // Order is kept as given, because the first entry must stay the signer's ESSCertID.
    for (int i = 0; i < essCertIDs.length; i++) {
      certIDs.addComponent(essCertIDs[i].toASN1Object());
    }
    signingCert.addComponent(certIDs);
    // The policies SEQUENCE is written only when the array is set. An empty but non-null array
    // still yields an empty SEQUENCE.
    if (policies != null) {
      SEQUENCE policySeq = new SEQUENCE();
      for (int i = 0; i < policies.length; i++) {
        policySeq.addComponent(policies[i].toASN1Object());
      }      
      signingCert.addComponent(policySeq);      
    }    
    return signingCert;      
  }
  
  /**
   * Returns a string representation of this object.
   * The String containes ASN.1-like information about the data inside
   * this object.
   * 
   * @return a string representation of this object
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();    
    buffer.append("Signing Certificate:\n");
    for (int i = 0; i < essCertIDs.length; i++) {
      buffer.append("certID[" + i + "]: \n" + essCertIDs[i]);
    }
    if (policies != null) {
      for (int i = 0; i < policies.length; i++) {
        buffer.append("policy[" + i + "]: \n" + policies[i] + "\n");
      }
    }
    
    return buffer.toString(); 
  }
  
  /**
   * Set the security provider.
   * 
   * @param securityProvider the security provider
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
    this.securityProvider = securityProvider;
    // The provider is stored even when there are no ESSCertIDs yet. A null provider is stored but
    // not pushed down to the existing ESSCertIDs.
    if (essCertIDs == null) {
      return;
    }
    if (securityProvider == null) {
      return;
    }
    for (int i = 0; i < essCertIDs.length; i++) {
      essCertIDs[i].setSecurityProvider(this.securityProvider);
    }
  }
  
  /**
   * Set the optional policy informations.
   * 
   * @param policies the optional policys.
   */
  public void setPolicies(PolicyInformation[] policies) {
    this.policies = policies;    
  }
  
  /**
   * Returns true if the given certificate is the signing certificate used.
   * 
   * @param cert the certificate to test
   * @return trtue if this certificate is the signing certificate, else false
   * @throws NoSuchAlgorithmException if no appropriate algorithm is 
   * implemented
   */
  public boolean isSignerCertificate(X509Certificate cert) 
    throws NoSuchAlgorithmException {
    if ((essCertIDs != null) && (essCertIDs.length > 0)) {
      // Only the first ESSCertID is checked, because by the attribute's rules it identifies the
      // signer's certificate. With no ESSCertIDs at all, every certificate is accepted and this
      // returns true.
      return essCertIDs[0].identifiesCert(cert);
    } else {
      return true;
    }
  }
  
  /**
   * Gets the hash code value for this object.
   * @return a hash code value for this object
   */
  public int hashCode() {
    if ((essCertIDs != null) && (essCertIDs.length > 0)) {
      // Only the first ESSCertID feeds the hash. Objects equal by encoding share that first entry,
      // so they hash alike.
      return essCertIDs[0].hashCode();
    } else {
      return super.hashCode();
    }
  }
  
  /**
   * Get the security provider used.
   * 
   * @return the security provider used
   */
  public SecurityProvider getSecurityProvider() {
    return this.securityProvider;
  }
  
  /**
   * Return the <em>PolicyInformation</em> objects contained within this
   * signing certificate attribute that are also contained in the given 
   * certificate.
   * If this signing certificate does not have any policy informations, 
   * the policy informations of the certificate are returned. If there are
   * no policy informations matching the certifcates policy informations
   * <em>null</em> is returned. 
   * 
   * @param cert the certificate to retrieve and compare the 
   * <em>PolicyInformation</em> objects
   * @return the <em>PolicyInformation</em> objects contained within this
   * signing certificate attribute that are also contained in the given 
   * certificate
   */
  public PolicyInformation[] getPolicyInformations(Certificate cert) {
    CertificatePolicies certPolicies;
    Vector result = new Vector();
    
    
    try {
      if (cert instanceof X509Certificate) {
        X509Certificate x509Cert = (X509Certificate) cert;
        certPolicies = (CertificatePolicies) 
          x509Cert.getExtension(CertificatePolicies.oid);
      } else if (cert instanceof AttributeCertificate) {
        AttributeCertificate attrCert = (AttributeCertificate) cert;
          certPolicies = (CertificatePolicies) 
            attrCert.getExtension(CertificatePolicies.oid);
      } else {
        throw new IllegalArgumentException("Only " +
          iaik.x509.X509Certificate.class.getName() + " and " +
          iaik.x509.attr.AttributeCertificate.class.getName() +
          " objects are allowed!");
      }
    } catch (X509ExtensionInitException ex) {
      return null;
    }    
    
    if (certPolicies == null) {
      return null;
    }    
    PolicyInformation[] certPolicyInformations = 
      certPolicies.getPolicyInformation();
    
    // Without policies in this attribute, every certificate policy counts as matching and the
    // certificate's own array is returned. This check comes before the null check on
    // certPolicyInformations, so that case returns whatever the extension holds.
    if (policies == null) {
      return certPolicyInformations;
    }
    if (certPolicyInformations == null) {
      return null;
    }
    // A certificate policy is kept once for each attribute policy with the same identifier. If the
    // attribute lists an OID twice, the certificate's entry appears twice in the result. Result
    // order follows the certificate's policy order.
    for (int i = 0; i < certPolicyInformations.length; i++) {
      for (int j = 0; j < policies.length; j++) {
        if (certPolicyInformations[i].getPolicyIdentifier().equals(
            policies[j].getPolicyIdentifier())) {
          result.addElement(certPolicyInformations[i]);                          
        }
      }
    }
    if (result.isEmpty()) {
      return null;
    }
    PolicyInformation[] policyInformations = 
      new PolicyInformation[result.size()];
    result.copyInto(policyInformations);
    return policyInformations;
  }
  
  /**
   * Returns all certificates for which are matching this signing certificates
   * policy information.
   * 
   * @param certs all available certificates for which to check the policy
   * @return If policies attribute is present it returns all certificates for 
   * which are matching this signing certificates policy information, otherwise
   * the given certificates. If there are no certificates matching that
   * criterium <em>null</em> is returned. 
   */
  public Certificate[] getPolicyInformationCerts(Certificate[] certs) {
    if (policies == null) {
      return certs;
    }
    // Certificates are first narrowed to those named by any ESSCertID, the signer's included, and
    // then kept only if at least one of their policies matches this attribute's policies. Null
    // from either stage propagates as null.
    certs = filterCertificates(certs, false);    
    if (certs == null) {
      return null;
    }
    
    Vector result = new Vector();    
    for (int i = 0; i < certs.length; i++) {
      if (getPolicyInformations(certs[i]) != null) {
        result.addElement(certs[i]);
      }
    }
    
    if (result.isEmpty()) {
      return null;
    }
    
    certs = new Certificate[result.size()];
    result.copyInto(certs);
    return certs;
  }
  
  /**
   * Get the optional policy informations.
   *
   * @return the optional policy informations
   */
  public PolicyInformation[] getPolicies() {
    return policies;
  }    
      
  /**
   * Gets the <em>ESSCertID</em>s. that identifies the signers certificate.
   *
   * @return the <em>ESSCertID</em>s. that identifies the signers certificate
   */
  public ESSCertID[] getESSCertIDs() {
    return essCertIDs;
  }
  
  private ESSCertID findESSCertID(Certificate cert, boolean ignoreSignerCert) {
    ESSCertID result = null;
    try {
      if (essCertIDs == null) {
        return null;
      }    
      // When ignoreSignerCert is true the search starts at index 1, so the first ESSCertID, which
      // identifies the signer's certificate, is skipped and only the certificates listed after it
      // can match.
      for (int i = (ignoreSignerCert ? 1 : 0); i < essCertIDs.length; i++) {
        ESSCertID essCertID = essCertIDs[i];
        if (essCertID.identifiesCert(cert)) {
          result = essCertID;
          break;
        } 
      }
    } catch (NoSuchAlgorithmException ex) {
      // treated as no match
    }
    return result;
  }
  
  /**
   * Find the <em>ESSCertID</em> that identifies the given certificate.
   * Returns <em>null</em> if no <em>ESSCertID</em> matching the given 
   * certificate was found.
   * 
   * @param cert the certificate to check
   * @return the the <em>ESSCertID</em> that identifies the given certificate
   */
  public ESSCertID getESSCertID(Certificate cert) {
    return findESSCertID(cert, false);
  }
  
  private Certificate[] filterCertificates(Certificate[] certs, 
      boolean ignoreSignerCert) {
    // With no ESSCertIDs, or only the signer's one, there is nothing to filter against, so the
    // input array itself is returned as is, not a copy. An empty match set yields null rather than
    // an empty array.
    if ((essCertIDs == null) || (essCertIDs.length <= 1)) {
      return certs;
    }
    
    Vector filteredCerts = new Vector();
    for (int i = 0; i < certs.length; i++) {
      ESSCertID essCertID = findESSCertID(certs[i], ignoreSignerCert);
      if (essCertID != null) {
        filteredCerts.addElement(certs[i]);
      }
    }
    
    if (filteredCerts.isEmpty()) {
      return null;
    }
    
    certs = new Certificate[filteredCerts.size()];
    filteredCerts.copyInto(certs);
    
    return certs;
  }
  
  /**
   * <p>Filter out all certificates that are not identified by the ESSCertIDs 
   * following the signers one. Returns <em>null</em> if no certificate
   * matches. If there is no more than one ESSCertID, the given certificates
   * are returned unchanged.</p>
   * 
   * @param certs the array of certificates to filter
   * @return the array of matching certificates, <em>null</em> if no 
   * certificate within the list corresponds to the ESSCertIDs  
   */
  public Certificate[] getAuthorizedCertificates(Certificate[] certs) {
    return filterCertificates(certs, true);
  }
  
  /**
   * Get the ObjectID used for the ESS attribute.
   *
   * @return the ObjectID used for the ESS attribute
   */
  public ObjectID getAttributeType() {
    return SigningCertificate.oid;
  }

  /**
   * This equals method compares two SigningCertificate objects including 
   * any optionally present certificate and policy informations wheter they 
   * are exactly the same.  
   * 
   * @param obj the object to compare.
   * @return true if the two objects are equal
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof SigningCertificate)) {
      return false;
    }    
    // Equality is decided by comparing the DER encodings, so the order of ESSCertIDs and policies
    // matters. An empty policies array encodes an empty SEQUENCE and is therefore not equal to a
    // null one.
    return CryptoUtils.equalsBlock(
      DerCoder.encode(this.toASN1Object()), 
      DerCoder.encode(((SigningCertificate) obj).toASN1Object()));
  }   
  
  /**
   * Decodes the given ASN.1 object and sets the certificate identifiers
   * and optional policy informations of this attribute.
   *
   * @param der  the ASN.1 object to decode
   * @exception CodingException if the contents of the der data do not
   *      represent correct value for this type.
   */
  public void decode(ASN1Object der) throws CodingException {    
    // Component 0 must be the certs SEQUENCE. A second component, when present, is read as the
    // policies; any further components are ignored.
    ASN1Object essCertIDObj = der.getComponentAt(0);
    int certsLength = essCertIDObj.countComponents();
    essCertIDs = new ESSCertID[certsLength];        
    for (int i = 0; i < certsLength; i++) {
      essCertIDs[i] = new ESSCertID(essCertIDObj.getComponentAt(i));
    }
    
    // If the encoding has no policies, the previous policies field is left unchanged rather than
    // cleared.
    if (der.countComponents() == 2) {
      ASN1Object policiesObj = der.getComponentAt(1);
      int policiesLength = policiesObj.countComponents();
      policies = new PolicyInformation[policiesLength];      
      for (int i = 0; i < policiesLength; i++) {
        policies[i] = new PolicyInformation(policiesObj.getComponentAt(i));
      }
    }
  }
  
  /**
   * Get the number of optional policies.
   *
   * @return the number of optional policies
   */
  public int countPolicies() {
    if (policies == null) {
      return 0;
    }
    return policies.length;
  }
  
  /**
   * Create a <em>SigningCertificate</em> ESS attribute object using the given 
   * ESSCertIDs.
   * It is up to the caller to provide a valid ESSCertID for the signers 
   * certificate. Use the other constructor if the signers certificate is known.
   * 
   * @param essCertIDs the array of ESSCertIDs
   * @see #SigningCertificate(Certificate[], boolean)
   *
   */
  public SigningCertificate(ESSCertID[] essCertIDs) {
    this();
    // The array is kept by reference, without checking that the first entry matches the signer.
    this.essCertIDs = essCertIDs;    
  }
  
 /**
  * Create a <em>SigningCertificate</em> ESS attribute object for the given
  * certificate chain. The signers certificate is assumed to be the first
  * certificate.
  * 
  * @param certificates the certificate chain
  * @param includeIssuerSerial whether to include the issuer and serial number in each ESSCertID
  * @param securityProvider the security provider used to creaet the hash value
  * @exception CertificateException if something's wrong with the certificates
  * @exception NoSuchAlgorithmException if creating the digest fails
  * @see #SigningCertificate(CertificateSet, boolean)
  * @see #SigningCertificate(Certificate[], boolean)
  * @see #SigningCertificate(ESSCertID[])
  */
  public SigningCertificate(Certificate[] certificates, 
      boolean includeIssuerSerial, SecurityProvider securityProvider) 
    throws CertificateException, NoSuchAlgorithmException {
    this();
    
    // Set before the ESSCertIDs are built, so that each digest is computed with this provider. A
    // null provider is passed through as is.
    this.securityProvider = securityProvider; 
    Vector essCertIDvec = new Vector();
    
    // The first certificate must be an X.509 public key certificate because it is the signer's.
    // Later entries may also be attribute certificates. An empty array fails here with an
    // ArrayIndexOutOfBoundsException.
    if (certificates[0] instanceof X509Certificate) {
      essCertIDvec.addElement(
        new ESSCertID(certificates[0], includeIssuerSerial, 
        this.securityProvider));
    } else {
      throw new CertificateException("Cannot create SigningCertificate " +
        "attribute. First cert has to be an X.509 public key certificate!");
    }
    if (certificates.length > 1) {
      for (int i = 1; i < certificates.length; i++) {
        if (certificates[i] instanceof X509Certificate) {
          essCertIDvec.addElement(
            new ESSCertID(certificates[i], includeIssuerSerial, 
            this.securityProvider));
        } else if (certificates[i] instanceof AttributeCertificate) {
          essCertIDvec.addElement(
            new ESSCertID(certificates[i], includeIssuerSerial, 
            this.securityProvider));
        } else {
          throw new IllegalArgumentException("Cannot create SigningCertificate " +
          "attribute. certificate number " + i + " has to be X509Certificte or " + 
          "AttributeCertificate!");
        } 
      }
    }    
    essCertIDs = new ESSCertID[essCertIDvec.size()];
    essCertIDvec.copyInto(essCertIDs);     
  }  
  
  /**
   * Create a <em>SigningCertificate</em> ESS attribute object for the given 
   * certificate chain.
   * The signers certificate is assumed to be the first certificate.
   * 
   * @param certificates the certificate chain
   * @param includeIssuerSerial whether to include the issuer and serial number in each ESSCertID
   * @exception CertificateException if something's wrong with the certificates
   * @exception NoSuchAlgorithmException if creating the digest of the 
   * certificates fails
   * @see #SigningCertificate(CertificateSet, boolean)
   * @see #SigningCertificate(ESSCertID[])
   */  
  public SigningCertificate(Certificate[] certificates, boolean includeIssuerSerial) 
    throws CertificateException, NoSuchAlgorithmException {
    // A null provider is passed on to each ESSCertID.
    this(certificates, includeIssuerSerial, null);
  }
    
  /**
   * Create a <em>SigningCertificate</em> ESS attribute object for the given 
   * certificate chain which is contained within the given certificate set.
   * 
   * @param certificates the certificate chain as a <em>CertificateSet</em>
   * @param includeIssuerSerial whether to include the issuer and serial number in each ESSCertID
   * @exception CertificateException if something's wrong with the certificates
   * @exception NoSuchAlgorithmException if creating the digest of the 
   * certificates fails
   * @see #SigningCertificate(Certificate[], boolean)
   * @see #SigningCertificate(ESSCertID[])
   */
  public SigningCertificate(CertificateSet certificates, boolean includeIssuerSerial) 
    throws CertificateException, NoSuchAlgorithmException {
    this(certificates.getCertificates(), includeIssuerSerial);    
  }
  
  /**
   * Create a <em>SigningCertificate</em> ESS attribute from its ASN.1
   * representation.
   *
   * @param der the ASN.1 representation of the ess attribute
   * @exception CodingException if a syntax error was detected while decoding
   */
  public SigningCertificate(ASN1Object der) throws CodingException {
    this();
    decode(der);
  }
  
  /**
   * Creates an empty <em>SigningCertificate</em>.
   */
  public SigningCertificate() {
  }
  
}
