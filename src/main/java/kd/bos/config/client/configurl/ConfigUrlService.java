package kd.bos.config.client.configurl;

/**
 * SPI扩展接口，从自定义服务来获取configurl.
 * 注意，该接口的实现中，请不要使用日志类，Service:org.apache.log4j.Logger、Log4jLoggerAdapter以及ConfigFactory::getLogger方式.
 */
@FunctionalInterface
public interface ConfigUrlService {


    /**
     * 基于自定义逻辑,返回当前环境使用的configUrl地址
     * @return String
     */
    String getConfigUrl();
}
