/*
 * Holds one annotation's text lines, extra text lines, user type name and vertical position. JAXB
 * maps the two text lists to "text" and "extraText" elements and leaves the user type and position
 * out of the XML. The text setter keeps the caller's list, while the extra text setter copies into
 * the field's own list and ignores null.
 */
package annotations;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.List;

/**
 * AnnotationTextField, Object for storing custom text submitted by user
 */
public class AnnotationTextField {

    //-----------------------------------------------
    // class internal variables
    //-----------------------------------------------
    private List<String> annotationText = new ArrayList<>();
    private String       annoType       = null;
    private List<String> extraText   = new ArrayList<>();
    private Double       yPosition; // Stores the yPosition of the annotation, as a value between 0 and 1

    //-----------------------------------------------
    // Constructors
    //-----------------------------------------------
    public AnnotationTextField() {

    }
    public List<String> getAnnotationText() {
        return (annotationText);
    }

    @XmlElement(name = "text")
    public void setAnnotationText(List<String> annotationText) {
        this.annotationText = annotationText;
    }

    public List<String> getAdditionText() {
        return extraText;
    }

    @XmlElement(name = "extraText")
    public void setAdditionText(List<String> additionText) {
        if(additionText != null) {
            // Copying before clear keeps the contents when the argument is the very list
            // getAdditionText returned, since clearing first would empty it.
            List<String> additionTextCopy = new ArrayList<>(additionText);
            extraText.clear();
            extraText.addAll(additionTextCopy);
        }
    }

    public Double getyPosition(){
        return(yPosition);
    }

    @XmlTransient
    public void setyPosition(Double yPosition) {
        // Callers pass a percentage divided by 100, so 25 is stored as 0.25.
        this.yPosition = yPosition;
    }

    public String getUserType(){
        return(annoType);
    }

    @XmlTransient
    public void setUserType(String type) {
        annoType = type;
    }

}
