package xmltool.projects;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

import xmltool.misc.Utils;
import xmltool.misc.XmlUtils;

/**
 * One project is responsible for a group of files
 */
public class Project
{
  // Project handed over to the next opened file
  public static Project nextProject = null;
  // Set to true if something in project changed
  private boolean dirty = false;
  protected String title;
  protected String location;
  protected List<ProjectFile> projectFiles = new ArrayList<ProjectFile>();

  protected Project(String title, String location)
  {
    this.title = title;
    this.location = location;
  }

  /**
   * Reads the shape written by getXml: the title attribute and the location child text; either one
   * is null when absent.
   */
  protected Project(Element e)
  {
    title = e.getAttributeValue("title");
    location = e.getChildText("location");
  }
  
  public void onclose()
  {
  }

  public void enhanceProject()
  {
    // Do nothing, overwrite in subclass
  }

  /**
   * Always builds a plain Project, whose onclose and enhanceProject do nothing.
   */
  public static Project createProject(String title, String location)
  {
    return new Project(title, location);
  }

  public static Project createProject(Element e)
  {
    return new Project(e);
  }

  /**
   * Replaces the file list with every entry in the location directory, subdirectories included,
   * because ".*" matches any name. False when the location is missing or cannot be listed.
   */
  public boolean read()
  {
    if (getLocation() == null)
      return false;
    File f = new File(getLocation());
    FilenameFilter filter = Utils.getRegexFilenameFilter(".*");
    projectFiles.clear();
    File[] files = f.listFiles(filter);
    if (files == null)
      return false;
    for (File file : files)
    {
      projectFiles.add(new ProjectFile(file, file.getName()));
    }
    return true;
  }

  /**
   * Return a file with right name from: "Basename.*", e.g. from name
   * "document", a file document.xml or document.xhtml is returned.
   */
  public File getFileInProjectStartsWith(String basename)
  {
    // The first match in list order wins, and no dot is required: "document" matches
    // "document.xml" and also "documents.txt".
    for (ProjectFile form : projectFiles)
    {
      if (form.getFile().getName().startsWith(basename))
      {
        return form.getFile();
      }
    }
    // Also null until read() has filled the list.
    return null;
  }

  /**
   * Return a file with fixed name
   */
  public File getFileInProject(String filename)
  {
    for (ProjectFile form : projectFiles)
    {
      if (form.getFile().getName().equals(filename))
      {
        return form.getFile();
      }
    }
    return null;
  }

  /**
   * ProjectsManager stores this element, and Project(Element) reads it back.
   */
  public Element getXml()
  {
    Element project = new Element("project");
    project.setAttribute("title", title);
  
    try
    {
      project.addContent(XmlUtils.createElement(project, "location", this.location));
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return project;
  }

  public String getTitle()
  {
    return title;
  }

  public void setTitle(String title)
  {
    this.title = title;
  }

  public String getLocation()
  {
    return location;
  }

  public void setLocation(String location)
  {
    this.location = location;
  }

  public List<ProjectFile> getProjectFiles()
  {
    return projectFiles;
  }

  /**
   * ProjectView.setFocus rereads the files and clears this flag when it is set.
   */
  public boolean getIsDirty()
  {
    return dirty;
  }

  public void setDirty(boolean dirty)
  {
    this.dirty = dirty;
  }

}
