package iaik.cms;

import iaik.asn1.structures.AlgorithmID;
import java.security.NoSuchAlgorithmException;

/**
 * Internal use only. Provides the message digest of some content
 * for a given digest algorithm.
 */
interface DigestProvider
{
    /**
     * This may throw NoSuchAlgorithmException if the digest for the given algorithm cannot be
     * provided.
     */
    public byte[] getMessageDigest(AlgorithmID id) throws NoSuchAlgorithmException;
}
