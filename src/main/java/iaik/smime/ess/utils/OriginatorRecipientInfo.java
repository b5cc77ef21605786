/*
 * Keeps originator info, recipient infos, an algorithm id and an index together in package-visible
 * fields that the second constructor fills; the no-argument constructor sets only the index.
 */
package iaik.smime.ess.utils;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.OriginatorInfo;
import iaik.cms.RecipientInfo;

/**
 * Keeps originator information, recipient infos, an algorithm id and an index together.
 */
class OriginatorRecipientInfo {

  OriginatorInfo originatorInfo;

  RecipientInfo[] recipientInfos;

  AlgorithmID algorithmId;

  int index;

  OriginatorRecipientInfo() {
    // The index starts at -1 when none is supplied.
    index = -1;
  }

  OriginatorRecipientInfo(OriginatorInfo originatorInfo, RecipientInfo[] recipientInfos, AlgorithmID algorithmId,
      int index) {
    this.originatorInfo = originatorInfo;
    this.recipientInfos = recipientInfos;
    this.algorithmId = algorithmId;
    this.index = index;
  }

  int getIndex() {
    return index;
  }

  AlgorithmID getAlgorithmId() {
    // Hands out a clone rather than the stored object; a null id is returned as null.
    return (algorithmId == null) ? null : (AlgorithmID) algorithmId.clone();
  }

  OriginatorInfo getOriginatorInfo() {
    return originatorInfo;
  }

  RecipientInfo[] getRecipientInfos() {
    return recipientInfos;
  }
}
