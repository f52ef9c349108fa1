/*
 * Points user.home at a temporary folder and App.currentDir at the install folder, then copies in
 * the shipped preferences and reads the options. Every test therefore starts from a fresh options
 * file. The tests change the recent, favourite, last-ruleset and project lists through AppOptions
 * and ProjectsManager. restart() then writes the options and reads them back, to show what
 * persists. tearDown restores both globals.
 */
package xmltool.misc;

import com.obtavio.misc.Pair;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom2.Element;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xmltool.projects.Project;
import xmltool.projects.ProjectFile;
import xmltool.projects.ProjectsManager;

/**
 * The lists behind the Recent, Templates and Projects views: kept in the options file, written at
 * exit and read at the next start.
 */
public class FileOptionsTest {

	/**
	 * A new folder for each test, deleted afterwards; its root becomes the home folder.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String home;
	private File currentDir;

	@Before
	public void setUp() throws Exception {
		home = System.getProperty("user.home");
		currentDir = App.currentDir;
		// Set before the templates folder and preferences file are looked up below.
		System.setProperty("user.home", folder.getRoot().getPath());
		App.currentDir = new File("../../../install");
		App.getTemplatesDir().mkdirs();
		// Files.copy fails if the target already exists, so the preferences file must start out
		// absent and becomes the shipped copy.
		Files.copy(new File(App.currentDir, "application/preferences.xml").toPath(), App.getPreferencesFile().toPath());
		AppOptions.readOptions(true);
	}

	@After
	public void tearDown() {
		System.setProperty("user.home", home);
		App.currentDir = currentDir;
	}

	/** Writes the options as at exit and reads them as at the next start. */
	private static void restart() {
		AppOptions.writeOptions();
		// With the in-memory options dropped, the next read can only reflect what was written.
		AppOptions.options = null;
		AppOptions.readOptions(true);
	}

	/**
	 * Renders the pairs as a list of file name and ruleset, for example [a.xml=Second,
	 * b.xml=Other].
	 */
	private static String names(ArrayList<Pair<File, String>> pairs) {
		ArrayList<String> ret = new ArrayList<String>();
		for (Pair<File, String> pair : pairs) {
			ret.add(pair.getFirst().getName() + "=" + pair.getSecond());
		}
		return ret.toString();
	}

	@Test
	public void testRecentFavouritesAndLastRulesetsSurviveRestart() throws Exception {
		File a = folder.newFile("a.xml");
		File b = folder.newFile("b.xml");
		AppOptions.onRulesetChange(a, "Address book");
		AppOptions.onRulesetChange(b, "Other");
		// a changes again: it appears once in the expected recent list, in front and with its
		// newer ruleset Second, so a repeat replaces the old entry and moves it to the front.
		AppOptions.onRulesetChange(a, "Second");
		// a template gets its last ruleset, but stays out of the recent list
		AppOptions.onRulesetChange(new File(App.getTemplatesDir(), "t.xml"), "Address book");
		AppOptions.setFileRulesetPair("favoriteFiles", b, "Other");

		restart();

		Assert.assertEquals("[a.xml=Second, b.xml=Other]", names(AppOptions.getFileRulesetPairs("recentFiles")));
		// The template changed last, so it leads the last-ruleset list even though it is absent
		// from the recent list.
		Assert.assertEquals("[t.xml=Address book, a.xml=Second, b.xml=Other]",
				names(AppOptions.getFileRulesetPairs("lastRulesetsSelected")));
		Assert.assertTrue(AppOptions.hasEntry("favoriteFiles", b));
		AppOptions.removeEntry("favoriteFiles", b);
		// After removeEntry the favourites list reads as empty.
		Assert.assertEquals("[]", names(AppOptions.getFileRulesetPairs("favoriteFiles")));
		// a view's toggle that was never stored reads as its default and is not written
		Element appState = AppOptions.getMainElement("appState");
		Assert.assertTrue(AppOptions.getBooleanOption(appState, "showRowsWithChildren", true));
		Assert.assertNull(appState.getChild("showRowsWithChildren"));
	}

	@Test
	public void testTemplatesListedWithTheirLastRuleset() throws Exception {
		File used = new File(App.getTemplatesDir(), "used.xml");
		Files.write(used.toPath(), "<a/>".getBytes("UTF-8"));
		Files.write(new File(App.getTemplatesDir(), "fresh.xml").toPath(), "<a/>".getBytes("UTF-8"));
		// Only used.xml gets a ruleset; fresh.xml is listed with null.
		AppOptions.onRulesetChange(used, "Address book");

		ArrayList<Pair<File, String>> templates = App.getTemplates();
		Assert.assertEquals(2, templates.size());
		for (Pair<File, String> pair : templates) {
			Assert.assertEquals(pair.getFirst().equals(used) ? "Address book" : null, pair.getSecond());
		}
		// Giving a template a ruleset does not put it in the recent list.
		Assert.assertEquals("[]", names(AppOptions.getFileRulesetPairs("recentFiles")));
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
		// The names are sorted because the test does not rely on the order the folder is listed
		// in.
		Collections.sort(names);
		Assert.assertEquals("[a.xml, b.xml]", names.toString());
		// a folder that cannot be listed gives the "cannot read" warning instead of an exception
		Assert.assertFalse(Project.createProject("gone", new File(folder.getRoot(), "gone").getPath()).read());
		// A null location also reads as false rather than throwing.
		Assert.assertFalse(Project.createProject("no location", null).read());

		ProjectsManager.addProject(project);
		// The project must come back from the written options, with the same title and absolute
		// location.
		restart();
		List<Project> listed = ProjectsManager.readProjects();
		Assert.assertEquals(1, listed.size());
		Assert.assertEquals("forms", listed.get(0).getTitle());
		Assert.assertEquals(dir.getAbsolutePath(), listed.get(0).getLocation());

		// the projects view re-reads the list each time it opens
		ProjectsManager.removeProject(listed.get(0));
		Assert.assertEquals(0, ProjectsManager.readProjects().size());
		// The removal is also written, so the list stays empty after a restart.
		restart();
		Assert.assertEquals(0, ProjectsManager.readProjects().size());
	}
}
