package iaik.smime.ess.utils;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.cms.SignerInfo;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import iaik.smime.SignedContent;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.ESSSecurityLabel;
import iaik.smime.ess.EquivalentLabels;
import iaik.smime.ess.MLExpansionHistory;
import iaik.smime.ess.ReceiptRequest;
import iaik.utils.CryptoUtils;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Helper class encapsulating several useful static methods.
 *
 */

public class ESSUtil {
  
  /**
   * The value is fixed once, when the class is initialised.
   */
  private static boolean debug = DebugCMS.getDebugMode() && ESSUtil.debug;

  /**
   * Parses the given address string. I.e. gives all characters without
   * comments enclosed between '&lt;' and '&gt;'.
   * 
   * @param address
   *            the address string
   * @return the parsed address or "" if no such exists
   * @throws NullPointerException
   *             if address string is null
   */
  public static String parseAddress(String address) {
    // A null address is rejected up front rather than failing inside indexOf.
    if (address == null) {
      throw new NullPointerException("Cannot parse null address!");
    }
    // With no '<', start is -1, so the substring begins at index 0. Example: "name <abc>" gives
    // start 5 and end 9, so the result is "abc". Plain "abc" is returned whole.
    int start = address.indexOf('<');
    int end = address.indexOf('>');

    if (end == -1) {
      // no closing bracket: take everything up to the end of the string
      end = address.length();
    }
    // Only the first '<' and the first '>' are used. Any text after the first '>' is dropped.
    return address.substring(start + 1, end);
  }

  /**
   * Extracts all SignerInfo objects of a collection containing the specified
   * attribute.
   * 
   * @param signerInfos
   *            the collection containing the SignerInfo objects
   * @param attributeOID
   *            the Object Identifier identifying the attribute
   * @param equalOccurences
   *            If true SignerInfos containing the specified attribute are
   *            discarded if the signed attributes do not all contain a value
   *            equals to the first found occurence of the specified attribute.
   * @param required
   *            If true SignerInfos not containing the specified attribute are
   *            discarded if some SignerInfo containing a values equal to the
   *            first found occurence of the specified attribute.
   * @return the requested SignerInfos. If no such SignerInfo can be found the
   *         array is empty.
   * @throws ESSException
   *             if conditions requested by equalOccurences or required are
   *             violated
   * @throws CodingException
   *             if the attribute value could not be decoded
   */
  public static SignerInfo[] getSignerInfosWithAttribute(
      SignerInfo[] signerInfos, ObjectID attributeOID, boolean equalOccurences,
      boolean required) throws ESSException, CodingException {
    // This method works in two passes. The first pass finds the first SignerInfo carrying the
    // attribute and takes its value as the reference. The second pass scans the remaining ones. An
    // empty array gives an empty result with no exception.
    Vector selectedInfos = new Vector();
    AttributeValue matchingValue = null;
    Attribute attribute;
    int i = 0;
    // When this loop ends, i is either the index of the first match or signerInfos.length if
    // nothing matched. The checks below depend on that.
    for (; i < signerInfos.length; i++) {
      attribute = signerInfos[i].getSignedAttribute(attributeOID);
      if (attribute != null) {
        matchingValue = attribute.getAttributeValue();
        selectedInfos.addElement(signerInfos[i]);
        break;
      }
    }

    // i > 0 means the first SignerInfo lacks the attribute. With both flags set, every SignerInfo
    // must carry it, so this already fails. Example: with infos [no, yes], i is 1 and the method
    // throws. With only equalOccurences set, the result would be [yes].
    if (equalOccurences && required && i > 0) {
      throw new ESSException(attributeOID.getName()
          + " attribute not included in all SignerInfos as required!");
    }

    // Skips the SignerInfo already selected. If nothing matched, i moves past the end and the
    // second loop never runs, so the null matchingValue is never dereferenced.
    i++;
    for (; i < signerInfos.length; i++) {
      attribute = signerInfos[i].getSignedAttribute(attributeOID);
      if (attribute != null) {
        // Values are compared with AttributeValue.equals against the first occurrence, not against
        // each other. Selection order follows the input order.
        if (equalOccurences
            && !matchingValue.equals(attribute.getAttributeValue())) {
          throw new ESSException("SignerInfos contain different "
              + attributeOID.getName() + " attributes!");
        }
        selectedInfos.addElement(signerInfos[i]);
      }
      else {
        // The required flag has an effect here only together with equalOccurences. On its own it
        // neither throws nor filters.
        if (equalOccurences && required) {
          throw new ESSException(attributeOID.getName()
              + " attribute not included in all SignerInfos as required!");
        }
      }
    }

    SignerInfo[] signerInfoArray = new SignerInfo[selectedInfos.size()];
    selectedInfos.copyInto(signerInfoArray);

    return signerInfoArray;
  }

  /**
   * Extracts all SignerInfo objects of a collection containing the specified
   * attribute.
   * 
   * @param signerInfos
   *            the collection containing the SignerInfo objects
   * @param attributeOID
   *            the Object Identifier identifying the attribute
   * @param equalOccurences
   *            If true SignerInfos containing the specified attribute are
   *            discarded if the signed attributes do not all contain a value
   *            equals to the first found occurence of the specified attribute.
   * @return the requested SignerInfos. If no such SignerInfo can be found the
   *         array is empty.
   * @throws ESSException
   *             if conditions requested by equalOccurences are violated
   * @throws CodingException
   *             if the attribute value could not be decoded
   */
  public static SignerInfo[] getSignerInfosWithAttribute(
      SignerInfo[] signerInfos, ObjectID attributeOID, boolean equalOccurences)
      throws ESSException, CodingException {
    // Delegates with required set to false, so SignerInfos lacking the attribute are skipped
    // rather than rejected.
    return getSignerInfosWithAttribute(signerInfos, attributeOID,
        equalOccurences, false);
  }

  /**
   * Extracts all SignerInfo objects of a collection containing the specified
   * attribute.
   * 
   * @param signedContent
   *            the SignedContent.
   * @param attributeOID
   *            the Object Identifier identifying the attribute
   * @param equalOccurences
   *            If true SignerInfos containing the specified attribute are
   *            discarded if the signed attributes do not all contain a value
   *            equals to the first found occurence of the specified attribute.
   * @param required
   *            If true SignerInfos not containing the specified attribute are
   *            discarded if some SignerInfo containing a values equal to the
   *            first found occurence of the specified attribute.
   * @return the requested SignerInfos. If no such SignerInfo can be found the
   *         array is empty.
   * @throws ESSException
   *             if conditions requested by equalOccurences are violated
   * @throws CodingException
   *             if the attribute value could not be decoded
   */
  public static SignerInfo[] getSignerInfosWithAttribute(
      SignedContent signedContent, ObjectID attributeOID,
      boolean equalOccurences, boolean required) throws ESSException,
      CodingException {
    return getSignerInfosWithAttribute(signedContent.getSignerInfos(),
        attributeOID, equalOccurences, required);
  }

  /**
   * Extracts all SignerInfo objects of the given SignedContent containing the
   * specified attribute.
   * 
   * @param signedContent
   *            the SignedContent.
   * @param attributeOID
   *            the Object Identifier identifying the attribute
   * @param equalOccurences
   *            If true SignerInfos containing the specified attribute are
   *            discarded if the signed attributes do not all contain a value
   *            equals to the first found occurence of the specified attribute.
   * @return the requested SignerInfos. If no such SignerInfo can be found the
   *         array is empty.
   * @throws ESSException
   *             if conditions requested by equalOccurences are violated
   * @throws CodingException
   *             if the attribute value could not be decoded
   */
  public static SignerInfo[] getSignerInfosWithAttribute(
      SignedContent signedContent, ObjectID attributeOID, boolean equalOccurences)
      throws ESSException, CodingException {
    return getSignerInfosWithAttribute(signedContent.getSignerInfos(),
        attributeOID, equalOccurences);
  }

  /**
   * Returns the ReceiptRequest of the given SignerInfos. The ReceiptRequest is
   * extracted from the signedAttributes of the SignerInfo containing one. It is
   * assumed that all SignerInfos containing this attribute contain also
   * equivalent values.
   * 
   * @param signerInfos
   *            the SignerInfos containing the ReceiptRequest
   * @return the ReceiptRequest or null if no such is present
   * @throws ESSException
   *             if the conditions specified by the equalOccurences parameter
   *             are not satisfied.
   * @throws CodingException
   *             if the receipt request value could not be decoded.
   */
  public static ReceiptRequest getReceiptRequest(SignerInfo[] signerInfos)
      throws ESSException, CodingException {
    // equalOccurences is true and required is false. SignerInfos without a receipt request are
    // tolerated, but all that carry one must hold equal values, or ESSException is thrown.
    return (ReceiptRequest) getAttributeValue(signerInfos, ReceiptRequest.oid,
        true, false);
  }

  /**
   * Returns the ReceiptRequest of the given SignerInfos. The ReceiptRequest is
   * extracted from the signedAttributes of the SignerInfo containing one. It is
   * assumed that all SignerInfos containing this attribute contain also
   * equivalent values.
   * 
   * @param signedContent
   *            the SignedContent containing the ReceiptRequest
   * @return the ReceiptRequest or null if no such is present
   * @throws ESSException
   *             if the conditions specified by the equalOccurences parameter
   *             are not satisfied.
   * @throws CodingException
   *             if the receipt request value could not be decoded.
   */
  public static ReceiptRequest getReceiptRequest(SignedContent signedContent)
      throws ESSException, CodingException {
    return getReceiptRequest(signedContent.getSignerInfos());
  }

  /**
   * Creates a String array containing all mail addresses from the given general
   * names array. I.e. this method scans through all generalNames objects of the
   * given array and for each general name present of type rfc822Name
   * (<code>GeneralName.rfc822Name</code>) the address is added to the
   * resulting String array.
   * 
   * @param generalNames
   *            the array containing the GeneralNames objects
   * @return the String array containing the mail addresses. If no mail address
   *         could be found the array is empty.
   */
  public static String[] getMailAddresses(GeneralNames[] generalNames) {
    // A null array yields an empty result rather than null. Addresses keep the order of the arrays
    // and of the names inside each GeneralNames.
    Vector addresses = new Vector();

    if (generalNames != null) {
      for (int i = 0; i < generalNames.length; i++) {
        Enumeration names = generalNames[i].getNames();

        while (names.hasMoreElements()) {
          GeneralName name = (GeneralName) names.nextElement();
          // Only rfc822Name entries are collected. Other name types are skipped silently, and
          // duplicates are kept.
          if (name.getType() == GeneralName.rfc822Name) {
            addresses.addElement(name.getName());
          }
        }
      }
    }

    String[] addressesString = new String[addresses.size()];
    addresses.copyInto(addressesString);

    return addressesString;
  }

  /**
   * Creates a String array containing all mail addresses from the given general
   * names objects. I.e. this method scans through all GeneralName objects of
   * the given GeneralNames object and for each general name present of type
   * rfc822Name (<code>GeneralName.rfc822Name</code>) the address is added to
   * the resulting String array.
   * 
   * @param generalNames
   *            GeneralNames objects
   * @return the String array containing the mail addresses. If no mail address
   *         could be found the array is empty.
   */
  public static String[] getMailAddresses(GeneralNames generalNames) {
    // A null argument yields an empty array. Duplicate rfc822 names are kept in encounter order.
    Vector addresses = new Vector();

    if (generalNames != null) {
      Enumeration names = generalNames.getNames();

      while (names.hasMoreElements()) {
        GeneralName name = (GeneralName) names.nextElement();
        if (name.getType() == GeneralName.rfc822Name) {
          addresses.addElement(name.getName());
        }
      }
    }

    String[] addressesString = new String[addresses.size()];
    addresses.copyInto(addressesString);

    return addressesString;
  }

  /**
   * Returns the MLExpansionHistory of the given SignerInfos. The
   * MLExpansionHistory is extracted from the signedAttributes of the SignerInfo
   * containing one. It is assumed that all SignerInfos containing this
   * attribute contain also equivalent values.
   * 
   * @param signerInfos
   *            the SignerInfos containing the MLExpansionHistory
   * @return the MLExpansionHistory or null if no such is present
   * @throws ESSException
   *             if the conditions specified by the equalOccurences parameter
   *             are not satisfied.
   * @throws CodingException
   *             if the mlExpansionHistory value could not be decoded.
   */
  public static MLExpansionHistory getMLExpansionHistory(
      SignerInfo[] signerInfos) throws ESSException, CodingException {
    // Same flags as for the receipt request: the attribute is optional per SignerInfo, but its
    // occurrences must be equal.
    return (MLExpansionHistory) getAttributeValue(signerInfos,
        MLExpansionHistory.oid, true, false);
  }

  /**
   * Returns the MLExpansionHistory of the given SignedContent. The
   * MLExpansionHistory is extracted from the signedAttributes of the SignerInfo
   * containing one. It is assumed that all SignerInfos containing this
   * attribute contain also equivalent values.
   * 
   * @param signedContent
   *            the SignedContent containing the MLExpansionHistory
   * @return the MLExpansionHistory or null if no such is present
   * @throws ESSException
   *             if the conditions specified by the equalOccurences parameter
   *             are not satisfied.
   * @throws CodingException
   *             if the mlExpansionHistory value could not be decoded.
   */
  public static MLExpansionHistory getMLExpansionHistory(
      SignedContent signedContent) throws ESSException, CodingException {
    return getMLExpansionHistory(signedContent.getSignerInfos());
  }

  /**
   * Gets the first SignerInfo containing the specified attribute.
   * 
   * @param signerInfos
   *            the SignerInfos
   * @param attributeOID
   *            the attribute Object Identifier
   * @return the first SignerInfo containing the attribute or <code>null</code>
   *         if no such SignerInfo is present.
   */
  public static SignerInfo getFirstSignerInfoWithAttribute(
      SignerInfo[] signerInfos, ObjectID attributeOID) throws CodingException {
    Attribute attribute;
    SignerInfo matchingSignerInfo = null;

    // Returns on the first match in array order, without checking whether later SignerInfos carry
    // a different value.
    for (int i = 0; i < signerInfos.length; i++) {
      attribute = signerInfos[i].getSignedAttribute(attributeOID);
      if (attribute != null) {
        matchingSignerInfo = signerInfos[i];
        break;
      }
    }

    return matchingSignerInfo;
  }

  /**
   * Gets the first SignerInfo of the SignedContent containing the specified
   * attribute.
   * 
   * @param signedContent
   *            the SignedContent
   * @param attributeOID
   *            the attribute Object Identifier
   * @return the first SignerInfo containing the attribute or <code>null</code>
   *         if no such SignerInfo is present.
   */
  public static SignerInfo getFirstSignerInfoWithAttribute(
      SignedContent signedContent, ObjectID attributeOID) throws CodingException {
    return getFirstSignerInfoWithAttribute(signedContent.getSignerInfos(),
        attributeOID);
  }

  /**
   * Extracts the ess-equivalent-labels attribute from the given SignerInfos. It
   * is assumed that all SignerInfos contain the same equivalent labels
   * attribute (otherwise an exception is thrown).
   * 
   * @param signerInfos
   *            the SignerInfos containing the already decoded
   *            ess-equivalent-labels attributes.
   * @return the extracted EquivalentLabels object or null if no such is present
   * @throws ESSException
   *             if SignerInfos do not contain equivalent equivalent-labels
   *             attributes
   * @throws CodingException
   *             if the equivalent- labels value could not be decoded
   */
  public static EquivalentLabels getEquivalentLabels(SignerInfo[] signerInfos)
      throws ESSException, CodingException {
    // Both flags are true, so every SignerInfo must carry an equal equivalent-labels attribute.
    // One lacking it, including the first, raises ESSException.
    return (EquivalentLabels) getAttributeValue(signerInfos,
        EquivalentLabels.oid, true, true);
  }

  /**
   * Extracts the ess-equivalent-labels attribute from the given
   * SignedContents. It is assumed that all SignerInfos contain the same
   * equivalent labels attribute (otherwise an exception is thrown).
   * 
   * @param signedContent
   *            the SignedContent containing the already decoded
   *            ess-equivalent-labels attributes.
   * @return the extracted EquivalentLabels object or null if no such is present
   * @throws ESSException
   *             if SignerInfos do not contain equivalent equivalent-labels
   *             attributes
   * @throws CodingException
   *             if the equivalent- labels value could not be decoded
   */
  public static EquivalentLabels getEquivalentLabels(
      SignedContent signedContent) throws ESSException, CodingException {
    return getEquivalentLabels(signedContent.getSignerInfos());
  }

  /**
   * Extracts the ess-security-label attribute from the given SignerInfos. It is
   * assumed that all SignerInfos contain the same security label attribute.
   * Otherwise an exception is thrown.
   * 
   * @param signerInfos
   *            the SignerInfos containing the already decoded ess-security-
   *            label attributes.
   * @return the extracted ESSSecurityLabel object or null if no such is present
   * @throws ESSException
   *             if SignerInfos do not contain equivalent ess-security-label
   *             attributes
   * @throws CodingException
   *             if the ess-security-value could not be decoded
   */
  public static ESSSecurityLabel getESSSecurityLabel(SignerInfo[] signerInfos)
      throws ESSException, CodingException {
    // Both flags are true: the security label must appear, with an equal value, in every
    // SignerInfo. Otherwise ESSException is thrown.
    return (ESSSecurityLabel) getAttributeValue(signerInfos,
        ESSSecurityLabel.oid, true, true);
  }

  /**
   * Extracts the ess-security-label attribute from the given SignedContent. It
   * is assumed that all SignerInfos contain the same security label attribute.
   * Otherwise an exception is thrown.
   * 
   * @param signedContent
   *            the SignedContent containing the already decoded ess-security-
   *            label attributes.
   * @return the extracted ESSSecurityLabel object or null if no such is present
   * @throws ESSException
   *             if SignerInfos do not contain equivalent ess-security-label
   *             attributes
   * @throws CodingException
   *             if the ess-security-value could not be decoded
   */
  public static ESSSecurityLabel getESSSecurityLabel(
      SignedContent signedContent) throws ESSException, CodingException {
    return getESSSecurityLabel(signedContent.getSignerInfos());
  }

  /**
   * Gets the specified attribute contained in a collection of signer infos.
   * 
   * @param signerInfos
   *            the collection containing the SignerInfo objects
   * @param attributeOID
   *            the Object Identifier identifying the attribute
   * @param equalOccurences
   *            if true it is checked whether the attributes that can be found
   *            are all equal
   * @param required
   *            if true an exception is thrown if the attribute is not present
   *            in all SignerInfos
   */
  public static AttributeValue getAttributeValue(SignerInfo[] signerInfos,
      ObjectID attributeOID, boolean equalOccurences, boolean required)
      throws ESSException, CodingException {
    // Unlike getSignerInfosWithAttribute, this method only returns the first value found. The
    // SignerInfos are not collected.
    AttributeValue matchingValue = null;
    Attribute attribute;
    int i = 0;
    for (; i < signerInfos.length; i++) {
      attribute = signerInfos[i].getSignedAttribute(attributeOID);
      if (attribute != null) {
        matchingValue = attribute.getAttributeValue();
        break;
      }
    }

    // With equalOccurences false, the remaining SignerInfos are never inspected, and required is
    // ignored entirely.
    if (equalOccurences) {
      // i > 0 means the first SignerInfo lacked the attribute, which fails the required check
      // before any values are compared.
      if (required && i > 0) {
        throw new ESSException(attributeOID.getName()
            + " attribute not included in all SignerInfos as required!");
      }
      // The pre-increment skips the SignerInfo whose value was taken. If none matched, i is
      // already at the end, so matchingValue is never dereferenced while null.
      for (i++; i < signerInfos.length; i++) {
        attribute = signerInfos[i].getSignedAttribute(attributeOID);
        if (attribute == null) {
          if (required) {
            throw new ESSException(attributeOID.getName()
                + " attribute not included in all SignerInfos as required!");
          }
        }
        else {
          // Each later value must equal the first occurrence. The first mismatch aborts the whole
          // lookup.
          if (!matchingValue.equals(attribute.getAttributeValue())) {
            throw new ESSException("SignerInfos contain different "
                + attributeOID.getName() + " attributes!");
          }
        }
      }
    }
    return matchingValue;
  }

  /**
   * Extracts the specified attribute contained in the signed attributes of the
   * given SignerInfo collection. If equalOccurences is <code>true</code> it is
   * assumed that all SignerInfos contain the same security label attribute.
   * Otherwise an exception is thrown.
   * 
   * @param signerInfos
   *            the SignerInfos containing the attributes.
   * @param attributeOID
   *            the oid identifying the attribute
   * @param equalOccurences
   *            if true it is checked whether the attributes that can be found
   *            are all equal
   * @return the extracted attribute value object or null if no such is present
   * @throws ESSException
   *             if SignerInfos do not contain equivalent ess-security-label
   *             attributes
   * @throws CodingException
   *             if the ess-security-value could not be decoded
   */
  public static AttributeValue getAttributeValue(SignerInfo[] signerInfos,
      ObjectID attributeOID, boolean equalOccurences) throws ESSException,
      CodingException {
    // Equivalent to calling with required false: SignerInfos without the attribute are accepted.
    return getAttributeValue(signerInfos, attributeOID, equalOccurences, false);
  }

  /**
   * Extracts the specified attribute contained in the signed attributes of the
   * SignerInfo objects present in the given SignedContent. If
   * equalOccurences is <code>true</code> it is assumed that all SignerInfos
   * contain the same security label attribute. Otherwise an exception is
   * thrown.
   * 
   * @param signedContent
   *            the SignedContent containing the SignerInfos
   * @param attributeOID
   *            the oid identifying the attribute
   * @param equalOccurences
   *            if true it is checked whether the attributes that can be found
   *            are all equal
   * @param required
   *            if true an exception is thrown if the attribute is not present
   *            in all SignerInfos
   * @return the extracted attribute value object or null if no such is present
   * @throws ESSException
   *             if SignerInfos do not contain equivalent ess-security-label
   *             attributes
   * @throws CodingException
   *             if the ess-security-value could not be decoded
   */
  public static AttributeValue getAttributeValue(SignedContent signedContent,
      ObjectID attributeOID, boolean equalOccurences, boolean required)
      throws ESSException, CodingException {
    return getAttributeValue(signedContent.getSignerInfos(), attributeOID,
        equalOccurences, required);
  }

  /**
   * Extracts the specified attribute contained in the signed attributes of the
   * SignerInfo objects present in the given SignedContent. If
   * equalOccurences is <code>true</code> it is assumed that all SignerInfos
   * contain the same security label attribute. Otherwise an exception is
   * thrown.
   * 
   * @param signedContent
   *            the SignedContent containing the SignerInfos
   * @param attributeOID
   *            the oid identifying the attribute
   * @param equalOccurences
   *            if true it is checked whether the attributes that can be found
   *            are all equal
   * @return the extracted attribute value object or null if no such is present
   * @throws ESSException
   *             if SignerInfos do not contain equivalent ess-security-label
   *             attributes
   * @throws CodingException
   *             if the ess-security-value could not be decoded
   */
  public static AttributeValue getAttributeValue(SignedContent signedContent,
      ObjectID attributeOID, boolean equalOccurences) throws ESSException,
      CodingException {
    return getAttributeValue(signedContent.getSignerInfos(), attributeOID,
        equalOccurences, false);
  }

  /**
   * Creates a GeneralNames object containing the specified address as rfc822
   * mail address (<code>GeneralName.rfc822Name</code>)
   * 
   * @param address
   *            the address for the created GeneralNames object
   * @return the created GeneralNames object containing the address
   */
  public static GeneralNames createGeneralNames(String address) {
    // The result holds exactly one rfc822Name built from the parsed address.
    return new GeneralNames(createGeneralName(address));
  }

  /**
   * Creates a GeneralName object containing the specified address as rfc822
   * mail address (<code>GeneralName.rfc822Name</code>)
   * 
   * @param address
   *            the address for the created GeneralNames object
   * @return the created GeneralName object containing the address
   */
  public static GeneralName createGeneralName(String address) {
    // Only the part between '<' and '>' is stored. A display name or trailing text is not kept. A
    // null address throws NullPointerException from parseAddress.
    return new GeneralName(GeneralName.rfc822Name, parseAddress(address));
  }

  /**
   * Converts a given key to another provider.
   * 
   * @param key
   *            the key to convert.
   * @param provider
   *            the target provider.
   * @return the converted key.
   * @throws NoSuchAlgorithmException
   *             if no security object can be obtained for the given algorithm.
   * @throws NoSuchProviderException
   *             if the specified provider is not registered.
   * @throws InvalidKeyException
   *             if the given key cannot be converted to the algorithm and
   *             provider of this factory.
   */
  public static Key convertKey(Key key, String provider)
      throws NoSuchAlgorithmException, NoSuchProviderException,
      InvalidKeyException {
    // Secret keys are checked first because they need a SecretKeyFactory. All other keys go
    // through KeyFactory. In both cases the factory is chosen by the key's own algorithm name.
    if (key instanceof SecretKey) {
      SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(key
          .getAlgorithm(), provider);
      return secretKeyFactory.translateKey((SecretKey) key);
    }

    KeyFactory keyFactory = KeyFactory.getInstance(key.getAlgorithm(),
        provider);
    return keyFactory.translateKey(key);
  }

  /**
   * Translates a certificate chain to certificates of the given provider.
   * 
   * @param chain
   *            the certificate chain to translate.
   * @param provider
   *            the provider of the X.509 certificate factory to use.
   * @return the translated certificate chain.
   * @throws NoSuchProviderException
   *             if the specified provider is not registered.
   * @throws CertificateException
   *             if the certificates cannot be converted.
   */
  public static java.security.cert.X509Certificate[] convertCertificateChain(
      java.security.cert.Certificate[] chain, String provider)
      throws NoSuchProviderException, CertificateException {
    X509Certificate[] convertedChain = null;

    // A null chain gives null. An empty chain gives an empty array, which differs from the
    // overload without a provider. The factory is created only when there is something to convert.
    if (chain != null) {
      convertedChain = new X509Certificate[chain.length];
      CertificateFactory certFactory = CertificateFactory.getInstance("X.509",
          provider);
      for (int i = 0; i < chain.length; i++) {
        // Each certificate is re-parsed from its encoding by the target provider, so the result is
        // a new object, not the input instance. Order is preserved.
        convertedChain[i] = (X509Certificate) certFactory
            .generateCertificate(new ByteArrayInputStream(chain[i].getEncoded()));
      }
    }

    return convertedChain;
  }

  /**
   * Translates a certificate chain to iaik certificates.
   * 
   * @param chain
   *            the certificate chain to translate.
   * @return the iaik.x509 certificate chain.
   * @throws CertificateException
   *             if the certificates cannot be converted to iaik.x509
   *             certificates.
   */
  public static iaik.x509.X509Certificate[] convertCertificateChain(
      java.security.cert.Certificate[] chain) throws CertificateException {
    iaik.x509.X509Certificate[] iaikx509Chain = null;

    // Both a null chain and an empty chain give null here, not an empty array.
    if ((chain != null) && (chain.length > 0)) {
      iaikx509Chain = new iaik.x509.X509Certificate[chain.length];
      for (int i = 0; i < chain.length; i++) {
        iaikx509Chain[i] = convertCertificate(chain[i]);
      }
    }

    return iaikx509Chain;
  }

  /**
   * Translates a certificate to a certificate of the given provider.
   * 
   * @param cert
   *            the certificate to translate.
   * @param provider
   *            the provider of the X.509 certificate factory to use.
   * @return the translated certificate.
   * @throws NoSuchProviderException
   *             if the specified provider is not registered.
   * @throws CertificateException
   *             if the certificate cannot be converted.
   */
  public static X509Certificate convertCertificate(
      java.security.cert.Certificate cert, String provider)
      throws NoSuchProviderException, CertificateException {
    X509Certificate convertedCert = null;

    // A null certificate gives null without looking up the provider, so an unregistered provider
    // goes unnoticed in that case.
    if (cert != null) {
      CertificateFactory certFactory = CertificateFactory.getInstance("X.509",
          provider);
      convertedCert = (X509Certificate) certFactory
          .generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
    }

    return convertedCert;
  }

  /**
   * Translates a certificate to an iaik certificate.
   * 
   * @param cert
   *            the certificate to translate.
   * @return the iaik certificate.
   * @throws CertificateException
   *             if the certificates cannot be converted to iaik.x509
   *             certificates.
   */
  public static iaik.x509.X509Certificate convertCertificate(
      java.security.cert.Certificate cert) throws CertificateException {
    iaik.x509.X509Certificate iaikx509Certificate = null;

    if (cert != null) {
      // An input that is already of the target type is returned as the same object, not copied.
      // Anything else is rebuilt from its encoding.
      if (cert instanceof iaik.x509.X509Certificate) {
        iaikx509Certificate = (iaik.x509.X509Certificate) cert;
      }
      else {
        iaikx509Certificate = new iaik.x509.X509Certificate(cert.getEncoded());
      }
    }

    return iaikx509Certificate;
  }

  /**
   * Compares the GeneralName's contained in the two GeneralNames.
   * 
   * @param names1
   *            the first GeneralNames.
   * @param names2
   *            the second GeneralNames.
   */
  public static boolean compareGeneralNames(GeneralNames names1,
      GeneralNames names2) {
    // Either argument being null raises NullPointerException. Names are compared pairwise in
    // enumeration order with plain equals, not with compareGeneralName, so the same names in a
    // different order compare unequal, and so do lists of different lengths.
    if ((names1 != null) && (names2 != null)) {
      Enumeration generalNameEnumeration1 = names1.getNames();
      Enumeration generalNameEnumeration2 = names2.getNames();

      Object generalName1;
      Object generalName2;
      boolean isEqual = true;
      // The loop stops at the first unequal pair, leaving the remaining names unread.
      while (isEqual && generalNameEnumeration1.hasMoreElements()) {
        if (generalNameEnumeration2.hasMoreElements()) {
          generalName1 = generalNameEnumeration1.nextElement();
          generalName2 = generalNameEnumeration2.nextElement();
          if (!generalName1.equals(generalName2)) {
            isEqual = false;
          }
        }
        else {
          // names1 and name2 are not equal because names1 contains more than
          // names2
          return false;
        }
      }
      // names2 must not hold more names than names1
      return isEqual && !generalNameEnumeration2.hasMoreElements();
    }
    throw new NullPointerException("Cannot compare null names!");
  }

  /**
   * Compares the two GeneralName's for their content eventually parsing the
   * names according to their type.
   * 
   * @param name1
   *            the first general name.
   * @param name2
   *            the second general name.
   * @return true if both are based on equal names with same type; else false.
   */
  public static boolean compareGeneralName(GeneralName name1, GeneralName name2) {
    if ((name1 != null) && (name2 != null)) {
      // Names of different types are never equal, even if their contents match.
      int type = name1.getType();
      if (type != name2.getType()) {
        return false;
      }

      Object obj1 = name1.getName();
      Object obj2 = name2.getName();
      boolean isEqual;

      switch (type) {
      case GeneralName.rfc822Name:
        // Only the address part inside '<' and '>' counts. Example: "text <abc>" and "abc" both
        // parse to "abc" and compare equal.
        String mailAddress1 = parseAddress((String) obj1);
        String mailAddress2 = parseAddress((String) obj2);
        isEqual = mailAddress1.equals(mailAddress2);
        break;
      case GeneralName.dNSName:
      case GeneralName.directoryName:
      case GeneralName.uniformResourceIdentifier:
      case GeneralName.iPAddress:
      case GeneralName.registeredID:
        // compared by their equals method
        isEqual = obj1.equals(obj2);
        break;
      case GeneralName.otherName:
      case GeneralName.x400Address:
      case GeneralName.ediPartyName:
        // obj1 and obj2 are ASN1Objects
        byte[] encoding1 = DerCoder.encode((ASN1Object) obj1);
        byte[] encoding2 = DerCoder.encode((ASN1Object) obj2);
        isEqual = CryptoUtils.equalsBlock(encoding1, encoding2);
        break;

      default:
        // Any type outside the listed cases is rejected, not treated as unequal.
        throw new IllegalArgumentException("GeneralName: type " + type
            + " not implemented yet!");
      }

      return isEqual;
    }
    // A null argument on either side raises NullPointerException instead of returning false.
    throw new NullPointerException("Cannot compare null names!");
  }

  /**
   * Class has only static methods
   */
  private ESSUtil() {
    // has only static methods
  }

}
