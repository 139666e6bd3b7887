/*
 * Groups the enums used by the auto-annotation classes, each pairing a constant with a display
 * string. getType returns the exact text that choice boxes show and that the dialog and
 * setCountType match against, e.g. ON_RISING gives "On Rising". The is* helpers compare those
 * strings rather than the constants. Because each string is distinct, each helper is true for
 * exactly the matching constant.
 */
package application.chartWindow.tabPanes.controls.autoanno;

public class Types 
{
	public enum TriggerConditionType {
		VALUE("Value"),
		TIME("Time"),
		ANNOTATION("Annotation"),
		NONE("None");
		
		private final String type;
		
		private TriggerConditionType(String type) {
			this.type = type;
		}
		
		public String getType() {
			return type;
		}
	}
	
	public enum ConditionType {
		GREATER_THAN_EQUAL_TO(">="),
		LESS_THAN_EQUAL_TO("<="),
		EQUAL_TO("=="),
		ON_RISING("On Rising"),
		ON_FALLING("On Falling"),
		NOT_SPECIFIED("Not Specified");
		
		private final String type;
		
		private ConditionType(String type) {
			this.type = type;
		}
		
		public String getType() {
			return type;
		}
		
		/**
		 * True only for ON_RISING and ON_FALLING, the two types used by the digital value pane.
		 */
		public boolean isDigitalConditionType() {
			return ((type.equals(ON_RISING.getType())) || (type.equals(ON_FALLING.getType())));
		}
	}
	
	public enum TitledPaneType {
		GROUP_CHANNEL,
		DIGITAL_VALUE,
		NON_DIGITAL_VALUE,
		TIME,
		ANNOTATION
	}
	
	public enum CountType {
		ONCE("Once"),
		COUNT("Count"),
		NO_LIMIT("No Limit");
		
		private final String type;
		
		private CountType(String type) {
			this.type = type;
		}
		
		public String getType() {
			return type;
		}
		
		/**
		 * Since each display string is unique, this is true exactly for ONCE; isCount and
		 * isNoLimit below work the same way.
		 */
		public boolean isOnce() {
			return type.equals(ONCE.getType());
		}
		
		public boolean isCount() {
			return type.equals(COUNT.getType());
		}
		
		public boolean isNoLimit() {
			return type.equals(NO_LIMIT.getType());
		}
	}
}
