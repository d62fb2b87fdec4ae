package iaik.smime;

import iaik.DebugCMS;
import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSSignatureException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SecurityProvider;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.Utils;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.ESSSecurityLabel;
import iaik.smime.ess.SecurityLabelException;
import iaik.smime.ess.utils.ESSUtil;
import iaik.smime.ess.utils.SecurityLabelHandler;
import iaik.utils.EOFListener;
import iaik.utils.InternalErrorException;
import iaik.utils.LineInputStream;
import iaik.utils.NotifyEOFInputStream;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Enumeration;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

public class SignedContent extends MimeMultipart implements EOFListener, CryptoContent {

  /**
   * SMime type constant for certs-only messages.
   */
  public final static String CERTS_ONLY = "certs-only";

  /**
   * SMime type constant for signed data messages.
   */
  public final static String SIGNED_DATA = "signed-data";

  /**
   * Reader for the input data stream.
   */
  private LineInputStream lineReader;
  private CryptoContent innerContent;
  private Canonicalizer canonicalizer;
  private DataHandler dataHandler;
  private SecurityLabelHandler labelHandler;
  private MimeMessage mimeMessage;
  private SMimeSigned signedData;
  private ContentHeaders contentHeaders;

  private boolean creating = true;
  private boolean dirty;
  private boolean checkSMimeParts;
  private String smimeType;

  private static boolean debug = DebugCMS.getDebugMode() && SignedContent.debug;

  @Override
  protected void updateHeaders() throws MessagingException {
    // here, we do not update the headers, in this case
    // the headers must be set before the content is
    // written to the output stream
  }

  public void setText(String text) throws MessagingException {
    setDataHandler(new DataHandler(text, "text/plain"));
  }

  public void setSecurityLabelHandler(SecurityLabelHandler handler) {
    this.labelHandler = handler;
  }

  public void setHeaders(Part part) {
    try {
      if (!creating) {
        // if not creating a new content, we do not touch the part's headers
        return;
      }
      part.setDisposition("attachment");
      if (this.smimeType == CERTS_ONLY) {
        part.setFileName("smime.p7c");
      } else {
        part.setFileName("smime.p7m");
      }
      part.setHeader("Content-Transfer-Encoding", "base64");
    } catch (MessagingException ex) {
      // should not happen!
      throw new InternalErrorException(ex);
    }
  }

  private void setContentInternal(DataHandler dataHandler,
      boolean checkInnerContent, boolean updateParent, boolean addContentHeaders,
      Enumeration addHeaders) throws MessagingException {
    if (dataHandler == null) {
      throw new NullPointerException("Cannot set null content!");
    }

    // Multipart content other than multipart/signed must be an SMimeMultipart when the check is
    // enabled; any stream opened to test this is closed again.
    if (checkSMimeParts) {
      String contentType = dataHandler.getContentType();
      if (contentType.startsWith("multipart")
          && !contentType.startsWith("multipart/signed")) {
        // plain MimeMultipart content is not accepted
        Object content = null;
        try {
          content = dataHandler.getContent();
          if (!(content instanceof SMimeMultipart)) {
            throw new SMimeRuntimeException(
                "Please use SMimeMultipart instead of MimeMultipart!");
          }
        } catch (IOException ex) {
          throw new SMimeRuntimeException("Error accessing content: " + ex.toString());
        } finally {
          if ((content != null) && (content instanceof InputStream)) {
            try {
              ((InputStream) content).close();
            } catch (IOException ex) {
              // ignore
            }
          }
        }
      }
    }

    this.dataHandler = dataHandler;
    if (checkInnerContent) {
      innerContent = SMimeParameters
          .getCryptoContent(dataHandler);
    }
    dirty = true;

    // Implicit signing wraps the content into a MimeMessage which is later streamed into the
    // SignedData; explicit signing builds the two body parts instead.
    if (creating) {
      // The smime-type parameter is added to the content type only once, on the first content set,
      // defaulting to signed-data.
      if (smimeType == null) {
        smimeType = SIGNED_DATA;
        // update contentType from parent class
        ContentType ct = new ContentType(this.contentType);
        ct.setParameter("smime-type", smimeType);
        this.contentType = ct.toString();
      }

      boolean hasMessage = false;
      // Content that is already a MimeMessage is used as it is; everything else is wrapped in a
      // new message so it can be written with its headers.
      if (this.dataHandler.getContentType().startsWith("message")) {
        Object content = null;
        try {
          content = this.dataHandler.getContent();
          if (content instanceof MimeMessage) {
            mimeMessage = (MimeMessage) content;
            hasMessage = true;
          }
        } catch (IOException ex) {
          throw new MessagingException(ex.getMessage());
        } finally {
          if ((content != null) && (content instanceof InputStream)) {
            try {
              ((InputStream) content).close();
            } catch (IOException ex) {
              // ignore
            }
          }
        }
      }

      if (!hasMessage) {
        // wrap the content into a new message
        mimeMessage = new MimeMessage((Session) null);
        mimeMessage.setDataHandler(this.dataHandler);
      }
      // update headers from message generated by user
      if (addHeaders != null) {
        while (addHeaders.hasMoreElements()) {
          Header header = (Header) addHeaders.nextElement();
          mimeMessage.setHeader(header.getName(), header.getValue());
        }
      }

      if ((contentHeaders != null) && addContentHeaders) {
        SMimeUtil.replaceHeaders(mimeMessage, contentHeaders.getHeaders(), false);
      }

      if (innerContent != null) {
        innerContent.setHeaders(mimeMessage);
      }

      // saveChanges runs before the header removal below, since it would otherwise add Message-ID
      // and Mime-Version back.
      if (updateParent) {
        mimeMessage.saveChanges();
      }

      // Only messages created here lose these headers; a user-supplied message keeps its own.
      if (!hasMessage) {
        // do not send Mime-Version and Message-ID headers to inner message!
        mimeMessage.removeHeader("Message-ID");
        mimeMessage.removeHeader("Mime-Version");
      }
    } else {
      // set CMS body part
      MimeBodyPart cmsPart = new MimeBodyPart();
      // The signature goes in a separate base64 attachment named smime.p7s after the data part.
      ContentType cmsCT = new ContentType(SMimeParameters.signatureContentType);
      cmsCT.setParameter("name", "smime.p7s");
      cmsPart.setContent(signedData, cmsCT.toString());
      cmsPart.setDisposition("attachment");
      cmsPart.setFileName("smime.p7s");
      cmsPart.setHeader("Content-Transfer-Encoding", "base64");

      // first part holds the signed data
      SMimeBodyPart dataPart = new SMimeBodyPart(this.dataHandler,
          (JMailSMimeSigned) this.signedData);
      dataPart.setCanonicalizer(canonicalizer);

      // set headers for data part
      if (addHeaders != null) {
        while (addHeaders.hasMoreElements()) {
          Header header = (Header) addHeaders.nextElement();
          dataPart.setHeader(header.getName(), header.getValue());
        }
      }
      if ((contentHeaders != null) && addContentHeaders) {
        SMimeUtil.replaceHeaders(dataPart, contentHeaders.getHeaders(), false);
      }
      if (innerContent != null) {
        innerContent.setHeaders(dataPart);
      }

      ((JMailSMimeSigned) this.signedData).setBodyPart(dataPart);

      // Order matters: the data part must be index 0 and the signature index 1, which the count
      // check in the header setters relies on.
      super.addBodyPart(dataPart, 0);
      super.addBodyPart(cmsPart, 1);
      super.updateHeaders();
    }
  }

  public void setDataHandler(DataHandler dataHandler) throws MessagingException {
    setContentInternal(dataHandler, true, true, true, null);
  }

  public void setContentContentTransferEncoding(String encoding) {
    if (this.contentHeaders == null) {
      this.contentHeaders = new ContentHeaders();
    }
    // The header is only updated when the stored encoding really changed.
    if (this.contentHeaders.setTransferEncoding(encoding)) {
      dirty = true;
      MimePart part = mimeMessage;

      // For multipart/signed the header goes to the first body part, the data part, when both
      // parts exist; otherwise it falls back to the inner message.
      if (!creating) {
        try {
          if (super.getCount() == 2) {
            part = (MimePart) super.getBodyPart(0);
          }
        } catch (Exception ex) {
          if (debug) {
            System.out.println(
                "Cannot set content content transfer encoding: ");
            ex.printStackTrace();
          }
        }
      }

      if (part != null) {
        try {
          part.setHeader("Content-Transfer-Encoding", encoding);
          if ((part instanceof MimeMessage)) {
            mimeMessage.saveChanges();
          }
        } catch (MessagingException ex) {
          throw new SMimeRuntimeException(
              "Error setting header: " + ex.toString(), ex);
        }
      }
    }
  }

  public void setContentContentHeaders(Header[] headers) {
    if (this.contentHeaders == null) {
      this.contentHeaders = new ContentHeaders();
    }
    // New headers only reach the data part or inner message, never the CMS signature part.
    if (this.contentHeaders.setHeaders(headers)) {
      dirty = true;
      InternetHeaders ih = this.contentHeaders.getHeaders();
      if (ih != null) {
        if (creating) {
          try {
            SMimeUtil.replaceHeaders(mimeMessage, ih, true);
          } catch (MessagingException ex) {
            throw new SMimeRuntimeException(
                "Error setting header: " + ex.toString(), ex);
          }
        } else {
          // header will only be written to data part
          // (not to cms body part)!
          MimePart part = mimeMessage;
          if (!creating) {
            try {
              if (super.getCount() == 2) {
                part = (MimePart) super.getBodyPart(0);
              }
            } catch (Exception ex) {
              if (debug) {
                System.out.println(
                    "Cannot set content content headers: ");
                ex.printStackTrace();
              }
            }
          }

          try {
            SMimeUtil.replaceHeaders(part, ih, true);
          } catch (MessagingException ex) {
            throw new SMimeRuntimeException(
                "Error setting header: " + ex.toString(), ex);
          }
        }
      }
    }
  }

  public void setContent(Multipart multipart) throws MessagingException {
    if (multipart instanceof SignedContent) {
      innerContent = (SignedContent) multipart;
    } else {
      innerContent = null;
    }

    setContentInternal(new DataHandler(multipart, multipart.getContentType()), false, true,
        true, null);
  }

  public void setContent(Object content, String type) throws MessagingException {
    boolean dataHandlerSet = false;
    // A plain Part's data handler is reused with the part's headers, except for message and
    // multipart types, which are wrapped as whole objects below.
    if (content instanceof Part) {
      // first we try to get the data handler
      try {
        DataHandler dh = ((Part) content).getDataHandler();
        if (dh != null) {
          String dhType = dh.getContentType();
          if (!dhType.startsWith("message") && !dhType.startsWith("multipart")) {
            setContentInternal(dh, true, true, true, ((Part) content).getAllHeaders());
            dataHandlerSet = true;
          }
        }
      } catch (Exception ex) {
        if (debug) {
          System.out.println("Error setting content data handler: ");
          ex.printStackTrace();
        }
      }
    }

    // If the data handler route failed or was not taken, the object itself is wrapped, keeping it
    // as inner content when it is a CryptoContent.
    if (!dataHandlerSet) {
      // data handler was not used to initialize content
      if (content instanceof CryptoContent) {
        innerContent = (CryptoContent) content;
      } else {
        innerContent = null;
      }

      setContentInternal(new DataHandler(content, type), false, true, true, null);
    }
  }

  /**
   * Sets the certificates of this <code>SignedContent</code> object.
   *
   * @param certificates The certificates of this <code>SignedContent</code> object. This may be null, if
   *                     no certificates should be included in the sent <code>SignedContent</code> object.
   */
  public void setCertificates(Certificate[] certificates) {
    this.signedData.setCertificates(certificates);
    dirty = true;
  }

  void setCanonicalizer(Canonicalizer canonicalizer) {
    this.canonicalizer = canonicalizer;
  }

  /**
   * Sets the CRLs of this <code>SignedContent</code> object.
   *
   * @param crls The CRLs of this <code>SignedContent</code> object. This may be null, if no
   *             CRLs should be included into the sent <code>SignedContent</code> object.
   */
  public void setCRLs(X509CRL[] crls) {
    this.signedData.setCRLs(crls);
    dirty = true;
  }

  /**
   * This method is called, when the input stream containing the signed content
   * has been read; it then reads the headers of the signature part and decodes
   * the SignedData.
   *
   * @throws IOException If the SignedData cannot be decoded.
   */
  public void notifyEOF() throws IOException {
    // Reads the signature part's header lines up to the first empty line, which ends the header
    // block; the stream ending before it is reported as EOFException.
    String line;
    // Without a Content-Transfer-Encoding header the signature part is taken as 7bit, which
    // MimeUtility decodes as identity.
    String transferEncoding = "7bit";
    do {
      line = lineReader.readLine();
      if (line == null) {
        throw new EOFException("No signature part before the end of the stream");
      }
      String lowerLine = line.toLowerCase();
      if (lowerLine.indexOf("content-transfer-encoding") != -1) {
        // Matching is by substring on the lowercased line, so the first listed encoding found
        // wins; for example "Content-Transfer-Encoding: base64" yields "base64".
        if (lowerLine.indexOf("binary") != -1) {
          transferEncoding = "binary";
        } else if (lowerLine.indexOf("base64") != -1) {
          transferEncoding = "base64";
        } else if (lowerLine.indexOf("8bit") != -1) {
          transferEncoding = "8bit";
        } else if (lowerLine.indexOf("quoted-printable") != -1) {
          transferEncoding = "quoted-printable";
        }
      }
      if (debug) {
        System.out.println(line);
      }
    } while (line.length() > 0);

    try {
      // The remaining bytes of the line reader are the encoded signature, decoded here before the
      // SignedData parser sees them.
      InputStream decodedInput = MimeUtility.decode(lineReader, transferEncoding);

      signedData.decode(decodedInput);
    } catch (CMSException e) {
      throw new IOException("SignedData decoding error: " + e.toString());
    } catch (MessagingException e) {
      throw new IOException("Error in content transfer encoding: " + e.toString());
    }
  }

  /**
   * Returns an array of <code>SignerInfo</code>s found in the sent
   * <code>SignedContent</code> object. It is only possible to verify the signatures in
   * the returned <code>SignerInfo</code>s, if a PKCS#9 digest-signature attribute
   * (with the content data digest) has been included for each signature. Otherwise,
   * the corresponding transmitted data must be read, so that the <code>verify()</code>
   * method can build the digest-signature attribute.
   *
   * @return The transmitted <code>SignerInfo</code>s. An empty array, if this object has not yet
   *         been initialized.
   */
  public SignerInfo[] getSignerInfos() {
    SignerInfo[] infos = null;
    if (signedData != null) {
      infos = signedData.getSignerInfos();
      // With no signers and no content loaded yet, the content is read once, since for a
      // certs-only message the SignedData may only be complete after that; afterwards the query is
      // repeated.
      if (infos.length == 0 && dataHandler == null) {
        try {
          // may be a certs only message
          loadDataHandler(false);
        } catch (Exception ex) {
          if (debug) {
            ex.printStackTrace();
          }
        }
        infos = signedData.getSignerInfos();
      }
    }

    // Never returns null: an object without SignedData yields an empty array.
    if (infos == null) {
      infos = new SignerInfo[0];
    }
    return infos;
  }

  public SecurityLabelHandler getSecurityLabelHandler() {
    return this.labelHandler;
  }

  public String getSMimeType() {
    if (smimeType == null) {
      smimeType = SIGNED_DATA;
    }
    return this.smimeType;
  }

  public InputStream getInputStream() throws SecurityLabelException,
      MessagingException, IOException {
    InputStream is = null;
    DataHandler dh = getDataHandler();
    if (dh != null) {
      is = dh.getInputStream();
    }
    return is;
  }

  private DataHandler loadDataHandler(boolean checkSecurityLabel) throws
      SecurityLabelException, MessagingException {
    if (checkSecurityLabel) {
      applySecurityLabel();
    }

    // The content is read from the SignedData only once; later calls return the cached handler.
    if (dataHandler == null && signedData != null) {
      mimeMessage = new MimeMessage((Session) null,
          signedData.getInputStream());
      dataHandler = mimeMessage.getDataHandler();
    }
    return dataHandler;
  }

  public DataHandler getDataHandler() throws SecurityLabelException, MessagingException {
    return loadDataHandler(true);
  }

  public InputStream getContentInputStream() throws SecurityLabelException, IOException {
    applySecurityLabel();
    InputStream is = null;
    Throwable error = null;

    // Without a loaded handler the content comes straight from the SignedData; a loaded message is
    // re-serialized through a pipe thread.
    if (dataHandler == null) {
      is = signedData.getInputStream();
    } else if (mimeMessage != null) {
      MessagePipe pipe = null;
      try {
        PipedOutputStream pos = new PipedOutputStream();
        is = new PipedInputStream(pos);
        pipe = new MessagePipe(mimeMessage, pos);
        pipe.start();
      } finally {
        if (pipe != null) {
          error = pipe.getException();
          if (error != null) {
            throw new IOException("Error reading content: " + error.toString());
          }
        }
      }
    } else {
      throw new NullPointerException("No content to read!");
    }
    return is;
  }

  public Object getContent() throws SecurityLabelException, MessagingException,
      IOException {
    Object content = null;
    DataHandler dh = loadDataHandler(true);
    if (dh != null) {
      content = dh.getContent();
    }
    return content;
  }

  /**
   * Returns the certificates found in this <code>SignedContent</code> object.
   *
   * @return The transmitted certificates.
   */
  public Certificate[] getCertificates() {
    Certificate[] certificates = null;
    if (signedData != null) {
      certificates = signedData.getCertificates();
      if (certificates.length == 0 && dataHandler == null) {
        try {
          // may be a certs only message
          loadDataHandler(false);
        } catch (Exception ex) {
          if (debug) {
            ex.printStackTrace();
          }
        }
        certificates = signedData.getCertificates();
      }
    }

    if (certificates == null) {
      certificates = new Certificate[0];
    }
    return certificates;
  }

  public X509Certificate getCertificate(CertificateIdentifier ci) throws CMSException {
    X509Certificate cert = null;
    if (signedData != null) {
      if (dataHandler == null) {
        if ( this.signedData.getCertificates().length == 0) {
          try {
            // may be a certs only message
            loadDataHandler(false);
          } catch (Exception ex) {
            if (debug) {
              ex.printStackTrace();
            }
          }
        }
      }
      cert = signedData.getCertificate(ci);
    }
    return cert;
  }

  /**
   * Returns the CRLs found in this <code>SignedContent</code> object.
   *
   * @return The transmitted CRLs.
   */
  public X509CRL[] getCRLs() {
    X509CRL[] crls = null;
    if (signedData != null) {
      crls = signedData.getCRLs();
      if (crls.length == 0 && dataHandler == null) {
        try {
          // may be a certs only message
          loadDataHandler(false);
        } catch (Exception ex) {
          if (debug) {
            ex.printStackTrace();
          }
        }
        crls = signedData.getCRLs();
      }
    }

    if (crls == null) {
      crls = new X509CRL[0];
    }
    return crls;
  }

  public void clearAllSigners() {
    try {
      this.signedData.setSignerInfos(new SignerInfo[0]);
    } catch (Exception ex) {
      // ignore
    }
  }

  /**
   * Sets whether multipart content that is set on this object has to be an
   * <code>SMimeMultipart</code>.
   *
   * @param checkSMimeParts Set to <code>true</code> to check sub parts, <code>false</code> otherwise.
   */
  public void checkForSMimeParts(boolean checkSMimeParts) {
    this.checkSMimeParts = checkSMimeParts;
  }

  /**
   * When a label handler is set, all SignerInfos must carry the same ESS security label, which is
   * passed to the handler before content is released; with no signers nothing is checked.
   */
  private void applySecurityLabel() throws SecurityLabelException {
    ESSSecurityLabel label;
    if (labelHandler != null) {
      SignerInfo[] sis = this.getSignerInfos();
      if (sis.length > 0) {
        try {
          label = ESSUtil.getESSSecurityLabel(sis);
        } catch (CodingException ex) {
          throw new SecurityLabelException(
              "Error parsing ESSSecurityLabel attribute: " + ex.toString());
        } catch (ESSException ex) {
          throw new SecurityLabelException("Not all SignerInfos " +
              "contain the same ESSSecurityLabel attribute as required.");
        }
        labelHandler.processESSSecurityLabel(label, sis);
      }
    }
  }

  /**
   * Use the given signer certificate (i.e. the corresponding private key) to sign the
   * SignedData object that will be resulting from this object.
   *
   * @param signerPrivKey The private key.
   * @param signerCert The signer certificate for verifying the private key signature
   *   created.
   * @param nextSigCert The certificate of the next signer, or null.
   * @param useCMSSigTime Passed on together with the next signer certificate.
   */
  public void addSigner(PrivateKey signerPrivKey, X509Certificate signerCert,
      X509Certificate nextSigCert, boolean useCMSSigTime) throws
      NoSuchAlgorithmException {
    if (nextSigCert == null) {
      this.signedData.addSigner(signerPrivKey, new IssuerAndSerialNumber(signerCert));
    } else {
      this.signedData.addSigner(signerPrivKey, new IssuerAndSerialNumber(signerCert),
          new IssuerAndSerialNumber(nextSigCert), useCMSSigTime);
    }

    dirty = true;
  }

  /**
   * Use the given signer certificate (i.e. the corresponding private key) to sign the
   * SignedData object that will be resulting from this object.
   *
   * @param signerPrivKey The private key.
   * @param signerCert The signer certificate for verifying the private key signature
   *   created.
   * @param digestAlgorithm The digest algorithm.
   * @param signatureAlgorithm The signature algorithm.
   * @param signedAttributes The signed attributes.
   */
  public void addSigner(PrivateKey signerPrivKey, X509Certificate signerCert,
      AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm,
      Attribute[] signedAttributes) throws
      NoSuchAlgorithmException {
    this.signedData.addSigner(signerPrivKey, new IssuerAndSerialNumber(signerCert),
        digestAlgorithm, signatureAlgorithm, signedAttributes);

    dirty = true;
  }

  /**
   * Use the given signer certificate (i.e. the corresponding private key) to sign the
   * SignedData object that will be resulting from this object.
   *
   * @param signerPrivKey The private key.
   * @param signerCert The signer certificate for verifying the private key signature
   *   created.
   * @param digestAlgorithm The digest algorithm.
   * @param signatureAlgorithm The signature algorithm.
   * @param nextSigCert The certificate of the next signer, or null.
   * @param useCMSSigTime Passed on together with the next signer certificate.
   */
  public void addSigner(PrivateKey signerPrivKey, X509Certificate signerCert,
      AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm,
      X509Certificate nextSigCert, boolean useCMSSigTime) throws
      NoSuchAlgorithmException {
    if (nextSigCert == null) {
      this.signedData.addSigner(signerPrivKey, new IssuerAndSerialNumber(signerCert),
          digestAlgorithm, signatureAlgorithm);
    } else {
      this.signedData.addSigner(signerPrivKey, new IssuerAndSerialNumber(signerCert),
          digestAlgorithm, signatureAlgorithm, new IssuerAndSerialNumber(nextSigCert),
          useCMSSigTime);
    }

    dirty = true;
  }

  /**
   * Use the given signer certificate (i.e. the corresponding private key) to sign the
   * SignedData object that will be resulting from this object.
   *
   * @param signerPrivKey The private key.
   * @param signerCert The signer certificate for verifying the private key signature
   *   created.
   * @param digestAlgorithm The digest algorithm.
   * @param signatureAlgorithm The signature algorithm.
   * @param nextSigCert The identifier of the next signer certificate.
   * @param useCMSSigTime Passed on together with the next signer certificate.
   */
  public void addSigner(PrivateKey signerPrivKey, X509Certificate signerCert,
      AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm,
      CertificateIdentifier nextSigCert, boolean useCMSSigTime) throws
      NoSuchAlgorithmException {
    this.signedData.addSigner(signerPrivKey, new IssuerAndSerialNumber(signerCert),
        digestAlgorithm, signatureAlgorithm, nextSigCert, useCMSSigTime);

    dirty = true;
  }

  /**
   * Use the given signer certificate (i.e. the corresponding private key) to sign the
   * SignedData object that will be resulting from this object.
   *
   * @param signerPrivKey The private key.
   * @param signerCert The signer certificate for verifying the private key signature
   *   created.
   * @param digestAlgorithm The digest algorithm.
   * @param signatureAlgorithm The signature algorithm.
   */
  public void addSigner(PrivateKey signerPrivKey, X509Certificate signerCert,
      AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm) throws
      NoSuchAlgorithmException {
    this.signedData.addSigner(signerPrivKey, new IssuerAndSerialNumber(signerCert),
        digestAlgorithm, signatureAlgorithm);

    dirty = true;
  }

  /**
   * Use the given signer certificate (i.e. the corresponding private key) to sign the
   * SignedData object that will be resulting from this object.
   *
   * @param signerPrivKey The private key.
   * @param signerCert The signer certificate for verifying the private key signature
   *   created.
   */
  public void addSigner(PrivateKey signerPrivKey, X509Certificate signerCert) throws
      NoSuchAlgorithmException {
    this.signedData.addSigner(signerPrivKey, new IssuerAndSerialNumber(signerCert));

    dirty = true;
  }

  /**
   * Use the given SignerInfo for signing the content of the SignedData object that will
   * be resulting from this object.
   *
   * @param signerInfo The SignerInfo.
   */
  public void addSigner(SignerInfo signerInfo) throws NoSuchAlgorithmException {
    this.signedData.addSignerInfo(signerInfo);
  }

  // body parts are managed internally
  public void addBodyPart(BodyPart part, int index) throws MessagingException {
  }

  public void addBodyPart(BodyPart part) throws MessagingException {
  }

  /**
   * Writes this <code>SignedContent</code> object to an output stream.
   *
   * @param os The output stream.
   * @exception IOException If I/O error occurs.
   */
  public void writeTo(OutputStream os) throws MessagingException, IOException {
    // Any change since parsing makes the original data source stale, so it is dropped to force
    // re-encoding instead of copying the old bytes.
    if (dirty) {
      super.ds = null;
    }

    // An unchanged parsed message is written byte for byte from its source, keeping the signed
    // content exactly as received.
    if (super.ds != null) {
      InputStream is = super.ds.getInputStream();
      if (is != null) {
        try {
          Utils.copyStream(is, os, new byte[8192]);
        } finally {
          if (is != null) {
            try {
              is.close();
            } catch (IOException ex) {
              // ignore
            }
          }
        }
        return;
      }
    }

    if (creating) {
      InputStream is = null;

      MessagePipe pipe = null;
      // Certs-only output carries no content, so no pipe is started and at least one certificate
      // or CRL must be present.
      if (this.smimeType == CERTS_ONLY) {
        if ( ( this.signedData.getCertificates() == null ||
            this.signedData.getCertificates().length == 0) &&
            ( this.signedData.getCRLs() == null ||
                this.signedData.getCRLs().length == 0)) {
          throw new IOException(
              "Cannot create certs-only message. No certificates or crls are set!");
        }
      } else {
        if (dataHandler == null || mimeMessage == null) {
          throw new NullPointerException("Cannot send message! No content data available!");
        }
        if (signedData == null) {
          throw new NullPointerException(
              "Cannot sign message! Missing signer information!");
        }

        // The message is streamed into the SignedData through a pipe fed by a separate thread, so
        // the content is never buffered whole in memory.
        PipedOutputStream pos = new PipedOutputStream();
        is = new PipedInputStream(pos);
        pipe = new MessagePipe(mimeMessage, pos);
        pipe.start();
        this.signedData.clearSignatures(false, true);
        this.signedData.setInputStream(is);
      }

      // Reset before writing, so a failure during writeTo still leaves dirty false and a retry
      // takes the same path.
      dirty = false;

      try {
        signedData.writeTo(os);
      } catch (Exception ex) {
        // rethrow exception as MessagingException
        throw new MessagingException(ex.toString());
      } finally {
        if (is != null) {
          is.close();
        }
        // Errors in the pipe thread are only visible after writing; they are rethrown here so a
        // broken content stream does not pass silently.
        if (pipe != null) {
          Throwable th = pipe.getException();
          if (th != null) {
            throw new MessagingException(th.toString());
          }
        }
      }
    } else {
      if (dirty) {
        updateMicalg();
        dirty = false;
      }
      super.writeTo(os);
    }
  }

  /**
   * Returns the content type. For a detached signature the micalg parameter is brought up to date
   * with the digest algorithms of the signers added so far: javax.mail takes the header from here
   * when the content is set, before it is written.
   *
   * @return the content type of this multipart/signed or application/pkcs7-mime content
   */
  public String getContentType() {
    if (!creating && dirty) {
      updateMicalg();
    }
    return super.getContentType();
  }

  /**
   * Sets the micalg parameter of the content type from the digest algorithms of the signers.
   */
  private void updateMicalg() {
    // content changed, update content type
    try {
      AlgorithmID[] digestAlgs = this.signedData.
          getDigestAlgorithms();
      if (digestAlgs != null) {
        // A single sha1 digest matches the micalg set in the constructor, so the content type
        // is only rewritten for other or several digests, e.g. sha256 plus sha1 gives
        // "micalg=SHA-256,SHA" style lists joined by commas.
        if (digestAlgs.length != 1 || !digestAlgs[0].equals(AlgorithmID.sha1)) {
          String micalg = "";
          for (int i = 0; i < digestAlgs.length; i++) {
            if (i > 0) {
              micalg += ",";
            }
            try {
              // get the jca implementation name
              micalg += digestAlgs[i].getImplementationName();
            } catch (NoSuchAlgorithmException ex) {
              micalg += digestAlgs[i].getAlgorithm().getName();
            }
          }
          ContentType ct = new ContentType(this.contentType);
          ct.setParameter("micalg", micalg);
          this.contentType = ct.toString();
        }
      }
    } catch (ParseException ex) {
      throw new InternalErrorException(ex);
    }
  }

  /**
   * Verifies the signature of this SignedData object.
   *
   * @param signerCert The signer certificate of this SignedData object, or
   *   null, if no signer certificate is known.
   * @return The SignerInfo whose signature was successfully verified.
   * @exception CMSSignatureException If signature verification for all
   *   SignerInfos failed.
   */
  public SignerInfo verify(X509Certificate signerCert) throws
      CMSSignatureException {
    // Verification loads the content first, because the signature digest cannot be computed before
    // the content has been read.
    if (smimeType != null && smimeType.equals(CERTS_ONLY)) {
      throw new CMSSignatureException("S/MIME message contains only certificates!");
    }
    if (signedData == null) {
      throw new NullPointerException("Cannot verify signature; no SignedData parsed!");
    }

    if (dataHandler == null) {
      try {
        loadDataHandler(false);
      } catch (Exception ex) {
        if (debug) {
          ex.printStackTrace();
        }
      }
    }

    return this.signedData.verify(signerCert);
  }

  /**
   * Verifies the signature of this SignedData object.
   *
   * @param trustedKey The trusted public key of the signer.
   * @param signerInfoIndex The index of the SignerInfo to verify.
   * @exception CMSSignatureException If signature verification failed.
   */
  public void verify(PublicKey trustedKey, int signerInfoIndex) throws
      CMSSignatureException {
    if (smimeType != null && smimeType.equals(CERTS_ONLY)) {
      throw new CMSSignatureException("S/MIME message contains only certificates!");
    }
    if (signedData == null) {
      throw new NullPointerException("Cannot verify signature; no SignedData set!");
    }

    if (dataHandler == null) {
      try {
        loadDataHandler(false);
      } catch (Exception ex) {
        if (debug) {
          ex.printStackTrace();
        }
      }
    }

    this.signedData.verify(trustedKey, signerInfoIndex);
  }

  /**
   * Verifies the signature of the first SignerInfo of this SignedData object.
   *
   * @param trustedKey The trusted public key of the signer.
   * @exception CMSSignatureException If signature verification failed.
   */
  public void verify(PublicKey trustedKey) throws
      CMSSignatureException {
    this.verify(trustedKey, 0);
  }

  /**
   * Verifies the signature of this SignedData object.
   *
   * @param signerInfoIndex The index of the SignerInfo to verify.
   * @return The certificate of the signer.
   * @exception CMSSignatureException If signature verification failed.
   */
  public X509Certificate verify(int signerInfoIndex) throws
      CMSSignatureException {
    if (smimeType != null && smimeType.equals(CERTS_ONLY)) {
      throw new CMSSignatureException("S/MIME message contains only certificates!");
    }
    if (signedData == null) {
      throw new NullPointerException("Cannot verify signature; no SignedData set!");
    }
    if (dataHandler == null) {
      try {
        loadDataHandler(false);
      } catch (Exception ex) {
        if (debug) {
          ex.printStackTrace();
        }
      }
    }
    return this.signedData.verify(signerInfoIndex);
  }

  /**
   * Verifies the signature of the first SignerInfo of this SignedData object.
   *
   * @return The certificate of the signer.
   * @exception CMSSignatureException If signature verification failed.
   */
  public X509Certificate verify() throws
      CMSSignatureException {
    return this.verify(0);
  }

  /**
   * Creates a new object for signing.
   * If <code>creating</code> is true, MIME type smime.p7m (signature included in message) is used,
   * otherwise a multipart/signed message is created. To
   * create certs-only messages, the certs-only mime type can be specified.
   *
   * @param creating True for an application/pkcs7-mime message, false for multipart/signed.
   * @param smimeType The s/mime type of the message to create. Only the constants
   *   <code>SignedContent.SIGNED_DATA</code>, <code>SignedContent.CERTS_ONLY</code>
   *   can be used or null. <code>null</code> will result in normal smime.p7m message
   *   creation.
   */
  public SignedContent(boolean creating, String smimeType) {
    super("signed");

    this.creating = creating;
    this.dirty = true;
    this.checkSMimeParts = SMimeParameters.getCheckForSMimeParts();

    // The type is compared by reference with CERTS_ONLY, so only the constant itself, not an equal
    // string, switches to certs-only mode and forces implicit creation.
    if (smimeType != null) {
      this.smimeType = smimeType.trim();
      if (this.smimeType.length() > 0) {
        // Certs-only output always uses the pkcs7-mime form, whatever creating was passed.
        if (this.smimeType == CERTS_ONLY) {
          this.creating = true;
        }
      }
    }

    // The field is tested here, so a certs-only request with creating false also gets the
    // implicit form.
    if (this.creating) {
      // content included in the signed data
      this.signedData = new SMimeSigned(null, SignedDataStream.IMPLICIT);
      ContentType ct = new ContentType("application",
          SMimeParameters.pkcs7ContentType, null);
      ct.setParameter("name", "smime.p7m");
      if (this.smimeType != null && this.smimeType.length() > 0) {
        ct.setParameter("smime-type", this.smimeType);
        if (this.smimeType == CERTS_ONLY) {
          ct.setParameter("name", "smime.p7c");
        }
      }
      this.contentType = ct.toString();
    } else {
      // detached signature
      this.signedData = new JMailSMimeSigned(null, SignedDataStream.EXPLICIT);
      try {
        ContentType ct = new ContentType(this.contentType);
        ct.setParameter("protocol", SMimeParameters.signatureContentType);
        ct.setParameter("micalg", "sha1");
        this.contentType = ct.toString();
      } catch (ParseException ex) {
        throw new InternalErrorException(ex);
      }
    }
  }

  /**
   * Creates a new object for signing.
   *
   * @param creating True for an application/pkcs7-mime message, false for multipart/signed.
   */
  public SignedContent(boolean creating) {
    this(creating, null);
  }

  /**
   * Parsing constructor. Used, when a SignedData object
   * is read from a <code>DataSource</code>. This object can only be used for verification.
   *
   * @param dataSource The data source containing the SignedData object.
   * @param canonicalizer This canonicalizer is used to prepare the signed content for signature verification.
   *   If <code>null</code>, the default canonicalizer is used.
   * @exception IOException If an input or output exception occurred
   */
  public SignedContent(DataSource dataSource, Canonicalizer canonicalizer) throws
      IOException {
    this.canonicalizer = canonicalizer;
    this.checkSMimeParts = SMimeParameters.getCheckForSMimeParts();

    try {
      super.ds = dataSource;
      // The stream is parsed lazily: for multipart/signed only the first boundary is consumed
      // here, and the signature part is decoded later from notifyEOF once the canonicalized
      // content has been read to its end.
      ContentType contentType = new ContentType( (dataSource).getContentType());
      this.contentType = contentType.toString();
      if (contentType.match("multipart/signed")) {
        creating = false;
        String boundary = contentType.getParameter("boundary");
        String micAlgName = contentType.getParameter("micalg");
        AlgorithmID[] micAlgorithms = SecurityProvider.getSecurityProvider().getMicAlgs(
            micAlgName);
        // A micalg value that maps to no known digest cannot be used to hash the content, so
        // parsing stops before any of the stream is consumed.
        if (micAlgorithms == null || micAlgorithms.length == 0) {
          throw new IOException("Unknown MIC algorithm: " + micAlgName);
        }
        // The same line reader is shared with notifyEOF, so after the content stream hits EOF it
        // is positioned at the headers of the signature body part.
        lineReader = new LineInputStream( (dataSource).getInputStream());
        SMimeUtil.skipToBoundary(lineReader, boundary);

        if (this.canonicalizer == null) {
          this.canonicalizer = SMimeParameters.getCanonicalizer();
        }
        // wrap EOFNotifier around the input stream to detect main EOF
        NotifyEOFInputStream is = new NotifyEOFInputStream(
            this.canonicalizer.canonicalizeInputStream(lineReader, boundary));
        is.addEOFListener(this);

        this.signedData = new SMimeSigned(is, micAlgorithms);
      } else if (contentType.match("application/x-pkcs7-mime") ||
          contentType.match("application/pkcs7-mime")) {
        this.smimeType = contentType.getParameter("smime-type");
        if (this.smimeType == null) {
          this.smimeType = SIGNED_DATA;
        }
        this.signedData = new SMimeSigned(dataSource.getInputStream());
      } else {
        throw new IOException("Unknown mime type: " + this.contentType);
      }
    } catch (MessagingException ex) {
      throw new IOException("Error reading message content.");
    }
  }

  public SignedContent(DataSource dataSource) throws IOException {
    this(dataSource, null);
  }

  /**
   * Creates a new object for signing the given content.
   *
   * @param content The content to sign.
   * @param implicit If set to true, the content is included in the SignedData
   *   (application/pkcs7-mime), else a multipart/signed message is created.
   */
  public SignedContent(CryptoContent content, boolean implicit) throws MessagingException {
    // Implicit signing uses signed-data; explicit passes null so no smime-type parameter is added.
    this(implicit, implicit ? SIGNED_DATA : null);
    this.setContent(content, content.getContentType());
  }
}
