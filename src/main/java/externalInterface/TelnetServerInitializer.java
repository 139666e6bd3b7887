package externalInterface;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.Delimiters;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.handler.ssl.SslContext;

import java.nio.charset.StandardCharsets;

import qis.QISIOServer;

/**
 * Sets up the pipeline of each command connection: optional SSL, then lines split at \r\n or \n,
 * decoded and encoded as UTF-8 text, then the shared command handler.
 */
public class TelnetServerInitializer extends ChannelInitializer<SocketChannel> {

  /**
   * This is the longest line, in bytes, accepted before a delimiter. A longer frame makes the
   * decoder fail instead of buffering without bound.
   */
  private static final int MAX_LINE_LENGTH = 8192;

  private final SslContext sslCtx;
  // TelnetServerHandler is @Sharable, so one handler serves every connection.
  private final TelnetServerHandler serverHandler;

  public TelnetServerInitializer(SslContext sslCtx, QISIOServer qisIO) {
    this.sslCtx = sslCtx;
    this.serverHandler = new TelnetServerHandler(qisIO);
  }

  @Override
  public void initChannel(SocketChannel ch) {
    ChannelPipeline pipeline = ch.pipeline();

    // With a null context the connection is plain text. SSL has to come first so the line decoder
    // sees decrypted bytes.
    if (sslCtx != null) {
      pipeline.addLast(sslCtx.newHandler(ch.alloc()));
    }

    // The delimiter is stripped, so the handler receives each line without its \r\n or \n.
    pipeline.addLast(new DelimiterBasedFrameDecoder(MAX_LINE_LENGTH, Delimiters.lineDelimiter()));
    pipeline.addLast(new StringDecoder(StandardCharsets.UTF_8));
    pipeline.addLast(new StringEncoder(StandardCharsets.UTF_8));

    pipeline.addLast(serverHandler);
  }
}
