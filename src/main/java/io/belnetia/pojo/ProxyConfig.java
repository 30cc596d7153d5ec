/*
 * Holds a proxy host and port, plus a latency value that stays 0 until a caller assigns it.
 */
package io.belnetia.pojo;

public class ProxyConfig {

  public String host;
  public int port;
  public float latency;

  public ProxyConfig(String host, int port) {
    this.host = host;
    this.port = port;
  }
}
