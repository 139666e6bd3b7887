/*
 * JAXB maps the child elements of each parameter element straight onto the private fields because
 * access type is FIELD. The class has no setters. functionSubType defaults to "all",
 * functionSubAction to "none" and defaultValue to empty, so elements absent from the XML keep
 * those values. The isName helpers classify a parameter by its name: exactly "source", exactly
 * "sources", exactly "expression", or a numbered source such as "source2". equals, hashCode and
 * toString cover all six fields.
 */
package application.chartWindow.tabPanes.controls.synchls.xml;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Objects;

@XmlRootElement(name = "parameter")
@XmlAccessorType(XmlAccessType.FIELD)
public class Parameter {

    private String name;
    private String type;
    private String description;
    private String functionSubType = "all";
    private String functionSubAction = "none";
    private String defaultValue = "";

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public String getFunctionSubType() {
        return functionSubType;
    }

    public String getFunctionSubAction() {
        return functionSubAction;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean isNameSource() {
        return "source".equals(name);
    }

    // handle multiconfig source1, source2 etc..
    public boolean isNameSource_n() {
        if (name == null) {
            return false;
        }
        if (isNameSource() || isNameSources()) {
            return false;
        }
        // A numbered source needs at least one character after the first six, so names shorter
        // than 7 characters fail here.
        if (name.length() < 7) {
            return false;
        }
        try {
            // Only the text after the sixth character is checked, and the first six characters are
            // not compared with "source". So "source1" and "source-3" return true, "sourceX"
            // returns false, and "target12" also returns true.
            String endOfString = name.substring(6);
            Integer.parseInt(endOfString);
            return true;
        } catch (NumberFormatException exception) {
            return false;
        }
    }

    public boolean isNameSources() {
        return "sources".equals(name);
    }

    public boolean isNameExpression() {
        return "expression".equals(name);
    }

    public boolean hasDefaultValue() {
        return !defaultValue.isEmpty();
    }


    @Override
    public boolean equals(Object o) {
        // Equality is decided field by field, and Objects.equals treats two null fields as equal.
        if (o == null || getClass() != o.getClass()) return false;
        Parameter parameter = (Parameter) o;
        return Objects.equals(name, parameter.name) && Objects.equals(type, parameter.type) && Objects.equals(description, parameter.description) && Objects.equals(functionSubType, parameter.functionSubType) && Objects.equals(functionSubAction, parameter.functionSubAction) && Objects.equals(defaultValue, parameter.defaultValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type, description, functionSubType, functionSubAction, defaultValue);
    }

    @Override
    public String toString() {
        return "Parameter{" +
                "name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", description='" + description + '\'' +
                ", functionSubType='" + functionSubType + '\'' +
                ", functionSubAction='" + functionSubAction + '\'' +
                ", defaultValue='" + defaultValue + '\'' +
                '}';
    }
}
