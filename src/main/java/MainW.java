import app.core.WebUtils;
import app.quiz.ui.ViewerFrame;
import app.scoreboard.ui.FontConfig;

import app.writer.ui.AppPreferences;
import app.writer.ui.MainFrame;

import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Entry point for the editor: checks the Java version and vendor, applies font size and look and
 * feel, then opens MainFrame.
 */
public class MainW {

	public static void checkJVM(){
		String jvmVendor, javaVersion;

		Properties p = System.getProperties();
		jvmVendor = p.getProperty("java.vm.vendor");
		javaVersion = p.getProperty("java.version");
		System.out.println("JVM Vendor : " + p.getProperty("java.vendor"));
		System.out.println("JVM VM Vendor : " + p.getProperty("java.vm.vendor"));
		System.out.println("JVM Version: " + p.getProperty("java.version"));
		
		//See if we have a sensible JVM. Quit with msg if not.
		if(javaVersion == null || javaVersion.startsWith("1.5") || javaVersion.startsWith("1.4")){
			JOptionPane.showMessageDialog(null, "ETS Editor requires Java 1.6 or higher, while you seem to be using " + javaVersion, "ETS Error",JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
		//See if we have a sensible JVM. Give warning if not, but we will continue if the user wants.
		if((jvmVendor==null || jvmVendor.toLowerCase().indexOf("sun") == -1) && (jvmVendor==null || jvmVendor.toLowerCase().indexOf("oracle") == -1)){
			JOptionPane.showMessageDialog(null, "You seems to be using a JVM from " + jvmVendor + ". \r\n" +
					"ETS Editor is not tested on this VM and may not work correctly.\r\n" +
					"Please use Sun/Oracle's regular JVM.", "ETS Warning",JOptionPane.WARNING_MESSAGE);
		}
	}
	
	
	public static void main(String[] args) throws Exception{
		checkJVM(); //print out details about the JVM and check for some compatablity issues. 

		// The font increment defaults to 2. A value that is not a number leaves the increment at 0, so no
		// scaling is applied.
		String fontSizeIncrementStr = System.getProperty("fontSizeIncrement", "2");
		// Only whether a password is present is logged; its value is masked.
		System.out.println("-Daid and -Dpwd for auto authentication: "+System.getProperty("aid")+" "+(System.getProperty("pwd") != null ? "****" : null));
		int fontSizeIncrement = 0;
		try{
			fontSizeIncrement = Integer.parseInt(fontSizeIncrementStr);
		}catch(Exception e){}
		if(fontSizeIncrement!=0){
			FontConfig.applyFontSize(fontSizeIncrement);
		} 
		WebUtils.settings = AppPreferences.getInstance();
		
		ViewerFrame.osName = System.getProperty("os.name");
		
		// The look and feel is set before MainFrame is built, so its components take it.
		String laf = System.getProperty("swing.defaultlaf");
		boolean setSysPlaf = true;
    	if(laf != null){
    		try{
	    		Class.forName(laf);
	    		setSysPlaf = false;
    		}catch (Throwable t) {t.printStackTrace();}
    	}    	
    	    	
    	try{
    		if(setSysPlaf){
    			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    		}else{
    			UIManager.setLookAndFeel(laf);
    		}
    	} catch(Throwable t){ t.printStackTrace(); }
    	new MainFrame();

	}
}
