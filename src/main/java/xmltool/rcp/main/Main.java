/*
 * Finds the installation directory and stores it in App.currentDir. If the expected executable
 * lies in the system runtime directory, that directory is used and the working directory is
 * recorded in a path file under the user directory. Otherwise the path recorded earlier is read
 * back, preferring the new path file over the old one, and accepted only if the executable exists
 * there. Failure shows an error dialog and returns false.
 */
package xmltool.rcp.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.eclipse.jface.dialogs.MessageDialog;

import xmltool.misc.App;

@SuppressWarnings("all")
public class Main {

	private static final String FILENAME_EXPECTED = "XML_Assistant.exe";

	public static boolean initCurrentDir () {
	
		String systemPath = App.getSystemRuntimeDirPath();
		String userPath = App.getUserDirPath();
		File pathStoreFileOld = new File(userPath, ".xmltool_path.cfg");
		
		File pathStoreFile = new File(userPath, ".xmlassistant/.xmlassistant_path.cfg");
		
		File assistantUserConfigDir = App.getConfigDir();
		// Created if missing; the result of mkdirs is not checked.
		if (! assistantUserConfigDir.exists()) {
			assistantUserConfigDir.mkdirs();
		}
		
		File currentPathStoreFile = null;
		if (pathStoreFile.exists()) {
			currentPathStoreFile = pathStoreFile;
		} else {
			currentPathStoreFile = pathStoreFileOld;
		}

		File exeFile = new File(systemPath, FILENAME_EXPECTED);
		boolean valid = false;
		// Set to the system path first, so it holds a value even when the lookup below fails.
		App.currentDir = new File(systemPath);
		if (exeFile.exists()) {
			valid = true;
			// Records the process working directory, which need not equal systemPath; a failed
			// write shows an error but the start still counts as valid.
			try (FileWriter fw = new FileWriter(pathStoreFile)) {
				fw.write(System.getProperty("user.dir"));
			} catch (IOException e) {
				App.errorWithMessageBox(e);
			}
		}
		else {
			if (currentPathStoreFile.exists()) {
				String line = null;
				BufferedReader br = null;
				try {
					br = new BufferedReader(new FileReader (currentPathStoreFile));
					// Only the first line is used; an empty file leaves line null, so the start
					// fails.
					if (br.ready()) {
						line = br.readLine();
					} 
				} catch (FileNotFoundException e) {
					App.errorWithMessageBox(e);
				} catch (IOException e) {
					App.errorWithMessageBox(e);
				} finally {
					if (br != null) { try { br.close(); } catch (IOException e) {}; }
				}
				if (line != null) {
					File pathRead = new File(line);
					exeFile = new File(pathRead, FILENAME_EXPECTED);
					// A stored path counts only if the executable still exists under it.
					if (exeFile.exists()) {
						App.currentDir = new File(line);
						valid = true;
					}
				}
			}
		}
		if (!valid) {
			MessageDialog.openError(
					App.applicationShell, "XML Assistant: Cannot Start",
					"Please start the software using the shortcut or the .EXE file in the installation directory.\n\n" + 
					"This should only be necessary one time, after this also directly opening XML files should be possible as expected.");
			return false;
		}
		return true;
	}
		


}
