package uie.multiaccess.widget.internal.touchkeyboard;

import android.content.Context;

import org.slf4j.Logger;

import uie.multiaccess.util.AppLog;

/**
 * A factory of the implementation of the translation service.
 * It looks up a flavor-specific factory by reflection. If found, it's used
 * to create the services. If not, a service returned by this class will be used instead.
 *
 */
public class TranslationServiceFactory implements TranslationServiceProvider {
    /**  a singleton. */
    private static TranslationServiceProvider sFactory;

    /** a logger. */
    private static final Logger sLogger = AppLog.getLoggerFor("UMA/Keyboard");

    /**
     * A convenience method for creating a translation service.
     * @param context The context
     * @return an implementation of translation service if customized, or a do nothing implementation.
     */
    public static TranslationService createTranslationService(Context context) {
        // Lazily created on first use and not synchronized, so concurrent first calls may each
        // build a factory.
        if (sFactory == null) {
            sFactory = createFactory();
        }

        return sFactory.getTranslationService(context);
    }

    /**
     * It creates an instance of a customized factory using reflection.
     * @return {@link TranslationServiceProvider} a customized or a do nothing factory.
     */
    private static TranslationServiceProvider createFactory() {
        Class<?> factoryClass = null;
        ClassLoader factoryClassLoader = TranslationServiceFactory.class.getClassLoader();
        TranslationServiceProvider factory = null;

        try {
            // the build flavor is compared with the flavors that have their own factories
            if ("vendor_b".equals("supplier")) {
                factoryClass = factoryClassLoader
                        .loadClass("uie.multiaccess.widget.internal.touchkeyboard.DNTranslationServiceFactory");
            } else if ("vendor_b".equals("vendor")) {
                factoryClass = factoryClassLoader
                        .loadClass("uie.multiaccess.widget.internal.touchkeyboard.IQQITranslationServiceFactory");
            }
        } catch (ClassNotFoundException ex) {
            // A missing flavor class is not an error; factoryClass stays null and the built-in
            // factory is chosen below.
            sLogger.debug("can't find a class", ex);
        }

        try {
            factory = createFactory(factoryClass);
        } catch (IllegalAccessException ex) {
            sLogger.debug("can't instanciate a class {} because", factoryClass.getName());
            sLogger.debug(ex.getMessage(), ex);
        } catch (InstantiationException ex) {
            sLogger.debug("can't instanciate a class {} because", factoryClass.getName());
            sLogger.debug(ex.getMessage(), ex);
        }

        // Any failure above leaves factory null, so this always yields a working provider.
        if (factory == null) {
            factory = new TranslationServiceFactory();
        }

        return factory;
    }

    /**
     * Used for instantiating a translation service factory.
     * @param factoryClass the class of the factory, or null.
     * @return an instance of the factory if the class parameter implements TranslationServiceProvider or null, otherwise.
     * @throws IllegalAccessException a problem instantiating an object of the class.
     * @throws InstantiationException a problem instantiating an object of the class.
     */
    private static TranslationServiceProvider createFactory(Class<?> factoryClass)
            throws IllegalAccessException, InstantiationException {
        if (factoryClass != null) {
            Class<?>[] interfaces = factoryClass.getInterfaces();

            for (Class<?> predecessor : interfaces) {
                // Only classes that directly declare a matching interface qualify; an interface
                // inherited from a superclass is not seen by getInterfaces.
                if (predecessor.isAssignableFrom(TranslationServiceProvider.class)) {
                    return (TranslationServiceProvider)factoryClass.newInstance();
                }
            }
        }

        return null;
    }

    @Override
    public TranslationService getTranslationService(Context context) {
        // A new instance per call; it keeps no state.
        return new NoOpTranslationService();
    }

    /**
     * Private so that instances come only from createFactory.
     */
    private TranslationServiceFactory() {
    }
}
