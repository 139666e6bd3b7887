/*
 * Holds the Enable and Visible flags of a recording configuration XML element and mirrors each one
 * into a JavaFX boolean property for binding. The setters update the field and the property
 * together, listeners copy property changes back into the fields, and afterUnmarshal refreshes the
 * properties once JAXB has filled the fields directly.
 */
package application.chartWindow.tabPanes.controls.xml.recordingTab;

import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

@XmlAccessorType(XmlAccessType.FIELD)
public class Configuration {

    @XmlElement(name = "Enable")
    private boolean enable;

    @XmlElement(name = "Visible")
    private boolean visible;

    @XmlTransient
    private BooleanProperty enableProperty = new SimpleBooleanProperty();

    @XmlTransient
    private BooleanProperty visibleProperty = new SimpleBooleanProperty();

    public Configuration()
    {
        setEnable(true);
        setVisible(true);
        // The listeners keep the marshalled fields in step when a bound UI control changes a
        // property instead of calling a setter.
        enableProperty.addListener((obs, oldVal, newVal) -> this.enable = newVal);
        visibleProperty.addListener((obs, oldVal, newVal) -> this.visible = newVal);
    }

    public boolean isEnable() {
        return enable;
    }

    // Setter for boolean and update BooleanProperty
    public void setEnable(boolean enable) {
        this.enable = enable;
        this.enableProperty.set(enable);
    }

    // Getter for enableProperty
    public BooleanProperty enableProperty() {
        return enableProperty;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        this.visibleProperty.set(visible);
    }

    // Getter for visibleProperty
    public BooleanProperty visibleProperty() {
        return visibleProperty;
    }

    // Update properties after unmarshalling
    public void afterUnmarshal(Unmarshaller u, Object parent) {
        // JAXB field access writes enable and visible without going through the setters, so
        // without this the properties would keep the constructor's true values.
        enableProperty.set(enable);
        visibleProperty.set(visible);
    }

}
