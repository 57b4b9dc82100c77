package uie.multiaccess.widget.internal.touchkeyboard;

/**
 * An interface of the translation service.
 *
 */
public interface TranslationService {
    /**
     * Converts the latin text into the other language.
     * @param latin a string of characters with latin alphabet.
     * @param language a language to convert the latin text to.
     * @param limit a maximum number of results.
     * @return an array of translations, each with the text and a list of labels (alternative words).
     */
    LabeledValues[] translate(String latin, InputLanguage language, Integer limit);
}
