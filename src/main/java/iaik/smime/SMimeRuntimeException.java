package iaik.smime;

import iaik.cms.CMSRuntimeException;

/**
 *
 *  SMimeRuntimeException wraps S/MIME exceptions into RuntimeExceptions
 */
public class SMimeRuntimeException extends CMSRuntimeException {
    
    /**
     * Creates an SMimeRuntimeException with the specified detail message and
     * with an associated root cause.
     *
     * @param msg the detail message.
     * @param cause the root cause of this exception, which was re-thrown as a 
     *              SMimeRuntimeException.
     */
    public SMimeRuntimeException(String msg, Exception cause) {
        // Unchecked, so S/MIME and CMS failures can pass through methods that declare no such
        // exception; the cause is handed on to CMSRuntimeException.
        super(msg, cause);
    } 


    /**
     * Creates an SMimeRuntimeException with the specified detail message.
     *
     * @param msg the detail message.
     */
    public SMimeRuntimeException(String msg) {
        super(msg);
    } 


    /**
     * Creates an SMimeRuntimeException with an associated root cause.
     *
     * @param cause the root cause of this exception, which was re-thrown as a 
     *              SMimeRuntimeException.
     */
    public SMimeRuntimeException(Exception cause) {
        super(cause);
    } 


    /**
     * Creates an SMimeRuntimeException.
     */
    public SMimeRuntimeException() {
        super();
    } 


}
