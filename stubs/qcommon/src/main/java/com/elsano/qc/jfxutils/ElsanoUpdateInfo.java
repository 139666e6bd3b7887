// Replaces a class of the maker's library (application update information); written from its callers in the project.
package com.elsano.qc.jfxutils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * What the maker's latest-version file says: the latest version of the application and, per
 * operating system, the link of its installer. The file is XML whose leaf elements are read by
 * name (case ignored): {@code LatestVersion}, and {@code Windows}, {@code Mac}, {@code Linux} holding
 * installer links, e.g.
 *
 * <pre>
 * &lt;update&gt;
 *   &lt;LatestVersion&gt;1.14.2&lt;/LatestVersion&gt;
 *   &lt;Windows&gt;https://.../setup-1.14.2.exe&lt;/Windows&gt;
 * &lt;/update&gt;
 * </pre>
 */
public class ElsanoUpdateInfo {

	private static final Pattern NUMBER = Pattern.compile("\\d+");

	/** The latest released version, as given in the file. */
	public String LatestVersion;

	private final Map<String, String> values;

	private ElsanoUpdateInfo(Map<String, String> values) {
		this.values = values;
		this.LatestVersion = values.get("latestversion");
	}

	/**
	 * Reads the latest-version file.
	 *
	 * @return the update information, or null when the text is not XML or names no latest version
	 */
	public static ElsanoUpdateInfo parse(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler());
			Document document = builder.parse(new ByteArrayInputStream(xml.trim().getBytes(StandardCharsets.UTF_8)));
			Map<String, String> values = new HashMap<>();
			NodeList elements = document.getElementsByTagName("*");
			for (int i = 0; i < elements.getLength(); i++) {
				Element element = (Element) elements.item(i);
				if (hasChildElements(element)) {
					continue;
				}
				values.putIfAbsent(element.getTagName().toLowerCase(Locale.ROOT), element.getTextContent().trim());
			}
			ElsanoUpdateInfo info = new ElsanoUpdateInfo(values);
			return info.LatestVersion == null || info.LatestVersion.isEmpty() ? null : info;
		} catch (Exception exception) {
			return null;
		}
	}

	/**
	 * Compares the running version with the latest one, number by number ("1.9" is older than
	 * "1.10", a missing number counts as 0).
	 *
	 * @return "latest" when the current version is the latest or newer, otherwise "update"
	 */
	public String isLatest(String currentVersion) {
		List<Integer> current = numbers(currentVersion);
		List<Integer> latest = numbers(LatestVersion);
		int n = Math.max(current.size(), latest.size());
		for (int i = 0; i < n; i++) {
			int c = i < current.size() ? current.get(i) : 0;
			int l = i < latest.size() ? latest.get(i) : 0;
			if (c != l) {
				return c > l ? "latest" : "update";
			}
		}
		return "latest";
	}

	/**
	 * Link of the installer for the operating system this program runs on, or null when the file
	 * gives none.
	 */
	public String installerUrl() {
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		String key = os.startsWith("windows") ? "windows" : (os.startsWith("mac") ? "mac" : "linux");
		String url = values.get(key);
		return url == null || url.isEmpty() ? null : url;
	}

	private static boolean hasChildElements(Element element) {
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				return true;
			}
		}
		return false;
	}

	private static List<Integer> numbers(String version) {
		List<Integer> numbers = new ArrayList<>();
		if (version == null) {
			return numbers;
		}
		Matcher matcher = NUMBER.matcher(version);
		while (matcher.find()) {
			numbers.add(Integer.parseInt(matcher.group()));
		}
		return numbers;
	}
}
