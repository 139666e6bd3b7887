/*
 * Serves telnet connections one text request at a time. It greets each new connection with the app
 * version and the date, passes each request to QPSCommandHandler and writes the response lines
 * back, and tracks the connection count in Globals.connectionMonitor. Once a command reports kill,
 * the connection closes after the reply is written, and later requests get a shutdown-in-progress
 * response.
 */
package externalInterface;

import commands.CmdStruct;

import appBase.AppVersion;

import application.Globals;

import externalInterface.cmdparser.QPSCommandHandler;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qis.QISIOServer;

/**
 * Marked sharable, so one instance may serve several channels; shutdownInProgress then applies to
 * all of them.
 */
@ChannelHandler.Sharable
public class TelnetServerHandler extends SimpleChannelInboundHandler<String> {
  private static final Logger LOGGER = LoggerFactory.getLogger(TelnetServerHandler.class);

  private final QPSCommandHandler qpsCommandHandler;
  private boolean shutdownInProgress = false;

  public TelnetServerHandler(QISIOServer qisIO) {
    qpsCommandHandler = new QPSCommandHandler(qisIO);
  }

  @Override
  public void channelActive(final ChannelHandlerContext ctx) throws Exception {
    ctx.write("$t " + AppVersion.getQualifiedAppVersion() + " Elsano Power Studio " + new Date() + "\r\n");
    ctx.flush();

    Globals.connectionMonitor.incrementConnections();
  }

  @Override
  public void channelInactive(ChannelHandlerContext ctx) throws Exception {
    super.channelInactive(ctx);

    Globals.connectionMonitor.decrementConnections();
  }

  @Override
  public void channelRead0(ChannelHandlerContext ctx, String request) throws Exception {
    CmdStruct cmdStruct;

    if (!shutdownInProgress) {
      cmdStruct = qpsCommandHandler.execute(request);
    } else {
      cmdStruct = QPSCommandHandler.shutdownInProgressResponse(request);
    }

    StringBuilder sb = new StringBuilder();

    // Lines that start with > are written without CRLF, so they stay on the same line; every other
    // line gets CRLF. An empty response echoes the command text instead.
    for (String s : cmdStruct.response) {
      if (s.startsWith(">")) {
        sb.append(s);
      } else {
        sb.append(s).append("\r\n");
      }
    }
    if (sb.isEmpty()) {
      sb.append(cmdStruct.command);
    }

    ChannelFuture future = ctx.writeAndFlush(sb.toString());

    // CLOSE runs after the write completes, so the reply is sent before the channel closes.
    if (cmdStruct.isKill()) {
      future.addListener(ChannelFutureListener.CLOSE);
      shutdownInProgress = true;
    }
  }

  @Override
  public void channelReadComplete(ChannelHandlerContext ctx) {
    ctx.flush();
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
    LOGGER.error("TelnetServerHandler exception caught", cause);
    ctx.close();
  }
}
