package iaik.smime;

import iaik.DebugCMS;

import java.io.IOException;
import java.io.InputStream;

import javax.activation.DataHandler;

/**
 * Global parameters of the S/MIME framework.
 */
public class SMimeParameters {

    /**
     * Read only by the SMimeMultipart constructors, so a change applies to multiparts created
     * afterwards.
     */
    private static boolean checkForSMimeParts = true;
    
    private static Canonicalizer canonicalizer = new DefaultCanonicalizer();

    /**
     * Selects the content types to be used.
     * <p>
     * If set to true (default), the following content types are used:
     * <p>
     * S/MIME-Type
     * "pkcs7-mime"
     * <p>
     * detached signature
     * "application/pkcs7-signature"
     * <p>
     * PKCS#10 Content-Type
     * "pkcs10" 
     * <p>
     * Otherwise the old content types are used:
     * <p>
     * S/MIME-Type  
     * "x-pkcs7-mime"
     * <p>
     * detached Signature
     * "application/x-pkcs7-signature"
     * <P>
     * PKCS#10 Content-Type
     * "x-pkcs10"
     *
     * @param newCTypes whether to use the new content types
     */
    public static void useNewContentTypes(boolean newCTypes) {
        // invariant for newCTypes == true
        newContentTypes = true;
        // The new types are written first and overwritten only when newCTypes is false, so all
        // four fields always change together and never mix old and new values.
        pkcs7ContentType = "pkcs7-mime";
        signatureContentType = "application/pkcs7-signature";
        pkcs10ContentType = "pkcs10";
        
        if (!newCTypes) {
            newContentTypes = false;
            pkcs7ContentType = "x-pkcs7-mime";
            signatureContentType = "application/x-pkcs7-signature";
            pkcs10ContentType = "x-pkcs10";        
        }
    }

    static String pkcs10ContentType = "pkcs10";
    static String signatureContentType = "application/pkcs7-signature";
    static String pkcs7ContentType = "pkcs7-mime";
    private static boolean newContentTypes = true;

    /**
     * Set if body parts of an SMimeMultiPart has to be checked for being
     * SMimeBodyParts. If this is true (default), the parts have to be
     * SMimeBodyParts, otherwise adding them fails.
     * If this is set <b>globaly</b>, every SMimeMultipart
     * created <b>AFTER</b> the call to this method will check if SMIME-parts
     * are added to it.
     *
     * @param checkSMime specifies if body parts are to be checked for
     *                   being SMimeBodyParts.
     */
    public static void setCheckForSMimeParts(boolean checkSMime) {
        checkForSMimeParts = checkSMime;
    }


    /**
     * Set the canonicalizer to be used.
     * Default is the DefaultCanonicalizer().
     *
     * @param c the canonicalizer to set as default
     */
    public static void setCanonicalizer(Canonicalizer c) {
        // No null check; whatever is passed is returned as is by getCanonicalizer.
        canonicalizer = c;
    }


    /**
     * Get the cryptoContent from the given dataHandler.
     *
     * @return CryptoContent the cryptoContent within the given dataHandler,
     *                       or null if there is no cryptoContent available.
     */
    static CryptoContent getCryptoContent(DataHandler dh) {
        CryptoContent retVal = null; 
        // a datahandler may be null
        if (dh != null) {

            // only S/MIME or multipart/signed content types are inspected
            String ct =  dh.getContentType().toLowerCase();

            // Matching is by substring on the lowercased type, so with the new types
            // "application/x-pkcs7-mime" also matches because it contains "pkcs7-mime"; with the
            // old types only the x- types match.
            if ( (ct.indexOf(pkcs7ContentType) != -1) || (ct.indexOf("multipart/signed") != -1) ) {
                Object ob = null;
                try {
                    // Any failure while reading the content is swallowed, and null is returned.
                    ob = dh.getContent();
                    if (ob instanceof CryptoContent) {
                        retVal = (CryptoContent)ob;
                    }
                } catch (Throwable ignore) {
                } finally {
                    // close if necessary
                    if (ob != null) {
                        // A stream obtained from getContent is closed here, since the caller
                        // receives only a CryptoContent or null.
                        if ( ob instanceof InputStream) {
                            try { ((InputStream)ob).close();} catch (IOException ign){}
                        }
                    }
                } // end finally
            }
        }
        return retVal;
    }

    /*
     * getter methods
     */
    public static boolean getNewContentTypes() {
        return newContentTypes;
    }

    public static boolean getCheckForSMimeParts() {
        return checkForSMimeParts;
    } 

    public static Canonicalizer getCanonicalizer() {
        return canonicalizer;
    }


    SMimeParameters() {
    }


    /**
     * The debug flag.
     */
    private static boolean debug = DebugCMS.getDebugMode() && SMimeParameters.debug;
}
