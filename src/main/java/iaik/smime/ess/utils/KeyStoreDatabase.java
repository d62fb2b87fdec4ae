package iaik.smime.ess.utils;

import iaik.DebugCMS;
import iaik.cms.CertificateIdentifier;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.KeyIdentifier;
import iaik.cms.Utils;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.smime.TrustVerifier;
import iaik.utils.ASN1InputStream;
import iaik.utils.KeyAndCertificate;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * KeyStoreDatabase: Use a keystore as key database. This class collects all
 * private keys, the corresponding certificates and all certificates of a keystore.
 * If a TrustVerifier is set, only valid chains are accepted.
 */
public class KeyStoreDatabase implements KeyDatabase {
    
    /**
     * Set this flag to true to write debug output to System.out.
     */ 
    private static boolean debug = DebugCMS.getDebugMode() && false;

    /**
     * Our TrustVerifier.
     */
    protected TrustVerifier trustVerifier;
    
    /**
     * Collection for storing KeyEntries.
     */
    protected Hashtable keyEntries = new Hashtable(20);
    
    /**
     * Collection for storing CertificateEntries.
     */
    protected Hashtable certificateEntries;
    
    /**
     * Default Constructor.
     */
    public KeyStoreDatabase() {
        // Both tables are keyed by the IssuerAndSerialNumber of the leaf certificate, so adding an
        // entry whose leaf has the same issuer and serial replaces the earlier one.
        certificateEntries = new Hashtable(20);
    }

    /**
     * Returns a string representation of this database. If boolean verbose is true,
     * the database entries are listed. This may result in a very long String.
     *
     * @param verbose if true, the database entries are listed.
     * @return the string representation of this database.
     */
    public String toString(boolean verbose)
    {
        StringBuffer result = new StringBuffer();

        // Counts only. The key and certificate entries are kept apart, so a certificate that also
        // leads a key chain is counted once in each table only if it was added both ways.
        result.append("This KeyStoreDatabase contains "+ keyEntries.size() + " key and "+
                      certificateEntries.size() + " certificate entries.");

        if (verbose) {
            result.append("\nKey Entries: ");

            if (keyEntries.size() != 0) {

                // The listed values are the IssuerAndSerialNumber keys, not the aliases. The order
                // follows the Hashtable, not the order of insertion.
                Enumeration e = keyEntries.keys();
                while (e.hasMoreElements())
                {
                    result.append("\n "+ Utils.printIndented(e.nextElement().toString(), false));
                }
            } else result.append("0");

            result.append("\nCertificate Entries:\n");

            if (certificateEntries.size() != 0) {

                Enumeration e = certificateEntries.keys();
                while (e.hasMoreElements())
                {
                    result.append("\n "+ Utils.printIndented(e.nextElement().toString(), false));
                }
            } else result.append("0");
        }
        result.append("\n");
        return result.toString();
    }

    
    /**
     * Returns a string representation of this database. The database entries are not listed.
     *
     * @return the string representation of this database. 
     */
    public String toString()
    {
        return this.toString(false);
    }

    public void store(OutputStream outputStream, char[] password, String storeType, String providerName)
        throws IOException, NoSuchAlgorithmException, NoSuchProviderException, KeyStoreDatabaseException
    {
        try {
            KeyStore keyStore = (providerName == null) ? KeyStore.getInstance(storeType) : 
                                                         KeyStore.getInstance(storeType, providerName);
            // Loading with null stream and null password gives an empty keystore that the entries
            // below are written into.
            keyStore.load(null,null);
            Enumeration keys = keyEntries.elements();
            
            while( keys.hasMoreElements()) {
                KeyEntry keyEntry = (KeyEntry)keys.nextElement();
                PrivateKey key = keyEntry.getPrivateKey();
                try {    
                    // A failed conversion is ignored and the key as held is stored. With debug
                    // fixed to false, such failures leave no trace.
                    key = (PrivateKey) ESSUtil.convertKey(key, providerName);
                } catch(Exception ex) {
                    if (debug) {
                        System.out.println("Error converting key:");
                        ex.printStackTrace();
                    }    
                }    
                Certificate[] chain = keyEntry.getCertificateChain();
                try {    
                    // convert certificates in chain to the given provider's certificates.
                    chain = ESSUtil.convertCertificateChain(chain, providerName);
                } catch(Exception ex) {
                    if (debug) {    
                        System.out.println("Error converting certificate chain:");
                        ex.printStackTrace();
                    }
                }    
                // The same password protects every key entry and, below, the keystore itself.
                keyStore.setKeyEntry(keyEntry.getAlias(), key, password, chain);
            }    

            Enumeration certificates = certificateEntries.elements();
            
            while( certificates.hasMoreElements()) {
                CertificateEntry certificateEntry = (CertificateEntry)certificates.nextElement();
                Certificate certificate = certificateEntry.getCertificate();
                try {    
                    // convert certificate to the given provider's certificate.
                    certificate = ESSUtil.convertCertificate(certificate, providerName);
                } catch(Exception ex) {
                    if (debug) {
                        System.out.println("Error converting certificate:");
                        ex.printStackTrace();
                    }
                }
                // Certificate entries are written after the key entries. An alias used by both may
                // end with the certificate entry.
                keyStore.setCertificateEntry(certificateEntry.getAlias(), certificate);
            }    

            // Nothing is written to the stream until every entry has been set. A KeyStoreException
            // or CertificateException from any step surfaces as KeyStoreDatabaseException.
            keyStore.store(outputStream, password);

        } catch (KeyStoreException ke) {
            throw new KeyStoreDatabaseException(ke.toString());
        } catch (CertificateException ce) {
            throw new KeyStoreDatabaseException(ce.toString());
        }
    }

    /**
     * Set the TrustVerifier of this KeyStoreDatabase.
     * @param trustVerifier the TrustVerifier of this KeyStoreDatabase.
     */
    public void setTrustVerifier(TrustVerifier trustVerifier) {
        this.trustVerifier = trustVerifier;
    }

    /**
     * Reset the database.
     */
    public void reset() {
        keyEntries.clear();
        certificateEntries.clear();
    }
    
    /**
     * Init the database. Add all keys and certificates of keystore.
     *
     * @param anInputStream The keystore's input stream.
     *
     * @exception KeyStoreDatabaseException If a key store exception has occured.
     * @exception IOException If an I/O error has occured.
     */
    public void init(InputStream anInputStream, char[] password, 
                     String storeType, String providerName)
        throws KeyStoreDatabaseException, IOException
    {
        KeyStore keyStore = null;
        try {
            keyStore = (providerName == null) ? KeyStore.getInstance(storeType) : 
                                                KeyStore.getInstance(storeType, providerName);
            // If loading fails, init(KeyStore, char[]) is never reached and the current contents
            // of the database stay as they were.
            keyStore.load(anInputStream, password);
        }
        catch (IOException ex) {
            // I/O errors pass through unchanged so callers can tell them from format or password
            // problems.
            throw ex;
        }
        catch (Exception ex) {
            throw new KeyStoreDatabaseException("Error loading keystore: "+ ex.toString());
        }
        init(keyStore, password);
    }
    
    /**
     * Init the database. Add all keys and certificates of keystore.
     *
     * @param theKeyStore The KeyStore whose entries are added. 
     *
     * @exception KeyStoreDatabaseException If a key store exception has occured.
     */
    public void init(KeyStore theKeyStore, char[] password)
        throws KeyStoreDatabaseException
    {
        // Init replaces, never merges. If an entry fails part way, the database keeps only the
        // entries added before it.
        reset();
        try {
            // add all keys and certificates
            Enumeration aliases = theKeyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = (String)aliases.nextElement();
                // Every key entry is read with the same password that opened the keystore.
                if (theKeyStore.isKeyEntry(alias))
                    addKey(theKeyStore.getKey(alias, password), theKeyStore.getCertificateChain(alias), alias);
                else
                    addCertificate(theKeyStore.getCertificate(alias), alias);
            }
        }
        catch (Exception ex) {
            throw new KeyStoreDatabaseException("Error in initializing KeyStoreDatabase: "
                                                   + ex.getMessage());
        }
    }
    
    /**
     * Return the TrustVerifier of this KeyStoreDatabase.
     * @return the TrustVerifier of this KeyStoreDatabase.
     */
    public TrustVerifier getTrustVerifier() {
        return trustVerifier;
    }
    
        /**
         * Returns the number of keys and certificates.
         *
         * @return the number of keys and certificates.
         */
    public int getSize() {
        return keyEntries.size() + certificateEntries.size();
    }

    /**
     * Returns the number of keys.
     *
     * @return the number of keys.
     */
    public int getNumberOfKeyEntries() {
        return keyEntries.size();
    }
    
    /**
     * Returns the number of certificates.
     *
     * @return the number of certificates.
     */
    public int getNumberOfCertificateEntries() {
        return certificateEntries.size();
    }

    /**
     * Returns a Key associated with the given KeyIdentifier from this database, 
     * If a TrustVerifier is set and the corresponding certificate chain cannot be
     * verified, null is returned. 
     * 
     * @param keyIdentifier a KeyIdentifer, must be of instance IssuerAndSerialNumber 
     * containing the issuer name and serial number of the corresponding certificate.
     * @return a Key associated with the given KeyIdentifier from this database, 
     * null if no key was found.
     *
     * @exception KeyStoreDatabaseException if the KeyIdentifier is not an IssuerAndSerialNumber.
     */
    public Key getKey(KeyIdentifier keyIdentifier)
        throws KeyStoreDatabaseException
    {
        // Keys are stored only under IssuerAndSerialNumber, so no other identifier type could
        // match.
        if (!(keyIdentifier instanceof IssuerAndSerialNumber)) {
            throw new KeyStoreDatabaseException("Only KeyIdentifiers of type IssuerAndSerialNumbers are supported!");
        }
        Key key = null;
        KeyEntry keyEntry = (KeyEntry)keyEntries.get(keyIdentifier);
        if (keyEntry != null) {
            // Null is returned both when no entry exists and when the chain fails verification,
            // and callers cannot tell these apart.
            if (trustVerifier == null) 
                key = keyEntry.getPrivateKey();
            else
                // if the chain cannot be verified, null is returned! 
                if (trustVerifier.verifyChain(keyEntry.getCertificateChain()))
                    key = keyEntry.getPrivateKey();
        }
        return key;
    }

    /**
     * Returns a X509Certificate chain corresponding to the given CertificateIdentifier
     * from this database. If no chain was found to the given CertificateIdentifier
     * null is returned.
     * If a TrustVerifier is set and the chain cannot be verified, an empty array
     * of length 0 is returned.
     * 
     * @param certificateIdentifier a CertificateIdentifier, must be of instance IssuerAndSerialNumber 
     * containing the issuer name and serial number of the leaf certificate.
     * @return a X509Certificate chain corresponding to the given CertificateIdentifier
     * from this database, or null if no chain was found.
     * 
     * @exception KeyStoreDatabaseException if the KeyIdentifier is not an IssuerAndSerialNumber.
     */
    public X509Certificate[] getCertificateChain(CertificateIdentifier certificateIdentifier) 
    throws KeyStoreDatabaseException
    {
        if (!(certificateIdentifier instanceof IssuerAndSerialNumber)) {
            throw new KeyStoreDatabaseException("Only KeyIdentifiers of type IssuerAndSerialNumbers are supported!");
        }

        X509Certificate[] chain = null;

        // look in the key entries first, then in the certificate entries
        KeyEntry keyEntry = (KeyEntry)keyEntries.get(certificateIdentifier);
        if (keyEntry != null) {
            chain = keyEntry.getCertificateChain();
        } else {
            CertificateEntry certificateEntry = 
                (CertificateEntry)certificateEntries.get(certificateIdentifier);
            // A lone certificate entry is returned, and verified, as a chain of length one.
            if (certificateEntry != null)
                chain = new X509Certificate[] { certificateEntry.getCertificate() };
        }

        // if a TrustVerifier is set, verify chain.
        if (trustVerifier != null && chain != null && chain.length > 0 && !trustVerifier.verifyChain(chain)) {
            chain = new X509Certificate[0];
        }
                    
        return chain;
    }

  /**
   * Returns a X509Certificate corresponding to the given CertificateIdentifier
   * from this database. If no matching certificate was found, this method returns null.
   * If a TrustVerifier is set, null is returned, if the certificate cannot be verified!
   * 
   * @param certificateIdentifier a CertificateIdentifier, must be of instance IssuerAndSerialNumber 
   * containing the issuer name and serial number of the leaf certificate.
   * @return the X509Certificate corresponding to the given CertificateIdentifier
   * from this database, or null.
   * 
   * @exception KeyStoreDatabaseException if the KeyIdentifier is not an IssuerAndSerialNumber.
   */
  public X509Certificate getCertificate(CertificateIdentifier certificateIdentifier) 
  throws KeyStoreDatabaseException
  {
      X509Certificate result = null;

      X509Certificate[] chain = getCertificateChain(certificateIdentifier);
      // Not found and rejected by the TrustVerifier both give null here. The leaf is element 0.
      if (chain != null && chain.length > 0)
          result = chain[0];

      return result;
  }

  /**
   * Returns all keys contained in this database.
   *
   * @return all keys contained in this database.
   */
  public KeyAndCertificate[] getAllKeys() {
      // The array is sized from the table and filled by one pass over it, so every slot is set.
      // The order is the Hashtable's.
      KeyAndCertificate[] result = new KeyAndCertificate[keyEntries.size()];
      int counter = 0;
      Enumeration keys = keyEntries.elements();
      while (keys.hasMoreElements()) {
          KeyEntry keyEntry = (KeyEntry)keys.nextElement();
          // The KeyAndCertificate held by the entry itself is handed out, not a new one.
          result[counter++] = keyEntry.getKeyAndCertificate();
      }
      return result;
  }

  /**
   * Returns all certificates contained in this database.
   *
   * @return all certificates contained in this database.
   */
  public X509Certificate[] getAllCertificates() {
      int counter = 0;
      X509Certificate[] result = new X509Certificate[certificateEntries.size()];

      Enumeration certificates = certificateEntries.elements();
      while (certificates.hasMoreElements()) {
          CertificateEntry certificateEntry = (CertificateEntry)certificates.nextElement();
          result[counter++] = certificateEntry.getCertificate();
      }
      return result;
  }
  
  /**
   * Add a new key entry to this database. The PKCS#12 structure should contain exactly one key and
   * exactly one certificate chain.
   *
   * @param inputStream a InputStream usually a pkcs12 file or an byte[] array containing
   * a PKCS#12 structure.
   * @param password the password needed for decrypting PKCS#12 objects.
   * @param alias an alias for this key entry or null.
   *
   * @exception KeyStoreDatabaseException if any parsing or adding error has occurred.
   * @exception IOException if an I/O Error has occured.
   */
  public void addKey(InputStream inputStream, char[] password, String alias)
  throws KeyStoreDatabaseException, IOException {
      try {
          PKCS12 pkcs12 = new PKCS12(new ASN1InputStream(inputStream));
          addKey(pkcs12, password, alias);
      }
      catch (IOException ex) {
          // Rethrown unchanged so I/O errors are not folded into KeyStoreDatabaseException.
          throw ex;
      }
      catch (Exception ex) {
          throw new KeyStoreDatabaseException("Cannot add key. Error parsing PKCS#12 file: "
              + ex.toString());
      }
  }
  
  /**
   * Add a new key entry to this database. The PKCS#12 structure should contain exactly one key and
   * exactly one certificate chain.
   *
   * @param pkcs12 the PKCS#12 structure.
   * @param password the password needed for decrypting PKCS#12 objects.
   * @param keyAlias an alias for this key entry or null.
   *
   * @exception KeyStoreDatabaseException if any parsing or adding error has occurred.
   */
  public void addKey(PKCS12 pkcs12, char[] password, String keyAlias)
  throws KeyStoreDatabaseException {
        KeyBag keyBag = null;
        PrivateKey privateKey = null;
        X509Certificate[] chain = null;
        try {
            // The MAC is checked before decrypting, so a wrong password is reported here rather
            // than as a decryption error.
            if (!pkcs12.verify(password)) {
                throw new KeyStoreDatabaseException("Error verifying MAC of PKCS#12 object!");
            }

            pkcs12.decrypt(password);

            // get the private key
            keyBag = pkcs12.getKeyBag();
            privateKey = keyBag.getPrivateKey();

            // get certificates
            X509Certificate[] certificates = CertificateBag.getCertificates(pkcs12.getCertificateBags());
           
            // A key without any certificate cannot be stored, since entries are keyed by the leaf
            // certificate.
            if (certificates == null || certificates.length < 1)
                throw new KeyStoreDatabaseException("Missing certificates!");

            // now convert and sort certificates
            certificates = ESSUtil.convertCertificateChain(certificates);
            // The bag order is not trusted. The chain is rearranged so that the leaf, used as the
            // lookup key, comes first.
            chain = Util.arrangeCertificateChain(certificates, false); 

            if (chain == null)
                throw new KeyStoreDatabaseException("Unable to sort certificates included in PKCS#12 object!");

        }
        catch (Exception ex) {
            // This also catches the KeyStoreDatabaseExceptions thrown above, so their messages
            // reach the caller with this prefix added.
            throw new KeyStoreDatabaseException("Cannot adding key entry: "+ ex.getMessage());
        }

        // now get the key's alias name
        String alias = (keyAlias != null) ? keyAlias : keyBag.getFriendlyName();
        if (alias == null)
            throw new KeyStoreDatabaseException("Cannot adding key entry: Missing alias!");

        addKey(privateKey, chain, alias);
    }
  
  /**
   * Add a new key entry to this database.
   *
   * @param key a private key.
   * @param certificateChain the corresponding certificate chain.
   * @param keyAlias a alias.
   *
   * @exception KeyStoreDatabaseException if the parsing or adding has failed.
   */
  public void addKey(Key key, Certificate[] certificateChain, String keyAlias)
  throws KeyStoreDatabaseException {
      
      // A public or secret key is refused, which also covers a null key.
      if (!(key instanceof PrivateKey)) {
          throw new KeyStoreDatabaseException("Only private keys are supported as key entries!");
      }
      if (certificateChain == null || certificateChain.length == 0)
          throw new KeyStoreDatabaseException("Cannot add key entry. Missing corresponding certificate!");
      try {
          X509Certificate[] certificates = ESSUtil.convertCertificateChain(certificateChain);        
          // The first certificate is taken as the leaf and becomes the lookup key. The chain is
          // stored in the given order, unsorted.
          keyEntries.put(new IssuerAndSerialNumber(certificates[0]), 
                         new KeyEntry((PrivateKey)key, certificates, keyAlias));
      }  
      catch (Exception ex) {
          throw new KeyStoreDatabaseException("Error adding certificate: "+ ex.toString());
      }
  }

  /**
   * Add a certificate entry to this database.
   *
   * @param certificate the certificate to add.
   * @param certAlias an alias for this certificate. 
   *
   * @exception KeyStoreDatabaseException if parsing or adding the certificate has failed.
   */
  public void addCertificate(Certificate certificate, String certAlias)
  throws KeyStoreDatabaseException {

      // A null certificate is skipped silently, so keystore aliases without a certificate do not
      // abort init.
      if (certificate != null) {
          try {
              X509Certificate x509Certificate = ESSUtil.convertCertificate(certificate);

              // put certificate entry into database.
              certificateEntries.put(new IssuerAndSerialNumber(x509Certificate), 
                                     new CertificateEntry(x509Certificate, certAlias));

          } catch (Exception ex) {
              throw new KeyStoreDatabaseException("Error adding certificate: "+ ex.toString());
          }
      }
  }
}
 
/**
 * Holds one private key with its chain and alias. The pairing is kept in a KeyAndCertificate so
 * getAllKeys can return it directly.
 */
class KeyEntry {

    private KeyAndCertificate entry;
    private String alias;

    public KeyEntry(PrivateKey privateKey, X509Certificate[] chain, String alias) {
        this.entry = new KeyAndCertificate(privateKey, chain);    
        this.alias = alias;
    }

    public PrivateKey getPrivateKey() {
        // The cast holds because the constructor accepts only a PrivateKey.
        return (PrivateKey)entry.getKey();
    }

    public X509Certificate[] getCertificateChain() {
        return entry.getCertificateChain();
    }

    public KeyAndCertificate getKeyAndCertificate() {
        return entry; 
    }

    public String getAlias() {
        return alias;
    }
}

/**
 * Holds one trusted certificate and its alias, which may be null.
 */
class CertificateEntry {

    public CertificateEntry(X509Certificate certificate, String alias) {
        this.certificate = certificate;
        this.alias = alias;
    }

    private X509Certificate certificate;
    private String alias;

    public X509Certificate getCertificate() {
        return certificate;
    }

    public String getAlias() {    
        return alias;
    }
}
