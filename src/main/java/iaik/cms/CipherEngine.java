package iaik.cms;

import iaik.asn1.structures.AlgorithmID;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * This interface defines the methods to be implemented by security provider classes for symmetric
 * ciphers.
 *
 */
public interface CipherEngine {
    
  /**
   * Specifies that the Cipher should be initialized for encryption mode.
   */
  public static final int CIPHER_ENCRYPT = 1;
    
  /**
   * Specifies that the Cipher should be initialized for decryption mode.
   */
  public static final int CIPHER_DECRYPT = 2;

  /**
   * Specifies that the Cipher should be initialized for wrap mode.
   */
  public static final int CIPHER_WRAP = 3;

  /**
   * Specifies that the Cipher should be initialized for unwrap mode.
   */
  public static final int CIPHER_UNWRAP = 4;


  /**
   * Specifies that the Cipher should not be initialized for any mode yet. If this mode is
   * specified, the initCipher method must be called again for initialization.
   */
  public static final int CIPHER_NONE = 0;

  /**
   * Sets the SecurityProvider to be used by this CipherEngine to query
   * algorithms.
   * 
   * @param p the SecurityProvider to be used.
   */
  public void setSecurityProvider(SecurityProvider p);

  /**
   * Init this CipherEngine.
   *
   * @param algID the algorithm identifier of the algorithm.
   * @param mode one of CIPHER_ENCRYPT, CIPHER_DECRYPT, CIPHER_WRAP, CIPHER_UNWRAP.
   * @param key key used to initialize this CipherEngine.
   * @param spec algorithm parameter spec used to initialize this CipherEngine.
   * @throws InvalidAlgorithmParameterException if the parameters are invalid.
   * @throws InvalidKeyException if the key is invalid.
   * @throws NoSuchAlgorithmException if the algorithm is not supported.
   */
  void initCipher(AlgorithmID algID, int mode, Key key, AlgorithmParameterSpec spec)
    throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException;

  /**
   * Init this CipherEngine.
   *
   * @param algID the algorithm identifier of the algorithm.
   * @param mode one of CIPHER_ENCRYPT, CIPHER_DECRYPT, CIPHER_WRAP, CIPHER_UNWRAP.
   * @param key key used to initialize this CipherEngine.
   * @param algParams algorithm parameters used to initialize this CipherEngine.
   * @throws InvalidAlgorithmParameterException if the parameters are invalid.
   * @throws InvalidKeyException if the key is invalid.
   * @throws NoSuchAlgorithmException if the algorithm is not supported.
   */
  void initCipher(AlgorithmID algID, int mode, Key key, AlgorithmParameters algParams)
    throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException;


  /**
   * Returns the parameters used in this CipherEngine.
   *
   * @return AlgorithmParameters
   */
  AlgorithmParameters getParameters();
}
