// Replaces a class of the maker's library (HTTP file download with progress); written from its callers in the project.
package com.elsano.qc.jfxutils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads files over HTTP one at a time. The share done so far (0 to 100, over all the files of
 * the running fetch) can be polled from another thread, and the running fetch can be cancelled.
 */
public final class SingleHttpFetch {

	private static final Logger LOGGER = LoggerFactory.getLogger(SingleHttpFetch.class);

	private static final AtomicReference<Double> percentageDownloaded = new AtomicReference<>(0.0);

	private static volatile boolean cancelled;

	private SingleHttpFetch() {
	}

	/**
	 * Percentage (0 to 100) of the running or last fetch.
	 */
	public static AtomicReference<Double> getPercentageDownloaded() {
		return percentageDownloaded;
	}

	/**
	 * Stops the running fetch; it then returns false.
	 */
	public static void cancelDownload() {
		cancelled = true;
	}

	/**
	 * Downloads the link into the file.
	 *
	 * @return true when the whole file was written
	 */
	public static boolean fetchFile(String url, File file) {
		return fetchFiles(List.of(url), List.of(file));
	}

	/**
	 * Downloads each link into the file at the same index, stopping at the first failure.
	 *
	 * @return true when every file was written
	 */
	public static synchronized boolean fetchFiles(List<String> urls, List<File> files) {
		cancelled = false;
		percentageDownloaded.set(0.0);
		if (urls.size() != files.size()) {
			LOGGER.error("{} links but {} files to download", urls.size(), files.size());
			return false;
		}
		HttpClient client = HttpClient.newBuilder()
				.connectTimeout(Duration.ofSeconds(10))
				.followRedirects(HttpClient.Redirect.NORMAL)
				.build();
		int n = urls.size();
		for (int i = 0; i < n; i++) {
			if (!fetch(client, urls.get(i), files.get(i), i, n)) {
				return false;
			}
		}
		percentageDownloaded.set(100.0);
		return true;
	}

	private static boolean fetch(HttpClient client, String url, File file, int index, int count) {
		try {
			HttpRequest request = HttpRequest.newBuilder(URI.create(url)).GET().build();
			HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
			try (InputStream in = response.body()) {
				if (response.statusCode() != 200) {
					LOGGER.error("Download of {} answered HTTP {}", url, response.statusCode());
					return false;
				}
				long length = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
				try (OutputStream out = Files.newOutputStream(file.toPath())) {
					byte[] buffer = new byte[64 * 1024];
					long done = 0;
					int read;
					while ((read = in.read(buffer)) != -1) {
						if (cancelled) {
							LOGGER.info("Download of {} cancelled", url);
							return false;
						}
						out.write(buffer, 0, read);
						done += read;
						double fileShare = length > 0 ? Math.min(1.0, (double) done / length) : 0.0;
						percentageDownloaded.set(100.0 * (index + fileShare) / count);
					}
				}
				if (length > 0 && Files.size(file.toPath()) != length) {
					LOGGER.error("Download of {} ended early", url);
					return false;
				}
				return true;
			}
		} catch (InterruptedException exception) {
			Thread.currentThread().interrupt();
			return false;
		} catch (IOException | IllegalArgumentException exception) {
			LOGGER.error("Download of {} failed", url, exception);
			return false;
		}
	}
}
