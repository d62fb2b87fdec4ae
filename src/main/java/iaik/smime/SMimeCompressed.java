package iaik.smime;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.CompressedDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
* This class implements the CompressedDataStream for S/MIME
* CompressedData encoded messages.
*/

class SMimeCompressed  extends CompressedDataStream {


  public void writeTo(OutputStream os, int bufSize) throws IOException {
    // The buffer size is stored in a field of the superclass before encoding.
    blockSize = bufSize;
    try {
      // Encodes the whole ASN.1 structure in one step.
      DerCoder.encodeTo(toASN1Object(), os);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }
  
  /**
  * Writes this S/MIME CMS stream to the given OutputStream.
  * @param os The OutputStream to write to.
  * @exception IOException on output error.
  */
  public void writeTo(OutputStream os) throws IOException {
    writeTo(os, 2048);
  }

 /**
  * Gets this CompressedDataStream as an ASN1Object.
  * @return The ASN1Object.
  */
  public ASN1Object toASN1Object(int bufSize) throws CMSException {
    blockSize = bufSize;
    // A negative buffer size falls back to 2048.
    if (blockSize < 0) {
      blockSize = 2048;
    }

    SEQUENCE compressedData = new SEQUENCE(true);

    compressedData.addComponent(getContentType());
    // The content is wrapped in an indefinite-length [0] tag so it can be encoded while being
    // streamed.
    CON_SPEC contentInfo = new CON_SPEC(0, super.toASN1Object(blockSize));
    contentInfo.setIndefiniteLength(true);

    compressedData.addComponent(contentInfo);

    return compressedData;
   }

/**
  * Sets the algorithm used for compression.
  * @param algorithm The AlgorithmID used.
  */
  void setAlgorithm(AlgorithmID algorithm) {
    // Stores a clone, so later changes to the caller's AlgorithmID do not affect this object.
    compressionAlgorithm = (AlgorithmID)algorithm.clone();
  }
 
   /** 
  * Creates a SMimeCompressed from a given InputStream.
  * @param in The InputStream to read from.
  * @exception CMSParsingException on input error.
  */
  SMimeCompressed(InputStream in)
    throws CMSParsingException, IOException {
    super(in);
  }

  /** 
  * Creates an empty SMimeCompressed object.
  */
  SMimeCompressed() {
    super();
    // New objects default to the CMS data content type.
    encapContentType = ObjectID.cms_data;
  }

}
