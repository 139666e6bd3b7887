package externalInterface.cmdparser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// A Command represents a command which could be entered into the command parser
public final class Command extends CommandComponent
{
	/**
	 * Name of this link in the chain; the full command name is this name followed by the names of
	 * each subCommand, space-separated.
	 */
	private final String commandName;
	/**
	 * Next link in the chain, or null when this is the last command. Only the last command's
	 * arguments are used when parsing.
	 */
	private Command subCommand;
	private Arguments arguments;
	private QPSCommand qpsCommand;
	private String errorMsg;
	private String stdErrorMsg;

	public Command()
	{
		super();
		this.commandName = null;
		this.subCommand = null;
		this.arguments = new Arguments();
	}

	public Command(String commandName)
	{
		super();
		this.commandName = commandName;
		this.subCommand = null;
		this.arguments = new Arguments();
	}

	public String getCommandName()
	{
	  return commandName;
	}

	public Command getSubCommand()
  {
    return subCommand;
  }

 // returns a list of arguments for this command - note, child commands have their own list of args too
 public Arguments getArguments()
  {
    return arguments;
  }

  public QPSCommand getQPSCommand()
  {
    return qpsCommand;
  }

  public void setQPSCommand(QPSCommand qpsCommand)
  {
    this.qpsCommand = qpsCommand;
  }

  public String getErrorMsg()
  {
    return errorMsg;
  }

  public void setErrorMsg(String errorMsg)
  {
    this.errorMsg = errorMsg;
  }

  public String getStdErrorMsg()
  {
    return stdErrorMsg;
  }

  public void setStdErrorMsg(String stdErrorMsg)
  {
    this.stdErrorMsg = stdErrorMsg;
  }

  /**
   * Always returns this command; a command only knows its children, so it cannot walk back to a
   * parent.
   */
  public Command firstCommand()
	{
    return this;
	}

  /**
   * Walks subCommand links to the end of the chain. Returns this when there is no subCommand.
   */
  public Command lastCommand()
  {
    Command prevCmd = this, nextCmd = subCommand;
    while (nextCmd != null)
    {
      prevCmd = nextCmd;
      nextCmd = nextCmd.subCommand;
    }

    return prevCmd;
  }

  public Arguments lastCommandArguments()
  {
    Command lastCommand = lastCommand();
    return lastCommand.arguments;
  }

  /**
   * Joins the chain's names with single spaces, e.g. "dt" -> "set" gives "dt set". A null name is
   * appended as "null".
   */
  public String fullCommandString()
  {
    List<String> commandNames = new ArrayList<>();
    commandNames.add(commandName);
    Command nextCmd = subCommand;
    while (nextCmd != null)
    {
      commandNames.add(nextCmd.commandName);
      nextCmd = nextCmd.subCommand;
    }

    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < commandNames.size(); i++)
    {
      String cmdName = commandNames.get(i);
      sb.append(cmdName);
      if (i != (commandNames.size() - 1))
      {
        sb.append(" ");
      }
    }

    return sb.toString();
  }

	/**
	 * True only when the command part of cmdString matches the full chain name exactly; the
	 * comparison is case-sensitive and arguments are ignored.
	 */
	public boolean isSameCommand(String cmdString)
	{
	  // work out the command part of the command string (stripping off any arguments)
	  String cmdStringCommandOnly = CommandString.extractCommand(cmdString);
	  if (cmdStringCommandOnly == null)
    {
      return false;
    }

    // work out the full command name for this command
	  String fullCommandString = fullCommandString();

	  // compare the command strings
		if (cmdStringCommandOnly.equals(fullCommandString))
      {
        return true;
      }
      else
      {
        return false;
      }
	}

  /**
   * Checks the argument tokens against the last command's argument definitions. It sets errorMsg
   * and stdErrorMsg to "OK" first, so callers can tell a failure without a specific message from
   * one that has one.
   */
  public boolean isSameArguments(String cmdString)
  {
    errorMsg       = "OK";
    stdErrorMsg    = "OK";
    int commandDepth = commandDepth();

    Command lastCommand = lastCommand();
    int maxNumArgs = lastCommand.getArguments().numberArguments();

    CommandString commandString = new CommandString(cmdString);
    String preparedTokens[] = commandString.preparedTokens();


   // The first commandDepth tokens are the command names, so e.g. "dt set a b c" against a depth-2
   // command with 2 args gives 5 > 4 and is rejected.
   if (preparedTokens.length > (commandDepth + maxNumArgs))
   {
      stdErrorMsg = "Fail: Too many arguments specified";
      errorMsg = "Expected " + maxNumArgs + " arguments but received " + (preparedTokens.length - commandDepth);
      return false;
   }

    int numArgs = preparedTokens.length - commandDepth;

    // Nothing after the command names; missing values are left to defaults, which the parser
    // checks later.
    if (numArgs == 0)
    {
      return true;
    }

     // extract the tokens, tokens[0] is the base command, tokens[1] onwards are the argument specification Strings
    // Example.1, given "dt set rate=315.7 timer=enabled", tokens[0] = "dt set", tokens[1] = "rate=315.7" etc
    // Example.2, given "qps s t", tokens[0] = "qps s t", tokens[1] is not applicable.
    // Example.3, given "load", tokens[0] is "load", but tokens[1] is not applicable. Default values will be used instead.
    // Example.4, given "echo Hey whats up", tokens[0] is "echo", and tokens[1] is "Hey whats up"
    String preparedTokensArgs[] = new String[numArgs];
    for (int i = 0; i < numArgs; i++)
    {
      preparedTokensArgs[i] = preparedTokens[commandDepth + i];
    }

    // there may be zero, some or all of the arguments that are named arguments
    // remember that any unnamed arguments must occur before any named arguments and that only the last argument supports multi-word string arguments (must be quoted)
    Set<String> namedArgs = new HashSet<>();
    // Duplicate names are rejected before the names are checked against the definitions, so "a=1
    // a=2" always reports the duplicate.
    for (int i = 0; i < preparedTokensArgs.length; i++)
    {
      String argToken = preparedTokensArgs[i];
      int equalsIndex = argToken.indexOf('=');
      if (equalsIndex != -1)
      {
        // found a named argument
        String namedArg = argToken.substring(0, equalsIndex);
        if (namedArgs.contains(namedArg))
        {
          stdErrorMsg = "Fail: Command did not process correctly";
          errorMsg = "Named argument " + namedArg + " occurs more than once in the argument list";
          return false;
        }
        else
        {
          namedArgs.add(namedArg);
        }
      }
    }

    for (int i = 0; i < numArgs; i++)
    {
      String preparedTokenArg = preparedTokensArgs[i];
      int equalsIndex = preparedTokenArg.indexOf("=");
      if (equalsIndex != -1)
      {
        // found a named argument
        String argName = preparedTokenArg.substring(0, equalsIndex);
        // An unknown name returns false without setting a message; the parser then substitutes its
        // generic wording because the message is still "OK".
        if (!lastCommand.arguments.isNamedArgument(argName))
        {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Resets the last command's arguments to their defaults first, so values from an earlier parse
   * of the same Command object never carry over.
   */
  public void extractArgumentValues(String cmdString)
  {
    int commandDepth = commandDepth();

    Command lastCommand = lastCommand();
    lastCommand.getArguments().setValuesToDefault();

    CommandString commandString = new CommandString(cmdString);
    String preparedTokens[] = commandString.preparedTokens();

    // extract the arguments
    int numArgs = preparedTokens.length - commandDepth;

    if (numArgs == 0)
    {
      return;
    }

    // extract the argument specification Strings
    String preparedTokensArgs[] = new String[numArgs];

    for (int i = 0; i < numArgs; i++)
    {
      preparedTokensArgs[i] = preparedTokens[commandDepth + i];
    }

    // extract the tokens, tokens[0] is the base command, tokens[1] onwards are the argument specification Strings
    // Example.1, given "dt set rate=315.7 timer=enabled", tokens[0] = "dt set", tokens[1] = "rate=315.7" etc
    // Example.2, given "qps s t", tokens[0] = "qps s t", tokens[1] is not applicable.
    // Example.3, given "load", tokens[0] is "load", but tokens[1] is not applicable. Default values will be used instead.
    // Example.4, given "echo Hey whats up", tokens[0] is "echo", and tokens[1] is "Hey whats up"

    // check for a named argument, note: only applicable if a named argument has been specified
    for (int i = 0; i < preparedTokensArgs.length; i++)
    {
      String preparedTokenArg = preparedTokensArgs[i];

      boolean isNamedArg = false;
      int    equalsIndex = -1;
      String argName     = null;

      // Any '=' makes the token named, including one inside a quoted value; the name is everything
      // before the first '='.
      equalsIndex = preparedTokenArg.indexOf("=");
      if (equalsIndex != -1)
      {
        isNamedArg = true;
        argName = preparedTokenArg.substring(0, equalsIndex);
        argName = argName.trim();
      }

      int     firstQuoteIndex   = -1;
      int     secondQuoteIndex  = -1;
      boolean hasDoubleQuotes   = false;

      firstQuoteIndex  = preparedTokenArg.indexOf("\"");
      // With no first quote this searches from index 0, which still finds no quote unless one
      // exists, so hasDoubleQuotes is true only when the token has two quotes.
      secondQuoteIndex = preparedTokenArg.indexOf("\"", firstQuoteIndex + 1);
      if (firstQuoteIndex != -1 && secondQuoteIndex != -1)
      {
        hasDoubleQuotes = true;
      }
      else
      {
        hasDoubleQuotes = false;
      }

      if (isNamedArg)
      {
        String value = null;
        if (!hasDoubleQuotes)
        {
          // value is the text between the '=' character and the first whitespace character
          // for example, given "report channel=1 testVerbose ", the value for the report command would be "1" and argName would be "channel"
          int firstNonWSCharIndex = -1;
          for (int j = equalsIndex + 1; j < preparedTokenArg.length(); j++)
          {
            char ch = preparedTokenArg.charAt(j);
            if (Character.isWhitespace(ch))
            {
              // Holds the index of the last value character, not a whitespace index; e.g.
              // "channel=1 x" stops at index 9 and keeps index 8, giving "1".
              firstNonWSCharIndex = j - 1;
              break;
            }
          }
          if (firstNonWSCharIndex == -1)
          {
            // we have reached the end of the string
            value = preparedTokenArg.substring(equalsIndex + 1);
          }
          else
          {
            value = preparedTokenArg.substring(equalsIndex + 1, firstNonWSCharIndex + 1);
          }
        }
        else
        {
          // value is the text between first and second quote
          value = preparedTokenArg.substring(firstQuoteIndex + 1, secondQuoteIndex);
        }

        Argument argument = lastCommand.getArguments().getArgument(argName);
        argument.setValue(value);
      }
      else
      {
        // Unnamed arguments are matched by position i in the token list, which is why they must
        // come before any named ones.
        Argument argument = lastCommand.getArguments().getArgument(i);
        argument.setValue(preparedTokenArg);
      }
    }
  }

  /**
   * Counts this command plus every subCommand, so a lone command has depth 1. This equals the
   * number of leading tokens that are command names.
   */
  public int commandDepth()
  {
    int counter = 1;
    Command nextCmd = subCommand;
    while (nextCmd != null)
    {
      counter++;
      nextCmd = nextCmd.subCommand;
    }
    return counter;
  }

	/**
	 * Replaces any existing subCommand and returns the new child, so a chain is built by chaining
	 * calls on the return value.
	 */
	public Command subCmd(String name)
  {
    subCommand = new Command(name);
    return subCommand;
  }

  public Command subCmd(Command subCommand)
  {
    this.subCommand = subCommand;
    return this.subCommand;
  }

  /**
   * Returns this rather than the argument so that definitions can be chained.
   */
  public Command arg(Argument argument)
  {
    this.arguments.addArgument(argument);
    return this;
  }

  /**
   * Uses only the last command's arguments. The assigned value wins over the default, and an
   * argument with neither maps to null, which parse_standard rejects.
   */
  public Map<String, String> argumentValueMap()
  {
    Map<String, String> argValMap = new HashMap<>();
    Arguments args = lastCommandArguments();
    int numArgs = args.numberArguments();
    for (int i = 0; i < numArgs; i++)
    {
      Argument arg = args.getArgument(i);
      String argName = arg.getName();
      String defVal = arg.getDefaultValue();
      String val = arg.getValue();

      String argVal = null;

      // assign argument value to assigned value if specified, else default, else null
      if (defVal != null)
      {
        argVal = defVal;
      }

      if (val != null)
      {
        argVal = val;
      }

      argValMap.put(argName, argVal);
    }
    return argValMap;
  }

  public Command args(Arguments arguments)
  {
    this.arguments = arguments;
    return this;
  }

  public String toString_Definition()
  {
    StringBuilder sb = new StringBuilder();

    sb.append("Cmd");

    sb.append("[");

    String commandChain = fullCommandString();
    sb.append("name: ").append(commandChain);

    Command lastCmd = lastCommand();

    sb.append(", args: [");
    int numArguments = lastCmd.arguments.numberArguments();
    if (numArguments == 0)
    {
      sb.append("NONE");
    }

    for (int i = 0; i < numArguments; i++)
    {
      Argument argument = lastCmd.getArguments().getArgument(i);
      sb.append(argument.toString_Definition());
      if (i != numArguments -1)
      {
        sb.append(", ");
      }
    }
    sb.append("]");

    sb.append("]");

    return sb.toString();
  }

  public String toString_Evaluated()
  {
    StringBuilder sb = new StringBuilder();

    sb.append("Cmd");

    sb.append("[");

    String commandChain = fullCommandString();
    sb.append("name: ").append(commandChain);

    Command lastCmd = lastCommand();

    sb.append(", args: [");
    int numArguments = lastCmd.arguments.numberArguments();
    if (numArguments == 0)
    {
      sb.append("NONE");
    }

    for (int i = 0; i < numArguments; i++)
    {
      Argument arg = lastCmd.arguments.getArgument(i);
      String argString = arg.toString_Evaluated();
      sb.append(argString);
      if (i != numArguments -1)
      {
        sb.append(", ");
      }
    }
    sb.append("]");

    sb.append("]");

    return sb.toString();
  }

  // provides an overview of this command, for use when building index of all supported commands
  public String commandIndex()
  {
    StringBuilder sb = new StringBuilder();
    String fullCommandName = fullCommandString();
    sb.append(fullCommandName).append(" ~ ").append(description).append("\n");
    return sb.toString();
  }

  // provides a detailed overview of this command, for use when building detailed documentation of a particular command
  public String fullCommandSummary()
  {
    StringBuilder sb = new StringBuilder();
    String fullCommandName = fullCommandString();
    sb.append("Command: " + fullCommandName).append("\n");
    sb.append("Description: " + description).append("\n");
    sb.append("Version: " + version).append("\n");
    if (!seeAlso.isEmpty())
    {
      sb.append("See also: " + getSeeAlsoAsString()).append("\n");
    }

    Arguments args = lastCommandArguments();
    int numArgs = args.numberArguments();
    if (numArgs != 0)
    {
      sb.append("Arguments").append("\n");
      for (int i = 0; i < numArgs; i++)
      {
        Argument arg = args.getArgument(i);
        String argFullSummary = arg.fullArgumentSummary();
        sb.append(argFullSummary);
        sb.append("\n");
      }
    }

    if (returns != null)
    {
      sb.append("Returns: ");
      sb.append(returns);
      sb.append("\n");
    }

    if (!notes.isEmpty())
    {
      sb.append("Notes:").append("\n");
      for (String note : notes)
      {
        sb.append(note);
        sb.append("\n");
      }
    }

    if (!examples.isEmpty())
    {
      sb.append("Examples:").append("\n");
      for (String example : examples)
      {
        sb.append(example);
        sb.append("\n");
      }
    }

    return sb.toString();
  }

  /**
   * Splits a summary into lines. String.split drops trailing empty strings, so blank lines at the
   * end are lost. When requested, ">" is appended as a final line.
   */
  public static List<String> fullCommandSummaryAsList(String fullCommandSummary, boolean appendFinalTerminalCharacter)
  {
    List<String> list = new ArrayList<>();
    String tokens[] = fullCommandSummary.split("\n");
    Collections.addAll(list, tokens);
    if (appendFinalTerminalCharacter)
    {
      list.add(">");
    }

    return list;
  }
}
