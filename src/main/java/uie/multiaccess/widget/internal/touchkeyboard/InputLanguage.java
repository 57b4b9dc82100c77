/*
 * Each constant stores its two-letter code, which getLanguageCode returns; for example, THAI gives
 * "th".
 */
package uie.multiaccess.widget.internal.touchkeyboard;

/**
 * Languages the keyboards can enter, each with its ISO 639-1 language code.
 */
public enum InputLanguage {
    ENGLISH("en"),
    JAPANESE("ja"),
    CHINESE("zh"),
    THAI("th");

    private final String languageCode;

    InputLanguage(String languageCode) {
        this.languageCode = languageCode;
    }

    /**
     * @return the ISO 639-1 code of the language, such as "ja".
     */
    public String getLanguageCode() {
        return languageCode;
    }
}
