package xmltool.projects;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

import xmltool.misc.AppOptions;

/**
 * Manage all current projects
 */
public class ProjectsManager
{
  /**
   * Shared static list, with the most recently added project first.
   */
  private static List<Project> projects = new ArrayList<Project>();

  /**
   * Clear and reread everything
   */
  public static List<Project> readProjects()
  {
    projects.clear();

    Element projectsElement = AppOptions.getMainElement("projects");
    List<Element> children = projectsElement.getChildren("project");
    for (Element child : children)
    {
      Project project = Project.createProject(child);
      projects.add(project);
    }
    // Writes straight back, so the stored config takes exactly the form getXml produces.
    writeProjects();
    return projects;
  }

  /**
   * Write all projects to XML config
   */
  public static void writeProjects()
  {
    Element projectsElement = AppOptions.getMainElement("projects");
    // Only "project" children are replaced; any other children of the element are left as they
    // were.
    projectsElement.removeChildren("project");
    for (Project project : projects)
    {
      projectsElement.addContent(project.getXml());
    }
  }

  /**
   * Add the project
   */
  public static void addProject(Project project)
  {
    addProject(project.getTitle(), project.getLocation());
  }

  /**
   * Add a project at the first position, replacing any with same title and path
   */
  private static void addProject(String title, String path)
  {
    // Removing first keeps one entry per title and location pair and moves a re-added one to the
    // front.
    removeAll(title, path);
    // A fresh Project is built from the title and location alone, so the argument's subclass and
    // file list are not kept.
    projects.add(0, Project.createProject(title, path));
    writeProjects();
  }

  public static void removeProject(Project project)
  {
    removeAll(project.getTitle(), project.getLocation());
    writeProjects();
  }

  /**
   * Remove same title and path
   */
  private static void removeAll(String title, String path)
  {
    List<Project> toRemove = new ArrayList<Project>();
    for (Project project : projects)
    {
      if (project.getTitle().equals(title) && project.getLocation().equals(path))
      {
        toRemove.add(project);
      }
    }
    projects.removeAll(toRemove);
  }
}
