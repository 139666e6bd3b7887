// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.utils;

/**
 * String helpers.
 */
public final class StringUtilities {

	private StringUtilities() {
	}

	/**
	 * The text with line breaks between words so that no line is longer than maxCharacters;
	 * existing line breaks are kept.
	 * @throws IllegalArgumentException if one word is longer than maxCharacters
	 */
	public static String wrapStringCharacterWise(String text, int maxCharacters) {
		StringBuilder result = new StringBuilder();
		String[] lines = text.split("\n", -1);
		for (int l = 0; l < lines.length; l++) {
			if (l > 0) {
				result.append('\n');
			}
			StringBuilder line = new StringBuilder();
			for (String word : lines[l].split(" ")) {
				if (word.length() > maxCharacters) {
					throw new IllegalArgumentException("Word longer than " + maxCharacters + " characters: " + word);
				}
				if (line.length() > 0 && line.length() + 1 + word.length() > maxCharacters) {
					result.append(line).append('\n');
					line.setLength(0);
				} else if (line.length() > 0) {
					line.append(' ');
				}
				line.append(word);
			}
			result.append(line);
		}
		return result.toString();
	}
}
