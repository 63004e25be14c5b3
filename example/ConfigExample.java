import java.io.IOException;

import kd.bos.config.client.Configuration;
import kd.bos.config.client.ConfigurationFactory;

/**
 * Prints KEY=value from the global configuration for each key given, then each change that reaches
 * a listener, until standard input ends or a line is entered.
 */
public class ConfigExample {

    public static void main(String[] args) throws IOException {
        Configuration global = ConfigurationFactory.getGlobalConfiguration();
        for (String key : args) {
            System.out.println(key + "=" + global.getProperty(key));
        }
        // Registered after the initial reads, so only changes from here on are printed.
        global.addConfigurationChangeListener((key, value) -> System.out.println("changed: " + key + "=" + value));
        while (true) {
            // Blocks until a byte arrives; -1 means standard input has ended.
            int c = System.in.read();
            if (c == -1 || c == '\n') {
                break;
            }
        }
        // Ends the JVM even if the configuration started threads that would keep it running.
        System.exit(0);
    }
}
