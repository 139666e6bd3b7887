package utils;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Checks the availability of TCP ports and services.
 */
public class PortChecker {

  private static final int DEFAULT_CLEANUP_DELAY_MILLIS = 50;

  private PortChecker() {
  }

  /**
   * Checks whether the application host can listen on a given TCP port.
   *
   * @param port the port number
   * @return true if it is possible to create a ServerSocket for the port
   *         i.e. if no other service is already listening on the port
   */
  public static boolean isServerSocketAvailable(int port) {
    try {
      try (ServerSocket serverSocket = new ServerSocket(port)) {
        // This is set after binding, so it has no effect on this bind. It does not change the
        // result.
        serverSocket.setReuseAddress(true);

        // wait a moment before closing this down
        Thread.sleep(DEFAULT_CLEANUP_DELAY_MILLIS);
        return true;
      }
    } catch (Exception e) {
      // Any failure, including a bind error, a port out of range or an interrupt during sleep,
      // reports the port as unavailable.
      return false;
    }
  }

  /**
   * Checks whether a local or web application host can connect to a TCP service
   * on a given host and port.
   *
   * @param host the host name
   * @param port the port number
   * @param timeout the timeout in millis to wait for connection to remote host
   * @return true if a connection could be made to the remote service
   */
  public static boolean isServicePresent(String host, int port, int timeout) {
    try {
      try (Socket socket = new Socket()) {
        socket.setReuseAddress(true);

        // connect timeout to remote host
        socket.connect(new InetSocketAddress(host, port), timeout);

        // The pause applies only when the host string is exactly one of these two literals.
        if (host.equals("localhost") || host.equals("127.0.0.1")) {
          // wait a moment before closing this down
          Thread.sleep(DEFAULT_CLEANUP_DELAY_MILLIS);
        }

        return true;
      }
    } catch (Exception e) {
      return false;
    }
  }
}
