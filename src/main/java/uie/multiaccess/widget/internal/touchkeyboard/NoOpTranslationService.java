package uie.multiaccess.widget.internal.touchkeyboard;

/**
 * A service that doesn't return any real translations and simply returns
 * what was typed.
 */
class NoOpTranslationService implements TranslationService {
    @Override
    public LabeledValues[] translate(String latin, InputLanguage language, Integer limit) {
        // One result whose text and only label are both the typed latin input; the limit and
        // language are ignored.
        return new LabeledValues[] { new LabeledValues(latin, new String[] { latin }) };
    }
}
