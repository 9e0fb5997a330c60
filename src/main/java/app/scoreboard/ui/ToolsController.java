/*
 * Base controller for the application's menu actions, tracking open document frames through
 * internal-frame events. Activation sets activeFrame; closing, or removeFrame, drops a frame from
 * openFrames and from the owner. exitApplication closes all frames, stores their paths in
 * preferences and exits. openSavedFiles reads that list back and passes each path to the
 * subclass's openFile. The controller also shows the help page, edits proxy and font-size
 * preferences, and checks a server for updates.
 */
package app.scoreboard.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

import app.core.PreferenceStore;
import app.core.WebUtils;

abstract public class ToolsController implements ActionListener, InternalFrameListener
{

	/**
	 * Shared by all controllers and reassigned from WebUtils.settings by each constructor.
	 */
	protected static volatile PreferenceStore settings;
	public final AppFrames owner;
	/**
	 * Set when a frame is activated, and cleared when that frame closes or is closed through
	 * closeActiveFrame.
	 */
	protected volatile DocumentFrame activeFrame;

	protected final ArrayList<DocumentFrame> openFrames = new ArrayList<DocumentFrame>();
	protected JEditorPane helpPane;
	protected JScrollPane helpScroll;
	protected final JPanel helpPanel = new JPanel();

	public ToolsController(AppFrames owner) 
	{
		this.settings = WebUtils.settings;
		this.owner = owner;
		initHelpPane();
	}
	
	/**
	 * Reads paths separated by "|" from the key that exitApplication writes; "|/a|/b" gives "",
	 * "/a" and "/b", and the blank piece is skipped. Runs on its own thread, so openFile is called
	 * off the event dispatch thread. A failing file shows an error, and the remaining files are
	 * still opened.
	 */
	public void openSavedFiles()
	{
		
		new Thread()
		{
			public void run()
			{
				String savedFiles = ToolsController.settings.prefs.get(PreferenceStore.encodingName, "");
				String[] fileList = savedFiles.split("\\|");
				
				for(String file : fileList)
				{
					if(file.trim().length() > 0)
					{
						try 
						{
							openFile(file.trim(),null);
						} 
						catch (Exception e) 
						{
							JOptionPane.showMessageDialog(owner, "Unable to open file : " + file + " because of exception : " + e.getMessage(), "ETS Alert", JOptionPane.ERROR_MESSAGE);
						}
					}
				}
			}
		}.start();
	}
	
	/**
	 * Called with null as the second argument when reopening saved files; openSavedFiles shows any
	 * exception to the user.
	 */
	public abstract void openFile(String chosenFile, String selectedPartString) throws Exception;

			
	public void initHelpPane() 
	{
		helpPane = new JEditorPane();
		
		try 
		{
			helpPane.setContentType("text/html; charset=UTF-8");
				
			// With every registered listener removed, link clicks in the help page do nothing.
			HyperlinkListener[] listeners = helpPane.getHyperlinkListeners();
			if (listeners != null) 
			{
				for (HyperlinkListener l : listeners) 
				{
					helpPane.removeHyperlinkListener(l);
				}
			}
			
			try 
			{
				// help.html is looked up relative to the class of the settings object; if loading
				// fails, the pane shows the exception text instead.
				helpPane.setPage(ToolsController.settings.getClass().getResource("help.html"));
			} 
			catch (Exception e) 
			{
				helpPane.setText(e.toString());
			}
			helpPane.setEditable(false);
			helpScroll = new JScrollPane(helpPane);
			helpPanel.setLayout(new BorderLayout());
			helpPanel.add(helpScroll);
			helpPanel.setPreferredSize(new Dimension(600, 600));
		} 
		catch (Exception e) 
		{
			System.out.println("Recovering from exception while creating Help. May fail later. Contact support with the exception.");
			e.printStackTrace();
		}
	}

	public void closeActiveFrame() 
	{
		// Does nothing when no frame is active.
		if (activeFrame != null)
		{
			activeFrame.close();
			removeFrame(activeFrame);
			activeFrame = null;
		} 
	}
	
	public void showHelp() 
	{
		OkCancelDialog.showDialogWithHeader(AppFrames.instance, helpPanel, "ETS Help", null, null);
	}

	/**
	 * Stores the proxy text under PROXY_HOST_PORT and reloads the proxy. Cancel keeps the old
	 * value, while blank input or the placeholder from the prompt removes the setting.
	 */
	public void setProxy() 
	{
		String prevVal = WebUtils.settings.prefs.get(PreferenceStore.PROXY_HOST_PORT, "");
		String newVal = JOptionPane.showInputDialog(AppFrames.instance,
				"Please enter your proxy server information (proxyhost:port:userid:pwd) e.g. webproxy.mycompany.com:8080:johndoe:1234...",
				prevVal);
		if (newVal == null) {
			return;
		}
		if (newVal.trim().length() == 0 || newVal.trim().equalsIgnoreCase("webproxy.mycompany.com:8080"))
		{
			WebUtils.settings.prefs.remove(PreferenceStore.PROXY_HOST_PORT);
			WebUtils.loadProxy();
			return;
		}
		// Only the scheme and host are lower-cased; a user id and password keep their case.
		int hostEnd = newVal.indexOf(':', newVal.indexOf("://") + 3);
		newVal = hostEnd < 0 ? newVal.toLowerCase() : newVal.substring(0, hostEnd).toLowerCase() + newVal.substring(hostEnd);
		int x = newVal.indexOf("://");
		if (x != -1)
		{
			newVal = newVal.substring(x + 3);
		}
		// The port is parsed only to validate chunk[1]. The stored string is the whole text after
		// the scheme, e.g. "proxy.example:8080:User:Pw".
		String[] chunk = newVal.split(":");
		
		String errorMsg = null;
		int port = -1;
		
		if (chunk.length < 2) 
		{
			errorMsg = "Proxy name must be in this format: hostname:portnumber:userid:pwd e.g. webproxy.mycompany.com:8080:johndoe:1234";
		} 
		else 
		{
			try 
			{
				port = Integer.parseInt(chunk[1]);
			} 
			catch (Exception e) 
			{
				errorMsg = "Port number must be an integer.";
			}
		}
		if (errorMsg != null) 
		{
			JOptionPane.showMessageDialog(AppFrames.instance, errorMsg, "ETS Alert", JOptionPane.ERROR_MESSAGE);
			return;

		}
		
		WebUtils.settings.prefs.put(PreferenceStore.PROXY_HOST_PORT, newVal);
		WebUtils.loadProxy();
	}
	
	/**
	 * Every event source must be a DocumentFrame, or the cast throws.
	 */
	public void internalFrameActivated(InternalFrameEvent arg0) 
	{
		activeFrame = (DocumentFrame) arg0.getSource();
	}

	public void internalFrameClosed(InternalFrameEvent arg0) {}
	
	/**
	 * Unregisters the closing frame, and forgets it if it was the active one.
	 */
	public void internalFrameClosing(InternalFrameEvent arg0) {
		DocumentFrame f = (DocumentFrame) arg0.getSource();
		removeFrame(f);
		if (activeFrame == f) 
		{
			activeFrame = null;
		}	
	}

	public void internalFrameDeactivated(InternalFrameEvent arg0) {	}
	public void internalFrameDeiconified(InternalFrameEvent arg0) {}
	public void internalFrameIconified(InternalFrameEvent arg0) {}
	public void internalFrameOpened(InternalFrameEvent arg0) {}
	
	/**
	 * Stores the number under "FONTSIZEINCR". Negative values are accepted, and the value only
	 * takes effect after a restart.
	 */
	public void setFontSize() 
	{
		String newVal = JOptionPane.showInputDialog(AppFrames.instance,
				"Please enter a number by which you want to adjust font size", "ETS Preferences",
				JOptionPane.INFORMATION_MESSAGE);
		if (newVal != null && newVal.trim().length() > 0) {
			try 
			{
				int x = Integer.parseInt(newVal);
				ToolsController.settings.prefs.putInt("FONTSIZEINCR", x);
				JOptionPane
						.showMessageDialog(AppFrames.instance,
								"New font size will take effect next time you start the application.",
								"ETS Alert", JOptionPane.INFORMATION_MESSAGE);
			} 
			catch (Exception e) 
			{
				JOptionPane.showMessageDialog(AppFrames.instance, newVal + " is not a valid number.", "ETS Alert",
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	/**
	 * Sends the product and version to the update server. A reply starting with "true" or "false"
	 * picks the message, while null or any other reply gives the uncertain one. Answering yes
	 * opens the download page, and a failure shows connection hints.
	 */
	public void checkForUpdates() 
	{
		try 
		{
			String url = "https://support.vendor.example/ETSServer/ETSServlet?cmd=checkforupdates" +
					"&etsbankid=" + AppFrames.instance.updateProduct +
					"&majorversion=" + AppFrames.majorVersion +
					"&minorversion=" + AppFrames.minorVersion;					
			
			String ans = WebUtils.fetchWithTimeout(url);
			
			String newUpdate = "Unable to determine whether there is a new version available or not.\n"
				+ "You may still download the latest version from " + AppFrames.instance.downloadUrl + "\nDo you want to do it now?";

			if(ans != null) 
			{
				if(ans.startsWith("true")) 
				{
					newUpdate = "Yes, a new version of " + AppFrames.instance.appName + " is available.\nMessage From Server : " 
							+ ans + "\nPlease replace your jar file with the new one from " 
							+ AppFrames.instance.downloadUrl + " .\nDo you want to do it now?";
				} 
				else if(ans.startsWith("false")) 
				{
					newUpdate = "You have the latest version of " + AppFrames.instance.appName + ".\nDo you still want to go to " 
							+ AppFrames.instance.downloadUrl + " to get the latest version?";					
				}
			}
			
			int i = JOptionPane.showConfirmDialog(AppFrames.instance, newUpdate, "ETS Alert", 
					JOptionPane.YES_NO_OPTION);
			if(i == JOptionPane.YES_OPTION) 
			{
				WebUtils.openUrl(AppFrames.instance.downloadUrl);
			}
			
		} 
		catch (Exception e) 
		{
			JOptionPane.showMessageDialog(AppFrames.instance, 
					"Unable to check for updates. Cause : " + e.getMessage() + "\n"
					+ "This could be because of several reasons. Most common reasons are:\n"
					+ "Internet Connection is not available/accessible. (ETS Viewer uses default browser settings.)\n"
					+ "Updates Server is down.\n\n"  
					+ "You may try setting the Proxy using Tools -> Proxy Setting menu.",
					"ETS Alert", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * null is ignored. Otherwise the frame stops reporting to this controller, leaves openFrames
	 * and is removed from the owner.
	 */
	public void removeFrame(DocumentFrame f) 
	{
		if(f == null) return;
		f.removeInternalFrameListener(this);
		openFrames.remove(f);
		owner.removeChildFrame(f);
	}

	/**
	 * Set on the first call, so later exit requests start no second shutdown thread.
	 */
	private volatile boolean exiting = false;
	public void exitApplication() 
	{
		if(exiting) return;
		exiting = true;
		
		new Thread() {
			public void run() {
				// A copy, because removeFrame changes openFrames inside the loop.
				ArrayList<DocumentFrame> frameClone = new ArrayList<>(openFrames);
				
				// A set, so a file open in two frames is stored only once, in HashSet order.
				HashSet<String> s = new HashSet<String>(3);
				for (DocumentFrame f : frameClone) {
					try {
						s.add(f.getDocument().getFullFilePathWithExtension());
						f.close();
						removeFrame(f);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// Each path gets a "|" prefix, e.g. "|/a|/b", which is the format openSavedFiles
				// splits.
				String files = "";

				for (String fileName : s) {
					files += "|" + fileName;
				}
				
				// Failures here are ignored so the shutdown goes on to System.exit.
				try {
					ToolsController.settings.prefs.put(PreferenceStore.encodingName, files);
				} catch (Exception e) { }
				try {
					owner.exit();
				} catch (Exception e) { }
				System.out.println("System exiting...");
				
				try
				{
					System.out.println("System exiting...");
					if(owner != null)
					{
						owner.dispose();
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				// Ends the JVM even if closing frames or saving failed.
				System.exit(0);
			}
		}.start();
	}
}
