/*
 * Lays out the installation folder from the build output. It empties and recreates plugins and
 * configuration, then walks the sorted run-time jars and the program's jar. Each jar with a
 * Bundle-SymbolicName is copied into plugins, and all but the launcher and framework jars are
 * listed for config.ini. Batik jars are gathered in the same loop and merged into one generated
 * bundle afterwards. config.ini can only be written once the framework path and the full bundle
 * list are known. Last, the data tree, the launcher executable and a one-time date file are copied
 * or written.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

/**
 * Lays out the installation folder the way an installer does (run by the build in the package phase):
 * java build/Layout.java BASEDIR BUILDDIR BUNDLEJAR
 * BUILDDIR/runtime holds the run-time jars, BASEDIR/install the data files; the folder is BUILDDIR/xmlassistant.
 */
public class Layout {

	/**
	 * Placeholder that copyTree replaces with the folder's URL path in every data file that
	 * contains it.
	 */
	static final String TOKEN = "@INSTALL_DIR@";
	/**
	 * File-name prefixes of the jars merged into the generated org.apache.batik.css bundle.
	 */
	static final String[] BATIK = { "batik-css-", "batik-util-", "batik-constants-", "batik-i18n-", "xml-apis-ext-" };

	public static void main(String[] args) throws IOException {
		File base = new File(args[0]).getAbsoluteFile();
		File build = new File(args[1]).getAbsoluteFile();
		File dest = new File(build, "xmlassistant");
		File plugins = new File(dest, "plugins");
		File config = new File(dest, "configuration");
		// Clearing both folders first is required, because the Files.copy calls into plugins below
		// have no REPLACE_EXISTING option and would throw FileAlreadyExistsException on jars left
		// from an earlier run.
		delete(plugins);
		delete(config);
		plugins.mkdirs();
		config.mkdirs();

		// bundles: the program's jar, the run-time jars with a Bundle-SymbolicName, and two made here
		List<String> bundles = new ArrayList<>();
		String framework = null;
		List<File> batik = new ArrayList<>();
		File[] jars = new File(build, "runtime").listFiles((d, n) -> n.endsWith(".jar"));
		// listFiles has no defined order, so sorting keeps the osgi.bundles list and the Batik
		// merge order the same from run to run.
		java.util.Arrays.sort(jars);
		List<File> all = new ArrayList<>(List.of(jars));
		// The program's own jar comes last and goes through the same header checks as the run-time
		// jars.
		all.add(new File(args[2]));
		for (File jar : all) {
			Attributes a = manifest(jar).getMainAttributes();
			String bsn = a.getValue("Bundle-SymbolicName");
			// The prefix check runs before the null-name check, so Batik jars without OSGi headers
			// are still collected.
			for (String prefix : BATIK) {
				if (jar.getName().startsWith(prefix)) batik.add(jar);
			}
			if (bsn == null) continue;
			// Keeps only the name before any directives, e.g. "a.b;singleton:=true" becomes "a.b".
			bsn = bsn.split(";")[0].trim();
			File target = new File(plugins, jar.getName());
			// The launcher is copied under a fixed name and is not added to osgi.bundles.
			if (bsn.equals("org.eclipse.equinox.launcher")) {
				Files.copy(jar.toPath(), new File(plugins, "org.eclipse.equinox.launcher.jar").toPath());
			} else if (bsn.equals("org.eclipse.osgi")) {
				Files.copy(jar.toPath(), target.toPath());
				framework = target.getPath();
			} else {
				if (bsn.equals("org.apache.commons.jxpath")) {
					optionalImports(jar, target);
				} else {
					Files.copy(jar.toPath(), target.toPath());
				}
				// Fragments are flagged so that entry adds no start marker for them.
				bundles.add(entry(target, bsn, a.getValue("Fragment-Host") != null));
			}
		}
		// Built only after the loop, because it needs every Batik jar collected there; it is
		// listed last.
		File batikJar = new File(plugins, "org.apache.batik.css.jar");
		batikBundle(batik, batikJar);
		bundles.add(entry(batikJar, "org.apache.batik.css", false));

		StringBuilder ini = new StringBuilder();
		ini.append("osgi.framework=file:").append(framework).append('\n');
		// Each entry after the first goes on its own line, using the properties-file backslash
		// continuation.
		ini.append("osgi.bundles=").append(String.join(",\\\n  ", bundles)).append('\n');
		ini.append("osgi.bundles.defaultStartLevel=4\n");
		ini.append("osgi.compatibility.bootdelegation=true\n");
		ini.append("eclipse.product=xmltool.product\n");
		ini.append("eclipse.application=xmltool.application\n");
		ini.append("osgi.instance.area=").append(new File(dest, "workspace")).append('\n');
		ini.append("osgi.user.area=").append(new File(dest, "user")).append('\n');
		// the workbench browser support opens pages in its internal browser (no outside browser is assumed)
		ini.append("eclipse.pluginCustomization=").append(new File(dest, "plugin_customization.ini")).append('\n');
		Files.writeString(new File(config, "config.ini").toPath(), ini.toString());

		// data files, the launcher script, and the installation date (written once)
		String url = dest.toURI().getRawPath();
		copyTree(new File(base, "install").toPath(), dest.toPath(), url.substring(0, url.length() - 1));
		Path exe = new File(dest, "XML_Assistant.exe").toPath();
		// This copy replaces an existing executable, unlike the plugin copies.
		Files.copy(new File(base, "build/XML_Assistant.exe").toPath(), exe, StandardCopyOption.REPLACE_EXISTING);
		exe.toFile().setExecutable(true);
		File date = new File(dest, "xmlassistant.dat");
		// The date file sits directly in the folder, which is never deleted, so it keeps the first
		// build's date across rebuilds.
		if (!date.exists()) {
			Files.writeString(date.toPath(), LocalDate.now().toString() + "\n");
		}
		System.out.println("Installation folder: " + dest + " (" + bundles.size() + " bundles)");
	}

	static String entry(File jar, String bsn, boolean fragment) {
		String start = "";
		if (bsn.equals("org.eclipse.equinox.common") || bsn.equals("org.apache.felix.scr") || bsn.equals("org.eclipse.equinox.event")) {
			start = "@2:start";
		} else if (bsn.equals("org.eclipse.core.runtime")) {
			start = "@start";
		}
		return "reference:file:" + jar.getPath() + (fragment ? "" : start);
	}

	/**
	 * A jar without a manifest yields an empty one, so its symbolic name reads as null and the jar
	 * is skipped.
	 */
	static Manifest manifest(File jar) throws IOException {
		try (JarFile jf = new JarFile(jar)) {
			Manifest m = jf.getManifest();
			return m != null ? m : new Manifest();
		}
	}

	/** commons-jxpath imports servlet, beanutils and jdom packages that nothing here provides. */
	static void optionalImports(File jar, File target) throws IOException {
		Manifest m = manifest(jar);
		String imports = m.getMainAttributes().getValue("Import-Package");
		StringBuilder out = new StringBuilder();
		boolean quoted = false;
		int start = 0;
		// Splits Import-Package at commas outside double quotes, so version ranges stay whole;
		// running to i equal to the length flushes the last clause. For example,
		// a.b;version="[1,2)",c.d becomes
		// a.b;version="[1,2)";resolution:=optional,c.d;resolution:=optional.
		for (int i = 0; i <= imports.length(); i++) {
			if (i < imports.length() && imports.charAt(i) == '"') quoted = !quoted;
			if (i == imports.length() || (imports.charAt(i) == ',' && !quoted)) {
				String clause = imports.substring(start, i).trim();
				if (!clause.contains("resolution:=")) clause += ";resolution:=optional";
				out.append(out.length() > 0 ? "," : "").append(clause);
				start = i + 1;
			}
		}
		m.getMainAttributes().putValue("Import-Package", out.toString());
		// JarOutputStream writes the changed manifest as its first entry, and copyEntries leaves
		// out the old one, so the jar has a single manifest.
		try (JarFile in = new JarFile(jar); JarOutputStream os = new JarOutputStream(new FileOutputStream(target), m)) {
			copyEntries(in, os);
		}
	}

	/** Batik on Central has no OSGi headers: one bundle org.apache.batik.css with batik and the SAC packages. */
	static void batikBundle(List<File> jars, File target) throws IOException {
		// Used as-is when no batik-css jar is among the inputs.
		String version = "1.17.0";
		TreeSet<String> packages = new TreeSet<>();
		for (File jar : jars) {
			// For example, "batik-css-1.17.jar" gives the version "1.17.0".
			if (jar.getName().startsWith("batik-css-")) version = jar.getName().replaceAll("batik-css-(.*)\\.jar", "$1") + ".0";
			try (JarFile in = new JarFile(jar)) {
				for (Enumeration<JarEntry> e = in.entries(); e.hasMoreElements();) {
					String n = e.nextElement().getName();
					// The package is the class entry's directory, e.g.
					// "org/apache/batik/css/X.class" gives "org.apache.batik.css"; the TreeSet
					// removes duplicates and sorts.
					if (n.endsWith(".class") && keep(jar, n)) packages.add(n.substring(0, n.lastIndexOf('/')).replace('/', '.'));
				}
			}
		}
		List<String> exports = new ArrayList<>();
		for (String p : packages) {
			// Only the SAC packages are exported with a version.
			exports.add(p.startsWith("org.w3c.css.sac") ? p + ";version=1.3.0" : p);
		}
		Manifest m = new Manifest();
		Attributes a = m.getMainAttributes();
		a.putValue("Manifest-Version", "1.0");
		a.putValue("Bundle-ManifestVersion", "2");
		a.putValue("Bundle-SymbolicName", "org.apache.batik.css");
		a.putValue("Bundle-Version", version);
		a.putValue("Export-Package", String.join(",", exports));
		// Lets the merged classes load any package the framework exports when they run.
		a.putValue("DynamicImport-Package", "*");
		try (JarOutputStream os = new JarOutputStream(new FileOutputStream(target), m)) {
			TreeSet<String> seen = new TreeSet<>();
			for (File jar : jars) {
				try (JarFile in = new JarFile(jar)) {
					for (Enumeration<JarEntry> e = in.entries(); e.hasMoreElements();) {
						JarEntry je = e.nextElement();
						// The first jar in sorted order wins for each entry name; later duplicates
						// are skipped, since JarOutputStream refuses a repeated entry name.
						if (!je.isDirectory() && keep(jar, je.getName()) && seen.add(je.getName())) copyEntry(in, je, os);
					}
				}
			}
		}
	}

	/**
	 * Leaves out every META-INF entry, and from xml-apis-ext jars it keeps only the SAC classes.
	 */
	static boolean keep(File jar, String name) {
		if (name.startsWith("META-INF/")) return false;
		return !jar.getName().startsWith("xml-apis-ext-") || name.startsWith("org/w3c/css/sac/");
	}

	static void copyEntries(JarFile in, JarOutputStream os) throws IOException {
		for (Enumeration<JarEntry> e = in.entries(); e.hasMoreElements();) {
			JarEntry je = e.nextElement();
			if (!je.getName().equalsIgnoreCase("META-INF/MANIFEST.MF") && !je.isDirectory()) copyEntry(in, je, os);
		}
	}

	/**
	 * The new entry carries only the name, so the data is compressed again with default settings.
	 */
	static void copyEntry(JarFile in, JarEntry je, JarOutputStream os) throws IOException {
		os.putNextEntry(new JarEntry(je.getName()));
		try (InputStream is = in.getInputStream(je)) {
			is.transferTo(os);
		}
		os.closeEntry();
	}

	/** Copies the installer's data files; the placeholder TOKEN (in file URLs) becomes the folder's absolute path. */
	static void copyTree(Path from, Path to, String dir) throws IOException {
		if (!Files.isDirectory(from)) {
			System.out.println("No data files in " + from);
			return;
		}
		try (Stream<Path> s = Files.walk(from)) {
			for (Path p : (Iterable<Path>) s::iterator) {
				Path t = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(t);
					continue;
				}
				byte[] data = Files.readAllBytes(p);
				String text = new String(data, StandardCharsets.ISO_8859_1);
				if (text.contains(TOKEN)) {
					data = text.replace(TOKEN, dir).getBytes(StandardCharsets.ISO_8859_1);
				}
				Files.write(t, data);
			}
		}
	}

	/**
	 * Reverse path order deletes children before their parents; a failed delete is not reported.
	 */
	static void delete(File f) throws IOException {
		if (!f.exists()) return;
		try (Stream<Path> s = Files.walk(f.toPath())) {
			s.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}
}
