/*
 * Lists the two configuration-center types, zookeeper and nacos, as enum constants.
 */
package kd.bos.config.client;

public enum ConfigUrlType {
    zookeeper, nacos;
}
