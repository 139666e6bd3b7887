package com.elsano.qc.jfxutils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ElsanoUpdateInfoTest {

	private static final String XML = "<?xml version=\"1.0\"?><update><LatestVersion>1.10.2</LatestVersion>"
			+ "<Windows>http://x/setup.exe</Windows><Linux>http://x/app.deb</Linux><Mac>http://x/app.pkg</Mac></update>";

	@Test
	void versionsCompareNumberByNumber() {
		ElsanoUpdateInfo info = ElsanoUpdateInfo.parse(XML);
		assertEquals("1.10.2", info.LatestVersion);
		assertEquals("update", info.isLatest("1.9.9"));
		assertEquals("update", info.isLatest("1.10"));
		assertEquals("latest", info.isLatest("1.10.2"));
		assertEquals("latest", info.isLatest("v1.11.0-beta"));
		assertTrue(info.installerUrl().startsWith("http://x/"));
		assertNull(ElsanoUpdateInfo.parse("<update><Windows>http://x</Windows></update>"));
		assertNull(ElsanoUpdateInfo.parse("not xml"));
	}

	@Test
	void updateFileAndDownloadAreFetchedOverHttp(@TempDir Path dir) throws Exception {
		byte[] payload = new byte[300_000];
		for (int i = 0; i < payload.length; i++) {
			payload[i] = (byte) i;
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.equals("/version.xml") ? XML.getBytes(StandardCharsets.UTF_8)
					: path.equals("/file.zip") ? payload : null;
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			assertEquals("1.10.2", ElsanoApplication.getUpdateInfo(base + "/version.xml").LatestVersion);
			assertNull(ElsanoApplication.getUpdateInfo(base + "/missing.xml"));

			File file = dir.resolve("file.zip").toFile();
			assertTrue(SingleHttpFetch.fetchFile(base + "/file.zip", file));
			assertArrayEquals(payload, Files.readAllBytes(file.toPath()));
			assertEquals(100.0, SingleHttpFetch.getPercentageDownloaded().get());
			assertFalse(SingleHttpFetch.fetchFile(base + "/missing.zip", dir.resolve("m.zip").toFile()));
		} finally {
			server.stop(0);
		}
	}
}
