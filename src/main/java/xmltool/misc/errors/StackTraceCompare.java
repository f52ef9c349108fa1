package xmltool.misc.errors;

import java.util.ArrayList;

/**
 * A known stack trace pattern: a list of entries that must appear in the trace in the order
 * added, each in its own frame (frames in between are allowed).
 */
public class StackTraceCompare
{
  private String title;
  private ArrayList<StackTraceEntry> entries = new ArrayList<StackTraceEntry>();

  public StackTraceCompare(String title)
  {
    this.title = title;
  }

  public String getTitle()
  {
    return title;
  }

  public void addEntry(String classname, String packageName, String methodName)
  {
    entries.add(new StackTraceEntry(classname, packageName, methodName));
  }

  public boolean matches(StackTraceElement[] stackTrace)
  {
    int frame = 0;
    for (StackTraceEntry entry : entries)
    {
      while (frame < stackTrace.length && !entry.equalsStackElement(stackTrace[frame]))
        frame++;
      if (frame == stackTrace.length)
        return false;
      frame++;
    }
    return true;
  }
}
