/*
 * Holds originator info, recipient infos, an algorithm ID and a version in package-visible fields,
 * filled by the four-argument constructor or directly.
 */
package iaik.smime.ess.utils;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.OriginatorInfo;
import iaik.cms.RecipientInfo;

class OriginatorRecipientInfo
{
	AlgorithmID algorithm;
    int version;
    RecipientInfo[] recipientInfos;
    OriginatorInfo originatorInfo;

	RecipientInfo[] getRecipientInfos() {
		return recipientInfos;
    }

	OriginatorInfo getOriginatorInfo() {
		return originatorInfo;
    }

	AlgorithmID getAlgorithm() {
		if (algorithm == null) {
			return null;
        }
        // Hands out a clone instead of the stored AlgorithmID instance; a null algorithm is
        // returned as null.
        return (AlgorithmID)algorithm.clone();
    }

	int getVersion() {
		return version;
    }
	
	OriginatorRecipientInfo(OriginatorInfo originatorInfo, RecipientInfo[] infos, AlgorithmID algorithm, int version)
	{
		this.originatorInfo = originatorInfo;
		this.recipientInfos = infos;
		this.algorithm = algorithm;
		this.version = version;
	}
    
    OriginatorRecipientInfo() {
    	// The no-argument form leaves every reference null and the version at -1.
    	version = -1;
    }
}
