/*
 * Error codes for configuration failures. Each message is a MessageFormat pattern whose {0} takes
 * the exception's first argument.
 */
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode zookeepConfiguration = new ErrorCode("Configuration error: {0}");
    public static final ErrorCode configZookeepConfig = new ErrorCode("ZooKeeper configuration error: {0}");
    public static final ErrorCode nacosConfiguration = new ErrorCode("Nacos configuration error: {0}");
}
