/*
 * Keeps one TCP connection to a command server and runs two kinds of command over it: line-based
 * text commands, whose reply lines go into the CmdStruct's response, and bulk-data commands, whose
 * binary reply goes into its bBuffer. Both execute methods first take a fair one-permit semaphore,
 * so only one command at a time uses the shared socket and streams. They then call openSocket,
 * which reconnects with backoff if needed and warns the user when a reconnect happened
 * mid-session. Any read or write failure calls forceClose, so the next command opens a fresh
 * socket.
 */
package qis;

import commands.CmdStruct;

import application.userMessages.UserMessageDialog;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QISSocketConnection {

    private static final Logger LOGGER = LoggerFactory.getLogger(QISSocketConnection.class);
    private static final Logger CMD_LOGGER = LoggerFactory.getLogger("CommandResponseLogger");

    /**
     * Socket receive buffer size in bytes (128 KiB), applied before connecting.
     */
    private static final int RECEIVE_BUFFER_SIZE = 131072;
    /**
     * Longest wait, in milliseconds, for the command semaphore before a command is dropped with
     * only a log entry.
     */
    private static final int LOCK_TIMEOUT_MILLIS = 2000;

    private static final int CONNECT_TIMEOUT_MILLIS = 2000;
    /**
     * Read timeout in milliseconds; a blocked read then throws SocketTimeoutException, an
     * IOException, which every read path treats as a failed connection.
     */
    private static final int SO_TIMEOUT = 2000;

    /**
     * One permit with fairness on, so waiting commands are served in arrival order and never
     * overlap on the socket.
     */
    private final Semaphore cmdLock = new Semaphore(1, true);

    private final String host;
    private final int port;
    /**
     * Replaced on each connection attempt and nulled by forceClose; the streams below always
     * belong to the current socket or are null.
     */
    private volatile Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Set only when the server sent a non-empty handshake string after connecting; reset to false
     * at the start of each reconnect.
     */
    private boolean valid = false;

    public QISSocketConnection(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Opens the connection without the reconnect warning and without taking the command lock;
     * returns true at once if a socket is already open.
     */
    public boolean connect() {
        return openSocket(false);
    }

    /**
     * Safe to call when already closed; afterwards socketIsOpen is false, so the next command goes
     * through the full reconnect path.
     */
    public void forceClose() {
        LOGGER.debug("Closing QIS socket");
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                LOGGER.error("Error while closing socket", e);
            }
        }
        socket = null;
        inputStream = null;
        outputStream = null;
    }

    /**
     * isClosed must be checked as well, because Socket.isConnected stays true after a connected
     * socket has been closed.
     */
    public boolean socketIsOpen() {
        return (socket != null && socket.isConnected() && !socket.isClosed());
    }

    /**
     * Runs a text command and fills cmd.response; on lock timeout or connection failure it returns
     * with the response left untouched.
     */
    public void executeCommand(CmdStruct cmd) {

        boolean acquiredLock;
        try {
            acquiredLock = cmdLock.tryAcquire(LOCK_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            LOGGER.error("Failed to acquire command lock for cmd " + cmd.command, e);
            return;
        }
        if (!acquiredLock) {
            LOGGER.error("Failed to acquire command lock for cmd " + cmd.command);
            return;
        }

        try {
            // Passing true means that if the socket had to be reopened here, the user is shown a
            // warning that the connection was lost.
            boolean socketIsOpen = openSocket(true);
            if (!socketIsOpen) return;

            try {
                doTextCommand(cmd);

                // An empty response means the read failed (doTextCommand already closed the
                // socket) or the server sent only blank lines.
                if (cmd.response.isEmpty()) {
                    LOGGER.error("Error: Send Packet 0 Length Response (" + cmd.command + ")");
                }

            } catch (IOException e) {
                LOGGER.error("Error: Send Packet Fail (" + cmd.command + ")", e);
                forceClose();
            }
        } catch (NullPointerException e) {
            LOGGER.error("Failed to execute cmd " + cmd.command, e);
        } finally {
            // Runs on every path, including the early return when the socket cannot be opened, so
            // the permit is never kept.
            cmdLock.release();
        }

        // Logged after the lock is released so a slow log call does not hold up the next command.
        if (!cmd.response.isEmpty() && CMD_LOGGER.isInfoEnabled()) {
            CMD_LOGGER.info("\nSent:\n{}\nReceived:\n{}", cmd.command, String.join("\n", cmd.response));
        }
    }

    /**
     * Runs a command whose reply is binary; on success cmd.bBuffer holds the header plus data, and
     * on a write failure the response gets a failure line and a ">" line in place of a server
     * reply.
     */
    public void executeBulkDataCommand(CmdStruct cmd) {

        boolean acquiredLock;
        try {
            acquiredLock = cmdLock.tryAcquire(LOCK_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            LOGGER.error("Failed to acquire command lock for cmd " + cmd.command, e);
            return;
        }
        if (!acquiredLock) {
            LOGGER.error("Failed to acquire command lock for cmd " + cmd.command);
            return;
        }

        try {
            boolean socketIsOpen = openSocket(true);
            if (!socketIsOpen) return;

            try {
                doBulkDataCommand(cmd);
            } catch (IOException e) {
                LOGGER.error("Send Packet Fail (" + cmd.command + ")", e);
                cmd.addReplyStr("Send Packet Fail\n\r");
                cmd.addReplyStr(">");
                forceClose();
            }

        } finally {
            cmdLock.release();
        }
    }

    /**
     * Returns true if a socket is already open; otherwise tries up to four times, reading the
     * server's handshake after connecting. It returns true once a socket opens and the handshake
     * read succeeds, whether or not the handshake was non-empty, so callers needing a real
     * handshake must also check isValid.
     */
    private boolean openSocket(boolean warnOnReconnect) {
        if (socketIsOpen()) return true;

        valid = false;

        LOGGER.info("Opening QIS socket");

        // Attempt to connect to QIS up to maxAttempts times, waiting longer between each attempt.
        // The connection is marked valid if QIS sends a non-empty handshake string once connected.
        // If no attempt opens the socket, the collected exceptions are logged and the connection attempt fails.
        List<Exception> connectionExceptions = new ArrayList<>();
        int maxAttempts = 4;
        for (int attempt = 0; attempt < maxAttempts; attempt++) {

            try {
                // A new Socket is needed per attempt because a socket whose connect failed cannot
                // be connected again.
                socket = new Socket();
                socket.setKeepAlive(true);
                socket.setTcpNoDelay(true);
                socket.setReuseAddress (true);
                // Set before connect, as the receive window for buffers larger than 64 KiB is
                // agreed during connection setup.
                socket.setReceiveBufferSize(RECEIVE_BUFFER_SIZE);
                SocketAddress address = new InetSocketAddress(host, port);
                socket.connect(address, CONNECT_TIMEOUT_MILLIS);
                socket.setSoTimeout(SO_TIMEOUT);

                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
            } catch (IOException e) {
                LOGGER.warn("Exception while attempting to connect to QIS on attempt " + attempt);
                connectionExceptions.add(e);
            }

            // Checked even after an exception, which leaves the socket unconnected, so both
            // failure kinds fall through to the retry branch.
            if (socketIsOpen()) {
                // Read the handshake string QIS sends on connection
                try {
                    // The handshake is taken from a single read of up to 4096 bytes; a read that
                    // times out goes to the catch below.
                    byte[] bytes = readTCP();
                    if (bytes != null) {
                        String firstString = parseString(bytes).trim();
                        LOGGER.info("Handshake string from QIS " + firstString);
                        if (!firstString.isEmpty()) {
                            valid = true;
                        }
                    }
                } catch (IOException e) {
                    LOGGER.error("Failed to read handshake from QIS", e);
                    // A failed handshake read closes the socket and returns false straight away,
                    // without retrying, so the next call to openSocket reconnects.
                    forceClose();
                    return false;
                }

                LOGGER.debug("Successfully connected to QIS");
                if (warnOnReconnect) {
                    LOGGER.warn("A reconnection to QIS was required when a connection was expected to already be open");
                    String content = "The QIS connection was lost and reestablished.";
                    content += "\n";
                    content += "This may have caused QPS to not accurately reflect the device state.";
                    content += "\n";
                    content += "You may want to consider restarting Elsano Power Studio.";

                    UserMessageDialog.showWarning("QIS Reconnection", content);
                }
                return true;
            } else {
                LOGGER.warn("QIS connection attempt " + attempt + " failed");
                // The wait grows with the attempt index: 0 ms after attempt 0, 500 ms after 1,
                // 1000 ms after 2, and none after the last attempt.
                if (attempt < maxAttempts - 1) {
                    LOGGER.info("Waiting " + 500 * (attempt) + " ms before next QIS connection attempt");
                    try {
                        Thread.sleep(500L * (attempt));
                    } catch (InterruptedException e) {
                        // An interrupted wait is only logged; the loop goes on to the next
                        // attempt.
                        LOGGER.error("Interrupted while waiting between QIS connection attempts", e);
                    }
                }
            }
        }

        LOGGER.error("Failed to open connection to QIS on all attempts");

        // Errors are logged only once all attempts have failed, so a connection that succeeds on a
        // retry leaves only warnings.
        for (Exception connectionException : connectionExceptions) {
            LOGGER.error("Exception caught during connection attempts", connectionException);
        }

        return false;
    }

    /**
     * Flushes at once so the command reaches the server before the reply is read.
     */
    private void writeTCP(byte[] buff) throws IOException {
        outputStream.write(buff);
        outputStream.flush();
    }

    /**
     * Returns the bytes of one read call, up to 4096, or null when the stream has ended; a reply
     * longer than that, or split by the network, takes several calls.
     */
    private byte[] readTCP() throws IOException {
        byte rbuff[] = new byte[4096];
        int rlen;
        rlen = inputStream.read(rbuff);
        if (rlen > 0) {
            byte[] result = new byte[rlen];
            System.arraycopy(rbuff, 0, result, 0, rlen);
            return result;
        } else {
            return null;
        }
    }

    /**
     * Sends the command as one CRLF-terminated line, then parses the length-prefixed reply; if
     * parsing fails the socket is already closed and bBuffer keeps its earlier value.
     */
    private void doBulkDataCommand(CmdStruct cmd) throws IOException {

        // Removes every line break so the command cannot be split into several commands on the
        // wire.
        String command = cmd.command.replaceAll("\\R", "");
        command += "\r\n";
        writeTCP(command.getBytes());
        ByteBuffer byteBuffer = readStreamDataToByteBuffer();
        if (byteBuffer != null) {
            cmd.bBuffer = byteBuffer;
        }
    }

    /**
     * Example: {0x04,0,0,0} as little-endian gives 4; {0,0,0,0x6C} as big-endian gives 108. Each
     * byte is masked with 0xFF so its sign bit is not spread into the higher bits.
     */
    private static int bytesToInt(byte[] bytes, boolean bigEndian) {

        if (bytes == null || bytes.length != 4)
            throw new IllegalArgumentException("Array must be length 4");

        if (bigEndian) {
            return (bytes[0] & 0xFF) << 24 |
                    (bytes[1] & 0xFF) << 16 |
                    (bytes[2] & 0xFF) << 8 |
                    (bytes[3] & 0xFF);
        } else {
            return (bytes[3] & 0xFF) << 24 |
                    (bytes[2] & 0xFF) << 16 |
                    (bytes[1] & 0xFF) << 8 |
                    (bytes[0] & 0xFF);
        }
    }

    /**
     * Reads a header, works out the data length from it, then reads exactly that many data bytes,
     * returning header and data in one buffer. Any exception, including the end-of-stream
     * IllegalStateException, closes the socket and returns null.
     */
    private ByteBuffer readStreamDataToByteBuffer() {

        try {
            int totalBytesRead = 0;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            byte[] nextIntBytes = new byte[4];
            // A single read call; if fewer than four bytes arrive, the method gives up rather than
            // reading again.
            int bytesRead = inputStream.read(nextIntBytes);
            if (bytesRead != 4) {
                LOGGER.error("Failed to read expected 4 bytes for header integer");
                return null;
            }
            totalBytesRead += bytesRead;
            byteArrayOutputStream.write(nextIntBytes);
            // The first integer is little-endian and picks the header layout; every later header
            // integer is read big-endian.
            int headerInt = bytesToInt(nextIntBytes, false);
            int expectedData = 0;
            if (headerInt != 0x04) {

                bytesRead = inputStream.read(nextIntBytes);
                if (bytesRead != 4) {
                    LOGGER.error("Failed to read expected 4 bytes for expected size integer");
                    return null;
                }
                totalBytesRead += bytesRead;
                // The size field counts its own 8 header bytes, so a size of 108 leaves 100 data
                // bytes to read.
                expectedData = bytesToInt(nextIntBytes, true) - 8;
                byteArrayOutputStream.write(nextIntBytes);
                LOGGER.trace("PAM headerInt: {}, expectedData (after -8 adjustment): {}", headerInt, expectedData);
            } else {
                // This layout has three more big-endian integers: values per stripe, stripe count
                // and a record number, which is only logged.
                bytesRead = inputStream.read(nextIntBytes);
                if (bytesRead != 4) {
                    LOGGER.error("Failed to read expected 4 bytes for perStripe integer");
                    return null;
                }
                int perStripe = bytesToInt(nextIntBytes, true);
                byteArrayOutputStream.write(nextIntBytes);

                totalBytesRead += bytesRead;
                bytesRead = inputStream.read(nextIntBytes);
                if (bytesRead != 4) {
                    LOGGER.error("Failed to read expected 4 bytes for numStripes integer");
                    return null;
                }
                int numStripes = bytesToInt(nextIntBytes, true);
                byteArrayOutputStream.write(nextIntBytes);

                totalBytesRead += bytesRead;
                bytesRead = inputStream.read(nextIntBytes);
                if (bytesRead != 4) {
                    LOGGER.error("Failed to read expected 4 bytes for recNum integer");
                    return null;
                }

                int recNum = bytesToInt(nextIntBytes, true);
                byteArrayOutputStream.write(nextIntBytes);

                totalBytesRead += bytesRead;
                final int sizeofInt = 4;
                // Each value is a 4-byte int, so 10 per stripe over 3 stripes gives 4 * 10 * 3 =
                // 120 data bytes.
                expectedData = sizeofInt * perStripe * numStripes;
                LOGGER.trace("PPM headerInt: {}, perStripe: {}, numStripes: {}, recNum: {}, expectedData: {}", headerInt, perStripe, numStripes, recNum, expectedData);
            }

            // Negative lengths, such as a size field below 8, are rejected before any data is
            // read.
            if (expectedData < 0) {
                LOGGER.error("Expected data length is negative: " + expectedData);
                return null;
            }

            // A length of zero returns a buffer holding only the header bytes.
            if (expectedData != 0) {
                int dataBytesRead = 0;
                // InputStream.read may return fewer bytes than asked for. The loop keeps asking
                // for the remainder until all of it has come; a stall ends in the read timeout.
                while (dataBytesRead < expectedData) {
                    int nextReadSize = expectedData - dataBytesRead;
                    byte[] data = new byte[nextReadSize];
                    // The array is sized to what is still missing, so one read can never take
                    // bytes that belong to a later reply.
                    bytesRead = inputStream.read(data);
                    if (bytesRead == -1) {
                        LOGGER.error("End of stream reached while trying to read bulk data from QIS, expectedData: " + expectedData + ", dataBytesRead: " + dataBytesRead);
                        throw new IllegalStateException("End of stream reached while trying to read bulk data from QIS");
                    }
                    dataBytesRead += bytesRead;

                    LOGGER.trace("Read {} bytes of expected {}", nextReadSize, expectedData);
                    if (dataBytesRead != expectedData) {
                        LOGGER.debug("Failed to read expected " + nextReadSize + " bytes in one operation but only read " + bytesRead + " bytes.");
                        // On a short read the array is cut down to the bytes actually received, so
                        // the unfilled zeroes at its end are not written to the buffer.
                        data = Arrays.copyOf(data, bytesRead);
                    }
                    byteArrayOutputStream.write(data);
                    totalBytesRead += bytesRead;
                }
            }
            // totalBytesRead counts the header and data bytes written, so the limit equals the
            // array length and the buffer is read from position zero.
            ByteBuffer wrapped = ByteBuffer.wrap(byteArrayOutputStream.toByteArray());
            wrapped.limit(totalBytesRead);
            return wrapped;
        } catch (Exception e) {
            LOGGER.error("Exception during read stream", e);
            forceClose();
            return null;
        }
    }

    /**
     * Sends the command as one CRLF-terminated line, then reads bursts until a line starting with
     * ">" marks the end of the reply. A read failure or end of stream is not thrown; it closes the
     * socket and ends the reply with whatever lines were collected. Only writeTCP can throw out of
     * this method.
     */
    private void doTextCommand(CmdStruct cmd) throws IOException {

        String command = cmd.command.replaceAll("\\R", "");
        command += "\r\n";

        StringBuilder textIOSB = new StringBuilder();

        writeTCP(command.getBytes());

        boolean replyDone = false;
        while (true) {
            try {
                // Each pass of the outer loop parses a fresh burst; lines from earlier passes are
                // already in cmd.response.
                textIOSB.setLength(0);
                while (true) {
                    byte[] bytes = readTCP();
                    if (bytes == null) {
                        // End of stream: QIS has closed the connection, so no reply will come.
                        throw new EOFException("QIS closed the connection");
                    }
                    String str = parseString(bytes);
                    textIOSB.append(str);
                    // A burst counts as complete when it ends in the prompt or a CRLF.
                    if (str.endsWith(">") || str.endsWith("\r\n")) {
                        break;
                    }

                }
            } catch (IOException e) {
                LOGGER.error("Exception during doTextCommand", e);
                forceClose();
                replyDone = true;
            }

            if (!replyDone) {
                // Example: "OK\r\n>" splits into "OK" and ">"; both are added and ">" ends the
                // reply. "a\r\nb\r\n" adds "a" and "b" with no prompt, so another burst is read.
                String[] textStr = textIOSB.toString().split("\\R");
                if (textStr.length != 0) {
                    for (String s : textStr) {
                        // Only include a blank (len=0) string in responses if it's not the first row in the response.
                        if ((!cmd.response.isEmpty()) || (!s.isEmpty())) {
                            cmd.addReplyStr(s);
                        }
                        // Any lines after the prompt in the same burst are dropped.
                        if (s.startsWith(">")) {
                            replyDone = true;
                            break;
                        }
                    }
                } else {
                    // A burst of only line breaks, such as "\r\n", splits into an empty array
                    // because trailing empty strings are removed, and this ends the reply.
                    replyDone = true;
                }
            }
            if (replyDone) {
                break;
            }
        }
    }

    /**
     * Cuts the text at the first zero byte, so {'O','K',0,'x'} gives "OK"; the bytes are decoded
     * with the platform default charset.
     */
    private static String parseString(byte[] bytes) {
        int dataLength = bytes.length;
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == 0) {
                dataLength = i;
                break;
            }
        }
        return new String(bytes, 0, dataLength);
    }

    /**
     * True only after a connection that received a non-empty handshake, and false again from the
     * start of any reconnect.
     */
    public boolean isValid() {
        return valid;
    }
}
