package kd.bos.exception;

import java.text.MessageFormat;

/**
 * Its message is the error code's message with the args in it; without args, the cause's message
 * stands in for them.
 */
public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        // For example, a cause with the message "timeout" and no args gives "Configuration error:
        // timeout" from zookeeperConfiguration.
        super(MessageFormat.format(errorCode.getMessage(),
                args.length == 0 && cause != null ? new Object[] {cause.getMessage()} : args), cause);
    }
}
