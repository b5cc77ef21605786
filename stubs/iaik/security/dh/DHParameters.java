// Stand-in for IAIK's iaik.security.dh.DHParameters: called members only, written from the caller (ESDHParameters, which
// does the encoding itself); the JCA parameters engine holding p and g.
package iaik.security.dh;

import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;

public abstract class DHParameters extends AlgorithmParametersSpi {
  protected BigInteger p;
  protected BigInteger g;

  public DHParameters() {
  }
}
