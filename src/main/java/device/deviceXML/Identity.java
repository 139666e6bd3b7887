/*
 * Answers device-kind questions from the XML-mapped identity fields, using substring checks on
 * Class or exact matches on Part.
 */
package device.deviceXML;

public class Identity {
	 public boolean isPPM() {
		 return Class.contains("PPM");
	 } 
	 public boolean isPAM() {
		 return Class.contains("PAM");
	 }
	 /**
	  * Case-sensitive exact match on one of three part numbers; Class is not consulted.
	  */
	 public boolean isPAM_AC() {
		 if  (  Part.equals("QTL2582") ||
				((Part.equals("QTL2751") ||
				(Part.equals("QTL2789"))))) {
			return true;
		 } else {
			 return false;
		 }
	 }
	 public boolean isPPM_PAM() {
		 return Class.contains("PPM") && Class.contains("PAM");
	 }
	 
	 public boolean isBreakerMeasureDevice() {
		 return Class.contains("Breaker");
	 }
	 
	//The following are mapped by the XML
	public String Description;
	public String Class;
	public String Part;
	public String FwVersion;
}
