/*
 * Runs at most one Netty TCP server per process. start creates it under the class lock, binding
 * the port with a one-thread boss group that accepts connections and a worker group that serves
 * them through TelnetServerInitializer. The bind is asynchronous: its listener logs the outcome,
 * may print a ready line to standard output, and shuts the groups down if the bind fails. shutdown
 * and shutdownServer release both event loop groups.
 */
package externalInterface;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.SelfSignedCertificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.ConfigManager;

import qis.QISIOServer;

public final class TelnetServer {
  private static final Logger LOGGER = LoggerFactory.getLogger(TelnetServer.class);

  private static volatile TelnetServer INSTANCE = null;
  private EventLoopGroup bossGroup;
  private EventLoopGroup workerGroup;

  private TelnetServer(QISIOServer qisIO, int port) {
    try {
      // Configure SSL.
      final boolean useSsl = (System.getProperty("ssl") != null);
      SslContext sslCtx = null;

      if (useSsl) {
        SelfSignedCertificate ssc = new SelfSignedCertificate();
        sslCtx = SslContextBuilder.forServer(ssc.certificate(), ssc.privateKey()).build();
      }
      final TelnetServerInitializer telnetServerInitializer = new TelnetServerInitializer(sslCtx, qisIO);

      // Configure the server.
      bossGroup = new NioEventLoopGroup(1);
      workerGroup = new NioEventLoopGroup();
      ServerBootstrap bootstrap = new ServerBootstrap();
      bootstrap.group(bossGroup, workerGroup)
          .channel(NioServerSocketChannel.class)
          .childHandler(telnetServerInitializer);

      // Start the server.
      bootstrap.bind(port).addListener((ChannelFutureListener) future -> {
        if (future.isSuccess()) {
          LOGGER.info("Server started and bound to port {}", port);
          if (ConfigManager.getInstance().getAppConfigManager().isEmitReadyToken()) {
            System.out.println("QPS Telnet Server is ready");
          }
        } else {
          LOGGER.error("Failed to bind to port {}", port, future.cause());
          // A failed bind shuts both groups down without waiting, as this runs on the boss event loop.
          shutdownServer(false);
        }
      });
    } catch (Exception e) {
      // Setup errors are only logged; start still stores the instance, so a later start call does
      // not retry.
      LOGGER.error("Unable to start Telnet Server.", e);
    }
  }

  /**
   * Creates the server only on the first call. shutdown does not clear INSTANCE, so a start after
   * a shutdown does nothing.
   */
  public static synchronized void start(QISIOServer qisIO, int port) {
    if (INSTANCE == null) {
      INSTANCE = new TelnetServer(qisIO, port);
    }
  }

  public static synchronized void shutdown() {
    if (INSTANCE != null) {
      INSTANCE.shutdownServer(false);
    }
  }

  /**
   * With block set, it waits for the boss group and then the worker group to finish; otherwise it
   * only requests shutdown and returns. It does nothing if either group was never created.
   */
  public void shutdownServer(boolean block) {
    if ((bossGroup != null) && (workerGroup != null)) {
      if (block) {
        try {
          bossGroup.shutdownGracefully().sync();
          workerGroup.shutdownGracefully().sync();
        } catch (InterruptedException e) {
          LOGGER.debug("Telnet server shutdown interrupted");
        }
      } else {
        bossGroup.shutdownGracefully();
        workerGroup.shutdownGracefully();
      }
    }
  }

}
