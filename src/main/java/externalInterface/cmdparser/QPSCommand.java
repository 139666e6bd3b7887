package externalInterface.cmdparser;

import commands.CmdStruct;

import java.util.Map;

/**
 * The action behind a parsed command: it is given the command's argument values by argument name
 * and returns the response to send back.
 */
@FunctionalInterface
public interface QPSCommand
{
  /**
   * The keys are argument names, not positions.
   */
  CmdStruct execute(Map<String, String> argValMap);
}
