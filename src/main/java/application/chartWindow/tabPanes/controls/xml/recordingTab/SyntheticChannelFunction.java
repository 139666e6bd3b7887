/*
 * Splits a synthetic channel's function into its identifying details and its arguments;
 * RecordingConfiguration matches channels by the details and replaces the arguments on update.
 */
package application.chartWindow.tabPanes.controls.xml.recordingTab;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class SyntheticChannelFunction {
    public FunctionDetails getFunctionDetails() {
        return functionDetails;
    }

    public void setFunctionDetails(FunctionDetails functionDetails) {
        this.functionDetails = functionDetails;
    }

    public FunctionArguments getFunctionArguments() {
        return functionArguments;
    }

    public void setFunctionArguments(FunctionArguments functionArguments) {
        this.functionArguments = functionArguments;
    }

    /**
     * Starts as an empty FunctionDetails, so getFunctionDetails on a newly built function returns
     * an object that checkEquals can be called on.
     */
    @XmlElement(name = "FunctionDetails")
    private FunctionDetails functionDetails = new FunctionDetails();


    @XmlElement(name = "FunctionArguments")
    private FunctionArguments functionArguments = new FunctionArguments();
}
