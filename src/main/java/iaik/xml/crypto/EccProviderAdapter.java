/*
 * Chooses an elliptic-curve provider when the class is initialized and reaches it only through
 * reflection, so neither provider library is needed at compile time. ECCelerate is picked when
 * java.security.spec.ECPoint and the ECCelerate class both load; otherwise ECCProvider is tried,
 * and if that fails too every cached member stays null. The static block caches the provider
 * constructor, its addAsProvider method, the provider name, the parameter-factory lookup methods
 * and the key interface classes. The public methods invoke these cached members and rethrow any
 * failure as a RuntimeException carrying ERROR_MESSAGE, with the original exception returned by
 * getCause.
 */
package iaik.xml.crypto;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;

/**
 * This class is used internally to talk to either ECCelerate or ECCProvider by
 * using reflection. Either ECCelerate or ECCProvider have to be on the
 * classpath.
 *
 */
public class EccProviderAdapter {
  
  /**
   * Null when neither provider class could be loaded; the static block then sets every cached
   * reflective member to null.
   */
  public static final Class ECC_PROVIDER_CLASS;
  /**
   * True only when both the ECPoint check and the ECCelerate lookup succeed.
   */
  public static final boolean USE_ECCELERATE;
  /**
   * Public no-argument constructor; getEccProvider calls it to build a new provider instance on
   * every call.
   */
  private static Constructor providerConstructor;
  private static Method addAsProviderMethod;
  private static String eccProviderName;
  private static Class parameterFactoryClass;
  /**
   * The ECCProvider factory's getInstance method; null under ECCelerate or when the lookup fails,
   * and getParameterFactory then returns null so the lookup methods are invoked as static methods.
   */
  private static Method parameterFactoryInstanceMethod;
  private static Method getParametersByNameMethod;
  private static Method getParametersByOidMethod;
  private static Class ecPublicKeyClass;
  private static Class ecPrivateKeyClass;
  public static final String ERROR_MESSAGE =
      "Could not invoke addAsProvider() on the ECCProvider. " +
      "Either a current version of iaik.security.ec.provider.ECCelerate or " +
      "iaik.security.ecc.provider.ECCProvider have to be on the classpath.";
  
  /**
   * Both Class fields are filled lazily on first use through the "field == null ? (field = load) :
   * field" pattern.
   */
  static Class ownClass;
  static Class stringClass;
  /**
   * Turns the checked ClassNotFoundException into an Error so the call can sit inside field
   * initializers and expressions.
   */
  static Class loadClassOrFail( String name ) {
    try {
      return Class.forName( name );
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError( e.getMessage() );
    }
  }
  
  static {
    
    Class eccProviderClass = null;
    // Set only after both lookups in this try succeed; any exception on the way leaves it false
    // and falls through to ECCProvider.
    boolean soys_eccelerate = false;
    try {
      if( ownClass == null ) {
        ownClass = loadClassOrFail( "iaik.xml.crypto.EccProviderAdapter" );
      }
      // ECCelerate is only used if java.security.spec.ECPoint is available
      Class.forName( "java.security.spec.ECPoint", false, ownClass.getClassLoader());
      eccProviderClass = XSecProvider.classForName( "iaik.security.ec.provider.ECCelerate" );
      soys_eccelerate = true;
    } catch (Exception e) {
      // no java.security.spec.ECPoint or no ECCelerate => use ECCProvider
      try {
        eccProviderClass = 
          XSecProvider.classForName( "iaik.security.ecc.provider.ECCProvider" );
      } catch (ClassNotFoundException e1) {
        eccProviderClass = null;
      }
    }
    ECC_PROVIDER_CLASS = eccProviderClass;
    USE_ECCELERATE = soys_eccelerate;

    if( ECC_PROVIDER_CLASS == null ) {
      providerConstructor = null;
      addAsProviderMethod = null;
      eccProviderName = null;
      parameterFactoryClass = null;
      parameterFactoryInstanceMethod = null;
      getParametersByNameMethod = null;
      getParametersByOidMethod = null;
      ecPublicKeyClass = null;
      ecPrivateKeyClass = null;
    } else {
      
      Constructor c = null;
      if( ECC_PROVIDER_CLASS != null ) {
        try {
          // An empty parameter array selects the public no-argument constructor.
          c = ECC_PROVIDER_CLASS.getConstructor( new Class[] { /* void */ } );
        } catch (Exception e) {
          // Anonymous subclass keeps the lookup failure and returns it from getCause; every method
          // below wraps failures the same way.
          throw new RuntimeException( ERROR_MESSAGE ) {

            private final Exception se = e;

            public Throwable getCause() {
              return se;
            }
            
          };
        }
      }
      providerConstructor = c;

      Method m = null;
      if( ECC_PROVIDER_CLASS != null ) {
        try {
          m = ECC_PROVIDER_CLASS.getMethod( "addAsProvider", new Class[0] );
        } catch (Exception e) {
          m = null;
          throw new RuntimeException( e );
        }
      }
      addAsProviderMethod = m;
      // Builds a temporary provider just to read its name, so providerConstructor must be assigned
      // before this line.
      eccProviderName = getEccProvider().getName();
      
      // look up the parameter factory and its methods
      Method getParametersByName = null;
      Method getParametersByOid = null;
      Class parameterFactory = null;
      
      try {
        // The method names differ per library: ECCelerate uses getParametersByName and
        // getParametersByOID, ECCProvider uses getParameterByName and getParameterByOID.
        if( USE_ECCELERATE ) {
          // use ECCelerate
          parameterFactory = XSecProvider.classForName( "iaik.security.ec.common.ECStandardizedParameterFactory" );
          getParametersByName = parameterFactory.getMethod( 
              "getParametersByName",
              new Class[] { stringClass == null ? ( stringClass = loadClassOrFail( "java.lang.String" ) ) : stringClass } );
          getParametersByOid = parameterFactory.getMethod( 
              "getParametersByOID",
              new Class[] { stringClass == null ? ( stringClass = loadClassOrFail( "java.lang.String" ) ) : stringClass } );
          parameterFactoryInstanceMethod = null;
          // ECCelerate keys are matched against the standard JCA EC interfaces, ECCProvider keys
          // against its own ECDSA interfaces.
          ecPublicKeyClass = XSecProvider.classForName( "java.security.interfaces.ECPublicKey" );
          ecPrivateKeyClass = XSecProvider.classForName( "java.security.interfaces.ECPrivateKey" );
        } else {
          // use ECCProvider
          parameterFactory = XSecProvider.classForName( "iaik.security.ecc.parameter.ECCParameterFactory" );
          Method instance = null;
          if( parameterFactory != null ) {
            try { // instance method
              // If getInstance is missing, instance stays null and the factory methods are called
              // statically.
              instance = parameterFactory.getMethod( "getInstance", new Class[0] );
            } catch (Exception e) { // if static
              instance = null;
            }
          }
          parameterFactoryInstanceMethod = instance;
          if( parameterFactory != null ) {
            try {
              getParametersByName = parameterFactory.getMethod( 
                  "getParameterByName",
                  new Class[] { stringClass == null ? ( stringClass = loadClassOrFail( "java.lang.String" ) ) : stringClass } );
              getParametersByOid = parameterFactory.getMethod( 
                  "getParameterByOID",
                  new Class[] { stringClass == null ? ( stringClass = loadClassOrFail( "java.lang.String" ) ) : stringClass } );
            } catch (Exception e) {
              getParametersByName = null;
            }
          }
          ecPublicKeyClass = XSecProvider.classForName( "iaik.security.ecc.interfaces.ECDSAPublicKey" );
          ecPrivateKeyClass = XSecProvider.classForName( "iaik.security.ecc.interfaces.ECDSAPrivateKey" );
        }
      } catch (final Exception ce) {
          // Any failure while looking up the factory or key classes aborts class initialization
          // with this exception.
          throw new RuntimeException( ERROR_MESSAGE ) {

            private final Exception se = ce;

            public Throwable getCause() {
              return se;
            }
            
          };
      }
      parameterFactoryClass = parameterFactory;
      getParametersByNameMethod = getParametersByName;
      getParametersByOidMethod = getParametersByOid;
    }
  }
  
  public static String getEccProviderName() {
    return eccProviderName;
  }
  
  /**
   * The returned provider is not registered; addAsProvider handles registration.
   */
  public static Provider getEccProvider() {
    try {
      return (Provider)providerConstructor.newInstance( new Object[0]);
    } catch (final Exception e) {
      throw new RuntimeException( ERROR_MESSAGE ) {

        private final Exception se = e;

        public Throwable getCause() {
          return se;
        }
        
      };
    }
  }

  public static void addAsProvider() {
    try {
      // Null target, because addAsProvider is invoked as a static method.
      addAsProviderMethod.invoke( null, new Object[0] );
    } catch (final Exception e) {
      throw new RuntimeException( ERROR_MESSAGE ) {

        private final Exception se = e;

        public Throwable getCause() {
          return se;
        }
        
      };
    }
  }
  
  /**
   * True for any key whose class implements the chosen private-key interface, including
   * subclasses.
   */
  public static boolean isEcPrivateKey( PrivateKey key ) {
    return ecPrivateKeyClass.isAssignableFrom( key.getClass() );
  }
  
  public static boolean isEcPublicKey( PublicKey key ) {
    return ecPublicKeyClass.isAssignableFrom( key.getClass() );
  }

  /**
   * The String array serves as the reflective argument array, so oid becomes the single argument.
   * Under ECCelerate getParameterFactory returns null, so the call is the static
   * getParametersByOID(oid).
   */
  public static AlgorithmParameterSpec getParameterByOID( String oid ) {
    try {
      return (AlgorithmParameterSpec)
        getParametersByOidMethod.invoke( getParameterFactory(), 
                            new String[] { oid } );
    } catch (final Exception e) {
      throw new RuntimeException( ERROR_MESSAGE ) {

        private final Exception se = e;

        public Throwable getCause() {
          return se;
        }
        
      };
    }
  }

  /**
   * Returns the object the lookup methods are invoked on, where null means a static call.
   */
  private static Object getParameterFactory() {
    
    if( USE_ECCELERATE || parameterFactoryInstanceMethod == null ) {
      // use ECCelerate or the static methods of an older ECCProvider
      return null;
    }

    try {
      return parameterFactoryInstanceMethod.invoke( null, new Object[0] );
    } catch (final Exception e) {
      throw new RuntimeException( ERROR_MESSAGE ) {

        private final Exception se = e;

        public Throwable getCause() {
          return se;
        }
        
      };
    }
  }
  
  /**
   * Works like getParameterByOID but looks the curve up by name, through the same factory target
   * and the same exception wrapping.
   */
  public static AlgorithmParameterSpec getParametersByName( String name ) {
    try {
      return (AlgorithmParameterSpec) getParametersByNameMethod.invoke( getParameterFactory(), 
                            new String[] { name } );
    } catch (final Exception e) {
      throw new RuntimeException( ERROR_MESSAGE ) {

        private final Exception se = e;

        public Throwable getCause() {
          return se;
        }
        
      };
    }
  }
  
  
}
