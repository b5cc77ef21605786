// Stand-in for IAIK's iaik.cms.SDSEncodeListener: called members only, written from the subclasses.
// SignedDataStream calls beforeComputeSignature before it signs its pending SignerInfos and afterComputeSignature after.
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;
import java.io.OutputStream;

public abstract class SDSEncodeListener {
  protected AlgorithmID[] digestAlgorithms;
  protected OutputStream outputStream;

  public SDSEncodeListener() {
  }

  public void setDigestAlgorithms(AlgorithmID[] digestAlgorithms) {
    this.digestAlgorithms = digestAlgorithms;
  }

  public AlgorithmID[] getDigestAlgorithms() {
    return digestAlgorithms;
  }

  public void setOutputStream(OutputStream out) {
    this.outputStream = out;
  }

  protected abstract void beforeComputeSignature(SignedDataStream signedData) throws CMSException;

  protected abstract void afterComputeSignature(SignedDataStream signedData) throws CMSException;
}
