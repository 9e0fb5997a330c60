/*
 * Starts the viewer. checkJVM writes JVM and OS details to the console and the shared logBuffer,
 * and warns about untested vendors. main then applies command-line system properties in a fixed
 * order (colour theme, tooltip delay, look and feel, proxy and font scaling, tree rendering)
 * before it builds the ViewerFrame. checkJVM must run first, because the osName it fills decides
 * the default font increment and is handed on to ViewerFrame together with the log text.
 */
import app.core.PreferenceStore;
import app.core.WebUtils;
import app.quiz.ui.SettingsFactory;
import app.quiz.ui.ViewerFrame;
import app.scoreboard.ui.FontConfig;

import java.security.AccessControlException;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

public class MainR {

	/**
	 * Set only by checkJVM; stays null if reading properties is refused, which the null test in
	 * the font step allows for.
	 */
	public static String osName;
	public static String etsVersion="4.31 Build 20250505";
	/**
	 * Collects every line checkJVM logs; main copies it once into ViewerFrame.logText, so text
	 * appended after that copy is not shown there.
	 */
	public static StringBuilder logBuffer=new StringBuilder();
	
	public static void checkJVM(){
		// These defaults survive when the property read below is refused, so the log then shows
		// "unknown" or null and the vendor check warns.
		String jvmVendor="unknown",javaVendor = "unknown",javaVersion = "unknown", isHeadless = null;
		String userHome = null;
		String userName = null;
		
		try{
			Properties p = System.getProperties();
			jvmVendor = p.getProperty("java.vm.vendor","Unknown");
			javaVendor = p.getProperty("java.vendor","Unknown");
			javaVersion = p.getProperty("java.version","Unknown");
			osName = System.getProperty("os.name","");
			userHome = System.getProperty("user.home","");
			userName = System.getProperty("user.name","");
			isHeadless = System.getProperty("java.awt.headless");
			// Swing windows cannot be opened in headless mode, and the dialogs below and the
			// viewer frame need them, so an explicit true is turned back to false.
			if("true".equals(isHeadless)){
				System.setProperty("java.awt.headless", "false");
			}
		}catch(AccessControlException ace){
			System.out.println(ace.getMessage());
			System.out.println("ETS Viewer calls System.getProperties. It does not call setProperties.\r\n" +
					"Unfortunately, System.getProperties does not work with just read permission. ");
			
			JOptionPane.showMessageDialog(null, "ETS Viewer requires needs read access to System properties such as \r\n" +
					"os.name, user.home, and java.version.\r\n" +
					"Unfortunately, System.getProperties() does not work with just read permission.\r\n" +
					"Continuing with assumtions. Let's see how it goes!","ETS Error",JOptionPane.ERROR_MESSAGE);
			new Properties();
		}
		
		System.out.println("ETSV Version: "+etsVersion);logBuffer.append("ETSV Version: "+etsVersion).append("\r\n");
		System.out.println("JVM Vendor : " + javaVendor);logBuffer.append("JVM Vendor : " + javaVendor).append("\r\n");
		System.out.println("JVM Version: " + javaVersion);logBuffer.append("JVM Version: " + javaVersion).append("\r\n");
		System.out.println("JVM VM Vendor: " + jvmVendor);logBuffer.append("JVM VM Vendor : " + jvmVendor).append("\r\n");
		System.out.println("user.name: " + userName);logBuffer.append("user.name: " + userName).append("\r\n");
		System.out.println("user.home: " + userHome);logBuffer.append("user.home: " + userHome).append("\r\n");
		System.out.println("isHeadless: " + isHeadless);logBuffer.append("isheadless: " + isHeadless).append("\r\n");
		
		//see if the user has specified various configuration. 
		System.out.println("-Dcolortheme=" + System.getProperty("colortheme"));logBuffer.append("-Dcolortheme=" + System.getProperty("colortheme")).append("\r\n");
		System.out.println("-DfontSizeIncrement=" + System.getProperty("fontSizeIncrement"));logBuffer.append("-DfontSizeIncrement=" + System.getProperty("fontSizeIncrement")).append("\r\n");
		System.out.println("-DuseAWTFileDialog=" + System.getProperty("useAWTFileDialog"));logBuffer.append("-DuseAWTFileDialog=" + System.getProperty("useAWTFileDialog")).append("\r\n");
		System.out.println("-Dswing.defaultlaf=" + System.getProperty("swing.defaultlaf"));logBuffer.append("-Dswing.defaultlaf=" + System.getProperty("swing.defaultlaf")).append("\r\n");
		System.out.println("-Dcodefont=" + System.getProperty("codefont"));logBuffer.append("-Dcodefont=" + System.getProperty("codefont")).append("\r\n");
		System.out.println("-Dbgcolor=" + System.getProperty("bgcolor"));logBuffer.append("-Dbgcolor=" + System.getProperty("bgcolor")).append("\r\n");
		System.out.println("-Dtextcolor=" + System.getProperty("textcolor"));logBuffer.append("-Dtextcolor=" + System.getProperty("textcolor")).append("\r\n");
		System.out.println("-Dcorrectoptionbg=" + System.getProperty("correctoptionbg"));logBuffer.append("-Dcorrectoptionbg=" + System.getProperty("correctoptionbg")).append("\r\n");
		System.out.println("-Dexplcolor=" + System.getProperty("explcolor"));logBuffer.append("-Dexplcolor=" + System.getProperty("explcolor")).append("\r\n");
		System.out.println("-Dtooltipdismissdelay=" + System.getProperty("tooltipdismissdelay"));logBuffer.append("-Dtooltipdismissdelay=" + System.getProperty("tooltipdismissdelay")).append("\r\n");
		//See if we have a sensible JVM. Give warning if not, but we will continue if the user wants.
		if(javaVendor == null || javaVendor.toLowerCase().indexOf("unknown")>-1 || 
				 (javaVendor.toLowerCase().indexOf("oracle")==-1 &&  javaVendor.toLowerCase().indexOf("openjdk")==-1 && javaVendor.toLowerCase().indexOf("ubuntu")==-1)){
			// Warns unless javaVendor contains oracle, openjdk or ubuntu in any case; a vendor of
			// "Unknown", as left after a refused property read, always warns, and startup
			// continues once the dialog is closed.
			JOptionPane.showMessageDialog(null, "You seem to be using a JVM from " + jvmVendor + ". \r\n" +
					"ETS Viewer is not tested on this VM and may not work correctly.\r\n" +
					"Please use Oracle's or OpenJDK's JVM.", "ETS Warning", JOptionPane.WARNING_MESSAGE);
		}
	}

	
	public static void main(String[] args) throws Exception{
		
		checkJVM(); //print out details about the JVM and check for some compatablity issues. 

		new MainR();
		String laf = System.getProperty("swing.defaultlaf");
		String tooltipDismissDelay = System.getProperty("tooltipdismissdelay");
		
		String colorTheme = System.getProperty("colortheme");
		// These overwrite any colours the user passed, and since checkJVM logged the properties
		// earlier, the log shows the user's values rather than the dark ones.
		if("dark".equalsIgnoreCase(colorTheme)){
			System.setProperty("bgcolor", "2F2F2F");
			System.setProperty("textcolor", "ffffff");
			System.setProperty("explcolor", "00ffff");
			System.setProperty("correctoptionbg", "1C6A36");
		}
		
		try{
			if(tooltipDismissDelay!=null){
				// "-1" keeps Swing's own delay; any other value is parsed as milliseconds, and a
				// non-numeric one throws into the empty catch, leaving the delay unchanged; with
				// no property the delay becomes 2000.
				if(tooltipDismissDelay.equals("-1")){
					System.out.println("Not setting Tooltip Dismiss Deley. Continue default behavior.");
				} else {
	    			ToolTipManager.sharedInstance().setDismissDelay(Integer.parseInt(tooltipDismissDelay)); //default is 4000.
	    			System.out.println("Set Tooltip Dismiss Deley to "+ tooltipDismissDelay + "milliseconds.");
				}
			} else {
    			ToolTipManager.sharedInstance().setDismissDelay(2000); //default is 4000.
    			System.out.println("Setting Tooltip Dismiss Deley to 2000milliseconds.");
			}
		}catch(Exception e){};
		
		boolean setSysPlaf = true;
    	if(laf != null){
    		try{
	    		// Loading the class only tests that the named look and feel is on the classpath;
	    		// if it is not, the trace is printed and the system look and feel is used.
	    		Class.forName(laf);
	    		setSysPlaf = false;
    		}catch (Throwable e) {e.printStackTrace();}
    	}
    	    	
    	try{
    		if(setSysPlaf){
    			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    		}else{
    			UIManager.setLookAndFeel(laf);
    		}
    	} catch(Throwable e){ e.printStackTrace(); }
    	System.out.println("L&F In Use : "+ UIManager.getLookAndFeel());
    	
    	try{
    		// The settings must be assigned before loadProxy and the preference read below use
    		// them.
    		WebUtils.settings = SettingsFactory.getInstance();
    		WebUtils.loadProxy();
    		int fontSizeIncrement = 0;
    		// A stored preference other than zero stops the OS default from being chosen, but it
    		// is still replaced by the parse below. With no property set the parse of null fails,
    		// so fontSizeIncrement keeps the stored value.
    		fontSizeIncrement = WebUtils.settings.prefs.getInt(PreferenceStore.FONT_SIZE_INCR, 0);
			String fontSizeIncrementStr = System.getProperty("fontSizeIncrement");
			
			// Linux and names containing "bunt" default to 5, others to 4, but only when nothing
			// nonzero is stored and no property is given; for example, on Windows with neither,
			// the string becomes "4" and fonts are scaled by 4.
			if("linux".equalsIgnoreCase(osName) || (osName != null && osName.toLowerCase().indexOf("bunt")>-1)){
				if(fontSizeIncrement==0 && fontSizeIncrementStr==null){
					fontSizeIncrementStr = "5";
				}
			} else{
				if(fontSizeIncrement==0 && fontSizeIncrementStr==null){
					fontSizeIncrementStr = "4";
				}
			}
			try{
				fontSizeIncrement = Integer.parseInt(fontSizeIncrementStr);
			}catch(Exception e){}
			// Zero, stored or left by a non-numeric property with nothing stored, leaves fonts at
			// their defaults.
			if(fontSizeIncrement!=0){
				FontConfig.applyFontSize(fontSizeIncrement);
			} 
    	}catch(Exception e){
    		//don't care about anything thrown out.
    		e.printStackTrace();
    	}    
    	
    	// Only an explicit "false" is forwarded to UIManager; any other value keeps the look and
    	// feel's setting.
    	if("false".equalsIgnoreCase(System.getProperty("Tree.rendererFillBackground"))){
    		UIManager.put("Tree.rendererFillBackground", false);
    		System.out.println("Setting Tree.rendererFillBackground to false.");
		}
		
		// Both statics are assigned before the frame is constructed, so they are already in place
		// when its constructor runs.
		ViewerFrame.osName = osName;
		ViewerFrame.logText = logBuffer.toString(); //one time initialization

    	// The first two arguments are passed on when present; missing ones become null and extra
    	// ones are ignored.
    	new ViewerFrame(args.length>0?args[0]:null, args.length>1?args[1]:null);
	}
}
