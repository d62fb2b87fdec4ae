package iaik.smime.ess.utils;

import iaik.smime.EncryptedContent;
import iaik.smime.SignedContent;

import java.io.IOException;

import javax.activation.DataHandler;

/**
 * The base class for an layer in an message of the <em>
 * ESSMessage</em>. 
 *
 */
public class ESSLayer {
  
  /**
   * The type this layer.
   */
  protected int type;
  
  /**
   * The content of this layer.
   */
  protected Object content; 
  
  /**
   * The data handler if the content of this layer.
   */
  protected DataHandler dataHandler;
  
  /**
   * The ESSLayerException associated with this layer.
   */
  private ESSLayerException exception;
  
  /**
   * The type constant indicating that the content of this message layer is
   * a <em>SignedData</em> object.
   */
  public static final int SIGNED_DATA = 0;
  
  /**
   * The type constant indicating that the content of this message layer is
   * an <em>EnvelopedData</em> object.
   */
  public static final int ENVELOPED_DATA = 1;
  
  /**
   * Set the ESSLayerException associated with this layer.
   *
   * @param exception the ESSLayerException associated with this layer
   */
  void setException(ESSLayerException exception) {
    this.exception = exception;
  }

  /**
   * Set the associated DataHandler if the content of this layer.
   *
   * @param dataHandler the associated DataHandler if the content of this layer
   */
  protected void setDataHandler(DataHandler dataHandler) {
    this.dataHandler = dataHandler;
  }   
  
  /**
   * Get the type this layer.
   *
   * @return the type this layer
   */
  public int getType() {
    return type;
  }  
  
  /**
   * Get the ESSLayerException associated with this layer.
   *
   * @return the ESSLayerException associated with this layer or <em>null</em>
   */
  public ESSLayerException getException() {
    return exception;
  }
  
  /**
   * Get the associated DataHandler of the content of this layer.
   *
   * @return the associated DataHandler of the content of this layer
   */
  public DataHandler getDataHandler() {
    return dataHandler;
  }
  
  /**
   * Get the content of this layer. If no content is set yet, it is read
   * from the data handler.
   *
   * @return the content of this layer
   * @exception IOException if the content cannot be read from the data
   * handler
   */
  public Object getContent() throws IOException {
    // The content is read lazily, once. After the first successful read it is cached and the data
    // handler is not consulted again.
    if ((content == null) && (dataHandler != null)) {
      content = dataHandler.getContent();
    }
    return content;
  }
  
  /**
   * Creates a new message layer.
   *
   * @param content the content of the layer
   * @param type the type of this layer (signed or encrytped content)
   */
  protected ESSLayer(Object content, int type) {
    this.content = content;
    this.type = type;
  }
  
  /**
   * Creates new message layer.
   *
   * @param content the content of the layer. For <em>SignedContent</em> and
   * <em>EncryptedContent</em> objects the type of the layer is set
   * accordingly, otherwise it stays -1.
   */
  public ESSLayer(Object content) {
    this();
    // Null is rejected here, so getContent on a layer built this way never returns null.
    if (content == null) {
      throw new NullPointerException("Cannot create ESSLayer for null content!");
    }
    this.content = content;
    // Any other content type leaves the type at -1, as set by the no-argument constructor.
    if (this.content instanceof SignedContent) {
      this.type = SIGNED_DATA;
    } else if (this.content instanceof EncryptedContent) {
      this.type = ENVELOPED_DATA;
    }
  }
  
  /**
   * Creates a layer of unknown type (-1).
   */
  ESSLayer() {
    // -1 marks an unknown type, distinct from SIGNED_DATA (0) and ENVELOPED_DATA (1).
    this.type = -1;
  }

}
