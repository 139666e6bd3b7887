package annotations;

/**
 * A custom marker type: the base type it is drawn as and its colours, each held as "r g b a"
 * (see Annotations.colorToString)
 */
public class UserTypeObject {

	/**
	 * All fields start null until set; colour strings are stored as given.
	 */
	private AnnotationTypes baseType;
	private String typeColor;
	private String typeTextColor;

	public UserTypeObject() {}

	public AnnotationTypes getBaseType() {
		return baseType;
	}

	public void setBaseType(AnnotationTypes baseType) {
		this.baseType = baseType;
	}

	public String getTypeColor() {
		return typeColor;
	}

	public void setTypeColor(String typeColor) {
		this.typeColor = typeColor;
	}

	public String getTypeTextColor() {
		return typeTextColor;
	}

	public void setTypeTextColor(String typeTextColor) {
		this.typeTextColor = typeTextColor;
	}
}
