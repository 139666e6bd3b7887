package externalInterface.cmdparser;

import com.elsano.qc.utils.Utilities;

import java.util.Iterator;
import java.util.Map;

public final class CommandParser
{
    private Commands commands;

    private String parseErrorMsg;

    private Command parsedCommand;

    // version of the command parser
    private final int version = 2;

    /**
     * The parser is built with its full command set; SupportedCommands is given this parser so it
     * can register commands during construction.
     */
    public CommandParser()
    {
      this.commands = new Commands();
      buildCommandParser();
    }

  public Commands getCommands()
  {
    return commands;
  }

  public String getParseErrorMsg()
  {
    return parseErrorMsg;
  }

  public void setParseErrorMsg(String parseErrorMsg)
  {
    this.parseErrorMsg = parseErrorMsg;
  }

  public Command getParsedCommand()
  {
    return parsedCommand;
  }

  public void setParsedCommand(Command parsedCommand)
  {
    this.parsedCommand = parsedCommand;
  }

  public int getVersion()
  {
    return version;
  }

  public void addCommand(Command command)
  {
    commands.addCommand(command);
  }

  public int numberCommands()
  {
    return commands.getCommands().size();
  }

  private void buildCommandParser()
    {
      SupportedCommands supportedCommands = new SupportedCommands(this);
      supportedCommands.buildCommandParser();
    }

    // Parse a command string
    public boolean parse(String commandString)
    {
      // Resets state so a failed parse never leaves the previous command visible through
      // getParsedCommand.
      parseErrorMsg = "OK";
      parsedCommand = null;

      // detect empty String
      if (commandString == null)
      {
        parseErrorMsg = errorMessage("NONE", "Empty command string");
        return false;
      }
      if (commandString.isEmpty())
      {
        parseErrorMsg = errorMessage("NONE", "Empty command string");
        return false;
      }


      boolean isSpecialHelpCommand = SpecialCommands.isSpecialHelpCommand(commandString);
      // Help requests are exempt from the single-$ rule.
      if(!isSpecialHelpCommand)
      {
        // a string argument can have an embedded $ character but the Command itself cannot
        int numDollarSigns = Utilities.numberOccurrencesOf(commandString, '$');
        if (numDollarSigns > 1)
        {
          parseErrorMsg = errorMessage(commandString, "Only 1 $ character is permitted in a command string");
          return false;
        }
      }

      boolean parsedOK;

      // handle special case
      parsedOK = parse_special(commandString);
      if (parsedOK)
      {
        return true;
      }

      // not a special case

      parsedOK = parse_standard(commandString);
      if (!parsedOK)
      {
        parsedCommand = null;
        return false;
      }
      else
      {
        return parsedOK;
      }

  }

  private boolean parse_special(String commandString)
  {
    SpecialCommands specialCommands = new SpecialCommands(this);
    specialCommands.handleSpecialCases(commandString);
    boolean wasHandledAsSpecialCase = specialCommands.wasHandledAsSpecialCase();
    if (wasHandledAsSpecialCase)
    {
      return true;
    }
    return false;
  }

  private boolean parse_standard(String commandString)
  {
    // work out the command part of the command string (stripping off any arguments)
    CommandString preparedCommandString = new CommandString(commandString);
    // The prepared string is used for the lookup and for every later argument step, while the raw
    // string is used only in error messages.
    String cmdString = preparedCommandString.prepareForParsing();

    if (!preparedCommandString.isValid())
    {
      parseErrorMsg = errorMessage(commandString, "The command string is invalid. " + preparedCommandString.getErrorMsg());
      return false;
    }

    Command command = commands.findCommand(cmdString);

    if (command == null)
    {
      parseErrorMsg = errorMessage(commandString, "No matching command found");
      return false;
    }

    // if get here then the command was found

    // check there are no unexpected argument values specified
    boolean validArgs = command.isSameArguments(cmdString);
    if (!validArgs)
    {
      String commandErrorMsg    = command.getErrorMsg();
      String commandStdErrorMsg = command.getStdErrorMsg();
      // isSameArguments can fail without setting messages, leaving them at "OK", so generic
      // wording is substituted here.
      if (commandStdErrorMsg.equals("OK"))
      {
        commandStdErrorMsg = "Fail: Command did not process correctly";
      }
      if (commandErrorMsg.equals("OK"))
      {
        commandErrorMsg = "An Unknown Error occurred while processing the arguments for this command.";
      }
      parseErrorMsg = errorMessage(commandStdErrorMsg, commandString, commandErrorMsg);
      return false;
    }

    parsedCommand = command;

    // if a command value has not been supplied for an argument, assign value to default (or assigned if one has been assigned)
    parsedCommand.extractArgumentValues(cmdString);

    Map<String, String> argValMap = parsedCommand.argumentValueMap();
    Iterator<Map.Entry<String, String>> it = argValMap.entrySet().iterator();
    while (it.hasNext())
    {
      Map.Entry<String, String> entry = it.next();
      String argName = entry.getKey();
      String argVal = entry.getValue();
      // all arguments must either have a default value or a specified value
      if ((argName == null) || (argVal == null))
      {
        String stdErrMsg = "Fail: Too few arguments specified";
        parseErrorMsg = errorMessage(stdErrMsg, commandString, "Argument " + argName + " does not have either a default or assigned value");
        return false;
      }
    }

    // check that the argument value obeys the constraints of this command - i.e. check the value is one of the acceptable values
    Arguments parsedCommandArgs = parsedCommand.lastCommandArguments();

    // The values come from argValMap, so a default that was never overridden is also checked
    // against the acceptable values.
    for (int i = 0; i < parsedCommandArgs.numberArguments(); i++)
      {
        Argument parsedCommandArg = parsedCommandArgs.getArgument(i);
        if (!parsedCommandArg.hasAcceptableValues())
        {
          // does not have acceptable values, nothing more to check
          continue;
        }

        String argName = parsedCommandArg.getName();
        String argVal = argValMap.get(argName);

        if (parsedCommandArg.isSingleAcceptableValue())
        {
          boolean isValidArgValue = parsedCommandArg.isAceptableValue(argVal, false);
          if (!isValidArgValue)
          {
            String stdErrMsg = "Fail: Argument value is invalid";
            String errMsg = "Argument " + argName + ", value [" + argVal + "] is not one of the acceptable values: " + parsedCommandArg.acceptableValuesAsString(true);
            parseErrorMsg = errorMessage(stdErrMsg, commandString, errMsg);
            return false;
          }
        }
        else
        {
          // the argument can have multiple values - break the String into comma separated argument values
          String argTokens[] = argVal.split(",");
          for (int j = 0; j < argTokens.length; j++)
          {
            String argToken = argTokens[j].trim();
            boolean isValidArgValue = parsedCommandArg.isAceptableValue(argToken, false);
            if (!isValidArgValue)
            {
              String stdErrMsg = "Fail: Argument value is invalid";
              String errMsg = "Argument " + argName + ", value [" + argToken + "] is not one of the acceptable values: " + parsedCommandArg.acceptableValuesAsString(true);
              parseErrorMsg = errorMessage(stdErrMsg, commandString, errMsg);
              return false;
            }
          }
        }
      }

    // if get here, then all good ...
    return true;
  }

  public static String errorMessage(String command, String errorMsg)
  {
    return  "Cmd: " + command + "\n" +
            "Error: " + errorMsg;
  }

  /**
   * Same layout as the two-argument form, with stdErrMsg as the first line.
   */
  public static String errorMessage(String stdErrMsg, String command, String errorMsg)
  {

    return  stdErrMsg + "\n" +
            "Cmd: " + command + "\n" +
            "Error: " + errorMsg;
  }
}
