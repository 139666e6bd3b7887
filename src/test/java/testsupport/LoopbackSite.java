package testsupport;

import io.netty.handler.ssl.util.SelfSignedCertificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Answers the program's https requests to the maker's web site from a server on the loopback address, for the
 * tests of the checks that read it. The JVM's default proxy selector sends every request here; the tunnel is
 * accepted and TLS ended with a certificate made on the spot, which the JVM's default SSL context trusts until
 * close(). Each request path (with its query) is answered with its page from the map given, or 404.
 */
public final class LoopbackSite implements AutoCloseable {

	private final Map<String, String> pages;
	private final SelfSignedCertificate certificate = new SelfSignedCertificate("vendor.example");
	private final SSLContext serverContext = SSLContext.getInstance("TLS");
	private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
	/**
	 * Kept before any default is replaced, so close() can put both back.
	 */
	private final ProxySelector previousSelector = ProxySelector.getDefault();
	private final SSLContext previousContext = SSLContext.getDefault();

	public LoopbackSite(Map<String, String> pages) throws Exception {
		this.pages = pages;
		KeyStore keys = KeyStore.getInstance("PKCS12");
		// load(null, null) gives an empty key store to fill.
		keys.load(null, null);
		// The empty key password must match the one given to the key manager below.
		keys.setKeyEntry("site", certificate.key(), new char[0], new Certificate[] { certificate.cert() });
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, new char[0]);
		// No trust managers: the server side does not check clients.
		serverContext.init(keyManagers.getKeyManagers(), null, null);
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The client side trusts only the certificate made here, so while this is open other sites
		// fail TLS.
		trust.init(keys);
		SSLContext clientContext = SSLContext.getInstance("TLS");
		clientContext.init(null, trust.getTrustManagers(), null);
		SSLContext.setDefault(clientContext);
		// Every request goes to this proxy, so an https request first arrives as a CONNECT.
		ProxySelector.setDefault(ProxySelector.of((InetSocketAddress) server.getLocalSocketAddress()));
		// accept() throws once close() closes the server socket, which ends this loop.
		Thread.ofVirtual().start(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					Thread.ofVirtual().start(() -> answer(socket));
				} catch (IOException closed) {
					return;
				}
			}
		});
	}

	private void answer(Socket socket) {
		try (socket) {
			// The CONNECT head is read and dropped; any target host is accepted.
			readHead(socket.getInputStream());
			// After this reply the client starts TLS on the same socket.
			socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			// autoClose false: the outer try closes the plain socket.
			try (SSLSocket tls = (SSLSocket) serverContext.getSocketFactory().createSocket(socket, null, socket.getPort(), false)) {
				tls.setUseClientMode(false);
				// The second word of the request line is the path with its query, e.g. "GET /a?b=1
				// HTTP/1.1" gives "/a?b=1".
				String page = pages.get(readHead(tls.getInputStream()).split(" ")[1]);
				byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
				OutputStream out = tls.getOutputStream();
				// Content-Length and Connection: close tell the client where the body ends.
				out.write(((page == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK") + "\r\nContent-Length: " + body.length
						+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				out.write(body);
				out.flush();
			}
		} catch (IOException ignored) {
			// the client went away
		}
	}

	/** Reads a request head up to its blank line, byte by byte so nothing after it is taken; returns its first line. */
	private static String readHead(InputStream in) throws IOException {
		StringBuilder head = new StringBuilder();
		int c;
		// Stops at end of stream too and returns whatever was read; each byte is taken as one
		// char.
		while (!head.toString().endsWith("\r\n\r\n") && (c = in.read()) != -1) {
			head.append((char) c);
		}
		// With no CRLF read, indexOf gives -1 and the result is an empty string.
		return head.substring(0, Math.max(0, head.indexOf("\r\n")));
	}

	@Override
	public void close() throws IOException {
		// Accepting stops first, then the JVM defaults are restored.
		server.close();
		ProxySelector.setDefault(previousSelector);
		SSLContext.setDefault(previousContext);
		certificate.delete();
	}
}
