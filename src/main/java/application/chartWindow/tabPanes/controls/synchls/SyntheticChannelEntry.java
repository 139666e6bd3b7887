package application.chartWindow.tabPanes.controls.synchls;

import java.util.List;

/**
 * A synthetic channel as handed to the listeners of the synthetic channels table: its name and
 * display group and the function, with arguments, that makes it.
 */
public class SyntheticChannelEntry {

  private final String channelName;
  private final String groupName;
  private final String functionName;
  private final List<String> arguments;

  public SyntheticChannelEntry(String channelName, String groupName, String functionName, List<String> arguments) {
    this.channelName = channelName;
    this.groupName = groupName;
    this.functionName = functionName;
    // The list is kept as passed, not copied, so later changes by the caller show through
    // getArguments.
    this.arguments = arguments;
  }

  public String getChannelName() {
    return channelName;
  }

  public String getGroupName() {
    return groupName;
  }

  public String getFunctionName() {
    return functionName;
  }

  public List<String> getArguments() {
    return arguments;
  }
}
