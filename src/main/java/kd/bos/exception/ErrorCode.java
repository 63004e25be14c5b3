package kd.bos.exception;

/**
 * An error code and its message, a java.text.MessageFormat pattern for the exception's args.
 */
public class ErrorCode {
    private String code;
    private String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
