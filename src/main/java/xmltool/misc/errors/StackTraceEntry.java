/*
 * Matches a stack trace element against a stored package name, simple class name and method name,
 * returning true only when all three are equal.
 */
package xmltool.misc.errors;

/**
 * Check one entry in a stack trace
 */
public class StackTraceEntry
{
  private String packageName;
  private String classname;
  private String methodName;

  public StackTraceEntry(String classname, String packageName, String methodName)
  {
    this.classname = classname;
    this.packageName = packageName;
    this.methodName = methodName;
  }

  /**
   * Return true if the stacktrace element matches
   */
  public boolean equalsStackElement(StackTraceElement e)
  {
    String sClassname = e.getClassName();
    String sMethodname = e.getMethodName();

    // Splits at the last dot, so "java.util.ArrayList" gives package "java.util" and class
    // "ArrayList"; a nested class keeps its "$Inner" suffix in the class part.
    String sPackage = sClassname.substring(0, sClassname.lastIndexOf("."));
    String sClass = sClassname.substring(sClassname.lastIndexOf(".") + 1);

    if (packageName.equals(sPackage) && classname.equals(sClass) && methodName.equals(sMethodname))
    {
      return true;
    }
    return false;
  }
}
