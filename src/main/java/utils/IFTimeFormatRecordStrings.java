package utils;

public interface IFTimeFormatRecordStrings {
  /**
   * @return an array of strings based on xAxisMode
   */
  String[] getFormattedStrings();

}
