/*
 * Builds a titled pane of controls for one signal channel: an output voltage spinner and, as the
 * constructor flags ask, pulldown and capacitance checkboxes and a limit spinner. Each widget is
 * wrapped in a SpinnerControl or CheckBoxControl together with command strings made from the
 * channel name by the private command methods. If the limit spinner exists and the device responds
 * at build time, a listener on it keeps the voltage spinner's value and maximum within the limit.
 * Callers set voltages through setOutputVoltage and its variants. With uiUpdateOnly, the wrapper's
 * action flag is turned off around the value change and then put back.
 */
package application.chartWindow.tabPanes.controls;

import commands.DeviceResponseObject;

import application.chartWindow.tabPanes.ExecuteCommand;
import application.chartWindow.tabPanes.validators.SignalVoltageTextFieldValidator;
import application.chartWindow.tabPanes.validators.TextFieldValidator;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.VBox;

import device.virtualDevice.VirtualDevice;

import utils.javafx.QTooltip;

public class ChannelControl extends TitledPane {

		/**
		 * Holds every control in the order build adds it, which is the top-to-bottom order shown
		 * in the pane.
		 */
		protected VBox anchorPaneVBox;
		
		protected Label outputVoltageLabel;
		protected SpinnerControl outputVoltageSpinner;

		protected CheckBoxControl outputPulldownCheckbox;
		protected CheckBoxControl outputCapacitaneCheckbox;
		
		protected Label outputLimitLabel;
		protected SpinnerControl outputLimitSpinner;
		
		private String channel; // Physical or alternate channel name
		private String channelType;	// Must be either "Physical" or "Alternate"
		private String physicalChannel; // Corresponding physical channel
		
		/**
		 * Only set through setNominalVoltage; until then it is the int default 0, so
		 * setOutputVoltageToNominal would set 0 mV.
		 */
		private int nominalVoltage; // mV
		private int maximumVoltage; // mV
		
		private final VirtualDevice virtualDevice;
		
		private final TextFieldValidator outputVoltageTextFieldValidator;
		private final TextFieldValidator outputLimitTextFieldValidator;
		
		public ChannelControl(final VirtualDevice virtualDevice, final String channel, final String channelType, final String physicalChannel, final int opVoltageValue, final boolean outputPullDown, final boolean outputCapacitance, final boolean outputVoltageLimit, final int opLimitValue, final int tfWidths) {
			
			this.virtualDevice = virtualDevice;
			
			this.channel = channel;
			this.channelType = channelType;
			this.physicalChannel = physicalChannel;

			// The two validators are separate instances built with the same arguments, one per
			// spinner.
			outputVoltageTextFieldValidator = new SignalVoltageTextFieldValidator(this.virtualDevice.getXMLDeviceDefinition(), channel, "mV");
			outputLimitTextFieldValidator = new SignalVoltageTextFieldValidator(this.virtualDevice.getXMLDeviceDefinition(), channel, "mV");

			// Command strings are built here from the channel name as it is now; a later
			// setChannel does not reach these controls or the title.
			build(channel, opVoltageValue, outputPullDown, outputCapacitance, outputVoltageLimit, opLimitValue, tfWidths);
		}
		
		private void build(final String channel, final int opVoltageValue, final boolean outputPullDown, final boolean outputCapacitance, final boolean outputVoltageLimit, final int opLimitValue, final int tfWidths) {
			// Main pane
			setAnimated(false);
			setText(channel.toUpperCase() + " Channel Control");

			// VBox
			anchorPaneVBox = new VBox();
			anchorPaneVBox.setSpacing(5);
			anchorPaneVBox.setPadding(new Insets(10.0));
			setContent(anchorPaneVBox);

			// Output Voltage Label
			outputVoltageLabel = new Label("Output Voltage (mV)");
			anchorPaneVBox.getChildren().add(outputVoltageLabel);

			// Output Voltage Text Field
			Spinner<Integer> opVoltSpinner = new Spinner<Integer>();
			opVoltSpinner.setEditable(true);
			
			opVoltSpinner.setMaxWidth(tfWidths);
			opVoltSpinner.setPrefWidth(tfWidths);
			
			// Range runs from 0 up to opLimitValue, starting at opVoltageValue, and the arrows
			// step by 100 mV. For example, a limit of 3300 and a voltage of 1800 give 0..3300
			// starting at 1800.
			opVoltSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, opLimitValue, opVoltageValue, 100));
			
			String pollCommand_Voltage = pollCommand_Voltage();
			String actionCommand_Voltage = actionCommand_Voltage();
			
			boolean isOPEditable = true;
			boolean isPollEnabled = false;
			boolean isActionEnabled = true;
			
			outputVoltageSpinner = new SpinnerControl(virtualDevice, opVoltSpinner, 0, opLimitValue, opVoltageValue, isOPEditable, outputVoltageTextFieldValidator, pollCommand_Voltage, actionCommand_Voltage, isPollEnabled, isActionEnabled);
			
			anchorPaneVBox.getChildren().add(outputVoltageSpinner.spinner);

			// Output Pulldown Check Box
			if (outputPullDown) {
				
				CheckBox pulldowncb = new CheckBox("Output Pulldown");
				
				String pollCommand_Pulldown = pollCommand_Pulldown();
				
				String actionCommand_Pulldown = actionCommand_Pulldown();
				
				boolean initiallySelected = false;
				
				// The device is queried only if it responds now; otherwise the box starts
				// unchecked.
				if(virtualDevice.isDeviceResponding()) {
					DeviceResponseObject devResObj = ExecuteCommand.executeCommand(virtualDevice, queryCommand_Pulldown());
					
					// Only a successful reply equal to "on", in any letter case, checks the box.
					// Any other text or a failed command leaves it unchecked.
					if(devResObj.isSUCCESS) {
						String selectedChannel = devResObj.responseString;
						if(selectedChannel.equalsIgnoreCase("on")) {
							initiallySelected = true;
						}
					}
				}
				
				// The "on" command string fills the poll slot and the "off" string fills the
				// action slot.
				outputPulldownCheckbox = new CheckBoxControl(
					virtualDevice, 
					pulldowncb, 
					initiallySelected,
					pollCommand_Pulldown, 
					actionCommand_Pulldown);
				
				anchorPaneVBox.getChildren().add(this.outputPulldownCheckbox.checkbox);
			}

			// Output Capacitance Check Box
			if (outputCapacitance) {
				
				CheckBox capcb = new CheckBox("Output Capacitance");
				
				String pollCommand_Cap = pollCommand_Cap();
				
				String actionCommand_Cap = actionCommand_Cap();
				
				// Capacitance is not queried from the device; the box always starts checked.
				outputCapacitaneCheckbox = new CheckBoxControl(
					virtualDevice, 
					capcb, 
					true, // default is checked
					pollCommand_Cap, 
					actionCommand_Cap);
				
				anchorPaneVBox.getChildren().add(this.outputCapacitaneCheckbox.checkbox);
			}

			// Output Limit Label and Spinner
			if (outputVoltageLimit) {

				outputLimitLabel = new Label("Output Limit (mV)"); // mV
				anchorPaneVBox.getChildren().add(outputLimitLabel);

				// Output Limit Text Field
				Spinner<Integer> opLimitSpinner = new Spinner<Integer>();
				opLimitSpinner.setEditable(true);
				
				opLimitSpinner.setMaxWidth(tfWidths);
				opLimitSpinner.setPrefWidth(tfWidths);
				
				// The limit spinner's maximum equals its starting value, so it opens at the top of
				// its 0..opLimitValue range.
				opLimitSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, opLimitValue, opLimitValue, 100));
				
				String pollCommand_Limit = pollCommand_Limit();
				
				String actionCommand_Limit = actionCommand_Limit();
				
				boolean isLimitEditable = true;
				isPollEnabled = false;
				isActionEnabled = true;
				
				outputLimitSpinner = new SpinnerControl(virtualDevice, opLimitSpinner, 0, opLimitValue, opVoltageValue, isLimitEditable, outputLimitTextFieldValidator, pollCommand_Limit, actionCommand_Limit, isPollEnabled, isActionEnabled);
				
				anchorPaneVBox.getChildren().add(outputLimitSpinner.spinner);
				
				// The clamping listener is attached only when the device responds during build. If
				// it does not, changing the limit leaves the voltage spinner's range untouched.
				if(virtualDevice.isDeviceResponding()) {
					addListeners();
				}
			}
		}
		
		private void addListeners() {
			
			ChangeListener<Number> changed = new ChangeListener<Number>() {
	             
		            @Override
		            public void changed(ObservableValue<? extends Number> observable,
		                    Number oldValue, Number newValue) {
		             
		            	// Example: voltage 3000 and a new limit of 2500 lower the value to 2500,
		            	// then set the maximum to 2500. Raising the limit from 2500 to 3000 leaves
		            	// the value alone and only raises the maximum.
		            	int newLimitValue = newValue.intValue();
		            	
		            	int currentValue = outputVoltageSpinner.spinner.getValueFactory().getValue(); 
		            	
		            	if(currentValue > newLimitValue) {
		            		// Need to reduce voltage to keep below new limit
		            		((SpinnerValueFactory.IntegerSpinnerValueFactory) outputVoltageSpinner.spinner.getValueFactory()).setValue(newLimitValue);
		            	}
		            	
		        		((SpinnerValueFactory.IntegerSpinnerValueFactory) outputVoltageSpinner.spinner.getValueFactory()).setMax(newLimitValue);
	            }
	        };
	         
	        ChangeListener<Number> listener = changed; 
	         
	        // Listens to the value property, so arrow steps and committed edits both trigger the
	        // clamp.
	        outputLimitSpinner.spinner.valueProperty().addListener(listener);
		}

		/**
		 * Returns the signal voltage query command
		 * 
		 * @return signal voltage query command
		 */
		public String pollCommand_Voltage() {
			// For channel "a" this returns "sig:a:volt?"; the channel field is read at each call.
			final String ch = channel;
			return "sig:" + ch + ":volt?";
		}

		/**
		 * Returns the signal voltage set command
		 * 
		 * @return signal voltage set command
		 */
		private String actionCommand_Voltage() {
			final String ch = channel;
			return "sig:" + ch + ":volt";
		}

		/**
		 * Returns the command that switches the output pulldown on
		 * 
		 * @return pulldown on command
		 */
		private String pollCommand_Pulldown() {
			// Despite its poll name, this returns the command that turns the pulldown on, for
			// example "CONFig:OUTput:a:PULLdown on".
			final String ch = channel;
			return "CONFig:OUTput:" + ch + ":PULLdown on";
		}

		/**
		 * Returns the command that switches the output pulldown off
		 * 
		 * @return pulldown off command
		 */
		private String actionCommand_Pulldown() {
			final String ch = channel;
			return "CONFig:OUTput:" + ch + ":PULLdown off";
		}
		
		/**
		 * Returns the pulldown status query command
		 * 
		 * @return pulldown query command
		 */
		private String queryCommand_Pulldown() {
			final String ch = channel;
			return "CONFig:OUTput:" + ch + ":PULLdown?";
		}
		
		/**
		 * Returns the command that switches the output capacitance on
		 * 
		 * @return capacitance on command
		 */
		private String pollCommand_Cap() {
			// Despite its poll name, this returns the command that turns capacitance on.
			final String ch = channel;
			return "CONFig:OUTput:" + ch + ":CAPacitance on";
		}

		/**
		 * Returns the command that switches the output capacitance off
		 * 
		 * @return capacitance off command
		 */
		private String actionCommand_Cap() {
			final String ch = channel;
			return "CONFig:OUTput:" + ch + ":CAPacitance off";
		}
		
		/**
		 * Returns the output voltage limit query command
		 * 
		 * @return voltage limit query command
		 */
		public String pollCommand_Limit() {
			final String ch = channel;
			return "CONFig:OUTput:LIMit:" + ch + ":VOLTage?";
		}

		/**
		 * Returns the output voltage limit set command
		 * 
		 * @return voltage limit set command
		 */
		private String actionCommand_Limit() {
			final String ch = channel;
			return "CONFig:OUTput:LIMit:" + ch + ":VOLTage";
		}
		
		public String getChannel() {
			return channel;
		}

		/**
		 * Changes the name that later command-method calls use, but not the pane title or the
		 * commands already held by the controls.
		 */
		public void setChannel(String channel) {
			this.channel = channel;
		}

		public String getChannelType() {
			return channelType;
		}

		public void setChannelType(String channelType) {
			this.channelType = channelType;
		}

		public String getPhysicalChannel() {
			return physicalChannel;
		}

		public void setPhysicalChannel(String physicalChannel) {
			this.physicalChannel = physicalChannel;
		}

		public int getNominalVoltage() {
			return nominalVoltage;
		}

		public void setNominalVoltage(int nominalVoltage) {
			this.nominalVoltage = nominalVoltage;
		}

		public int getMaximumVoltage() {
			return maximumVoltage;
		}

		public void setMaximumVoltage(int maximumVoltage) {
			this.maximumVoltage = maximumVoltage;
		}

		/**
		 * Passes uiUpdateOnly straight through, so it is guarded the same way as setOutputVoltage.
		 */
		public void setOutputVoltageToNominal(boolean uiUpdateOnly) {
			setOutputVoltage(nominalVoltage, uiUpdateOnly);
		}
		
		public void setOutputVoltageToZero(boolean uiUpdateOnly) {
			setOutputVoltage(0, uiUpdateOnly);
		}
		
		/**
		 * Sets the limit spinner, not the voltage spinner, to maximumVoltage. If the clamping
		 * listener is attached, this also moves the voltage spinner's maximum and may lower its
		 * value.
		 */
		public void setOutputVoltageToMaximum(boolean uiUpdateOnly) {
			// The old flag is saved first so it is restored, not forced on, after a UI-only
			// change.
			boolean isActionEnabledOld = outputLimitSpinner.isActionEnabled();
			
			if(uiUpdateOnly) {
				outputLimitSpinner.setActionEnabled(false);
			}
			
			outputLimitSpinner.spinner.getValueFactory().setValue(maximumVoltage);
			
			if(uiUpdateOnly) {
				outputLimitSpinner.setActionEnabled(isActionEnabledOld);
			}
		}
		
		/**
		 * With uiUpdateOnly, the wrapper's action flag is off only while the value is set, then
		 * returned to its earlier state. Without it, the flag is left as it is.
		 */
		public void setOutputVoltage(int voltage, boolean uiUpdateOnly) {
			boolean isActionEnabledOld = outputVoltageSpinner.isActionEnabled();
			
			if(uiUpdateOnly) {
				outputVoltageSpinner.setActionEnabled(false);
			}
			
			outputVoltageSpinner.spinner.getValueFactory().setValue(voltage);
			
			if(uiUpdateOnly) {
				outputVoltageSpinner.setActionEnabled(isActionEnabledOld);
			}
		}
		
		public int getOutputVoltage() {
			return outputVoltageSpinner.spinner.getValueFactory().getValue();
		}
		
		public int getLimitVoltage() {
			return outputLimitSpinner.spinner.getValueFactory().getValue();
		}
		
		public boolean isPhysicalChannel() {
			// The match is exact and case-sensitive, so any other type string makes both this and
			// isAlternateChannel return false.
			if(channelType.equals("Physical")) {
				return true;
			} else {
				return false;
			}
		}
		
		public boolean isAlternateChannel() {
			if(channelType.equals("Alternate")) {
				return true;
			} else {
				return false;
			}
		}
		
		public SpinnerControl getOutputVoltageSpinner() {
			return outputVoltageSpinner;
		}
		
		public SpinnerControl getOutputLimitSpinner() {
			return outputLimitSpinner;
		}

		/**
		 * Tooltips go only on the checkboxes that build created; the null checks cover the ones
		 * disabled by the constructor flags.
		 */
		public void addToolTips() {
			if (outputPulldownCheckbox != null) {
				outputPulldownCheckbox.checkbox.setTooltip(new QTooltip("Enable output pull down"));
			}
			
			if (outputCapacitaneCheckbox != null) {
				outputCapacitaneCheckbox.checkbox.setTooltip(new QTooltip("Enable output capacitance"));
			}
		}

		/**
		 * Both checkboxes are set checked, even the pulldown whose build-time state came from the
		 * device. The voltage is set through SpinnerControl.setValue with no UI-only guard, and
		 * the limit is set only when that spinner exists.
		 */
		public void setToDefaultState(int opVoltageValue, int opLimitValue) {
			
			outputVoltageSpinner.setValue(opVoltageValue);
			
			if(outputPulldownCheckbox != null) {
				outputPulldownCheckbox.getCheckBox().setSelected(true);
			}
			
			if(outputCapacitaneCheckbox != null) {
				outputCapacitaneCheckbox.getCheckBox().setSelected(true);
			}
			
			if(outputLimitSpinner != null) {
				outputLimitSpinner.setValue(opLimitValue);
			}
		}
}
