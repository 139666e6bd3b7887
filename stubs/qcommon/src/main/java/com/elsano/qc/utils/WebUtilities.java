// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.utils;

import com.elsano.qc.utils.pairs.OSErrorPair;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Opens a web page, a file URL or a new e-mail in the user's own programs. The result is
 * (true, null) on success, or (false, "header: content") describing the failure.
 */
public final class WebUtilities {

	private WebUtilities() {
	}

	/** Opens the URL (http:, https: or file:) in the default browser. */
	public static OSErrorPair<Boolean> startBrowser(String url) {
		try {
			return open(new URI(url), Desktop.Action.BROWSE);
		} catch (URISyntaxException exception) {
			return new OSErrorPair<>(false, "Browser Error: Invalid address " + url);
		}
	}

	/** Opens a new e-mail to the receiver with the subject and body filled in. */
	public static OSErrorPair<Boolean> startEmail(String receiver, String subject, String body) {
		String mailto = "mailto:" + receiver + "?subject=" + encode(subject) + "&body=" + encode(body);
		try {
			return open(new URI(mailto), Desktop.Action.MAIL);
		} catch (URISyntaxException exception) {
			return new OSErrorPair<>(false, "Email Error: Invalid address " + receiver);
		}
	}

	private static String encode(String s) {
		return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	private static OSErrorPair<Boolean> open(URI uri, Desktop.Action action) {
		String header = action == Desktop.Action.MAIL ? "Email Error" : "Browser Error";
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action)) {
				if (action == Desktop.Action.MAIL) {
					Desktop.getDesktop().mail(uri);
				} else {
					Desktop.getDesktop().browse(uri);
				}
				return new OSErrorPair<>(true, null);
			}
			String[] command;
			if (OS.isWindows()) {
				command = new String[]{"rundll32", "url.dll,FileProtocolHandler", uri.toString()};
			} else if (OS.isMac()) {
				command = new String[]{"open", uri.toString()};
			} else {
				command = new String[]{"xdg-open", uri.toString()};
			}
			new ProcessBuilder(command).start();
			return new OSErrorPair<>(true, null);
		} catch (IOException | UnsupportedOperationException | SecurityException exception) {
			return new OSErrorPair<>(false, header + ": Unable to open " + uri + " (" + exception.getMessage() + ")");
		}
	}
}
