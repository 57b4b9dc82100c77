package uie.multiaccess.widget.internal.touchkeyboard;

import android.content.Context;

/**
 * An interface of the translation service provider.
 *
 *
 */
interface TranslationServiceProvider {
    /**
     * Returns the service to use for the given context; called by the factory each time a service
     * is created.
     */
    TranslationService getTranslationService(Context context);
}
