package iaik.smime.ess.utils;

import iaik.cms.SignerInfo;
import iaik.smime.ess.ESSSecurityLabel;
import iaik.smime.ess.SecurityLabelException;

/**
 * Specifies a callback which is executed when a security label is present.
 * If wanted, the security label may be verified against the security policy.
 * You may throw a {@link SecurityLabelException} on
 * invalid usage of security labels.
 */
public interface SecurityLabelHandler
{

	/**
	 * Called in order to let you examine an ESS security label.
	 * 
	 * @param currentESSSecurityLabel the current ESS security label.
	 * @param signerInfos the signerInfos in case the data was signed by a CMS structure.
	 *
	 * @exception SecurityLabelException if the security label violates the security
	 *			handling policy.
	 */
	public void processESSSecurityLabel(ESSSecurityLabel currentESSSecurityLabel,
		SignerInfo[] signerInfos)
			throws SecurityLabelException;

}
