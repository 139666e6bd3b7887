/*
 * Orders commands by their full space-joined command chain, so "dt set" sorts before "load".
 */
package externalInterface.cmdparser;

import java.util.Comparator;

public final class CommandComparator implements Comparator<Command>
  {
  @Override
  public int compare(Command command1, Command command2)
  {
    String command1FullStr = command1.fullCommandString();
    String command2FullStr = command2.fullCommandString();
    // String.compareTo is case-sensitive, so uppercase names sort before lowercase ones.
    return command1FullStr.compareTo(command2FullStr);
  }
}
