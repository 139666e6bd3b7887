package application.chartWindow.tabPanes.controls.xml.recordingTab;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.Objects;

/**
 * Names a synthetic channel and the function that makes it; these identify the channel when
 * configurations are merged.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class FunctionDetails {
    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public String getDisplayGroup() {
        return displayGroup;
    }

    public void setDisplayGroup(String displayGroup) {
        this.displayGroup = displayGroup;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * True when the function name, display group and display name are all the same.
     */
    public boolean checkEquals(FunctionDetails other) {
        // other must not be null. Objects.equals makes two null fields count as equal.
        return Objects.equals(functionName, other.functionName)
                && Objects.equals(displayGroup, other.displayGroup)
                && Objects.equals(displayName, other.displayName);
    }

    /**
     * Defaults to "", so a missing element reads as empty and compares equal to an empty value.
     */
    @XmlElement(name = "FunctionName")
    private String functionName = "";

    @XmlElement(name = "DisplayGroup")
    private String displayGroup = "";

    @XmlElement(name = "DisplayName")
    private String displayName = "";
}
