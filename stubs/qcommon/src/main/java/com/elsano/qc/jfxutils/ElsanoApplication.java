// Replaces a class of the maker's library (application update lookup); written from its callers in the project.
package com.elsano.qc.jfxutils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the maker's latest-version file for an application.
 */
public final class ElsanoApplication {

	private static final Logger LOGGER = LoggerFactory.getLogger(ElsanoApplication.class);

	private ElsanoApplication() {
	}

	/**
	 * Fetches and reads the latest-version file at the link.
	 *
	 * @return the update information, or null when the file cannot be fetched or read
	 */
	public static ElsanoUpdateInfo getUpdateInfo(String latestVersionUrl) {
		try {
			HttpClient client = HttpClient.newBuilder()
					.connectTimeout(Duration.ofSeconds(5))
					.followRedirects(HttpClient.Redirect.NORMAL)
					.build();
			HttpRequest request = HttpRequest.newBuilder(URI.create(latestVersionUrl))
					.timeout(Duration.ofSeconds(10))
					.GET()
					.build();
			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() != 200) {
				LOGGER.warn("Update check {} answered HTTP {}", latestVersionUrl, response.statusCode());
				return null;
			}
			ElsanoUpdateInfo info = ElsanoUpdateInfo.parse(response.body());
			if (info == null) {
				LOGGER.warn("Update check {} gave no latest version", latestVersionUrl);
			}
			return info;
		} catch (InterruptedException exception) {
			Thread.currentThread().interrupt();
			return null;
		} catch (Exception exception) {
			LOGGER.warn("Update check {} failed: {}", latestVersionUrl, exception.toString());
			return null;
		}
	}
}
