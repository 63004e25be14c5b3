package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode zookeepConfiguration = new ErrorCode("bos.zookeepConfiguration", "Configuration error: {0}");
    public static final ErrorCode configZookeepConfig = new ErrorCode("bos.configZookeepConfig", "ZooKeeper configuration error: {0}");
    public static final ErrorCode nacosConfiguration = new ErrorCode("bos.nacosConfiguration", "Nacos configuration error: {0}");
}
