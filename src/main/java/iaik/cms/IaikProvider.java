package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.DigestInfo;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import iaik.pkcs.pkcs1.MGF1ParameterSpec;
import iaik.pkcs.pkcs1.MaskGenerationAlgorithm;
import iaik.pkcs.pkcs1.RSAPssParameterSpec;
import iaik.security.cipher.CAST128ParameterSpec;
import iaik.security.cipher.PBEKey;
import iaik.security.cipher.PBEKeyBMP;
import iaik.security.dh.DHKeyPairGenerator;
import iaik.security.dh.ESDHKEKParameterSpec;
import iaik.security.dh.ESDHKeyPairGenerator;
import iaik.security.dh.ESDHParameterSpec;
import iaik.security.dh.ESDHPrivateKey;
import iaik.security.dh.ESDHPublicKey;
import iaik.security.provider.IAIK;
import iaik.security.random.SecRandom;
import iaik.security.spec.PBEKeyAndParameterSpec;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.math.BigInteger;
import java.util.StringTokenizer;

/**
 * The IAIK CMS provider. This provider uses the IAIK JCE implementation.
 */
public class IaikProvider extends SecurityProvider {

  /**
   * If set to true the version of the IAIK JCE provider is checked when
   * an instance of the IAIK CMS provider is created.
   */
  private static boolean versionCheckEnabled = true;

  /**
   * Warn for any IAIK JCE version lower than 3.1.
   */
  private static final double JCE_VERSION = 3.1;

  /**
   * The JCE Provider Name
   */
  private static final String PROVIDER_NAME = "IAIK";

  /**
   * Used JCE version
   */
  private double jceVersion;

  private boolean checked;

  /**
   * Name of the raw RSA signature engine.
   */
  public static final String ALG_SIGNATURE_RAWRSA = "RawRSA";

  /**
   * Class object of the RSAPssParameterSpec
   */
  private static Class rsaPssSpecClass;

  /**
   * Class object of the CAST128ParameterSpec
   */
  private static Class cast128SpecClass;

  /**
   * Class object of the RC2ParameterSpec
   */
  private static Class rc2SpecClass;

  /**
   * Class object of the RC5ParameterSpec
   */
  private static Class rc5SpecClass;

  /**
   * Wrap the given secret key (content encryption key).
   *
   * @param keyToWrap    the secret key to wrap.
   * @param keyEncAlg    the algorithm used for wrapping.
   * @param secretKey    the previously established secret key (key enc key). For using key wrap algorithms
   *                     like id-alg-PWRI-KEK this may be <code>null</code>.
   * @param algParameter the parameters of the algorithms (if any) given as an AlgorithmParameters object.
   *                     This may be <code>null</code>.
   * @return the wrapped key.
   * @throws BadPaddingException                if wrapping algorithm was for block cipher with
   *                                            padding not switched on and the total input length is not an
   *                                            integral number of blocks.
   * @throws IllegalBlockSizeException          if this key encryption algorithm cannot encrypt the input without
   *                                            padding and the total input length is not an integral number of blocks.
   * @throws InvalidAlgorithmParameterException if the parameters given within the KeyEncryptionAlgorithmID
   *                                            are invalid.
   * @throws InvalidKeyException                if the key to wrap is invalid or the provided secret key cannot
   *                                            be used to wrap the key using this algorithm.
   * @throws NoSuchAlgorithmException           if the key encryption algorithm is not supported.
   */
  public byte[] wrapKey(final SecretKey keyToWrap, final AlgorithmID keyEncAlg, final Key secretKey,
          final AlgorithmParameters algParameter) throws BadPaddingException, IllegalBlockSizeException,
          InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {

    byte[] result = null;

    // AlgorithmID to encrypt the key encryption key (id-alg-PWRI-KEK)
    // is specified as parameter of the KeyEncryptionAlgorithmID
    AlgorithmID kekAlg = null;
    Cipher kekEngine = null;
    if (keyEncAlg == null) {
      throw new NullPointerException("Cannot wrap key with null key encryption algorithm!");
    }
    String keyEncAlgName = keyEncAlg.getImplementationName();
    if (keyEncAlgName == null || !keyEncAlgName.equalsIgnoreCase(
          "PWRI-KEK")) {
      // alg not handled here
      // super class should take care of it
      result = super.wrapKey(keyToWrap, keyEncAlg, secretKey, algParameter);
    } else {
      // PWRI wrap: to distinguish between existing wrap modes for AES and
      // the new id-alg-PWRI-KEK we have to check the alias directly
      ASN1Object kekAlgAsn1 = keyEncAlg.getParameter();
      if (kekAlgAsn1 == null) {
        throw new InvalidAlgorithmParameterException("Cannot wrap key with PWRI_WRAP! "
            + "Missing kek encryption algorihtmID parameter!");
      }
      AlgorithmParameters kekAlgParams = null;
      // the pwri wrap algorithm used to encrypt the kek
      try {
        kekAlg =  new AlgorithmID(kekAlgAsn1);
        // get encryption algorithm
        String kekEngineName =  getKekEngineName(kekAlg);
        // try to get an instance and the iv which maybe uses by the kekEngine
        kekAlgParams = getAlgorithmParameters(kekAlg);
        kekEngine = getCipher(kekEngineName,
                                  Cipher.ENCRYPT_MODE, secretKey, kekAlgParams);
      } catch (CodingException e) {
        throw new InvalidAlgorithmParameterException("Invalid parameter encoding: " + e.getMessage());
      } catch (NoSuchAlgorithmException e) {
        throw new NoSuchAlgorithmException("No implementation available for kek encryption algorithm "
            + kekAlg.getAlgorithm().getName() + ". " + e.getMessage());
      }
      // key encryption
      {
        // RFC3211
        // 1. CEK length
        int blockSize = kekEngine.getBlockSize();

        // get the key data of the cek
        byte[] key = keyToWrap.getEncoded();
        int cekDataLength = key.length;

        // The wrapped block is 4 header bytes plus the CEK, padded up to a whole number of cipher
        // blocks. Example: 16-byte CEK with 8-byte blocks gives 20, padded by 4 to 24.
        int wrapDataLength = 4 + cekDataLength;
        // 2. Add padding of 1 - blocksize bytes:
        int paddingLength = blockSize - (wrapDataLength % blockSize);
        wrapDataLength += paddingLength;

        // rfc 3211 2.3.1 pwiv wrap:
        // +----+------------+------------+---+---+---+---+-  -+-  -+-  -+-  -+
        // |LEN | CEK        | ICV                | PAD            |
        // +----+------------+--------------------+---+---+---+---+-  -+-  -+-  -+
        // 1 byte length of CEK
        // 3 byte icv (xor of all data)
        // padding

        // at least two blocks are required
        if (wrapDataLength < 2*blockSize) {
          // Short keys are padded out to two blocks so unwrapping can use the second-to-last block
          // as IV for the last block. Example: 5-byte key, 16-byte blocks gives 9, padded to 16,
          // raised to 32.
          wrapDataLength = 2*blockSize;
        }

        // cek len + all 0 bytes
        byte[] cekDataBlock = new byte[wrapDataLength];
        // store cek len
        cekDataBlock[0] = (byte) cekDataLength;

        // 2.3.1.1
        CryptoUtils.xorBlock(KEY_CHECK_MASK, 0, key, 0,
              cekDataBlock, 1, 3);

        // store key after 4
        System.arraycopy(key, 0, cekDataBlock, 4, cekDataLength);
        CryptoUtils.zeroBlock(key);
        // add random padding octets after CEK
        SecureRandom random = getSecureRandom();
        // Padding fills every byte after the CEK. This is never empty because the padding step
        // above adds at least one byte.
        byte[] padding = new byte[wrapDataLength - cekDataLength - 4];
        random.nextBytes(padding);
        System.arraycopy(padding, 0, cekDataBlock, 4 + cekDataLength, padding.length);
        CryptoUtils.zeroBlock(padding);

        // Encrypt the data with CMS IV
        byte[] encryptedCek = kekEngine.update(cekDataBlock);

        // if we directly created the kek encryption engine with an algorithm
        // identifier without parameters we now have to inject the
        // appropriate parameter given by the encryption engine into the
        // key encryption algorithm identifier
        // get the encryption algorithm params (maybe we need to initialize
        // the parameters (e.g. IV for CBC))
        // get the parameters and store them
        if (kekAlgParams == null) {
          // The engine was created without parameters, so the IV it picked itself must go into the
          // algorithm identifier, otherwise the recipient cannot decrypt.
          AlgorithmParameters params =  kekEngine.getParameters();
          // try to get paramters
          if(params != null) {
            kekAlg.setAlgorithmParameters(params);
            keyEncAlg.setParameter(kekAlg.toASN1Object());
          } else {
            // see if there is an iv
            byte[] iv = kekEngine.getIV();
            if(iv != null) {
              kekAlg.setParameter(new OCTET_STRING(iv));
              keyEncAlg.setParameter(kekAlg.toASN1Object());
            }
          }
        }
        // Encrypt the result of the previous step
        // with the key encryption key using the
        // same algorithm.
        result = kekEngine.doFinal(encryptedCek);

        // clean up
        CryptoUtils.zeroBlock(encryptedCek);
      }
    }
    return result;
  }

  /**
   * Verify the signature over the signed attributes.
   *
   * @param signatureAlgorithm          the signature algorithm, e.g. SHA1withRSA.
   * @param digestAlgorithm          the digest used for signing, e.g. SHA1.
   * @param verificationKey the verification key.
   * @param signedAttributes          the DER encoding of the SET of signed attributes.
   * @param signature                   the signature value.
   * @return <code>true</code> if the signature is verified successfully, <code>false</code> otherwise.
   * @throws SignatureException       if signature encoding/decoding problems occure or
   *                                  if the signature algorithm is not supported.
   * @throws InvalidKeyException      if the given key is invalid.
   * @throws NoSuchAlgorithmException if the signature algorithm is not supported.
   */
  public boolean verifySignatureFromSignedAttributes(final AlgorithmID signatureAlgorithm,
      final AlgorithmID digestAlgorithm,
    final PublicKey verificationKey, final byte[] signedAttributes,
    final byte[] signature)
    throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {
    // set the default rsassa-pss params
    AlgorithmID signAlgId = signatureAlgorithm;
    // only modify signature algorithmID
    if (signatureAlgorithm.equals(CMSAlgorithmID.rsassaPss)) {
      // PSS without explicit parameters gets parameters derived from the digest algorithm, so
      // verification uses the same hash for the message and for MGF1.
      if(signatureAlgorithm.getParameter() == null) {
        AlgorithmParameters pssParams = createPssParameters(digestAlgorithm);
        // we don't know if the given Signature AlgorithmID is shared
        // so working on a clone should be safer
        signAlgId = (AlgorithmID)signatureAlgorithm.clone();
        signAlgId.setAlgorithmParameters(pssParams);
      }
    }
    return super.verifySignatureFromSignedAttributes(signAlgId, digestAlgorithm, verificationKey, signedAttributes, signature);
  }

  /**
   * Verify the digital signature of the data with the given key.
   *
   * @param signatureAlgorithm          the signature algorithm, e.g. SHA1withRSA
   * @param digestAlgorithm         the digest algorithm, e.g. SHA1
   * @param verificationKey the verification key.
   * @param dataDigest               the digest of the data.
   * @param signature                   the signature value.
   * @return <code>true</code> if the signature is verified successfully,
   *         <code>false</code> otherwise.
   * @throws SignatureException if signature encoding/decoding problems
   *                            occurred or if the signature algorithm is
   *                            not supported.
   * @throws InvalidKeyException if the given key is invalid.
   * @throws NoSuchAlgorithmException if the signature algorithm
   *                                   is not supported.
   */
  public boolean verifySignatureFromHash(final AlgorithmID signatureAlgorithm,
      final AlgorithmID digestAlgorithm, final PublicKey verificationKey,
      final byte[] dataDigest, final byte[] signature)
       throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {

    boolean result = false;

    // Here we distinguish between plain RSA and other signature algorithms
    String simpleAlgName = signatureAlgorithm.getImplementationName();
    // Reference comparison against a literal; only a name that is the interned literal "RSA"
    // matches here, other names fall to the "/RSA" suffix test.
    if (simpleAlgName == "RSA" || simpleAlgName.endsWith("/RSA")) {

      // prepare the digest as described in PKCS#1
      DigestInfo digestInfo = new DigestInfo(digestAlgorithm, dataDigest);
      byte[] signatureBlock = digestInfo.toByteArray();
      // mode 2: verify
      Signature sigEngine = getSignature(IaikProvider.ALG_SIGNATURE_RAWRSA,
                                            2, verificationKey);
      sigEngine.update(signatureBlock);
      result = sigEngine.verify(signature);

    } else {
      // set the default rsassa-pss params
      AlgorithmID signAlgId = signatureAlgorithm;
      // only modify signature algorithmID
      if (simpleAlgName.equals("RSASSA-PSS")) {
        if(signatureAlgorithm.getParameter() == null) {
          AlgorithmParameters pssParams = createPssParameters(digestAlgorithm);
          // we don't know if the given Signature AlgorithmID is shared
          // so working on a clone should be safer
          signAlgId = (AlgorithmID)signatureAlgorithm.clone();
          signAlgId.setAlgorithmParameters(pssParams);
        }
      }
      result = super.verifySignatureFromHash(signAlgId, digestAlgorithm, verificationKey, dataDigest, signature);
    }
    return result;
  }

  /**
   * Unwrap the given secret key (in encrypted representation).
   *
   * @param wrappedKey      the encrypted secret key to unwrap.
   * @param keyEncAlg        the algorithm used for wrapping (including encryption if secretKey is null).
   * @param secretKey        the previously established secret key for required for finishing the unwrapping process.
   *                         This may be <code>null</code>
   * @param algParameter the parameters of the algorithms used for wrapping/unwrapping (if any) given as
   *                         AlgorithmParameters object.
   *                         This may be <code>null</code>.
   * @param keyAlg           the algorithm the unwrapped key is used for.
   * @return The resulting (unwrapped) secret key.
   * @throws InvalidAlgorithmParameterException If the algorithm parameters are invalid.
   * @throws InvalidKeyException                if the key is not the correct length for
   *                                            (decrypting) ciphers, or if the key is null.
   * @throws NoSuchAlgorithmException           if the key encryption algorithm (and optionally mode and padding) is not supported.
   */
  public SecretKey unwrapKey(final byte[] wrappedKey, final AlgorithmID keyEncAlg, final Key secretKey,
          final AlgorithmParameters algParameter, final String keyAlg)
          throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {

    SecretKey result = null;
    // AlgorithmID to encrypt the key encryption key (id-alg-PWRI-KEK)
    // is specified as parameter of the KeyEncryptionAlgorithmID
    Cipher kekEngine = null;
    AlgorithmID kekAlg = null;
    if (keyEncAlg == null) {
      throw new NullPointerException("Cannot wrap key with null key encryption algorithm!");
    }

    String keyEncAlgName = keyEncAlg.getImplementationName();
    if (keyEncAlgName == null || !keyEncAlgName.equalsIgnoreCase(
        "PWRI-KEK")) {
      // alg not handled here
      // super class should take care of it
      result = super.unwrapKey(wrappedKey, keyEncAlg, secretKey, algParameter,
          keyAlg);
    } else {

      // PWRI wrap: to distinguish between existing wrap modes for AES and
      // the new id-alg-PWRI-KEK we have to check the alias directly
      ASN1Object kekAlgAsn1 = keyEncAlg.getParameter();
      if (kekAlgAsn1 == null) {
        throw new InvalidAlgorithmParameterException("Cannot wrap key with PWRI_WRAP! " +
            "Missing kek encryption algorihtmID parameter!");
      }
      AlgorithmParameters kekAlgParams = null;
      // the pwri wrap algorithm used to encrypt the kek
      try {
        kekAlg = new AlgorithmID(kekAlgAsn1);
        // get enc algorithm
        String unwrapEngineName =  getKekEngineName(kekAlg);
        kekAlgParams = getAlgorithmParameters(kekAlg);
        // the engine is initialized later
        kekEngine = getCipher(unwrapEngineName, CipherEngine.CIPHER_NONE, (Key) null, (AlgorithmParameters) null);
      } catch (CodingException e) {
        throw new InvalidAlgorithmParameterException("Invalid parameter encoding: " + e.getMessage());
      } catch (NoSuchAlgorithmException e) {
        throw new NoSuchAlgorithmException("No implementation available for kek encryption algorithm "
                + kekAlg.getAlgorithm().getName() + ". " + e.getMessage());
      }
      byte[] encryptedData = null;
      byte[] updateBlock = null;
      int blockSize = kekEngine.getBlockSize();

      int wrappedKeyLength = wrappedKey.length;
      updateBlock = new byte[blockSize];

      // at least two blocks are required
      if (wrappedKeyLength < 2*blockSize) {
        throw new InvalidKeyException("Wrapped key too short!");
      }

      // 2. separate the received key into two parts
      System.arraycopy(wrappedKey, wrappedKeyLength - 2 * blockSize, updateBlock, 0, blockSize);

      try {
        // 3. Unwrap the last CMS block with key encryption key
        kekEngine.init(Cipher.DECRYPT_MODE, secretKey,
                                  setIv(kekAlgParams, updateBlock));
        byte[] decryptedLastBlock = kekEngine.doFinal(wrappedKey, wrappedKeyLength - blockSize, blockSize);

        // 4. unwrap the remaing block structur
        // set the temporary result (previously decrypted block) as IV
        kekEngine.init(Cipher.DECRYPT_MODE, secretKey,
                                  setIv(kekAlgParams, decryptedLastBlock));

        // The decrypted last block is then the IV for all remaining blocks, recovering the output
        // of the first pass.
        byte[] decryptedBlocks = kekEngine.doFinal(wrappedKey, 0, wrappedKeyLength - blockSize);

        // finished: now prepare the data for the kek decryption
        encryptedData = new byte[decryptedBlocks.length + decryptedLastBlock.length];

        System.arraycopy(decryptedBlocks, 0, encryptedData, 0, decryptedBlocks.length);
        System.arraycopy(decryptedLastBlock, 0, encryptedData, decryptedBlocks.length, decryptedLastBlock.length);

        // clean up
        CryptoUtils.zeroBlock(decryptedBlocks);
        CryptoUtils.zeroBlock(decryptedLastBlock);

        // now decrypt with CMS IV
        kekEngine.init(Cipher.DECRYPT_MODE, secretKey, kekAlgParams);
        byte[] decryptedData = kekEngine.doFinal(encryptedData);
        CryptoUtils.zeroBlock(encryptedData);
        encryptedData = decryptedData;

      } catch (BadPaddingException e) {
       throw new InvalidKeyException("Cannot unwrap key: " + e.toString());
      } catch (IllegalBlockSizeException e) {
       throw new InvalidKeyException("Cannot unwrap key: " + e.toString());
      } catch (InvalidParameterSpecException e) {
       throw new InvalidAlgorithmParameterException("Cannot set iv for kek algorithm "
                                + kekAlg.getAlgorithm().getName());
      }

      // encrypted data contains original key length
      // RFC3211 2.3.3.1
      int cekDataLength = encryptedData[0] & 0xFF;
      // check if length of the data is as expected
      if(cekDataLength > (encryptedData.length - 4)) {
        throw new InvalidKeyException("Key Unwrap error: one byte cek len count (" +
                                                  cekDataLength + ") to great!");
      }
      // check icv
      byte[] checkValue = new byte[3];
      // check the integrity check value (ICV)
      CryptoUtils.xorBlock(KEY_CHECK_MASK, 0, encryptedData, 1, checkValue, 0, 3);
      // check if icv is correct
      if (!CryptoUtils.equalsBlock(checkValue, 0, encryptedData, 4, 3)) {
        throw new InvalidKeyException("Key Unwrap error: invalid key check value!");
      }

      byte[] keyData = new byte[cekDataLength];

      System.arraycopy(encryptedData, 4, keyData, 0, cekDataLength);
      // create the new CEK key
      SecretKeySpec retKey = new SecretKeySpec(keyData, keyAlg);
      // we created a clone above -> so delete key data
      CryptoUtils.zeroBlock(keyData);
      // clean up temp data
      CryptoUtils.zeroBlock(encryptedData);
      CryptoUtils.zeroBlock(checkValue);
      result = retKey;
    }
    return result;
  }

  /**
   * Mask used to build the key check value (complement of the first three key bytes).
   */
  private static byte[] KEY_CHECK_MASK = new byte[]{(byte)0xFF,(byte)0xFF,(byte)0xFF};

  /**
   * Disable version check of this IAIK CMS Provider instance against the IAIK JCE.
   */
  public static void turnOffIAIKProviderVersionCheck() {
    versionCheckEnabled = false;
  }

  /**
   * Builds a parameter specification from the given algorithm parameters using the
   * given initialization vector. For CAST128/CAST5, RC2 and RC5 the remaining parameters
   * are taken over from the given algorithm parameters, otherwise an IvParameterSpec is created.
   *
   * @param algParams the algorithm parameters of block (or streaming) cipher.
   * @param iv a supplied init vector
   * @return AlgorithmParameterSpec the AlgorithmParameterSpec of the initialized Cipher
   * @throws InvalidParameterSpecException if the parameter specification cannot be obtained
   */
  public AlgorithmParameterSpec setIv(final AlgorithmParameters algParams, final byte[] iv)
      throws InvalidParameterSpecException {

    AlgorithmParameterSpec paramSpec = null;
    // clone iv
    byte[] tmpIV = iv.clone();
    // try to get algorithm parameter spec
    if(algParams != null) {
      String algorithm = algParams.getAlgorithm().toUpperCase();
      if(algorithm.equals("CAST128") || algorithm.equals("CAST5")) {

        // keep the key length
        CAST128ParameterSpec castParams =
            (CAST128ParameterSpec) algParams.getParameterSpec(cast128SpecClass != null?cast128SpecClass : (cast128SpecClass = SecurityProvider.loadClass("iaik.security.cipher.CAST128ParameterSpec")));
        if(castParams != null) {
          paramSpec = new CAST128ParameterSpec(castParams.getKeyLength(), tmpIV);
        }

      } else if (algorithm.equals("RC2")) {

        // get the effective key bits
        RC2ParameterSpec rc2Params =
            (RC2ParameterSpec) algParams.getParameterSpec(rc2SpecClass != null?rc2SpecClass : (rc2SpecClass = SecurityProvider.loadClass("javax.crypto.spec.RC2ParameterSpec")));
        // if we have Paramsspec
        if(rc2Params != null) {
          // create the RC2ParameterSpec
          paramSpec = new RC2ParameterSpec(rc2Params.getEffectiveKeyBits(), tmpIV);
        }

      } else if (algorithm.equals("RC5")) {

        // keep version, rounds and word size
        RC5ParameterSpec rc5Params =
            (RC5ParameterSpec) algParams.getParameterSpec(rc5SpecClass != null?rc5SpecClass : (rc5SpecClass = SecurityProvider.loadClass("javax.crypto.spec.RC5ParameterSpec")));
        if(rc5Params != null) {
          paramSpec = new RC5ParameterSpec(rc5Params.getVersion(), rc5Params.getRounds(),
                                                rc5Params.getWordSize(), tmpIV);
        }

      } else {
        paramSpec = new IvParameterSpec(tmpIV);
      }
    }

    // Covers no parameters at all, and a known algorithm whose parameters gave no spec; a plain IV
    // spec is used then.
    if(paramSpec == null) {
      paramSpec = new IvParameterSpec(tmpIV);
    }
    // return the spec
    return paramSpec;
  }

  /**
   * Returns the secure random of this provider; if none has been set,
   * the IAIK SecRandom default is used.
   */
  public SecureRandom getSecureRandom() {
    // A secure random is set on first use and reused from then on.
    if( super.secureRandom == null ) {
      setSecureRandom(SecRandom.getDefault());
    }
    return super.secureRandom;
  }

  /**
   * Returns a Key instance that holds a PBEKey specified by the given algorithm
   * ID.
   *
   * @param pw the password in char array form
   * @param algorithmID the algorithm implementation, mode and padding specification.
   * @return the PBEKey with the specified pw and algorithm id
   * @throws InvalidKeySpecException in case the pw cannot be used with the key spec
   * @throws NoSuchAlgorithmException if no implementation for the key algorithm is available.
   */
  public Key getPBEKey (final char [] pw, final AlgorithmID algorithmID)
      throws InvalidKeySpecException, NoSuchAlgorithmException {
    // PBE with MD5 and DES uses a plain password key; the two PKCS#12-style PBEs below need the
    // BMP-encoded form.
    if(algorithmID.equals(AlgorithmID.pbeWithMD5AndDES_CBC)) {
      return new PBEKey(pw);
    }
    // these PBEs use a BMP encoded password key
    else if (algorithmID.equals(AlgorithmID.pbeWithSHAAnd3_KeyTripleDES_CBC) ||
      algorithmID.equals(AlgorithmID.pbeWithSHAAnd40BitRC2_CBC)) {
      return new PBEKeyBMP(pw);
    }
    // all other fall back to default
    return super.getPBEKey(pw, algorithmID);
  }

  /**
   * Determine the name of the encryption engine used inside the pwri-kek.
   *
   * @param keyEncAlg the kek encryption algorithm id.
   * @return the name of the required encryption engine
   * @throws NoSuchAlgorithmException in case no transformation was found.
   */
  private static String getKekEngineName(final AlgorithmID keyEncAlg)
    throws NoSuchAlgorithmException {
    String kekEngineName =  keyEncAlg.getImplementationName();
    if (kekEngineName == null) {
      throw new NoSuchAlgorithmException();
    }
    // check if there are modes given
    if (kekEngineName.indexOf("/") == -1) {
      throw new NoSuchAlgorithmException("Cannot get kek encryption engine without mode/padding specification.");
    }
    // padding must be NoPadding!
    if (!kekEngineName.toUpperCase().endsWith("NOPADDING")) {
      StringTokenizer algTokens = new StringTokenizer(kekEngineName, "/");
      String alg = algTokens.nextToken();
      String mode = "";
      if (algTokens.hasMoreTokens()) {
        mode =  algTokens.nextToken();
      }
      // now build new engine spec
      kekEngineName = alg + "/" + mode + "/" + "NoPadding";
    }
    return kekEngineName;
  }

  /**
   * Extract the algorithm parameters from the given algorithm ID. RSASSA-PSS parameters
   * are handled here, all other cases are passed to the super class.
   *
   * @param algID the algorithm ID.
   * @return the according <code>AlgorithmParameterSpec</code>.
   * @throws InvalidParameterSpecException if building of the algorithm parameters fails.
   */
  public AlgorithmParameterSpec getAlgorithmParameterSpec(final AlgorithmID algID)
    throws InvalidParameterSpecException {
    AlgorithmParameterSpec paramSpec = null;
    // Only PSS with encoded parameters is decoded here; PSS without parameters falls to the
    // superclass.
    if (algID.equals(CMSAlgorithmID.rsassaPss) &&
        algID.getParameter() != null) {
      // now try to get
      try {
        AlgorithmParameters ssaParams = getAlgorithmParameters(algID, "RSASSA-PSS");
        paramSpec = ssaParams.getParameterSpec(rsaPssSpecClass != null ? rsaPssSpecClass : (rsaPssSpecClass =
            SecurityProvider.loadClass("iaik.pkcs.pkcs1.RSAPssParameterSpec")));
      } catch (NoSuchAlgorithmException e) {
        throw new InvalidParameterSpecException(
            "No AlgorithmParameters implementation available for RSASSA-PSS");
      }
    } else {
      paramSpec = super.getAlgorithmParameterSpec(algID);
    }

    return paramSpec;
  }

  /**
   * Build the ephemeral originator's public key (from the given public key) as an ASN.1 object.
   *
   * @param originatorPublicKey the originator's public key.
   * @return the public key as an ASN.1 object.
   * @throws CMSException if encoding the public key fails.
   */
  public ASN1Object getASN1OriginatorPublicKey(final PublicKey originatorPublicKey) throws CMSException {
    ASN1Object originatorPublicKeyASN = null;
    if (originatorPublicKey instanceof ESDHPublicKey) {
      try {
        originatorPublicKeyASN = new SEQUENCE();
        // ESDH algorithm ID
        AlgorithmID dhAlgorithmId = (AlgorithmID)AlgorithmID.esdh.clone();

        originatorPublicKeyASN.addComponent(dhAlgorithmId.toASN1Object(false));
        // the public value Y as INTEGER
        ASN1 pki = new ASN1(new INTEGER(((ESDHPublicKey) originatorPublicKey).getY()));
        // BIT STRING holding the encoded public value
        originatorPublicKeyASN.addComponent(new BIT_STRING(pki.toByteArray()));
      } catch (CodingException e) {
        throw new CMSException(e.toString());
      }
    } else {
      originatorPublicKeyASN = super.getASN1OriginatorPublicKey(originatorPublicKey);
    }

    return originatorPublicKeyASN;
  }

  /**
   * Create a MAC secret key for the given algorithm using the specified size. Mac keys are not created directly therefore we have
   * to find out the length of the keys on our own.
   *
   * @param digestAlgID the MAC algorithm ID.
   * @param keyLength   the key length to use.
   * @return the new secret key for the MAC.
   * @throws NoSuchAlgorithmException if there is no key generator (or the generator does not generate byte keys)
   *                                  for the specified MAC algorithm.
   */
  private SecretKey createMacKey(final AlgorithmID digestAlgID, final int keyLength) throws NoSuchAlgorithmException {
    SecretKey macKey = null;
    // get Mac Key type
    String macName = digestAlgID.getImplementationName();
    int keyLen = keyLength;
    // A non-positive length means none was requested, so a default is taken from the MAC name: 64
    // bytes for hashes with a 64-byte block, 128 for SHA-384 and SHA-512.
    if (keyLen <= 0) {
      // try it yourself for known algs
      String uMacToken = macName.toUpperCase();
      if (uMacToken.equals("HMAC/SHA") || uMacToken.equals("HMAC/SHA1") || uMacToken.equals("HMAC/SHA-1") ||
                    uMacToken.equals("HMMACSHA") || uMacToken.equals("HMMACSHA1") ||
                    uMacToken.equals("HMAC/SHA256") || uMacToken.equals("HMMACSHA256") ||
                    uMacToken.equals("HMAC/SHA224") || uMacToken.equals("HMMACSHA224") ||
                    uMacToken.equals("HMAC/MD5") || uMacToken.equals("HMACMD5") ||
                    uMacToken.equals("HMAC/RIPEMD128") || uMacToken.equals("HMACRIPEMD128") ||
                    uMacToken.equals("HMAC/RIPEMD160") || uMacToken.equals("HMACRIPEMD160")) {
        keyLen = 64;
      }
      else if (uMacToken.equals("HMAC/SHA384") || uMacToken.equals("HMMACSHA384") ||
               uMacToken.equals("HMAC/SHA512") || uMacToken.equals("HMMACSHA512")) {
        keyLen = 128;
      }
    }
    // null falback
    if (keyLen <= 0) {
      // Last resort uses the MAC output length as key length.
      keyLen = Mac.getInstance(macName).getMacLength();
    }
    // see if we have it
    if (keyLen <= 0) {
      throw new NoSuchAlgorithmException("No key generator available for MAC algorithm " + macName);
    }
    // create key
    byte[] keyValue = new byte[keyLen];
    SecureRandom random = getSecureRandom();
    random.nextBytes(keyValue);
    macKey = new SecretKeySpec(keyValue, macName);
    return macKey;
  }

  /**
   * Generate an ephemeral (unauthenticated) key pair for the given key agreement algorithm with compatible domain parameters as
   * the given other party's public key.
   *
   * @param keyAgreementAlgorithmID the key agreement algorithm ID (can be <code>null</code>).
   * @param otherPartyPublicKey     the other party's public key.
   * @return the key pair generated.
   * @throws InvalidAlgorithmParameterException if the parameters contained in the key differ from the parameters generated.
   * @throws InvalidKeyException                if the public key is invalid.
   * @throws NoSuchAlgorithmException           if the algorithm/public key is not supported.
   */
  public KeyPair generateKeyAgreementKeyPair(final AlgorithmID keyAgreementAlgorithmID, final PublicKey otherPartyPublicKey)
      throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
    KeyPair keyAgreementKeyPair = null;
    String keyAlg = otherPartyPublicKey.getAlgorithm();
    if (otherPartyPublicKey instanceof ESDHPublicKey) {
      KeyPairGenerator kpg = null;
      try {
        // A failed lookup is retried below only for SSDH; for any other algorithm it is thrown.
        kpg = getKeyPairGenerator(keyAgreementAlgorithmID);
        if (!keyAlg.equalsIgnoreCase(kpg.getAlgorithm())) {
          throw new InvalidKeyException("Public key of other party does not match do key agreement algorithm!");
        }
      } catch (NoSuchAlgorithmException e2) {
        // it may be the case that esdh keyagreement is requested with
        // ssdh keyagreement alg
        if (keyAgreementAlgorithmID.equals(AlgorithmID.ssdhKeyAgreement)) {
          try {
            kpg = getKeyPairGenerator(AlgorithmID.esdhKeyAgreement);
          } catch (Exception e3) {
            // throw the first exception
            throw e2;
          }
        } else {
          throw e2;
        }
      }
      ((ESDHKeyPairGenerator) kpg).initialize(((ESDHPublicKey) otherPartyPublicKey).getParams(), getSecureRandom());
      keyAgreementKeyPair = kpg.generateKeyPair();
    } else if (otherPartyPublicKey instanceof DHPublicKey) {
      KeyPairGenerator kpg = getKeyPairGenerator(keyAgreementAlgorithmID);
      if (!keyAlg.equalsIgnoreCase(kpg.getAlgorithm())) {
        throw new InvalidKeyException("Public key of other party does not match do key agreement algorithm!");
      }
      ((DHKeyPairGenerator) kpg).initialize(((DHPublicKey)otherPartyPublicKey).getParams(),
              getSecureRandom());
      keyAgreementKeyPair = kpg.generateKeyPair();
    } else {
      // for other key agreement algs
      throw new NoSuchAlgorithmException("No implementation for algorithm " +
         keyAgreementAlgorithmID.getAlgorithm().getName());
    }
    return keyAgreementKeyPair;
  }

  /**
   * Generate a key of the specified algorithm. HMAC keys are created here, all other keys
   * by the super class.
   *
   * @param algorithmID  the key generation algorithm ID.
   * @param keyByteSize The key's byte size.
   * @return the generated SecretKey object.
   * @throws NoSuchAlgorithmException if the algorithm is not supported or if the parameters do not comply with the same.
   */
  public SecretKey generateKey(final AlgorithmID algorithmID, final int keyByteSize)
    throws NoSuchAlgorithmException {
    SecretKey result = null;
    String algName = algorithmID.getImplementationName();
    // A failed HMAC key creation is ignored so the superclass gets a chance at the same algorithm.
    if (algName.toUpperCase().indexOf("HMAC") != -1) {
      try {
        result = createMacKey(algorithmID, keyByteSize);
      } catch (NoSuchAlgorithmException e) {}
    }
    if (result == null) {
      result = super.generateKey(algorithmID, keyByteSize);
    }
    return result;
  }

  /**
   * Derive a key with the given password of the specified key derivation algorithm. This procedure is used to derive
   * the KEK from a password or to derive a key from a shared secret (passed as password material).
   *
   * @param password          The password (used if no params given otherwise this may be <code>null</code>).
   * @param algorithmID       the key derivation algorithm ID with optional parameters.
   * @param algorithmParamSpec a parameter specification specific to the algorithm of the KeyDerivationAlgorithmID
   *                          (may be <code>null</code>).
   * @return the derived key (created by the only valid KeyGenerator of the KDA).
   * @throws InvalidAlgorithmParameterException if the algorithm parameters specification is invalid
   * @throws NoSuchAlgorithmException     if the key derivation algorithm is not supported.
   */
  public Key deriveKey(final char[] password, final AlgorithmID algorithmID,
      final AlgorithmParameterSpec algorithmParamSpec) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {

    Key result = null;
    AlgorithmParameterSpec spec = algorithmParamSpec;
    if (algorithmID == null) {
      throw new NullPointerException("Cannot derive key with null key derivation function!");
    }
    String keyDerivationAlgorithmName = algorithmID.getImplementationName();
    if (keyDerivationAlgorithmName != null && keyDerivationAlgorithmName.equalsIgnoreCase("PBKDF2")) {
      PBEKeyAndParameterSpec passwordKeySpec = null;
      // defaults used if no parameters are given
      int defaultLength = 32;
      int defaultIterations = 1000;
      int defaultSaltLength = 16;
      ASN1Object kdfParams = algorithmID.getParameter();
      if (algorithmParamSpec == null) {
        if (kdfParams != null) {
          try {
            int components = 0;
            int indexOfComponent = 0;
            // try to build from algorithmID
            components = kdfParams.countComponents();
            byte[] pbkdf2Salt = (byte[]) kdfParams.getComponentAt(indexOfComponent++).getValue();
            int iterations = ((BigInteger) kdfParams.getComponentAt(indexOfComponent++).getValue()).intValue();
            int derivedLength = defaultLength;
            // now we can have optional parameters for the length and prf
            if (components > 4) {
              throw new InvalidAlgorithmParameterException(
                "Invalid PBKDF2 parameter encoding: Too many (" + components + ") components. Maximum 4 allowed!");
            }
            while (indexOfComponent < components) {
              ASN1Object tmp =  kdfParams.getComponentAt(indexOfComponent++);

              if (tmp.isA(ASN.INTEGER)) {
                // it must be the Derived Key Length
                derivedLength = ((BigInteger) tmp.getValue()).intValue();
              } else if (tmp.isA(ASN.SEQUENCE)) {
                // it must be a prfAlgorithm ID
                // only HmacSHA1 is accepted
                AlgorithmID prfAlg = new AlgorithmID(tmp);
                ObjectID prfAlgID =  prfAlg.getAlgorithm();
                // Only HMAC with SHA-1 is accepted as PRF; any other PRF identifier is rejected.
                if (prfAlgID.equals(AlgorithmID.hMAC_SHA1.getAlgorithm())
                    || prfAlgID.equals(AlgorithmID.hMAC_SHA1.getAlgorithm())) {
                } else {
                  throw new InvalidAlgorithmParameterException("Prf algorithm "
                                                               + prfAlgID.getName() + " not supported for PBKDF2!");
                }
              }
            }

            // create the password key spec for setup (UTF-8 encoded password)
            passwordKeySpec = new PBEKeyAndParameterSpec(UTF8String.getUTF8EncodingFromCharArray(password),
                pbkdf2Salt, iterations, derivedLength);
          } catch (Exception e) {
            throw new InvalidAlgorithmParameterException("Invalid PBKDF2 parameter encoding: " + e.toString());
          }
        } else {
          try {
            // if there is no parameter we create default params
            byte[] pbkdf2Salt = new byte[defaultSaltLength];
            getSecureRandom().nextBytes(pbkdf2Salt);
            int iterations = defaultIterations;
            int derivedLength = defaultLength;
            // create the password key spec for setup
            passwordKeySpec = new PBEKeyAndParameterSpec(
            UTF8String.getUTF8EncodingFromCharArray(password), pbkdf2Salt, iterations, derivedLength);
          } catch (Exception e) {
            throw new InvalidAlgorithmParameterException("Error encoding password: " +e.toString());
          }
        }
      } else {
        // we have a parameter so we trust in it, here we allow pbeParams as input
        if (spec instanceof PBEKeyAndParameterSpec) {
          passwordKeySpec = (PBEKeyAndParameterSpec) spec;
        } else if (spec instanceof PBEParameterSpec) {
          PBEParameterSpec pbeParams =
              (PBEParameterSpec) spec;
          byte[] pbeSalt = pbeParams.getSalt();
          int pbeIterations = pbeParams.getIterationCount();
          try {
            // UTF-8 encoded password, default derived key length
            passwordKeySpec = new PBEKeyAndParameterSpec(
            UTF8String.getUTF8EncodingFromCharArray(password),
            pbeSalt, pbeIterations, defaultLength);
          } catch (Exception e) {
            throw new InvalidAlgorithmParameterException("Error encoding password: " +e.toString());
          }
        }
      }
        // Given spec parameters, or the defaults made above, are written into an identifier that
        // has none, so the recipient can derive the same key.
        if (kdfParams == null) {
          if (passwordKeySpec != null) {
            // store the parameters in the algorithm ID
            try {
              ASN1Object oidParam = new SEQUENCE();
              // now add our new parameter
              oidParam.addComponent(new OCTET_STRING(passwordKeySpec.getSalt()));
              oidParam.addComponent(new INTEGER(passwordKeySpec.getIterationCount()));
              oidParam.addComponent(new INTEGER(passwordKeySpec.getDerivedKeyLength()));
              algorithmID.setParameter(oidParam);
            } catch (Exception e) {
              throw new InvalidAlgorithmParameterException("Cannot build ASN.1 parameters: " +e.toString());
            }
          }
        }
      // With a parameter spec of another type nothing is built here and the superclass derives the
      // key.
      if (passwordKeySpec != null) {
        // ok now we generate the keygen and use it to generate a key
        result = getKeyGenerator(algorithmID, passwordKeySpec).generateKey();
      }
    }
    // fallback on default case if result is null
    if (result == null) {
      result = super.deriveKey(password, algorithmID, algorithmParamSpec);
    }
    return result;
  }

  /**
   * Decrypt the content encryption key with the given algorithm from the given encrypted data.
   *
   * @param encryptedKey the encrypted content encryption key.
   * @param keyEncAlg    the key encryption algorithm.
   * @param recipientKey the recipient's private key (usually an RSA private key).
   * @param keyAlg       the algorithm, the decrypted content encryption key is used for.
   * @return the decrypted content encryption key.
   * @throws BadPaddingException      if the padding bytes are corrupted.
   * @throws NoSuchPaddingException   if no padding is used by the algorithm.
   * @throws InvalidKeyException      if the private key is invalid.
   * @throws NoSuchAlgorithmException if the algorithm is not supported.
   */
  public SecretKey decryptKey(final byte[] encryptedKey, final AlgorithmID keyEncAlg,
          final PrivateKey recipientKey, final String keyAlg) throws BadPaddingException, NoSuchPaddingException,
          InvalidKeyException, NoSuchAlgorithmException {

    SecretKey decryptedKey = null;

    // plain RSA is decrypted with the IAIK JCE cipher
    if (keyEncAlg.getImplementationName() == "RSA") {
      byte[] decryptedKeyBytes;
      try {
        // explicitly use JCE
        Cipher rsaEngine = getCipher("RSA/ECB/PKCS1Padding/Decrypt", Cipher.DECRYPT_MODE,
                                          recipientKey, (AlgorithmParameters) null);
        decryptedKeyBytes = rsaEngine.doFinal(encryptedKey);
      } catch (InvalidAlgorithmParameterException e) {
        throw new InvalidKeyException("Invalid parameters: " + e.getMessage());
      } catch (IllegalBlockSizeException e) {
        throw new InvalidKeyException("Illegal block size: " + e.getMessage());

      }
      decryptedKey = new iaik.security.cipher.SecretKey(decryptedKeyBytes, keyAlg);
    } else {
      decryptedKey = super.decryptKey(encryptedKey, keyEncAlg, recipientKey, keyAlg);
    }
    return decryptedKey;
  }

  /**
   * Derives the shared symmetric key from the given parameters.
   *
   * @param keyEncAlgorithmID the key encryption algorithm identifier with optional parameters.
   * @param recipientKey      the recipient's private key.
   * @param originatorKey     the originator's public key.
   * @param keyEncryptionKeyAlgorithmID
   *                          the key encryption algorithm ID.
   * @param kekKeySize        the KEK's size.
   * @param kekUkm            the KEK's user keying material.
   * @param kekAlgorithm      the algorithm, the key encryption key is used for.
   * @return the derived secret key.
   * @throws InvalidAlgorithmParameterException if the algorithm parameters are invalid.
   * @throws InvalidKeyException                if at least one of the given keys is invalid.
   * @throws NoSuchAlgorithmException           if the key agreement algorithm is not supported.
   */
  public SecretKey createSharedKeyEncryptionKey(final AlgorithmID keyEncAlgorithmID, final PrivateKey recipientKey,
                 final PublicKey originatorKey, final AlgorithmID keyEncryptionKeyAlgorithmID, final int kekKeySize,
                 final byte[] kekUkm, final String kekAlgorithm)
      throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
    SecretKey secretKey = null;
    if ((keyEncAlgorithmID.equals(AlgorithmID.esdhKeyAgreement) ||
            keyEncAlgorithmID.equals(AlgorithmID.ssdhKeyAgreement))) {
      ESDHKEKParameterSpec paramSpec = new ESDHKEKParameterSpec(keyEncryptionKeyAlgorithmID.getAlgorithm(), kekKeySize);
      paramSpec.setPartyAInfo(kekUkm);
      KeyAgreement ka = null;
      // SSDH runs as ESDH with the same parameters; parameters the agreement fills in are copied
      // back to the caller's identifier.
      if (keyEncAlgorithmID.equals(AlgorithmID.ssdhKeyAgreement)){
        // SSDH is done with an ESDH key agreement algorithm ID carrying the same parameters
        AlgorithmID wrapEsdhAlgID =  (AlgorithmID) AlgorithmID.esdhKeyAgreement.clone();
        wrapEsdhAlgID.setParameter(keyEncAlgorithmID.getParameter());
        ka = getKeyAgreement(wrapEsdhAlgID, recipientKey, paramSpec);
        if ( wrapEsdhAlgID.getParameter() != null) {
          keyEncAlgorithmID.setParameter(wrapEsdhAlgID.getParameter());
        }
      } else {
      ka = getKeyAgreement(keyEncAlgorithmID, recipientKey, paramSpec);
      }
      ka.doPhase(originatorKey, true);

      secretKey = ka.generateSecret(kekAlgorithm);
    } else {
      throw new NoSuchAlgorithmException("Key Agreement method " + keyEncAlgorithmID.getAlgorithm().getName()
              + " not supported!");
    }
    return secretKey;
  }

  /**
   * Create the parameters to use for sigantures, if needed.
   *
   * @param hashAlg the hash algorithm which was used for the operation.
   * @return the AlgorithmParameters compatible with the hash.
   * @throws NoSuchAlgorithmException if no implementation is availabel.
   */
  private static AlgorithmParameters createPssParameters(final AlgorithmID hashAlg)
    throws NoSuchAlgorithmException {
    RSAPssParameterSpec pssParamsSpec;
    AlgorithmParameters pssParam = null;
    // create the default parameters
    if (hashAlg == null) {
      // use the standard parameters
      pssParamsSpec = new RSAPssParameterSpec();
    } else {
      // get the hash length and reference the MGF1 parameter spec
      AlgorithmID mgf1SpecId = (AlgorithmID) AlgorithmID.mgf1.clone();
      // set the hash alg
      mgf1SpecId.setParameter(hashAlg.toASN1Object());
      int defaultHashLength = Util.getDigestLength(hashAlg);
      // SHA1 length as default
      if (defaultHashLength == 0) {
        defaultHashLength = 20;
      }
      // now create the specification
      pssParamsSpec =  new RSAPssParameterSpec(hashAlg, mgf1SpecId, defaultHashLength);
      // set the engine for the 'provider'
      MessageDigest hashEngine =  hashAlg.getMessageDigestInstance("IAIK");

      // set the engine explicit
      pssParamsSpec.setHashEngine(hashEngine);
      // set the default MGF
      // Create mgf1 engine ...
      MaskGenerationAlgorithm mgf1 = mgf1SpecId.getMaskGenerationAlgorithmInstance("IAIK");
      // create mgf1 hash engine for mgf1 paramter
      MGF1ParameterSpec mgf1Spec = new MGF1ParameterSpec(hashAlg);
      mgf1Spec.setHashEngine(hashEngine);
      try {
        mgf1.setParameters(mgf1Spec);
      } catch (InvalidAlgorithmParameterException e) {
        throw new NoSuchAlgorithmException("Cannot init PSS params: " +e.toString());
      }
      pssParamsSpec.setMGFEngine(mgf1);
    }
    // create AlgorithmParameters for use with signature
    try {
      pssParam = AlgorithmParameters.getInstance("RSASSA-PSS", "IAIK");
      // init the parameters
      pssParam.init(pssParamsSpec);

    } catch (NoSuchProviderException e) {
      throw new NoSuchAlgorithmException("RSA-PSS implementation of provider IAIK not available!");
    } catch (InvalidParameterSpecException e) {
      throw new NoSuchAlgorithmException("Cannot init PSS params: " +e.toString());
    }

    return pssParam;
  }

  /**
   * Checks, if two CMS communication parties use the same domain parameters for the given key agreement algorithm, that was derived
   * from the given algorithm ID. If incompatibility is found, an <code>InvalidParameterException</code> is
   * thrown. For ESDH keys the domain parameters are only compared if both keys have them.
   *
   * @param ownPrivateKey    the own private key.
   * @param otherPartyPublicKey the other party's public key.
   * @throws InvalidParameterException if at least on of the domain parameters does not comply.
   */
  public void checkDomainParameters(final PrivateKey ownPrivateKey, final PublicKey otherPartyPublicKey)
    throws InvalidParameterException {
    String ownKeyAlg = ownPrivateKey.getAlgorithm();
    // ESDH Key check
    if (ownKeyAlg.equalsIgnoreCase("ESDH")) {
      // Any key named ESDH is cast to the ESDH classes; another key class with that name fails
      // with a ClassCastException.
      ESDHParameterSpec ownDomainParameters = ((ESDHPrivateKey) ownPrivateKey).getParams();
      ESDHParameterSpec otherPartyDomainParameters = ((ESDHPublicKey) otherPartyPublicKey).getParams();
      // ESDH keys without domain parameters are accepted; only two sets that both exist must be
      // equal.
      if (ownDomainParameters != null && otherPartyDomainParameters != null) {
        if (!ownDomainParameters.equals(otherPartyDomainParameters)) {
          throw new InvalidParameterException("Different domain parameters for ESDH!");
        }
      }
    } else {
      // otherwise default behaviour
      super.checkDomainParameters(ownPrivateKey, otherPartyPublicKey);
    }
  }

  /**
   * Calculate the signature over the DER-encoded signed attributes.
   *
   * @param signatureAlgorithm  the signature algorithm, e.g. SHA1withRSA.
   * @param digestAlgorithm  the digest used for signing, e.g. SHA1.
   * @param signingKey the signing key.
   * @param signedAttributes the DER encoding of the SET of signed attributes.
   * @return the generated signature.
   * @throws SignatureException if signature encoding/decoding problems occure or
   *                                          if the signature algorithm is not supported.
   * @throws InvalidKeyException      if the given key is invalid.
   * @throws NoSuchAlgorithmException if the signature algorithm is not supported.
   */
  public byte[] calculateSignatureFromSignedAttributes(final AlgorithmID signatureAlgorithm, final AlgorithmID digestAlgorithm,
                  final PrivateKey signingKey, final byte[] signedAttributes)
       throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {

    // set the default rsassa-pss params
    if (signatureAlgorithm.equals(CMSAlgorithmID.rsassaPss)) {
      if (signatureAlgorithm.getParameter() == null) {
        AlgorithmParameters pssParams = createPssParameters(digestAlgorithm);
        // Unlike verification, the caller's identifier gets the PSS parameters itself, so they end
        // up in the encoded signer info.
        signatureAlgorithm.setAlgorithmParameters(pssParams);
      }
    }
    return super.calculateSignatureFromSignedAttributes(signatureAlgorithm, digestAlgorithm,
                                                           signingKey, signedAttributes);
  }

  /**
   * Calculate the digital signatue over the given digest.
   *
   * @param signatureAlgorithm         the the signature algorithm, e.g. SHA1withRSA
   * @param digestAlgorithm        the digest algorithm, e.g. SHA1
   * @param signingKey   the signing key.
   * @param dataDigest              the digest of the data.
   * @return the signature value.
   * @throws SignatureException if signature encoding/decoding problems occured or if
   *                            the signature algorithm is not supported.
   * @throws InvalidKeyException if the given key is invalid.
   * @throws NoSuchAlgorithmException if the signature algorithm is not supported.
   */
  public byte[] calculateSignatureFromHash(final AlgorithmID signatureAlgorithm,
    final AlgorithmID digestAlgorithm,
    final PrivateKey signingKey, final byte []dataDigest)
       throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {
    byte[] result = null;

    // Here we distinguish between plain RSA and other signature algorithms
    String simpleAlgName = signatureAlgorithm.getImplementationName();
    if (simpleAlgName == "RSA" || simpleAlgName.endsWith("/RSA")) {
      // prepare the digest as described in PKCS#1
      DigestInfo digestInfo = new DigestInfo(digestAlgorithm, dataDigest);
      byte[] signatureBlock = digestInfo.toByteArray();
      // mode 1: sign
      Signature sigEngine = getSignature(IaikProvider.ALG_SIGNATURE_RAWRSA, 1, signingKey);
      sigEngine.update(signatureBlock);
      result = sigEngine.sign();
    } else {
      // set the default rsassa-pss params
      if (simpleAlgName.equals("RSASSA-PSS")) {
        if (signatureAlgorithm.getParameter() == null) {
          AlgorithmParameters pssParams = createPssParameters(digestAlgorithm);
          signatureAlgorithm.setAlgorithmParameters(pssParams);
        }
      }
      result = super.calculateSignatureFromHash(signatureAlgorithm, digestAlgorithm, signingKey, dataDigest);
    }

    return result;
  }

  /**
   * Creates an instance of IaikProvider.
   */
  public IaikProvider() {
    super(PROVIDER_NAME);
    // try to add the provider to the installed ones
    if (Security.getProvider(PROVIDER_NAME) == null) {
      // The IAIK JCE provider is registered only if no provider of that name is present yet.
      IAIK.addAsJDK14Provider(false);
    }

    Provider jceProv = Security.getProvider(PROVIDER_NAME);
    // Without the IAIK JCE provider nothing here works, so construction fails.
    if (jceProv == null) {
      String errMsg = "Could not add IAIK provider!";
      System.err.println(errMsg);
      // we cannot recover -> stop execution
      throw new RuntimeException(errMsg);
    }
    // check version
    if (versionCheckEnabled) {
      jceVersion = jceProv.getVersion();
      // while setting up check the provider version
      if (jceVersion < (JCE_VERSION - 0.0001)) {
        System.err.println();

        System.err.println("WARNING: This version of IAIK-CMS should only be used with IAIK JCE");
        System.err.println("WARNING: version " + JCE_VERSION + " and later! You are using IAIK JCE "
                            + jceVersion + ".");
        System.err.println();
      }
    }
  }

}
