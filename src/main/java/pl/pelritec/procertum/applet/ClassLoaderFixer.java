/*
 * Turns off codebase lookup in a browser plugin's applet class loader by calling its non-public
 * setCodebaseLookup method through reflection. The exact class name of the context class loader
 * selects one of two lookup strategies, and both look on the loader's superclass. Any other loader
 * only produces a warning. Failures of the reflective call itself are logged rather than rethrown.
 */
package pl.pelritec.procertum.applet;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wylacza przeszukiwanie codebase (setCodebaseLookup(false)) w classloaderze wtyczki apletu.
 */
public class ClassLoaderFixer {
    private static Logger logger = LoggerFactory.getLogger(ClassLoaderFixer.class);

    //flaga ze jestesmy w aplecie
    public static boolean IS_APPLET = (System.getProperty("browser") != null);

    /**
     * Korzystamy z reflection api celu wywolania metody setCodebaseLookup(boolean arg)
     */
    public static void fixClassLoader() {
        // Only the current thread's context loader is inspected, not the loader that loaded this
        // class.
        final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        final String className = classLoader.getClass().getName();
        if (className.equals("sun.plugin.security.PluginClassLoader")) {
            logger.info("PluginClassLoader jest używany (" + classLoader.getClass().getName() + ")");
            // Matches the superclass's declared methods by name alone, so every method named
            // setCodebaseLookup is invoked with false. One whose parameters do not fit fails and
            // is logged. Each method name is also logged while scanning.
            Method[] meths = classLoader.getClass().getSuperclass().getDeclaredMethods();
            for (int i = 0; i < meths.length; i++) {
                logger.info(meths[i].getName());
                if (meths[i].getName().equals("setCodebaseLookup")) {
                    meths[i].setAccessible(true);
                    logger.info("Wywoływanie metody PluginClassLoader.setCodebaseLookup(" + false + ")");
                    try {
                        meths[i].invoke(classLoader, new Object[]{false});
                    } catch (Exception e) {
                        logger.error("",e);
                    }
                }
            }
        } else if (className.equals("sun.plugin2.applet.Applet2ClassLoader")) {
            logger.info("Applet2ClassLoader jest używany (" + classLoader.getClass().getName() + ")");
            Class cls = classLoader.getClass().getSuperclass();
            try {
                // Looks up the exact setCodebaseLookup(boolean) signature. If it is absent, the
                // resulting NoSuchMethodException is caught and logged by the outer catch.
                Method m = cls.getDeclaredMethod("setCodebaseLookup", new Class[]{boolean.class});
                if (m != null) {
                    m.setAccessible(true);
                    logger.info("Wywoływanie metody Applet2ClassLoader.setCodebaseLookup(" + false + ")");
                    try {
                        m.invoke(classLoader, new Object[]{false});
                    } catch (Exception e) {
                        logger.error("",e);
                    }
                } else {
                    logger.error("Nie odnaleziono metody Applet2ClassLoader.setCodebaseLookup");
                }
            } catch (Exception e) {
                logger.error("Błąd podczas wywoływania metody Applet2ClassLoader.setCodebaseLookup(" + false + ")",e);
            }
        } else {
            logger.warn("PluginClassLoader ani Applet2ClassLoader nie są używane");
        }
    }

}
