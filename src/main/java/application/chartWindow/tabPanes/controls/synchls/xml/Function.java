package application.chartWindow.tabPanes.controls.synchls.xml;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

/**
 * One function read from the function-definitions XML: its name, help text, the type of value it
 * returns and its parameters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Function {

    private String name;
    private String description;
    private String returnType;
    /**
     * Starts empty, so a function without a parameters element yields an empty list, not null.
     */
    private Parameters parameters = new Parameters();

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getReturnType() {
        return returnType;
    }

    public Parameters getParameters() {
        return parameters;
    }

    /**
     * The parameters element, holding one parameter element per function parameter.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Parameters {

        /**
         * Each parameter element inside parameters becomes one list entry, in document order.
         */
        @XmlElement(name = "parameter")
        private List<Parameter> parameters = new ArrayList<>();

        public List<Parameter> getParameters() {
            return parameters;
        }
    }
}
