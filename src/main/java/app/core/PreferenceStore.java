/*
 * Holds the key names under which settings are kept in java.util.prefs, plus the Preferences node
 * prefs that exportPreferences and clearPreferences work on; both return a placeholder text
 * instead of failing while prefs is unset. Loading the class also asks Java networking to use the
 * system proxy settings, ignoring a refusal by a security manager.
 */
package app.core;

import java.io.ByteArrayOutputStream;
import java.util.prefs.Preferences;

public class PreferenceStore {
	
	public static final String LAST_DIR  = "lastdir";
	public static final String INPUT_GETTER_X  = "inputgetter_x";
	public static final String INPUT_GETTER_Y  = "inputgetter_y";
	public static final String PROXY_HOST_PORT  = "proxyhostport";
	public static final String RECENT_FILES  = "recentfiles";
	public static final String QB_VERSION_LIST = "qbversionlist";
	public static final String FONT_SIZE_INCR  = "FONTSIZEINCR";
	public static volatile String versionText = "versionText";
	public static volatile String proxyAddress = "proxyAddress";
	public static volatile String loadedLocale = "loadedLocale";
	public static volatile String keyValue = "keyValue";
	public static volatile String cachedConfig;
	public static volatile String maxRetries;
	public static volatile String defaultDir;
	public static volatile String queryText;
	public static volatile String encodingName = "encodingName";
	public static volatile String userName;
	public static volatile String jvmVendor;
	public static final String FODS_EXT = "fods";
	public static final String SEARCH_ALL = "searchall";
	public static final String PCD_EXT =  "pcd";

	static {
		try {
			//Let Java's networking use the system proxy settings.
			System.setProperty("java.net.useSystemProxies","true");
		} catch (SecurityException e) {}//not permitted under a security manager.
	}
	
	public volatile Preferences prefs;
	
	/**
	 * Returns the node's absolute path followed by the XML written by exportSubtree, decoded with
	 * the platform's default charset.
	 */
	public String exportPreferences() throws Exception {
		if (prefs == null) {
			return "null - should not happen.";
		}
		ByteArrayOutputStream os=new ByteArrayOutputStream();
		prefs.exportSubtree(os);
		return "AbsolutePath="+prefs.absolutePath()+"\r\n"+new String(os.toByteArray());
	}
	
	/**
	 * The export runs before the node is removed, so the returned text records the settings that
	 * were deleted.
	 */
	public String clearPreferences() throws Exception {
		if (prefs == null) {
			return "null - should not happen.";
		}
		String s=exportPreferences();
		prefs.removeNode();
		prefs.flush();
		return s;
	}
	
	
	
	public enum FileKey {
		SECURITYKEY,
		ETSFILE,
		WORKFOLDER,
		TEMPFILE,
		IMGFILE,
		TRIALTMPL,
		ANYFORMATQUESTIONS,
		ANYFORMATLOADERCLASS,
		TXTDUMP,
		CHATFILE,
		ANYFORMATLOADERCLASSNAME,
		ANYFORMATLOADERCHKB,
		RESOURCEFILE,
		LICFILE
	}

	/**
	 * Prints "ETSFILE", the constant's name; args is not used.
	 */
	public static void printEtsFileKey(String[] args) {
		System.out.println(FileKey.ETSFILE);
	}

}
