package kd.bos.ha.component;

import org.apache.log4j.Logger;

/**
 * Stand-in for the platform's HA keep-alive service, which lives outside this library: starting it
 * only logs, so that "ha.component.enable=true" lets the configuration start.
 */
public class KeepAliveService {
    private static Logger logger = Logger.getLogger(KeepAliveService.class);

    public static void start() {
        logger.info("KeepAliveService stand-in started");
    }
}
