package xmltool.projects;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xmltool.misc.FileJobsOptionsTest;

/**
 * Extras > Projects: a picked folder is read and remembered in the options file; removing it from
 * the list lasts. Runs on the options setup of FileJobsOptionsTest.
 */
public class ExtrasJobsProjectsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private FileJobsOptionsTest options = new FileJobsOptionsTest();

	@Before
	public void setUp() throws Exception {
		options.folder = folder;
		options.setUp();
	}

	@After
	public void tearDown() {
		options.tearDown();
	}

	@Test
	public void testProjectReadRememberedAndRemovedForGood() throws Exception {
		File dir = folder.newFolder("forms");
		new File(dir, "b.xml").createNewFile();
		new File(dir, "a.xml").createNewFile();
		Project project = Project.createProject(dir.getName(), dir.getAbsolutePath());
		Assert.assertTrue(project.read());
		List<String> names = new ArrayList<String>();
		for (ProjectFile file : project.getProjectFiles()) names.add(file.getFile().getName());
		Collections.sort(names);
		Assert.assertEquals("[a.xml, b.xml]", names.toString());
		// a folder that cannot be listed gives the "cannot read" warning instead of an exception
		Assert.assertFalse(Project.createProject("gone", new File(folder.getRoot(), "gone").getPath()).read());

		ProjectsManager.addProject(project);
		FileJobsOptionsTest.restart();
		List<Project> listed = ProjectsManager.readProjects();
		Assert.assertEquals(1, listed.size());
		Assert.assertEquals("forms", listed.get(0).getTitle());
		Assert.assertEquals(dir.getAbsolutePath(), listed.get(0).getLocation());

		// the projects view re-reads the list each time it opens
		ProjectsManager.removeProject(listed.get(0));
		Assert.assertEquals(0, ProjectsManager.readProjects().size());
		FileJobsOptionsTest.restart();
		Assert.assertEquals(0, ProjectsManager.readProjects().size());
	}
}
