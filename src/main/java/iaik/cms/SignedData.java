package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import java.security.NoSuchAlgorithmException;
import iaik.utils.InternalErrorException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

/**
 * Non-streaming SignedData that keeps the whole content in memory as a byte array, so digests and
 * signatures can be computed directly from it.
 */
public class SignedData extends iaik.cms.SignedDataStream implements Content
{

  
  public String toString(boolean verbose)
  {   
    StringBuffer buffer = new StringBuffer();
      
    buffer.append("Version: " + version + "\n");
    // digest algorithm identifiers
    AlgorithmID[] digestAlgorithmIds = digests.getAlgorithms();
    if (digestAlgorithmIds.length > 0) {
      buffer.append("DigestAlgorithms: "); 
      for (int i = 0; i < digestAlgorithmIds.length; i++)
        buffer.append(digestAlgorithmIds[i].getName() + ",");
      buffer.setLength(buffer.length() - 1);  // remove the last ","
      buffer.append("\n");  
    }
      
    // content info
    buffer.append("EncapsulatedContentInfo: {\n");
    if ((contentInfo != null) )       
      Utils.printIndented(contentInfo.toString(verbose), true, buffer);
     
    buffer.append("\n}\n");
     
    // set of certificates
    if ((certificateSet != null) && (!certificateSet.isEmpty()))
      buffer.append(certificateSet.toString());  
    
    // set of crls
    if ((revocationInfoChoices != null) && (!revocationInfoChoices.isEmpty()))
      buffer.append(revocationInfoChoices.toString());
      
    //signerInfos
    int count = 1;
    buffer.append("SignerInfos: " + signerInfos.size() + "\n");
    if (verbose) {
      Enumeration infos = signerInfos.elements();
      while(infos.hasMoreElements()) {
        buffer.append("SignerInfo " + count +": {\n");
        Utils.printIndented(((SignerInfo)infos.nextElement()).toString(true), true, buffer);
        buffer.append("\n}\n");
        count++;
      }
    }
  
     return buffer.toString();
    
  }  
  
 
  protected ASN1Object toASN1Object(int blockSize) throws CMSException
  {


    // A negative block size means the instance default is used, and the constructors set that
    // default to -1. With no positive block size, the top-level sequence is written with definite
    // length.
    if (blockSize < 0)
      blockSize = this.blockSize;  
      
    // mode 1: implicit content
    if ((mode == IMPLICIT) && (content != null)) {
      // The encapsulated content is rebuilt on every encoding. In mode 1 with content present, the
      // content is embedded in the structure.
      contentInfo = new EncapsulatedContentInfo(content, contentType);
      contentInfo.setBlockSize(blockSize);         
    } else {      
      // In mode 2, or when no content is available, only the content type is written and the
      // content travels separately.
      contentInfo = new EncapsulatedContentInfo(contentType);      
    } // if explicit mode  

    // create the top level sequence
    SEQUENCE sequence = new SEQUENCE(blockSize > 0);

    try {
      // add version
      sequence.addComponent(new INTEGER(version));
      
      // add set of ,algorithm Ids
      sequence.addComponent(ASN.createSetOf(digests.getAlgorithms()));      
      
      // add content info
      sequence.addComponent(contentInfo.toASN1Object());      

       // add the certificate set, if present and not empty
      if ((certificateSet != null) && (!certificateSet.isEmpty()))
        sequence.addComponent(new CON_SPEC(0, certificateSet.toASN1Object(), true));
      
      // add the crl set, if present and not empty
      if ((revocationInfoChoices != null) && (!revocationInfoChoices.isEmpty()))
        sequence.addComponent(new CON_SPEC(1, revocationInfoChoices.toASN1Object(), true)); 
       
      // add the set of signerinfos
      sequence.addComponent(ASN.createSetOf(signerInfos));     
      
    } catch (CodingException ex) {    
      // The cause is reduced to its string form, so the CodingException itself is not chained.
      throw new CMSException(ex.toString());     
    }
     
    return sequence;  
    

  }
    
  private void updateDigests() throws NoSuchAlgorithmException
  {      
    // This overwrites the digest stored for every registered algorithm. It throws if the content
    // is null, if an algorithm is unknown, or if it fails.
    digests.computeDigests(content, true);
  }


  public void setInputStream(InputStream in)
  {
    // The superclass must store the stream first, because the copy below reads the inherited
    // inputStream field rather than the parameter.
    super.setInputStream(in);
    
    // With a null stream, the content held earlier is left unchanged.
    if (in == null)
      return;
      
    try {
     
      // The stream is read fully into memory, so getInputStream can later hand out fresh readers
      // over the same bytes.
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      Utils.copyStream(inputStream, bout, null);
      content = bout.toByteArray();        
      
    } catch (Exception ex) {
      throw new InternalErrorException("Error reading from stream!", ex);
    }      
    
  }
  
  
  public void setContent(byte[] content)
  {       
    this.content = content;
    try {
      // Digest errors are swallowed here, so a failure leaves the old digest values in place
      // without any signal to the caller.
      digests.computeDigests(content, true);
    } catch (Exception ex) {}
  }
  
  
  /**
   * Get the InputStream associated with this content.
   *
   * @return the InputStream associated with this content, or null
   * if no content available.
   */
  public InputStream getInputStream()
  {
    if (content == null)
      return null;      
    else
      return new ByteArrayInputStream(content);
  }


  /**
   * The encoding uses the default block size, so a definite-length encoding is produced unless a
   * positive block size was set.
   */
  public byte[] getEncoded() throws CMSException
  {
    try {
    
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DerCoder.encodeTo(toASN1Object(), bout);
      return bout.toByteArray();
    
    } catch (IOException ex) {
      throw new CMSException(ex.getMessage());
    }
    
  }
  
  
  /**
   * Return the content of this signed data. 
   *
   * @return The content of this signed data object, or null if no
   * content is available.
   */
  public byte[] getContent()
  {
    return content;  
  }
  
  

 
 /**
  * Decodes a SignedData object from the given input stream.
  *
  * @param in The input stream containing the SignedData object.
  *
  * @exception CMSParsingException If the input stream does not start with 
  *  a SignedData object.
  *
  * @exception IOException If some IO error occurs reading from the stream. 
  */
  public void decode(InputStream in) throws CMSParsingException, IOException 
  {
    
    if (!(in instanceof DerInputStream))
      in = new DerInputStream(in);
      
    DerInputStream signedDataInput = ((DerInputStream)in).readSequence();
    // Tag 0x06 is an OBJECT IDENTIFIER. It means the input is wrapped in a ContentInfo, so the
    // type is checked and the [0] explicit wrapper is stripped. Otherwise the stream is taken to
    // start directly at the SignedData fields.
    if (signedDataInput.nextTag() == 0x06) {
      if (!signedDataInput.readObjectID().equals(ObjectID.cms_signedData))
        throw new CMSParsingException("Content type not SignedData!");
      derInput = signedDataInput.readContextSpecific().readSequence(); 
    } else {
      derInput = signedDataInput;
    }
    
    // Version must be read before the digest-algorithm set, because the fields are consumed
    // strictly in encoding order.
    version = derInput.readInteger().intValue();
    
    try {
      // Only the algorithm identifiers are parsed here. Their digests are filled in later, once
      // the content is known.
      // parse set of digest algorithm identifiers
      digests.addAlgorithms(
        (AlgorithmID[])ASN.parseSequenceOf(DerCoder.decode(derInput), 
          algorithmIdClass != null ? algorithmIdClass : (algorithmIdClass = loadClass("iaik.asn1.structures.AlgorithmID"))
        )
      );
    
    } catch (CodingException ex) {
      throw new IOException("Error parsing digest algorithms!");
    }  

    
    // parse content
    contentInfo = new EncapsulatedContentInfo(derInput);
    contentType = contentInfo.getContentType();
    
    // Detached content means there is nothing to digest yet, so decoding ends here. The digests
    // must be supplied or computed through setContent or setInputStream before verification.
    if (!contentInfo.hasContent()) {
      // mode 2: explicit content
      mode = EXPLICIT;
      notifyEOF();    
      return;           
    }
      
    content = contentInfo.getContent();  
    try {
      // The digests are computed from the embedded content so that each SignerInfo can be checked
      // against them.
      updateDigests();
    } catch (NoSuchAlgorithmException ex) {
      throw new CMSParsingException(ex.getMessage());    
    }
    
    // finished streaming
    notifyEOF();
        
  }
 
  
  public void decode(ASN1Object asn1Object) throws CMSParsingException
  {

    try {            
      // The object is re-encoded to DER and parsed by the stream decoder, so both inputs share a
      // single parsing path.
      decode(new ByteArrayInputStream(DerCoder.encode(asn1Object)));
    } catch (IOException ex) {     
      throw new CMSParsingException(ex.getMessage());
    }

  }  

    /**
   * Add the given SignerInfo to the SignedData. 
   *
   * @param signerInfo The SignerInfo to add.
   * @exception NoSuchAlgorithmException If the digest algorithm is not
   *  supported or the signature value cannot be computed.
   */
  public void addSignerInfo(SignerInfo signerInfo) throws NoSuchAlgorithmException
  {
   
    // do some bookkeeping
    signerInfo.setDigestProvider(this);
    // A signer without its own provider inherits this object's provider, which may itself be null.
    if (signerInfo.getSecurityProvider() == null)
      signerInfo.setSecurityProvider(securityProvider);
    
    AlgorithmID digestAlgorithmId = signerInfo.getDigestAlgorithm();
    // Each digest algorithm is registered only once. Signers that share an algorithm also share
    // its digest.
    if (!digests.hasEntry(digestAlgorithmId)){
      // The hash is computed now only if the content is present and the signer is not yet signed.
      // A pre-signed signer, or one without content, registers the algorithm without a digest.
      if ((content != null) && (signerInfo.getSignatureValue() == null)) {   
        SecurityProvider sProvider = securityProvider;
        // When no provider is set on this object, the global default provider is used.
        if (sProvider == null)
          sProvider = SecurityProvider.getSecurityProvider();
        byte[] digest = sProvider.getHash(digestAlgorithmId, content);    
        
        digests.addDigest(digestAlgorithmId, digest);        
      } else {
        digests.addAlgorithm(digestAlgorithmId, false);        
      }
    }    
      
    // the signature can only be computed if the content is available
    if (content != null) {
      // Signing happens on add. Signers added before any content is set stay unsigned.
      try {
        // update the signature value
        signerInfo.calculateSignature();
      } catch (CMSException ex) {
        // The CMSException is rethrown as the declared exception type, keeping only its text.
        throw new NoSuchAlgorithmException("Error computing signature value: " + ex.toString());
      }
    }

    signerInfos.addElement(signerInfo);
    
    // check if version has to be enlarged
    if ((version < 3) && (signerInfo.getVersion() == 3))
      version = 3;
           
  }
  
  
 
  /**
   * Creates a new SignedData object using the given content and a list
   * of digest algorithm identifiers.
   *
   * @param content The content to sign.
   * @param digestAlgorithmIds A list of the digest algorithm identifiers.
   * @param securityProvider The security provider to use. 
   *
   * @exception NoSuchAlgorithmException If one of the digest algorithms is not
   * supported by the security provider.
   */
  public SignedData(byte[] content, AlgorithmID[] digestAlgorithmIds, SecurityProvider securityProvider) 
    throws NoSuchAlgorithmException
  {
    this();
    this.securityProvider = securityProvider;
    this.content = content;
    // explicit content
    mode = EXPLICIT;
    contentType = ObjectID.cms_data;
    digests.addAlgorithms(digestAlgorithmIds);      
    // All listed digests are computed at once, so a null content or an unsupported algorithm fails
    // the construction.
    updateDigests();      
                    
  }
  
  
 
  /**
   * Creates a new SignedData object using the given content and a list
   * of digest algorithm identifiers.
   *
   * @param content The content to sign.
   * @param digestAlgorithmIds A list of the digest algorithm identifiers.
   *
   * @exception NoSuchAlgorithmException If one of the digest algorithms is 
   * not supported by the security provider.
   */
  public SignedData(byte[] content, AlgorithmID[] digestAlgorithmIds) 
    throws NoSuchAlgorithmException
  {
    this(content, digestAlgorithmIds, null); 

  }
  
 

  /**
   * Creates a new SignedData object of the given mode using the given content
   * and content type.
   *
   * @param content The content to sign.
   * @param contentType The content type.
   * @param mode The mode, i.e. implicit (1) or explicit (2)
   *
   */
  public SignedData(byte[] content, ObjectID contentType, int mode) 
  {
    this();
    // Only 1 (implicit) and 2 (explicit) are accepted.
    if ((mode != IMPLICIT) && (mode != EXPLICIT))
      throw new IllegalArgumentException("Illegal mode specification: " + mode + "! Expected "
       + IMPLICIT + " (implicit) or " + EXPLICIT + " (explicit)");
      
    this.content = content;
    this.mode = mode;
    this.contentType = contentType;
    
    // Content types other than id-data require version 3. A null contentType throws a
    // NullPointerException.
    if (!(contentType.equals(ObjectID.cms_data)))
      version = 3;

  }

  /**
   * Creates a new SignedData object of the given mode using the given content
   * (and content type "id-data").
   *
   * @param content The content to sign.
   * @param mode The mode, i.e. implicit (1) or explicit (2)
   */
  public SignedData(byte[] content, int mode) 
  {
    this();
    if ((mode != IMPLICIT) && (mode != EXPLICIT))
      throw new IllegalArgumentException("Illegal mode specification: " + mode + "! Expected "
       + IMPLICIT + " (implicit) or " + EXPLICIT + " (explicit)");
      
    this.content = content;
    this.mode = mode;
    this.contentType = ObjectID.cms_data;
  }


/**
  * Creates a SignerData object for decoding from the given input stream.
  *
   * @param in The input stream containing the SignedData object.
   * @param securityProvider The security provider to use.
   *
   * @exception CMSParsingException If the input stream does not start with 
   *  a SignedData object.
   * @exception IOException If some IO error occurs reading from the stream. 
   */
  public SignedData(InputStream in, SecurityProvider securityProvider) 
      throws IOException, CMSParsingException  {
    this();
    this.securityProvider = securityProvider;
    decode(in);
  }

/**
   * Creates a SignerData object for decoding from the given input stream.
   *
   * @param in The input stream containing the SignedData object.
   *
   * @exception CMSParsingException If the input stream does not start with 
   *  a SignedData object.
   *
   * @exception IOException If some IO error occurs reading from the 
   *stream. 
   */
  public SignedData(InputStream in) throws IOException, CMSParsingException {
    this(in, null);  
  }


  /**
   * Constructs a SignedData object from an ASN1Object representation of a
   * SignedData object.
   *
   * @param asn1Object The ASN1Object representing the signed data content.
   * @param securityProvider The security provider to use.
   * @exception CMSParsingException If the ASN1Object has not the correct structure of a
   *  a signed data content.
   *
   */
  public SignedData(ASN1Object asn1Object, SecurityProvider securityProvider)
    throws CMSParsingException
  {
    this();
    this.securityProvider = securityProvider;
    decode(asn1Object);
  }


  /**
   * Constructs a SignedData object from an ASN1Object representation of a 
   * SignedData object.
   *
   * @param asn1Object The ASN1Object representing the signed data content.
   * 
   * @exception CMSParsingException If the ASN1Object has not the correct structure of a
   *  a signed data content.
   *  
   */
  public SignedData(ASN1Object asn1Object) throws CMSParsingException
  {
    this(asn1Object, null);  
  }
  
  /**
   * Constructor to be used for inheritance.
   *
   * @param contentType The object identifier of the content type.
   */
  public SignedData(ObjectID contentType)
  {
    super(contentType);
    // -1 selects definite-length encoding by default.
    blockSize = -1;
  }
  
    
  /**
   * Empty constructor to be used internally.
   */
  protected SignedData()
  {
    blockSize = -1;    
  }
  
  
  /**
  * Holds the content to sign or the content to verify.
  */
  byte[] content;
  
  private EncapsulatedContentInfo contentInfo;

}
