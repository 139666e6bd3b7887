/*
 * Holds the annotation list and user types written to and read from the annotation XML, whose root
 * element is dataAnnotations. During unmarshalling JAXB builds instances through
 * MyParamsFactory.createMyParams, while getInstance hands out one shared instance that is created
 * lazily.
 */
package annotations;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

//******************************************************************************************************************************************************************************************************************************************
//* This class stores the data as an Annotation and the userTypes from the Annotation XML file 
//* Double annotationXMLVersion 
//* public boolean isAnnotationAtStartRecNumber(long startRecordNumber)
//* public long getSamplePeriod_nS(){

//*******************************************************************************************************************************************************************************************************************************************

@XmlType(factoryClass=MyParamsFactory.class, factoryMethod="createMyParams")
@XmlRootElement
( name="dataAnnotations")
public class AnnotationData  {
	// volatile, together with the double check in getInstance, ensures that only one instance is
	// created and that no thread sees a half-built one.
	private static volatile AnnotationData instance;
	public String lastModified; // when annotation XML was last modified

    private long samplePeriod_nS=0; // sample period in nanoseconds

	@XmlElement( name="userType")
	public UserTypes userTypes = new UserTypes();
	private double annotationXMLVersion;
	
	@XmlElementWrapper(name="annotations")
	@XmlElement(name="annotation")
	public ObservableList<Annotation> observableAnnotationList = FXCollections.observableArrayList();
	
	
	public static AnnotationData getInstance() {
	    if (instance == null) {
	        synchronized (AnnotationData.class) {
	            if (instance == null) {
	                instance = new AnnotationData();
	            }
	        }
	    }
	    return instance;
	}

	public double getAnnotationXMLVersion() {
		return annotationXMLVersion;
	}
	
	public void setAnnotationXMLVersion(double annotationXMLVersion) {
		this.annotationXMLVersion = annotationXMLVersion;
	}

	// Linear scan for an exact start match; deleted and hidden annotations also count, since
	// neither flag is checked, and an empty list gives false.
	public boolean isAnnotationAtStartRecNumber(long startRecordNumber) {
		for(Annotation annotation : observableAnnotationList) {
			if (annotation.getStartRecordNumber() == startRecordNumber) {
				return true;
			}
		}
		return false;
	}
	
	public long getSamplePeriod_nS(){
		return samplePeriod_nS;
		
	}

	protected void setSamplePeriod_nS(long samplePeriod_nS) {
		this.samplePeriod_nS = samplePeriod_nS;		
	}

	
}
