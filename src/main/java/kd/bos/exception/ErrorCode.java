package kd.bos.exception;

/**
 * An error code's message, a java.text.MessageFormat pattern for the exception's args.
 */
public class ErrorCode {
    private String message;

    /**
     * The message is a MessageFormat pattern, so a literal apostrophe must be doubled.
     */
    public ErrorCode(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
