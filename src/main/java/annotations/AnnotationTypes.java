package annotations;

/**
 * The types of chart markers: annotations and comments
 */
public enum AnnotationTypes {
	ANNOTATION("Annotation"),
	COMMENT("Comment");

	private final String text;

	AnnotationTypes(String text) {
		this.text = text;
	}

	/**
	 * @return the name shown to the user
	 */
	public String getText() {
		return text;
	}

	/**
	 * Finds a type by its shown name or its constant name, ignoring case
	 * @param text the name
	 * @return the type, or null if none matches
	 */
	public static AnnotationTypes getByText(String text) {
		for (AnnotationTypes type : values()) {
			// Matches "Comment" as well as "COMMENT" in any case; null matches nothing and gives
			// null.
			if (type.text.equalsIgnoreCase(text) || type.name().equalsIgnoreCase(text)) {
				return type;
			}
		}
		return null;
	}
}
