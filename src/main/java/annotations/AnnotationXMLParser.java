package annotations;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The properties of an annotation given as XML text in an automation command, e.g.
 * {@code <<text>Hello</text><yPos>40</yPos>>}, once wrapped in a {@code <properties>} root and checked
 * against AnnotationsXMLSchema.xsd. Absent elements read as null.
 */
@XmlRootElement(name = "properties")
@XmlAccessorType(XmlAccessType.FIELD)
public class AnnotationXMLParser {

	/**
	 * Field access: each element binds by field name, so renaming a field changes the element
	 * read.
	 */
	@XmlElement
	private String text;
	@XmlElement
	private String additionalText;
	@XmlElement
	private String userType;
	/**
	 * Held as text as given; turning it into a number is left to the caller.
	 */
	@XmlElement
	private String yPos;
	@XmlElement
	private String textColor;
	@XmlElement
	private String annotationColor;

	public String getText() {
		return text;
	}

	public String getAdditionalText() {
		return additionalText;
	}

	public String getUserType() {
		return userType;
	}

	/**
	 * @return the vertical position, in percent of the chart height (0 to 100)
	 */
	public String getyPos() {
		return yPos;
	}

	public String getTextColor() {
		return textColor;
	}

	public String getAnnotationColor() {
		return annotationColor;
	}
}
