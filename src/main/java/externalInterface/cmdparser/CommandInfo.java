package externalInterface.cmdparser;

/**
 * Short description of a command for the "$help" listing; internal commands are listed only by
 * "$help internal".
 */
public final class CommandInfo
{
  public final String command;
  public final String description;
  public final boolean isInternal;

  /**
   * All fields are final, so an instance never changes after construction.
   */
  public CommandInfo(String command, String description, boolean isInternal)
  {
    this.command = command;
    this.description = description;
    this.isInternal = isInternal;
  }
}
