package externalInterface.cmdparser;

import java.util.ArrayList;
import java.util.List;

/**
 * One argument of a command: its name, its position in the argument list, its type, an optional
 * default value, an optional list of acceptable values and the value given in a parsed command
 * string.
 */
public final class Argument
{
  /**
   * This is the expected type of the value; the values themselves are always held as strings.
   */
  public enum Type
  {
    STRING,
    INT,
    FLOAT
  }

  private final String name;
  /**
   * The index is zero-based. fullArgumentSummary shows it as index + 1, so index 0 is listed as
   * "1)".
   */
  private final int index;
  private final Type type;
  /**
   * Null means there is no default; hasDefaultValue and the help summary rely on that.
   */
  private final String defaultValue;
  private String description;
  /**
   * Null until setValue is called; toString_Evaluated then shows the default in its place.
   */
  private String value;
  private final List<String> acceptableValues = new ArrayList<>();
  /**
   * True when the value may be a comma-separated list, each item being one of the acceptable
   * values.
   */
  private boolean multipleAcceptableValues;

  public Argument(String name, int index, Type type, String defaultValue)
  {
    this.name = name;
    this.index = index;
    this.type = type;
    this.defaultValue = defaultValue;
    this.description = "";
    this.value = null;
    this.multipleAcceptableValues = false;
  }

  public String getName()
  {
    return name;
  }

  public int getIndex()
  {
    return index;
  }

  public Type getType()
  {
    return type;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public String getDefaultValue()
  {
    return defaultValue;
  }

  public boolean hasDefaultValue()
  {
    return defaultValue != null;
  }

  public String getValue()
  {
    return value;
  }

  public void setValue(String value)
  {
    this.value = value;
  }

  /**
   * Appends to the list instead of replacing it, and duplicates are kept.
   */
  public void addAcceptableValues(String[] values)
  {
    for (String acceptableValue : values)
    {
      acceptableValues.add(acceptableValue);
    }
  }

  public List<String> getAcceptableValues()
  {
    // Returns the live list, so a caller can change the acceptable values.
    return acceptableValues;
  }

  public boolean hasAcceptableValues()
  {
    return !acceptableValues.isEmpty();
  }

  public void setMultipleAcceptableValues(boolean multipleAcceptableValues)
  {
    this.multipleAcceptableValues = multipleAcceptableValues;
  }

  /**
   * The inverse of the multiple-values flag, so a new argument counts as single.
   */
  public boolean isSingleAcceptableValue()
  {
    return !multipleAcceptableValues;
  }

  /**
   * True when the value is one of the acceptable values, compared with or without case.
   */
  public boolean isAceptableValue(String value, boolean caseSensitive)
  {
    // A null value is never acceptable, and with an empty list no value is.
    if (value == null)
    {
      return false;
    }
    for (String acceptableValue : acceptableValues)
    {
      boolean same = caseSensitive ? acceptableValue.equals(value) : acceptableValue.equalsIgnoreCase(value);
      if (same)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * The acceptable values separated by ", ", each in double quotes when quoted is true.
   */
  public String acceptableValuesAsString(boolean quoted)
  {
    List<String> values = new ArrayList<>();
    for (String acceptableValue : acceptableValues)
    {
      values.add(quoted ? "\"" + acceptableValue + "\"" : acceptableValue);
    }
    return String.join(", ", values);
  }

  public String toString_Definition()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("Arg[name: ").append(name);
    sb.append(", index: ").append(index);
    sb.append(", type: ").append(type);
    sb.append(", default: ").append(defaultValue);
    if (hasAcceptableValues())
    {
      sb.append(", acceptable: [").append(acceptableValuesAsString(false)).append("]");
    }
    sb.append("]");
    return sb.toString();
  }

  public String toString_Evaluated()
  {
    return "Arg[name: " + name + ", value: " + (value != null ? value : defaultValue) + "]";
  }

  /**
   * A few lines describing this argument, for the help summary of its command.
   */
  public String fullArgumentSummary()
  {
    StringBuilder sb = new StringBuilder();
    // Example: index 0, name "mode" and type STRING give "  1) mode (STRING)".
    sb.append("  ").append(index + 1).append(") ").append(name).append(" (").append(type).append(")");
    if (!description.isEmpty())
    {
      sb.append(": ").append(description);
    }
    if (hasDefaultValue())
    {
      sb.append("\n     Default: ").append(defaultValue);
    }
    if (hasAcceptableValues())
    {
      sb.append("\n     Acceptable values: ").append(acceptableValuesAsString(true));
    }
    return sb.toString();
  }
}
