/*
 * Pairs a file with the title it is listed under.
 */
package xmltool.projects;

import java.io.File;

/**
 * One file of a project.
 */
public class ProjectFile
{
  private File file;
  private String title;

  public ProjectFile(File file, String title)
  {
    this.file = file;
    this.title = title;
  }

  public File getFile()
  {
    return file;
  }

  public String getTitle()
  {
    return title;
  }

  /**
   * The absolute path.
   */
  public String getFilename()
  {
    // Resolved against the working directory when the file was given as a relative path.
    return file.getAbsolutePath();
  }
}
