/*
 * An exception that carries an ErrorReasonCode alongside the usual message and cause, so callers
 * of the RTP audio stream can branch on the reason. toString() also puts the code into the printed
 * text.
 */
package uie.multiaccess.media;

/**
 * Wrapper for the RTP API's exceptions
 */
public class UMARTPAudioSenderException extends Exception {
    private UMARTPAudioStreamManager.ErrorReasonCode reasonCode;

    public UMARTPAudioSenderException(String detailMessage, UMARTPAudioStreamManager.ErrorReasonCode reason) {
        super(detailMessage);
        this.reasonCode = reason;
    }

    public UMARTPAudioSenderException(String message, Throwable throwable, UMARTPAudioStreamManager.ErrorReasonCode reason) {
        super(message, throwable);
        this.reasonCode = reason;
    }

    public UMARTPAudioSenderException(Throwable throwable, UMARTPAudioStreamManager.ErrorReasonCode reason) {
        super(throwable);
        this.reasonCode = reason;
    }

    /**
     * Returns the reason code of this error
     * @return The reason code
     */
    public UMARTPAudioStreamManager.ErrorReasonCode getReasonCode() {
        return reasonCode;
    }

    /**
     * Returns a human readable version of the exception including the reason code
     * @return A message including the reason code text
     */
    @Override
    public String toString() {
        String message = this.getLocalizedMessage();
        String className = this.getClass().getName();
        // Output looks like className[code] with no message, or className[code]: message with one.
        // With the cause-only constructor, the message is the cause's toString(), so the suffix
        // appears whenever a cause was given.
        String reasonCodeString = this.reasonCode.toString();

        if (message == null)
            return className + "[" + reasonCodeString + "]";
        else
            return className + "[" + reasonCodeString + "]: " + message;
    }
}
