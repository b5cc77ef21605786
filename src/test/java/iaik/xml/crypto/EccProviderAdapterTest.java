/*
 * Checks that EccProviderAdapter.getParametersByName works with a parameter factory whose lookup
 * is static and which has no instance method. The test swaps the adapter's private static
 * reflection handles to set this up. It saves the old values and restores them in a finally block,
 * so later tests see the adapter unchanged.
 */
package iaik.xml.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;

import org.junit.jupiter.api.Test;

class EccProviderAdapterTest {

  /** The parameter factory of an older ECCProvider: static lookups and no getInstance method. */
  public static class StaticParameterFactory {
    public static AlgorithmParameterSpec getParameterByName(String name) {
      return new ECGenParameterSpec(name);
    }
  }

  @Test
  void staticLookupsOfAnOlderParameterFactoryNeedNoInstance() throws Exception {
    Field instance = EccProviderAdapter.class.getDeclaredField("parameterFactoryInstanceMethod");
    Field byName = EccProviderAdapter.class.getDeclaredField("getParametersByNameMethod");
    instance.setAccessible(true);
    byName.setAccessible(true);
    Object oldInstance = instance.get(null), oldByName = byName.get(null);
    // Clearing the instance method stands in for a factory without getInstance. The assertion
    // passes only if the static lookup is called without a receiver.
    instance.set(null, null);
    byName.set(null, StaticParameterFactory.class.getMethod("getParameterByName", String.class));
    try {
      assertEquals("secp256r1", ((ECGenParameterSpec) EccProviderAdapter.getParametersByName("secp256r1")).getName());
    } finally {
      instance.set(null, oldInstance);
      byName.set(null, oldByName);
    }
  }
}
