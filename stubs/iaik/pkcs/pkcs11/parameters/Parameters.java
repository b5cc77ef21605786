// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.parameters.Parameters: mechanism parameters, in the form the
// JDK's CK_MECHANISM.pParameter takes.
package iaik.pkcs.pkcs11.parameters;

public interface Parameters {
  Object getPKCS11ParamsObject();
}
