/*
 * Reads and writes boolean preferences in the Eclipse instance scope, using one preference node
 * per qualifier. Reads fall back to a default, which is false when none is given. Each write is
 * flushed at once so it is persisted, and a failing flush is only logged.
 */
package xmltool.misc;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

import xml.LogHandler;

public class PreferencesUtil
{

	public static boolean getBoolean(String qualifier, String key)
	{
		return getBoolean(qualifier, key, false);
	}

	public static boolean getBoolean(String qualifier, String key, boolean defaultValue)
	{
		IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode(qualifier);
		return prefs.getBoolean(key, defaultValue);
	}

	public static void setBoolean(String qualifier, String key, boolean value)
	{
		IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode(qualifier);
		prefs.putBoolean(key, value);
		// Forces the application to save the preferences
		try
		{
			prefs.flush();
		} catch (BackingStoreException e)
		{
			LogHandler.error("Failed to write preferences", e);
		}
	}
}
