/*
 * Holds the help text of one command in mutable fields that callers fill through setters and add
 * methods and read back for display. A new component has an empty description, version 1, not
 * deprecated, and a null version 2 reference and returns. No method removes notes, examples or
 * see-also entries.
 */
package externalInterface.cmdparser;

import java.util.ArrayList;
import java.util.List;

/**
 * The documentation of a command: description, version, deprecation, the version 2 command that
 * replaces a deprecated one, returns, notes, examples and see-also references.
 */
public class CommandComponent
{
  protected String description;
  protected int version;
  protected boolean deprecated;
  /**
   * Null until addversion2CommandReference is called, and the getter passes that null on, unlike
   * getReturns.
   */
  protected String version2CommandReference;
  protected String returns;
  protected final List<String> notes = new ArrayList<>();
  protected final List<String> examples = new ArrayList<>();
  protected final List<String> seeAlso = new ArrayList<>();

  public CommandComponent()
  {
    this.description = "";
    this.version = 1;
    this.deprecated = false;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public int getVersion()
  {
    return version;
  }

  public void setVersion(int version)
  {
    this.version = version;
  }

  public boolean isDeprecated()
  {
    return deprecated;
  }

  public void setDeprecated(boolean deprecated)
  {
    this.deprecated = deprecated;
  }

  public String getVersion2CommandReference()
  {
    return version2CommandReference;
  }

  /**
   * Replaces any earlier reference rather than adding to a list.
   */
  public void addversion2CommandReference(String version2CommandReference)
  {
    this.version2CommandReference = version2CommandReference;
  }

  /**
   * An empty string when no returns text was set.
   */
  public String getReturns()
  {
    return returns == null ? "" : returns;
  }

  public void setReturns(String returns)
  {
    this.returns = returns;
  }

  public List<String> getNotes()
  {
    return notes;
  }

  public void addNote(String note)
  {
    notes.add(note);
  }

  public List<String> getExamples()
  {
    return examples;
  }

  public void addExample(String example)
  {
    examples.add(example);
  }

  /**
   * Returns the live list, so a caller's changes alter this component.
   */
  public List<String> getSeeAlso()
  {
    return seeAlso;
  }

  public void addSeeAlso(String command)
  {
    seeAlso.add(command);
  }

  /**
   * Entries are joined with ", ", so "a" and "b" give "a, b"; an empty list gives an empty string.
   */
  public String getSeeAlsoAsString()
  {
    return String.join(", ", seeAlso);
  }
}
