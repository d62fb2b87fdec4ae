/*
 * Unchecked exception for ESS processing; its constructors only pass the message and cause through
 * to SMimeRuntimeException.
 */
package iaik.smime.ess;

import iaik.smime.SMimeRuntimeException;

public class ESSRuntimeException extends SMimeRuntimeException {
  
  public ESSRuntimeException(String msg, Exception e) {
    super(msg, e);
  }
  
  public ESSRuntimeException(String msg) {
    super(msg);
  }
  
  public ESSRuntimeException(Exception e) {
    super(e);
  }
  
  public ESSRuntimeException() {
    super();
  }

}
