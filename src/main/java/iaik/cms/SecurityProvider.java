package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.DigestInfo;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.interfaces.DHKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.PBEKeySpec;

/**
 * The security provider of this CMS implementation: every cryptographic operation of the
 * CMS, S/MIME and ESS classes is done by an instance of this class. This base class does
 * all the work through the JCA. Created without a provider name it uses the installed
 * providers; created with a name it asks only that JCA provider. The JCA algorithm names
 * are taken from the algorithm identifiers (<code>getImplementationName()</code> for ciphers,
 * <code>getRawImplementationName()</code> for all other engines).
 * <p>
 * The instance used by default is returned by {@link #getSecurityProvider()}; another one
 * (e.g. {@link IaikProvider}) can be installed with {@link #setSecurityProvider(SecurityProvider)}
 * or set for a single object with its <code>setSecurityProvider</code> method.
 */
public class SecurityProvider {

  /**
   * The provider used by default.
   */
  private static SecurityProvider securityProvider;

  /**
   * The name of the JCA provider to be asked; <code>null</code> for the installed providers.
   */
  private String providerName;

  /**
   * The random number generator of this provider.
   */
  protected SecureRandom secureRandom;

  /**
   * Creates a SecurityProvider that uses the installed JCA providers.
   */
  public SecurityProvider() {
  }

  /**
   * Creates a SecurityProvider that uses the JCA provider of the given name.
   *
   * @param providerName the name of the JCA provider; <code>null</code> for the installed
   *                     providers
   */
  public SecurityProvider(String providerName) {
    // Only the name is stored; the provider is looked up again on every engine request.
    this.providerName = providerName;
  }

  /**
   * Returns the SecurityProvider used by default: the one set by
   * {@link #setSecurityProvider(SecurityProvider)}, else a plain SecurityProvider created on
   * the first call.
   *
   * @return the default SecurityProvider
   */
  public static synchronized SecurityProvider getSecurityProvider() {
    // Created lazily. After setSecurityProvider(null), the next call creates a new plain instance.
    if (securityProvider == null) {
      securityProvider = new SecurityProvider();
    }
    return securityProvider;
  }

  /**
   * Sets the SecurityProvider to be used by default.
   *
   * @param provider the SecurityProvider to be used by default; <code>null</code> to return to
   *                 a plain SecurityProvider
   */
  public static synchronized void setSecurityProvider(SecurityProvider provider) {
    securityProvider = provider;
  }

  /**
   * Loads the class of the given name.
   *
   * @param className the fully qualified class name
   * @return the class
   * @throws NoClassDefFoundError if the class cannot be found
   */
  static Class loadClass(String className) {
    try {
      // Turns the checked exception into an error, so callers need not declare it.
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Returns the random number generator of this provider, creating a default one if none
   * has been set.
   *
   * @return the SecureRandom
   */
  public SecureRandom getSecureRandom() {
    // Created lazily. A random set with setSecureRandom is used by every engine initialized after
    // that.
    if (secureRandom == null) {
      secureRandom = new SecureRandom();
    }
    return secureRandom;
  }

  /**
   * Sets the random number generator of this provider.
   *
   * @param random the SecureRandom to be used
   */
  public void setSecureRandom(SecureRandom random) {
    secureRandom = random;
  }

  /**
   * Returns the JCA provider to be asked, or <code>null</code> for the installed providers.
   */
  private Provider jcaProvider() throws NoSuchAlgorithmException {
    // Null makes the JCA search all installed providers.
    if (providerName == null) {
      return null;
    }
    Provider provider = Security.getProvider(providerName);
    // A named provider that is not installed is an error. The lookup never falls back to the
    // installed providers.
    if (provider == null) {
      throw new NoSuchAlgorithmException("JCA provider " + providerName + " is not installed!");
    }
    return provider;
  }

  /**
   * Returns a Cipher for the given transformation, initialized with the given key and parameters
   * unless the mode is 0.
   *
   * @param transformation the JCA transformation, e.g. "AES/CBC/PKCS5Padding"
   * @param mode 0 for an uninitialized cipher, else a mode of {@link CipherEngine} (the JCA modes)
   * @param key the key; ignored for mode 0
   * @param params the parameters; may be <code>null</code>
   * @return the Cipher
   * @throws NoSuchAlgorithmException if the transformation is not supported
   * @throws InvalidKeyException if the key is invalid
   * @throws InvalidAlgorithmParameterException if the parameters are invalid
   */
  public Cipher getCipher(String transformation, int mode, Key key, AlgorithmParameters params)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    Provider provider = jcaProvider();
    Cipher cipher;
    try {
      cipher = (provider == null) ? Cipher.getInstance(transformation)
                                  : Cipher.getInstance(transformation, provider);
    } catch (NoSuchPaddingException e) {
      throw new NoSuchAlgorithmException(e.getMessage());
    }
    // With CIPHER_NONE the key and params are ignored and the caller must init the cipher.
    if (mode != CipherEngine.CIPHER_NONE) {
      cipher.init(mode, key, params, getSecureRandom());
    }
    return cipher;
  }

  /**
   * Returns a Cipher for the given algorithm, initialized with the given key and parameters unless
   * the mode is 0. Without parameters, decryption and unwrapping take them from the algorithm ID.
   * On encryption the parameters the cipher uses (e.g. a fresh IV) are written into the algorithm
   * ID.
   *
   * @param algorithm the algorithm ID
   * @param mode 0 for an uninitialized cipher, else a mode of {@link CipherEngine} (the JCA modes)
   * @param key the key; ignored for mode 0
   * @param params the parameters; may be <code>null</code>
   * @return the Cipher
   * @throws NoSuchAlgorithmException if the algorithm is not supported
   * @throws InvalidKeyException if the key is invalid
   * @throws InvalidAlgorithmParameterException if the parameters are invalid
   */
  public Cipher getCipher(AlgorithmID algorithm, int mode, Key key, AlgorithmParameters params)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    AlgorithmParameters cipherParams = params;
    // Only decryption and unwrapping read parameters (e.g. the IV) from the algorithm ID.
    // Encryption lets the cipher choose them.
    if (cipherParams == null && (mode == Cipher.DECRYPT_MODE || mode == Cipher.UNWRAP_MODE)) {
      cipherParams = getAlgorithmParameters(algorithm);
    }
    Cipher cipher = getCipher(algorithm.getImplementationName(), mode, key, cipherParams);
    // Writes the cipher's parameters, e.g. a freshly generated IV, back into the ID so they are
    // encoded for the recipient.
    if (mode == Cipher.ENCRYPT_MODE && cipher.getParameters() != null) {
      algorithm.setAlgorithmParameters(cipher.getParameters());
    }
    return cipher;
  }

  /**
   * Returns a Cipher for the given algorithm, initialized with the given key and parameter
   * specification unless the mode is 0. Without a specification it works as
   * {@link #getCipher(AlgorithmID, int, Key, AlgorithmParameters)} without parameters.
   *
   * @param algorithm the algorithm ID
   * @param mode 0 for an uninitialized cipher, else a mode of {@link CipherEngine} (the JCA modes)
   * @param key the key; ignored for mode 0
   * @param spec the parameter specification; may be <code>null</code>
   * @return the Cipher
   * @throws NoSuchAlgorithmException if the algorithm is not supported
   * @throws InvalidKeyException if the key is invalid
   * @throws InvalidAlgorithmParameterException if the parameters are invalid
   */
  public Cipher getCipher(AlgorithmID algorithm, int mode, Key key, AlgorithmParameterSpec spec)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    if (spec == null) {
      return getCipher(algorithm, mode, key, (AlgorithmParameters) null);
    }
    // The string variant only takes AlgorithmParameters, so an uninitialized cipher is fetched and
    // initialized here with the spec.
    Cipher cipher = getCipher(algorithm.getImplementationName(), CipherEngine.CIPHER_NONE, null,
                              null);
    if (mode != CipherEngine.CIPHER_NONE) {
      cipher.init(mode, key, spec, getSecureRandom());
      // As in the AlgorithmParameters variant, encryption parameters chosen by the cipher go back
      // into the algorithm ID.
      if (mode == Cipher.ENCRYPT_MODE && cipher.getParameters() != null) {
        algorithm.setAlgorithmParameters(cipher.getParameters());
      }
    }
    return cipher;
  }

  /**
   * Returns a Signature engine for the given algorithm name, initialized with the given key
   * unless the mode is 0.
   *
   * @param algorithm the JCA signature algorithm name, e.g. "SHA256withRSA"
   * @param mode 0 for an uninitialized engine, 1 for signing, 2 for verifying
   * @param key the private key (signing) or public key (verifying)
   * @return the Signature engine
   * @throws NoSuchAlgorithmException if the algorithm is not supported
   * @throws InvalidKeyException if the key is invalid
   */
  public Signature getSignature(String algorithm, int mode, Key key)
      throws NoSuchAlgorithmException, InvalidKeyException {
    Provider provider = jcaProvider();
    Signature signature = (provider == null) ? Signature.getInstance(algorithm)
                                             : Signature.getInstance(algorithm, provider);
    // Any mode other than 1 or 2 returns the engine uninitialized. A key of the wrong type fails
    // the cast.
    if (mode == 1) {
      signature.initSign((PrivateKey) key, getSecureRandom());
    } else if (mode == 2) {
      signature.initVerify((PublicKey) key);
    }
    return signature;
  }

  /**
   * Returns the parameters held by the given algorithm ID, read by the AlgorithmParameters
   * engine of the given name.
   *
   * @param algorithm the algorithm ID
   * @param engineName the JCA name of the AlgorithmParameters engine, e.g. "PBE"
   * @return the parameters, or <code>null</code> if the algorithm ID has no (or NULL) parameters
   * @throws NoSuchAlgorithmException if there is no engine of that name
   * @throws InvalidParameterSpecException if the parameters cannot be decoded
   */
  public AlgorithmParameters getAlgorithmParameters(AlgorithmID algorithm, String engineName)
      throws NoSuchAlgorithmException, InvalidParameterSpecException {
    ASN1Object asn1Params = algorithm.getParameter();
    // An explicit ASN.1 NULL is treated like absent parameters, so callers then init without
    // parameters.
    if (asn1Params == null || asn1Params.isA(ASN.NULL)) {
      return null;
    }
    AlgorithmParameters params = getAlgorithmParameters(engineName);
    try {
      // The parameters are passed in their DER encoding.
      params.init(DerCoder.encode(asn1Params));
    } catch (IOException e) {
      throw new InvalidParameterSpecException("Cannot decode parameters: " + e.getMessage());
    }
    return params;
  }

  /**
   * Returns the parameters held by the given algorithm ID.
   *
   * @param algorithm the algorithm ID
   * @return the parameters, or <code>null</code> if the algorithm ID has no (or NULL) parameters
   * @throws NoSuchAlgorithmException if there is no AlgorithmParameters engine for the algorithm
   * @throws InvalidAlgorithmParameterException if the parameters cannot be decoded
   */
  public AlgorithmParameters getAlgorithmParameters(AlgorithmID algorithm)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    try {
      // The raw implementation name doubles as the AlgorithmParameters engine name.
      return getAlgorithmParameters(algorithm, algorithm.getRawImplementationName());
    } catch (InvalidParameterSpecException e) {
      throw new InvalidAlgorithmParameterException(e.getMessage());
    }
  }

  /**
   * Returns an uninitialized AlgorithmParameters engine of the given name.
   *
   * @param engineName the JCA name of the engine
   * @return the AlgorithmParameters engine
   * @throws NoSuchAlgorithmException if there is no engine of that name
   */
  public AlgorithmParameters getAlgorithmParameters(String engineName)
      throws NoSuchAlgorithmException {
    Provider provider = jcaProvider();
    return (provider == null) ? AlgorithmParameters.getInstance(engineName)
                              : AlgorithmParameters.getInstance(engineName, provider);
  }

  /**
   * Returns the parameter specification held by the given algorithm ID.
   *
   * @param algorithm the algorithm ID
   * @return the parameter specification, or <code>null</code> if the algorithm ID has no
   *         parameters
   * @throws InvalidParameterSpecException if the parameters cannot be read
   */
  public AlgorithmParameterSpec getAlgorithmParameterSpec(AlgorithmID algorithm)
      throws InvalidParameterSpecException {
    try {
      AlgorithmParameters params = getAlgorithmParameters(algorithm,
                                                          algorithm.getRawImplementationName());
      // Null when the algorithm ID has no parameters or NULL parameters.
      return (params == null) ? null : params.getParameterSpec(AlgorithmParameterSpec.class);
    } catch (NoSuchAlgorithmException e) {
      throw new InvalidParameterSpecException(e.getMessage());
    }
  }

  /**
   * Returns a KeyPairGenerator for the given algorithm.
   *
   * @param algorithm the algorithm ID (e.g. a key agreement algorithm)
   * @return the uninitialized KeyPairGenerator
   * @throws NoSuchAlgorithmException if the algorithm is not supported
   */
  public KeyPairGenerator getKeyPairGenerator(AlgorithmID algorithm)
      throws NoSuchAlgorithmException {
    return keyPairGenerator(algorithm.getRawImplementationName());
  }

  /**
   * Returns a KeyPairGenerator of the given name.
   */
  private KeyPairGenerator keyPairGenerator(String name) throws NoSuchAlgorithmException {
    Provider provider = jcaProvider();
    return (provider == null) ? KeyPairGenerator.getInstance(name)
                              : KeyPairGenerator.getInstance(name, provider);
  }

  /**
   * Returns a KeyAgreement for the given algorithm, initialized with the given private key.
   *
   * @param algorithm the key agreement algorithm ID
   * @param privateKey the own private key
   * @param spec the parameter specification; may be <code>null</code>
   * @return the initialized KeyAgreement
   * @throws InvalidAlgorithmParameterException if the parameters are invalid
   * @throws InvalidKeyException if the key is invalid
   * @throws NoSuchAlgorithmException if the algorithm is not supported
   */
  public KeyAgreement getKeyAgreement(AlgorithmID algorithm, PrivateKey privateKey,
      AlgorithmParameterSpec spec)
      throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
    Provider provider = jcaProvider();
    String name = algorithm.getRawImplementationName();
    KeyAgreement keyAgreement = (provider == null) ? KeyAgreement.getInstance(name)
                                                   : KeyAgreement.getInstance(name, provider);
    // Without a spec, the key's own parameters are used.
    if (spec == null) {
      keyAgreement.init(privateKey, getSecureRandom());
    } else {
      keyAgreement.init(privateKey, spec, getSecureRandom());
    }
    return keyAgreement;
  }

  /**
   * Returns a KeyGenerator for the given algorithm, initialized with the given parameter
   * specification (or with its defaults if it is <code>null</code>).
   *
   * @param algorithm the algorithm ID
   * @param spec the parameter specification; may be <code>null</code>
   * @return the initialized KeyGenerator
   * @throws InvalidAlgorithmParameterException if the parameters are invalid
   * @throws NoSuchAlgorithmException if the algorithm is not supported
   */
  public KeyGenerator getKeyGenerator(AlgorithmID algorithm, AlgorithmParameterSpec spec)
      throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
    KeyGenerator keyGenerator = keyGenerator(algorithm.getRawImplementationName());
    // Without a spec, the generator's default key size is used.
    if (spec == null) {
      keyGenerator.init(getSecureRandom());
    } else {
      keyGenerator.init(spec, getSecureRandom());
    }
    return keyGenerator;
  }

  /**
   * Returns a KeyGenerator of the given name.
   */
  private KeyGenerator keyGenerator(String name) throws NoSuchAlgorithmException {
    Provider provider = jcaProvider();
    return (provider == null) ? KeyGenerator.getInstance(name)
                              : KeyGenerator.getInstance(name, provider);
  }

  /**
   * Returns a KeyFactory for the given (public key) algorithm.
   *
   * @param algorithm the algorithm ID
   * @return the KeyFactory
   * @throws NoSuchAlgorithmException if the algorithm is not supported
   */
  public KeyFactory getKeyFactory(AlgorithmID algorithm) throws NoSuchAlgorithmException {
    Provider provider = jcaProvider();
    String name = algorithm.getRawImplementationName();
    return (provider == null) ? KeyFactory.getInstance(name)
                              : KeyFactory.getInstance(name, provider);
  }

  /**
   * Returns a MessageDigest for the given digest algorithm.
   *
   * @param algorithm the digest algorithm ID
   * @return the MessageDigest
   * @throws NoSuchAlgorithmException if the algorithm is not supported
   */
  public MessageDigest getMessageDigest(AlgorithmID algorithm) throws NoSuchAlgorithmException {
    Provider provider = jcaProvider();
    String name = algorithm.getRawImplementationName();
    return (provider == null) ? MessageDigest.getInstance(name)
                              : MessageDigest.getInstance(name, provider);
  }

  /**
   * Returns a Mac for the given MAC algorithm, initialized with the given key.
   *
   * @param algorithm the MAC algorithm ID
   * @param key the MAC key
   * @param spec the parameter specification; may be <code>null</code>
   * @return the initialized Mac
   * @throws NoSuchAlgorithmException if the algorithm is not supported
   * @throws InvalidKeyException if the key is invalid
   * @throws InvalidAlgorithmParameterException if the parameters are invalid
   */
  public Mac getMac(AlgorithmID algorithm, Key key, AlgorithmParameterSpec spec)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    Provider provider = jcaProvider();
    String name = algorithm.getRawImplementationName();
    Mac mac = (provider == null) ? Mac.getInstance(name) : Mac.getInstance(name, provider);
    mac.init(key, spec);
    return mac;
  }

  /**
   * Calculates the hash of the given data.
   *
   * @param algorithm the digest algorithm ID
   * @param data the data to be hashed
   * @return the hash value
   * @throws NoSuchAlgorithmException if the algorithm is not supported
   */
  public byte[] getHash(AlgorithmID algorithm, byte[] data) throws NoSuchAlgorithmException {
    return getMessageDigest(algorithm).digest(data);
  }

  /**
   * Returns an engine that hashes the content read from the given stream.
   *
   * @param algorithm the digest algorithm ID
   * @param in the stream supplying the content
   * @return the hash engine
   * @throws NoSuchAlgorithmException if the algorithm is not supported
   */
  public InputStreamHashEngine getInputStreamHashEngine(AlgorithmID algorithm, InputStream in)
      throws NoSuchAlgorithmException {
    // The digest comes from this provider, so it uses the same JCA provider as all other engines.
    return new DefaultInputStreamHashEngine(in, getMessageDigest(algorithm));
  }

  /**
   * Returns an engine that hashes the content written to the given stream.
   *
   * @param algorithm the digest algorithm ID
   * @param out the stream receiving the content
   * @return the hash engine
   * @throws NoSuchAlgorithmException if the algorithm is not supported
   */
  public OutputStreamHashEngine getOutputStreamHashEngine(AlgorithmID algorithm, OutputStream out)
      throws NoSuchAlgorithmException {
    return new DefaultOutputStreamHashEngine(out, getMessageDigest(algorithm));
  }

  /**
   * Returns an engine that en- or decrypts byte arrays.
   *
   * @param algorithm the cipher algorithm ID
   * @param mode a mode of {@link CipherEngine}
   * @param key the key
   * @param spec the parameter specification; may be <code>null</code>
   * @return the initialized cipher engine
   * @throws InvalidAlgorithmParameterException if the parameters are invalid
   * @throws InvalidKeyException if the key is invalid
   * @throws NoSuchAlgorithmException if the algorithm is not supported
   */
  public ByteArrayCipherEngine getByteArrayCipherEngine(AlgorithmID algorithm, int mode, Key key,
      AlgorithmParameterSpec spec)
      throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
    DefaultByteArrayCipherEngine engine = new DefaultByteArrayCipherEngine();
    // The engine is given this provider before initCipher, so its cipher is set up through this
    // provider and its random.
    engine.setSecurityProvider(this);
    engine.initCipher(algorithm, mode, key, spec);
    return engine;
  }

  /**
   * Returns an engine that en- or decrypts byte arrays.
   *
   * @param algorithm the cipher algorithm ID
   * @param mode a mode of {@link CipherEngine}
   * @param key the key
   * @param params the parameters; may be <code>null</code>
   * @return the initialized cipher engine
   * @throws InvalidAlgorithmParameterException if the parameters are invalid
   * @throws InvalidKeyException if the key is invalid
   * @throws NoSuchAlgorithmException if the algorithm is not supported
   */
  public ByteArrayCipherEngine getByteArrayCipherEngine(AlgorithmID algorithm, int mode, Key key,
      AlgorithmParameters params)
      throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
    DefaultByteArrayCipherEngine engine = new DefaultByteArrayCipherEngine();
    engine.setSecurityProvider(this);
    engine.initCipher(algorithm, mode, key, params);
    return engine;
  }

  /**
   * Returns an engine that en- or decrypts data read from a stream.
   *
   * @param algorithm the cipher algorithm ID
   * @param mode a mode of {@link CipherEngine}
   * @param key the key
   * @param spec the parameter specification; may be <code>null</code>
   * @return the initialized cipher engine
   * @throws InvalidAlgorithmParameterException if the parameters are invalid
   * @throws InvalidKeyException if the key is invalid
   * @throws NoSuchAlgorithmException if the algorithm is not supported
   */
  public InputStreamCipherEngine getInputStreamCipherEngine(AlgorithmID algorithm, int mode,
      Key key, AlgorithmParameterSpec spec)
      throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
    DefaultInputStreamCipherEngine engine = new DefaultInputStreamCipherEngine();
    engine.setSecurityProvider(this);
    engine.initCipher(algorithm, mode, key, spec);
    return engine;
  }

  /**
   * Returns an engine that en- or decrypts data read from a stream.
   *
   * @param algorithm the cipher algorithm ID
   * @param mode a mode of {@link CipherEngine}
   * @param key the key
   * @param params the parameters; may be <code>null</code>
   * @return the initialized cipher engine
   * @throws InvalidAlgorithmParameterException if the parameters are invalid
   * @throws InvalidKeyException if the key is invalid
   * @throws NoSuchAlgorithmException if the algorithm is not supported
   */
  public InputStreamCipherEngine getInputStreamCipherEngine(AlgorithmID algorithm, int mode,
      Key key, AlgorithmParameters params)
      throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
    DefaultInputStreamCipherEngine engine = new DefaultInputStreamCipherEngine();
    engine.setSecurityProvider(this);
    engine.initCipher(algorithm, mode, key, params);
    return engine;
  }

  /**
   * Returns an engine that calculates a MAC over the data read from the given stream.
   *
   * @param algorithm the MAC algorithm ID
   * @param key the MAC key
   * @param spec the parameter specification; may be <code>null</code>
   * @param in the stream supplying the content
   * @return the MAC engine
   * @throws NoSuchAlgorithmException if the algorithm is not supported
   * @throws InvalidKeyException if the key is invalid
   * @throws InvalidAlgorithmParameterException if the parameters are invalid
   */
  public InputStreamMacEngine getInputStreamMacEngine(AlgorithmID algorithm, Key key,
      AlgorithmParameterSpec spec, InputStream in)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    return new DefaultInputStreamMacEngine(in, getMac(algorithm, key, spec));
  }

  /**
   * Calculates the MAC of the given data.
   *
   * @param algorithm the MAC algorithm ID
   * @param key the MAC key
   * @param spec the parameter specification; may be <code>null</code>
   * @param data the data
   * @return the MAC value
   * @throws NoSuchAlgorithmException if the algorithm is not supported
   * @throws InvalidKeyException if the key is invalid
   * @throws InvalidAlgorithmParameterException if the parameters are invalid
   */
  public byte[] calculateMac(AlgorithmID algorithm, SecretKey key, AlgorithmParameterSpec spec,
      byte[] data)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    return getMac(algorithm, key, spec).doFinal(data);
  }

  /**
   * Compresses or decompresses the given data. Only zlib (CMSAlgorithmID.zlib_compress) is
   * supported.
   *
   * @param algorithm the compression algorithm ID
   * @param data the data
   * @param mode 0 to compress, 1 to decompress
   * @return the compressed or decompressed data
   * @throws NoSuchAlgorithmException if the algorithm is not supported
   * @throws IOException if the data cannot be processed
   */
  public byte[] compress(AlgorithmID algorithm, byte[] data, int mode)
      throws NoSuchAlgorithmException, IOException {
    // A blockSize of -1 selects the default buffer size.
    InputStream in = getInputStreamCompressEngine(algorithm, new ByteArrayInputStream(data), mode,
                                                  -1).getInputStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The whole result is held in memory.
    Utils.copyStream(in, out, null);
    return out.toByteArray();
  }

  /**
   * Returns an engine that compresses or decompresses the data read from the given stream.
   * Only zlib (CMSAlgorithmID.zlib_compress) is supported.
   *
   * @param algorithm the compression algorithm ID
   * @param in the stream supplying the data
   * @param mode 0 to compress, 1 to decompress
   * @param blockSize the buffer size; zero or less for the default size
   * @return the compress engine
   * @throws NoSuchAlgorithmException if the algorithm is not supported
   */
  public InputStreamCompressEngine getInputStreamCompressEngine(AlgorithmID algorithm,
      InputStream in, int mode, int blockSize) throws NoSuchAlgorithmException {
    // Any algorithm other than zlib is refused here, before the stream is touched.
    if (!CMSAlgorithmID.zlib_compress.equals(algorithm)) {
      throw new NoSuchAlgorithmException("Compression algorithm not supported: "
                                         + algorithm.getAlgorithm().getName());
    }
    return new DefaultInputStreamCompressEngine(in, mode, blockSize);
  }

  /**
   * Maps the value of the micalg parameter of a multipart/signed content type (e.g.
   * "sha-1,sha-256") to digest algorithm IDs. Unknown names are left out.
   *
   * @param micalg the micalg parameter value
   * @return the digest algorithm IDs, or <code>null</code> if <code>micalg</code> is
   *         <code>null</code>
   */
  public AlgorithmID[] getMicAlgs(String micalg) {
    if (micalg == null) {
      return null;
    }
    AlgorithmID[] digests = { AlgorithmID.sha1, AlgorithmID.sha224, AlgorithmID.sha256,
                              AlgorithmID.sha384, AlgorithmID.sha512 };
    String[] names = { "sha1", "sha224", "sha256", "sha384", "sha512" };
    Vector algorithms = new Vector();
    StringTokenizer tokens = new StringTokenizer(micalg, ",");
    while (tokens.hasMoreTokens()) {
      // "sha-256", "SHA-256" and "sha256" name the same digest; "sha" is SHA-1
      String name = tokens.nextToken().trim().toLowerCase().replace("-", "");
      if (name.equals("sha")) {
        name = "sha1";
      }
      // Names that match no entry are skipped; duplicates in micalg yield duplicate IDs.
      for (int i = 0; i < names.length; i++) {
        if (names[i].equals(name)) {
          // A clone is returned so callers may change it without touching the shared constant.
          algorithms.addElement(digests[i].clone());
        }
      }
    }
    // Empty, not null, when no name is recognised.
    AlgorithmID[] result = new AlgorithmID[algorithms.size()];
    algorithms.copyInto(result);
    return result;
  }

  /**
   * Generates a secret key for the given algorithm.
   *
   * @param algorithm the algorithm ID the key is for
   * @param keyLength the key length in bits; -1 for the default length of the algorithm
   * @return the generated key
   * @throws NoSuchAlgorithmException if the algorithm is not supported
   */
  public SecretKey generateKey(AlgorithmID algorithm, int keyLength)
      throws NoSuchAlgorithmException {
    KeyGenerator keyGenerator = keyGenerator(algorithm.getRawImplementationName());
    int length = keyLength;
    // the AES identifiers name their key length
    AlgorithmID[] aes = { CMSAlgorithmID.aes128_CBC, CMSAlgorithmID.aes192_CBC,
                          CMSAlgorithmID.aes256_CBC };
    // Only applies when no length is given; an explicit keyLength always wins.
    for (int i = 0; length <= 0 && i < aes.length; i++) {
      if (aes[i].equals(algorithm)) {
        // Index 0, 1 and 2 give 128, 192 and 256 bits.
        length = 128 + 64 * i;
      }
    }
    // DES key lengths are given with the parity bits (192 for 3DES); the JCA counts 56 of every 64
    if (length % 64 == 0 && keyGenerator.getAlgorithm().startsWith("DES")) {
      // For example 192 becomes 168 and 64 becomes 56. A length of -1 is left unchanged, because
      // -1 % 64 is not 0.
      length = length / 64 * 56;
    }
    // Zero or less means the generator's default key size.
    if (length > 0) {
      keyGenerator.init(length, getSecureRandom());
    } else {
      keyGenerator.init(getSecureRandom());
    }
    return keyGenerator.generateKey();
  }

  /**
   * Wraps (encrypts) the given secret key with the given key encryption key.
   *
   * @param keyToWrap the key to be wrapped
   * @param keyEncAlg the key wrap algorithm
   * @param kek the key encryption key
   * @param params the parameters of the key wrap algorithm; may be <code>null</code>
   * @return the wrapped key
   * @throws BadPaddingException if the padding fails
   * @throws IllegalBlockSizeException if the key cannot be wrapped without padding
   * @throws InvalidAlgorithmParameterException if the parameters are invalid
   * @throws InvalidKeyException if one of the keys is invalid
   * @throws NoSuchAlgorithmException if the algorithm is not supported
   */
  public byte[] wrapKey(SecretKey keyToWrap, AlgorithmID keyEncAlg, Key kek,
      AlgorithmParameters params) throws BadPaddingException, IllegalBlockSizeException,
      InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
    // Parameters given as null are taken from the algorithm ID only on unwrapping, not on
    // wrapping.
    return getCipher(keyEncAlg, Cipher.WRAP_MODE, kek, params).wrap(keyToWrap);
  }

  /**
   * Unwraps (decrypts) the given wrapped secret key with the given key encryption key.
   *
   * @param wrappedKey the wrapped key
   * @param keyEncAlg the key wrap algorithm
   * @param kek the key encryption key
   * @param params the parameters of the key wrap algorithm; may be <code>null</code>
   * @param keyAlg the algorithm name of the unwrapped key, e.g. "AES"
   * @return the unwrapped key
   * @throws InvalidAlgorithmParameterException if the parameters are invalid
   * @throws InvalidKeyException if a key is invalid or the key cannot be unwrapped
   * @throws NoSuchAlgorithmException if the algorithm is not supported
   */
  public SecretKey unwrapKey(byte[] wrappedKey, AlgorithmID keyEncAlg, Key kek,
      AlgorithmParameters params, String keyAlg)
      throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
    Cipher cipher = getCipher(keyEncAlg, Cipher.UNWRAP_MODE, kek, params);
    // Without params, the unwrap parameters are read from keyEncAlg.
    return (SecretKey) cipher.unwrap(wrappedKey, keyAlg, Cipher.SECRET_KEY);
  }

  /**
   * Encrypts the given secret key with the public key of a recipient (key transport, e.g. RSA
   * PKCS#1 v1.5).
   *
   * @param key the key to be encrypted
   * @param keyEncAlg the key encryption algorithm
   * @param publicKey the public key of the recipient
   * @return the encrypted key
   * @throws IllegalBlockSizeException if the key cannot be encrypted
   * @throws InvalidKeyException if one of the keys is invalid
   * @throws NoSuchAlgorithmException if the algorithm is not supported
   */
  public byte[] encryptKey(SecretKey key, AlgorithmID keyEncAlg, PublicKey publicKey)
      throws IllegalBlockSizeException, InvalidKeyException, NoSuchAlgorithmException {
    try {
      // Key transport uses WRAP_MODE with the recipient's public key.
      return getCipher(keyEncAlg, Cipher.WRAP_MODE, publicKey, (AlgorithmParameters) null)
          .wrap(key);
    } catch (InvalidAlgorithmParameterException e) {
      // Reported as a key error because this method does not declare
      // InvalidAlgorithmParameterException.
      throw new InvalidKeyException("Invalid parameters: " + e.getMessage());
    }
  }

  /**
   * Decrypts the given encrypted secret key with the private key of a recipient (key transport,
   * e.g. RSA PKCS#1 v1.5).
   *
   * @param encryptedKey the encrypted key
   * @param keyEncAlg the key encryption algorithm
   * @param privateKey the private key of the recipient
   * @param keyAlg the algorithm name of the decrypted key, e.g. "AES"
   * @return the decrypted key
   * @throws BadPaddingException if the padding is corrupted
   * @throws NoSuchPaddingException if the padding is not supported
   * @throws InvalidKeyException if a key is invalid or the key cannot be decrypted
   * @throws NoSuchAlgorithmException if the algorithm is not supported
   */
  public SecretKey decryptKey(byte[] encryptedKey, AlgorithmID keyEncAlg, PrivateKey privateKey,
      String keyAlg) throws BadPaddingException, NoSuchPaddingException, InvalidKeyException,
      NoSuchAlgorithmException {
    try {
      Cipher cipher = getCipher(keyEncAlg, Cipher.UNWRAP_MODE, privateKey,
                                (AlgorithmParameters) null);
      return (SecretKey) cipher.unwrap(encryptedKey, keyAlg, Cipher.SECRET_KEY);
    } catch (InvalidAlgorithmParameterException e) {
      throw new InvalidKeyException("Invalid parameters: " + e.getMessage());
    }
  }

  /**
   * Derives a key from the given password. This base class supports no key derivation function
   * (see {@link IaikProvider} for PBKDF2).
   *
   * @param password the password
   * @param algorithm the key derivation algorithm
   * @param spec the parameter specification; may be <code>null</code>
   * @return the derived key
   * @throws InvalidAlgorithmParameterException if the parameters are invalid
   * @throws NoSuchAlgorithmException if the algorithm is not supported
   */
  public Key deriveKey(char[] password, AlgorithmID algorithm, AlgorithmParameterSpec spec)
      throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
    // Always fails here; a subclass has to override this to support derivation.
    throw new NoSuchAlgorithmException("Key derivation algorithm not supported: "
                                       + algorithm.getAlgorithm().getName());
  }

  /**
   * Creates the key of a password-based encryption algorithm from the given password.
   *
   * @param password the password
   * @param algorithm the PBE algorithm
   * @return the PBE key
   * @throws InvalidKeySpecException if the password cannot be used
   * @throws NoSuchAlgorithmException if the algorithm is not supported
   */
  public Key getPBEKey(char[] password, AlgorithmID algorithm)
      throws InvalidKeySpecException, NoSuchAlgorithmException {
    Provider provider = jcaProvider();
    String name = algorithm.getRawImplementationName();
    SecretKeyFactory factory = (provider == null) ? SecretKeyFactory.getInstance(name)
                                                  : SecretKeyFactory.getInstance(name, provider);
    // The key holds only the password. Salt and iteration count are not part of it.
    return factory.generateSecret(new PBEKeySpec(password));
  }

  /**
   * Returns the Signature engine for the given signature and digest algorithm, initialized for
   * signing (mode 1) or verifying (mode 2). The JCA name is the signature algorithm's own if it
   * names a digest ("SHA256withRSA", "RSASSA-PSS"), else built from both (e.g. rsaEncryption
   * and SHA-256 give "SHA256withRSA"). Parameters of the signature algorithm are set.
   */
  private Signature signatureEngine(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm,
      int mode, Key key) throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {
    String name = signatureAlgorithm.getRawImplementationName();
    // A name that already holds a digest, or RSASSA-PSS (whose digest is in its parameters), is
    // used unchanged.
    if (name.indexOf("with") == -1 && !name.equalsIgnoreCase("RSASSA-PSS")) {
      // JCA signature names drop the hyphen, so "SHA-256" with "RSA" becomes "SHA256withRSA".
      name = digestAlgorithm.getRawImplementationName().replace("-", "") + "with" + name;
    }
    // The engine is fetched uninitialized so that parameters can be set before it is initialized.
    return initSignature(getSignature(name, 0, null), signatureAlgorithm, mode, key);
  }

  /**
   * Sets the parameters of the signature algorithm, if it has any, on the given engine and
   * initializes it for signing (mode 1) or verifying (mode 2).
   */
  private Signature initSignature(Signature signature, AlgorithmID signatureAlgorithm, int mode,
      Key key) throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {
    ASN1Object params = signatureAlgorithm.getParameter();
    // NULL parameters are treated like absent ones and are not set.
    if (params != null && !params.isA(ASN.NULL)) {
      try {
        // Set before initSign or initVerify, so the engine starts with these parameters.
        signature.setParameter(getAlgorithmParameterSpec(signatureAlgorithm));
      } catch (InvalidParameterSpecException | InvalidAlgorithmParameterException e) {
        throw new SignatureException("Invalid signature parameters: " + e.getMessage());
      }
    }
    // Any mode other than 1 verifies.
    if (mode == 1) {
      signature.initSign((PrivateKey) key, getSecureRandom());
    } else {
      signature.initVerify((PublicKey) key);
    }
    return signature;
  }

  /**
   * Returns the Signature engine that signs or verifies a given hash (for RSA a DigestInfo with
   * "NONEwithRSA", else e.g. "NONEwithDSA"). Parameters of the signature algorithm are set.
   */
  private Signature rawSignatureEngine(AlgorithmID signatureAlgorithm, int mode, Key key)
      throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {
    String name = signatureAlgorithm.getRawImplementationName();
    // For example, "SHA256withRSA" yields "RSA", so the engine becomes "NONEwithRSA".
    int with = name.indexOf("with");
    if (with != -1) {
      name = name.substring(with + 4);
    }
    return initSignature(getSignature("NONEwith" + name, 0, null), signatureAlgorithm, mode, key);
  }

  /**
   * Returns the data a raw signature is calculated over: the DigestInfo for RSA, else the hash.
   */
  private static byte[] rawSignatureInput(AlgorithmID signatureAlgorithm,
      AlgorithmID digestAlgorithm, byte[] hash) throws NoSuchAlgorithmException {
    String name = signatureAlgorithm.getRawImplementationName();
    // NONEwithRSA pads but adds no DigestInfo, so for RSA it is built here. DSA and EC style
    // engines sign the bare hash.
    if (name.equals("RSA") || name.endsWith("withRSA")) {
      return new DigestInfo(digestAlgorithm, hash).toByteArray();
    }
    return hash;
  }

  /**
   * Verifies a signature over the DER encoded signed attributes.
   *
   * @param signatureAlgorithm the signature algorithm, e.g. rsaEncryption
   * @param digestAlgorithm the digest algorithm, e.g. SHA-256
   * @param publicKey the public key of the signer
   * @param signedAttributes the DER encoding of the SET of signed attributes
   * @param signatureValue the signature value
   * @return <code>true</code> if the signature is valid, <code>false</code> otherwise
   * @throws SignatureException if the signature cannot be processed
   * @throws InvalidKeyException if the key is invalid
   * @throws NoSuchAlgorithmException if the algorithm is not supported
   */
  public boolean verifySignatureFromSignedAttributes(AlgorithmID signatureAlgorithm,
      AlgorithmID digestAlgorithm, PublicKey publicKey, byte[] signedAttributes,
      byte[] signatureValue)
      throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {
    Signature signature = signatureEngine(signatureAlgorithm, digestAlgorithm, 2, publicKey);
    // The signed attributes are hashed by the engine itself, unlike the FromHash variants.
    signature.update(signedAttributes);
    return signature.verify(signatureValue);
  }

  /**
   * Verifies a signature over the given hash of the content.
   *
   * @param signatureAlgorithm the signature algorithm, e.g. rsaEncryption
   * @param digestAlgorithm the digest algorithm, e.g. SHA-256
   * @param publicKey the public key of the signer
   * @param hash the hash of the content
   * @param signatureValue the signature value
   * @return <code>true</code> if the signature is valid, <code>false</code> otherwise
   * @throws SignatureException if the signature cannot be processed
   * @throws InvalidKeyException if the key is invalid
   * @throws NoSuchAlgorithmException if the algorithm is not supported
   */
  public boolean verifySignatureFromHash(AlgorithmID signatureAlgorithm,
      AlgorithmID digestAlgorithm, PublicKey publicKey, byte[] hash, byte[] signatureValue)
      throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {
    Signature signature = rawSignatureEngine(signatureAlgorithm, 2, publicKey);
    // The hash has already been computed, so only the raw signature step runs here.
    signature.update(rawSignatureInput(signatureAlgorithm, digestAlgorithm, hash));
    return signature.verify(signatureValue);
  }

  /**
   * Calculates a signature over the DER encoded signed attributes.
   *
   * @param signatureAlgorithm the signature algorithm, e.g. rsaEncryption
   * @param digestAlgorithm the digest algorithm, e.g. SHA-256
   * @param privateKey the private key of the signer
   * @param signedAttributes the DER encoding of the SET of signed attributes
   * @return the signature value
   * @throws SignatureException if the signature cannot be calculated
   * @throws InvalidKeyException if the key is invalid
   * @throws NoSuchAlgorithmException if the algorithm is not supported
   */
  public byte[] calculateSignatureFromSignedAttributes(AlgorithmID signatureAlgorithm,
      AlgorithmID digestAlgorithm, PrivateKey privateKey, byte[] signedAttributes)
      throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {
    Signature signature = signatureEngine(signatureAlgorithm, digestAlgorithm, 1, privateKey);
    signature.update(signedAttributes);
    return signature.sign();
  }

  /**
   * Calculates a signature over the given hash of the content.
   *
   * @param signatureAlgorithm the signature algorithm, e.g. rsaEncryption
   * @param digestAlgorithm the digest algorithm, e.g. SHA-256
   * @param privateKey the private key of the signer
   * @param hash the hash of the content
   * @return the signature value
   * @throws SignatureException if the signature cannot be calculated
   * @throws InvalidKeyException if the key is invalid
   * @throws NoSuchAlgorithmException if the algorithm is not supported
   */
  public byte[] calculateSignatureFromHash(AlgorithmID signatureAlgorithm,
      AlgorithmID digestAlgorithm, PrivateKey privateKey, byte[] hash)
      throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {
    Signature signature = rawSignatureEngine(signatureAlgorithm, 1, privateKey);
    signature.update(rawSignatureInput(signatureAlgorithm, digestAlgorithm, hash));
    return signature.sign();
  }

  /**
   * Returns the ASN.1 representation (algorithm ID and public key BIT STRING, as a
   * SubjectPublicKeyInfo) of an originator's public key.
   *
   * @param publicKey the public key
   * @return the ASN.1 representation
   * @throws CMSException if the key cannot be encoded
   */
  public ASN1Object getASN1OriginatorPublicKey(PublicKey publicKey) throws CMSException {
    try {
      // A JCA public key encodes as an X.509 SubjectPublicKeyInfo, which is decoded into its ASN.1
      // form.
      return DerCoder.decode(publicKey.getEncoded());
    } catch (CodingException e) {
      throw new CMSException("Cannot encode public key: " + e.getMessage());
    }
  }

  /**
   * Agrees on the shared key encryption key with the plain JCA key agreement for the given
   * algorithm.
   *
   * @param keyAgreementAlgorithm the key agreement algorithm
   * @param privateKey the own private key
   * @param publicKey the other party's public key
   * @param keyEncryptionAlgorithm the key wrap algorithm the key is for
   * @param kekLength the length of the key encryption key in bits
   * @param ukm the user keying material; may be <code>null</code>
   * @param kekAlgorithm the algorithm name of the key encryption key
   * @return the key encryption key
   * @throws InvalidAlgorithmParameterException if the parameters are invalid
   * @throws InvalidKeyException if a key is invalid
   * @throws NoSuchAlgorithmException if the algorithm is not supported
   */
  public SecretKey createSharedKeyEncryptionKey(AlgorithmID keyAgreementAlgorithm,
      PrivateKey privateKey, PublicKey publicKey, AlgorithmID keyEncryptionAlgorithm,
      int kekLength, byte[] ukm, String kekAlgorithm)
      throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
    KeyAgreement keyAgreement = getKeyAgreement(keyAgreementAlgorithm, privateKey, null);
    // True marks this as the last phase, as in a two-party agreement.
    keyAgreement.doPhase(publicKey, true);
    // The secret is returned as a key of the named KEK algorithm.
    return keyAgreement.generateSecret(kekAlgorithm);
  }

  /**
   * Generates an (ephemeral) key pair with the domain parameters of the other party's public key
   * (a Diffie-Hellman or EC key).
   *
   * @param keyAgreementAlgorithm the key agreement algorithm
   * @param otherPartyPublicKey the other party's public key
   * @return the generated key pair
   * @throws InvalidAlgorithmParameterException if the domain parameters cannot be used
   * @throws InvalidKeyException if the key has no domain parameters
   * @throws NoSuchAlgorithmException if the algorithm is not supported
   */
  public KeyPair generateKeyAgreementKeyPair(AlgorithmID keyAgreementAlgorithm,
      PublicKey otherPartyPublicKey)
      throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
    AlgorithmParameterSpec params;
    // The ephemeral key must share the other party's domain parameters, otherwise the agreement
    // cannot succeed.
    if (otherPartyPublicKey instanceof DHKey) {
      params = ((DHKey) otherPartyPublicKey).getParams();
    } else if (otherPartyPublicKey instanceof ECKey) {
      params = ((ECKey) otherPartyPublicKey).getParams();
    } else {
      throw new InvalidKeyException("No domain parameters in key of other party!");
    }
    // The generator is named by the other party's key algorithm, not by the key agreement
    // algorithm.
    KeyPairGenerator generator = keyPairGenerator(otherPartyPublicKey.getAlgorithm());
    generator.initialize(params, getSecureRandom());
    return generator.generateKeyPair();
  }

  /**
   * Checks that the given keys of two key agreement parties have the same (Diffie-Hellman)
   * domain parameters.
   *
   * @param ownPrivateKey the own private key
   * @param otherPartyPublicKey the other party's public key
   * @throws InvalidParameterException if the domain parameters differ
   */
  public void checkDomainParameters(PrivateKey ownPrivateKey, PublicKey otherPartyPublicKey)
      throws InvalidParameterException {
    // Only compared when both keys are DH keys; other key types, e.g. EC, are not compared here.
    if (ownPrivateKey instanceof DHKey && otherPartyPublicKey instanceof DHKey) {
      DHParameterSpec own = ((DHKey) ownPrivateKey).getParams();
      DHParameterSpec other = ((DHKey) otherPartyPublicKey).getParams();
      // P and G are compared; a mismatch throws instead of returning a result.
      if (!own.getP().equals(other.getP()) || !own.getG().equals(other.getG())) {
        throw new InvalidParameterException("Different domain parameters!");
      }
    }
  }

}
