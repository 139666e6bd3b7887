package application.chartWindow.tabPanes.controls.xml.recordingTab;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The arguments of a synthetic channel's function, in order, each written as an Argument element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class FunctionArguments {
    public List<String> getArguments() {
        return arguments;
    }

    /**
     * The list is stored as given and written in its order as Argument elements.
     */
    public void setArguments(List<String> arguments) {
        this.arguments = arguments;
    }

    @XmlElement(name = "Argument")
    private List<String> arguments = new ArrayList<>();
}
