/*
 * Declares the options a time formatter exposes: x-axis mode and an HH:MM:SS flag, each also as a
 * JavaFX property, plus time base and fraction digits.
 */
package utils;

import chartAxis.XAxisModes;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;

public interface IFTimeFormatRecordOptions {

  XAxisModes getxAxisMode();

  void setxAxisMode(XAxisModes xAxisMode);

  ObjectProperty<XAxisModes> getxAxisModeProperty();

  void setUseHHMMSS(boolean useHHMMSS);

  BooleanProperty getUseHHMMSSProperty();

  void setTimeBase_nS(long time);

  void setFractionDigits(int digits);

}
