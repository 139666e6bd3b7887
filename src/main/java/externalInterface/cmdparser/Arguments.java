package externalInterface.cmdparser;

import java.util.ArrayList;
import java.util.List;

/**
 * The arguments of a command, in the order they were added; an argument's position in this list
 * is the position of its unnamed value in a command string.
 */
public final class Arguments
{
  /**
   * An argument's position here is taken from insertion order, not from its own index field.
   */
  private final List<Argument> arguments = new ArrayList<>();

  public void addArgument(Argument argument)
  {
    arguments.add(argument);
  }

  public List<Argument> getArguments()
  {
    return arguments;
  }

  public int numberArguments()
  {
    return arguments.size();
  }

  public Argument getArgument(int index)
  {
    return arguments.get(index);
  }

  /**
   * The argument with the given name, or null if there is none.
   */
  public Argument getArgument(String name)
  {
    for (Argument argument : arguments)
    {
      // Matching is exact and case-sensitive, and the first argument with the name wins.
      if (argument.getName().equals(name))
      {
        return argument;
      }
    }
    return null;
  }

  public boolean isNamedArgument(String name)
  {
    return getArgument(name) != null;
  }

  /**
   * Arguments without a default get a null value, which clears any parsed value.
   */
  public void setValuesToDefault()
  {
    for (Argument argument : arguments)
    {
      argument.setValue(argument.getDefaultValue());
    }
  }
}
