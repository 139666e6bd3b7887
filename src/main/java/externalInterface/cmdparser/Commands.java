package externalInterface.cmdparser;

import java.util.ArrayList;
import java.util.List;

/**
 * The set of commands known to a CommandParser.
 */
public final class Commands
{
  /**
   * Kept in insertion order with no duplicate check, so findCommand returns the first command that
   * matches.
   */
  private final List<Command> commands = new ArrayList<>();

  public void addCommand(Command command)
  {
    commands.add(command);
  }

  /**
   * Returns the live list, so sorting it reorders the commands held here.
   */
  public List<Command> getCommands()
  {
    return commands;
  }

  /**
   * Returns the command whose full name is the command part of cmdString (arguments stripped off),
   * or null if there is none.
   */
  public Command findCommand(String cmdString)
  {
    for (Command command : commands)
    {
      if (command.isSameCommand(cmdString))
      {
        return command;
      }
    }
    return null;
  }
}
