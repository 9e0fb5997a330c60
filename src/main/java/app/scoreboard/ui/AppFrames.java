/*
 * Abstract main window whose content pane is a desktop holding internal document frames. The
 * constructor publishes itself in the static instance field, routes the window close button to
 * exit(), starts a thread that checks for updates after one second, and then calls startUp. exit
 * saves the window bounds to preferences once and passes shutdown to the controller. The
 * recent-file helpers, the file choosers and the slide-in message box share the preference store
 * and the desktop. recentFiles, controller and fileChooser are not assigned in this class, yet
 * exit, the child-frame methods and the choosers use them.
 */
package app.scoreboard.ui;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JScrollPane;
import javax.swing.ToolTipManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import app.core.PreferenceStore;
import app.core.WebUtils;

public abstract  class AppFrames  extends JFrame {
	/**
	 * Added as an internal-frame listener to each child frame.
	 */
	protected volatile  RecentFileList recentFiles;
	protected final  JDesktopPane desktop;
	/**
	 * Set to the most recently constructed frame; slideIn takes the window size from it.
	 */
	public static volatile  AppFrames instance;
	protected volatile PreferenceStore settings;
	public  static volatile  int majorVersion=1;
	public static volatile  int minorVersion=0;
	public static String buildDate="20051107";
	public volatile JFileChooser fileChooser;
	public static String buildLabel="UNKNOWN";
	protected volatile ToolsController controller;
	/**
	 * Guards exit so that saving and shutdown happen once; a second call only prints.
	 */
	private volatile boolean exiting=false;
	/**
	 * updateUrl and updateProduct go to the update check. downloadUrl appears in the update
	 * message and is opened from its Get It Now link.
	 */
	public volatile String updateUrl="https://support.vendor.example/ETSServer/ETSServlet",updateProduct="etsviewer", downloadUrl="https://vendor.example/etsviewer/etsviewer.jar", appName="ETS Viewer";

	public AppFrames() {

		super();
		// The preference store is taken from WebUtils once, at construction.
		settings = WebUtils.settings;
		instance=this;
		desktop = new JDesktopPane();
		desktop.setDragMode(JDesktopPane.OUTLINE_DRAG_MODE);
		setContentPane(desktop);
		// With the default close action disabled, closing goes only through the listener below and
		// exit(), so the bounds are saved first.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});
		
		ToolTipManager.sharedInstance().setInitialDelay(200);
		// Waits one second, then checks for updates off the calling thread. Any exception is
		// dropped, so a failed check shows nothing.
		new Thread() {
			public void run() {
				try {
					Thread.sleep(1000);
					checkForUpdates();
				}
				catch(Exception e) {
					
				}
			}
		}.start();
		// Because this call is made from the constructor, an override in a subclass runs before
		// that subclass's own field initializers and constructor body.
		startUp();
	}

	
	public   void exit() {
		if(!exiting) {
			System.out.println("MF exiting...");
			exiting = true;
			int state = getExtendedState();
			// Only a normal (not iconified or maximized) window stores its bounds.
			if (state != JFrame.ICONIFIED && state != JFrame.MAXIMIZED_BOTH && state != JFrame.MAXIMIZED_HORIZ && state != JFrame.MAXIMIZED_VERT) {
				try {
					
					// Width, height, x and y go into these four keys in this order. Any code
					// restoring the bounds must read the same keys. A failure while writing them
					// is ignored.
					settings.prefs.putInt(PreferenceStore.proxyAddress, getSize().width);
					settings.prefs.putInt(PreferenceStore.versionText, getSize().height);
					settings.prefs.putInt(PreferenceStore.loadedLocale, getLocation().x);
					settings.prefs.putInt(PreferenceStore.keyValue, getLocation().y);
				} catch (Exception exc) {
				}
			}
			System.out.println("");
			// controller must be set by now, or exit fails here.
			controller.exitApplication();
		}
		else {
			System.out.println("MF exited...");
		}
	}
	
	
	
	/**
	 * setSelected can be vetoed; the frame then stays shown but unselected and the stack trace is
	 * printed.
	 */
	public  void addChildFrame(final DocumentFrame frame) {
		
		frame.addInternalFrameListener(recentFiles);
		desktop.add(frame);
		frame.setVisible(true);
		try {
			frame.setSelected(true);
		} catch (PropertyVetoException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Undoes addChildFrame: detaches the recent-files listener, hides the frame and takes it off
	 * the desktop.
	 */
	public  void removeChildFrame(DocumentFrame frame) {
		frame.removeInternalFrameListener(recentFiles);
		frame.setVisible(false);
		desktop.remove(frame);
	}

	/**
	 * Runs entirely on the calling thread and blocks it. The frame goes in the drag layer so it
	 * sits above document frames, starts at x 0 just below the bottom edge, and rises one pixel
	 * every 20 ms to py. Example: window height 600 and message height 100 give py 446, so 154
	 * steps of about 3 s, then a 7 s wait and the same slide back down before it is hidden. An
	 * interruption during the wait or slide-out ends the method with the frame still visible.
	 */
	public void slideIn(final JInternalFrame f) {
		Dimension d = instance.getSize();
		Dimension fd = f.getSize();
		final int px = 0;
		final int py = d.height - fd.height - 54;
		desktop.add(f, JLayeredPane.DRAG_LAYER);
		f.setLocation(px, d.height);
		f.setVisible(true);

		for (int i = d.height; i >= py; --i) {
			try {
				f.setLocation(px, i);
				Thread.sleep(20);
			} catch (Exception ex) {
			}
		}
		try {
			Thread.sleep(7000);
			for (int i = py; i <= d.height; i++) {
				f.setLocation(px, i);
				Thread.sleep(20);
			}
			f.setVisible(false);
		} catch (Exception ex) {
		}

	}
	/**
	 * The preference holds semicolon-separated paths, newest first. The file is moved to the
	 * front, blanks and its other copies are dropped, and the list is cut to maxFiles. Example:
	 * "a;b;c;" plus "b" gives "b;a;c;". Only a file not already stored is also added to the
	 * recentFiles list.
	 */
	public void addRecentFile(String fileName) {
		String frs = settings.prefs.get(PreferenceStore.RECENT_FILES, "");
		String ts[] = frs.split(";");
		boolean exists = false;
		int exIdx=-1;
		for (int i = 0; i < ts.length; i++) {
			String s = ts[i];
			if(s.trim().length()>0 && s.equals(fileName)) {
				exists = true;
				exIdx = i;
			}
		}
		if(!exists) {
			recentFiles.add(fileName, true);
		}
		int tot = 1;
		String newStr = "";
		ArrayList newList = new ArrayList();
		newList.add(fileName);
		for (int i = 0; i < ts.length; i++) {
			String s = ts[i];
			if(s.trim().length()>0 && !s.equals(fileName)) {
				newList.add(s);
			}	
		}
		tot = 0;
		for (Iterator iter = newList.iterator(); iter.hasNext();) {
			tot++;
			String s = (String) iter.next();
			newStr += s + ";";
			if(tot==RecentFileList.maxFiles) 
				break;
		}
		settings.prefs.put(PreferenceStore.RECENT_FILES, newStr);
	}

	public void checkForUpdates() {
		try {
			String resp = WebUtils.checkForUpdates(updateUrl,
					updateProduct, AppFrames.majorVersion+"", AppFrames.minorVersion+"");
			// The response must look like flag;message. Without a semicolon the index 1 lookup
			// throws and the exception is swallowed, so nothing is shown. The flag is compared
			// with "true" ignoring case, and the server text is escaped before it goes into the
			// HTML.
			String msg = resp.split(";")[1];
			boolean updNeeded = "true".equalsIgnoreCase(resp.split(";")[0]);
			if(updNeeded)
			showMessage("<html><span style=\"font-family:verdana;font-size:10px;font-style:bold;color:#191970\">Message from server : " + escapeHtml(msg) + "<br>A new version " +
					"of "+appName+" is available. Please download the new version from "+downloadUrl+
					"<br><a href='https://downloadnewversion'>Get It Now</a>  <a href='https://no'>Cancel</a></span></html>", new HyperlinkListener() {
				public void hyperlinkUpdate(HyperlinkEvent e) {
					if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
						messageFrame.setVisible(false);
						// Both links point at marker hosts rather than real pages. Any link hides
						// the message, and only Get It Now, under either scheme, opens
						// downloadUrl.
						String url = "" + e.getURL();
						if ("http://downloadnewversion".equals(url)
								|| "https://downloadnewversion".equals(url)) 
							WebUtils.openUrl(downloadUrl);
						
					}
				}
			});
		} 
		catch(Exception exc) {
		}			
	}
	/**
	 * Null gives an empty string. Only the five HTML-special characters are replaced, so "a<b"
	 * becomes "a&lt;b".
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	/**
	 * Holds the latest message box so the link listener can hide it; each showMessage replaces it.
	 */
	volatile JInternalFrame messageFrame;
	/**
	 * slideIn runs on this thread, so showMessage returns only after the box has slid in, waited
	 * and slid out again. The focus request then runs on a new thread.
	 */
	public void showMessage(String msg, HyperlinkListener hl) {
		messageFrame = new JInternalFrame(
				"Important Message", false,// resizable
				true,// closable
				false,// maximizable
				false);// iconifiable
		ImageIcon ii = new ImageIcon(
				SwingStyle.loadImageIconChecked(
						"AboutETS.png", 1).getImage());
		messageFrame.setFrameIcon(ii);
		messageFrame.getContentPane().add(createMessagePane(hl,msg));
		messageFrame.pack();

		slideIn(messageFrame);
		
		new Thread() {
			public void run() {
				requestFocus();
			}
		}.start();
	}
	

	public JScrollPane createMessagePane(HyperlinkListener hl, String msg) {
		JEditorPane editorPane = SwingStyle.createEditorPane();
		editorPane.setBorder(null);
		editorPane.setContentType("text/html");
		editorPane.setEditable(false);

		editorPane.setText(msg);
		
		// A fixed, unscaled size; longer messages scroll.
		editorPane.setPreferredSize(new Dimension(298,67));

		// Replace a single preinstalled hyperlink listener with the given one.
		HyperlinkListener listeners[] = editorPane.getHyperlinkListeners();
		if (listeners != null && listeners.length == 1)
			editorPane.removeHyperlinkListener(listeners[0]);

		if(hl!=null) 
		  editorPane.addHyperlinkListener(hl);
		// Put the editor pane in a scroll pane.
		JScrollPane editorScrollPane = SwingStyle.createScrollPane(editorPane);
		editorScrollPane.setBorder(null);
		return editorScrollPane;
	}
	/**
	 * Returns the canonical path of an existing regular file, or null for cancel, a directory, a
	 * missing file or a path error. The value stored under fk plus ".lastdir" is the chosen file's
	 * own path, so that file is preselected next time.
	 */
	public String chooseFilePath(PreferenceStore.FileKey fk) {
		String tp = settings.prefs.get(fk+"."+"lastdir", "");
		if(!tp.equals("")) {
			fileChooser.setSelectedFile(new File(tp));
		}
		// The last directory is remembered per file type in the preferences.
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		int result = fileChooser.showOpenDialog(this);
		if (result == JFileChooser.APPROVE_OPTION) {
			String ext="", desc="";
			File file = fileChooser.getSelectedFile();
			if(file.exists()) {			
				if(file.isDirectory()) //Ignore
					return null;
				String path = null;
				try {
					path = file.getCanonicalPath();
					settings.prefs.put(fk+"."+"lastdir", file.getCanonicalPath());
					return path;
				}
				catch(Exception e) {
					return null;
				}
			}
			else
				return null;
		}
		else{ //File not selected
			return null;
		}
	}
	/**
	 * Unlike chooseFilePath, a name that does not exist yet is returned as a File, for creating a
	 * new file, and no last path is stored for it.
	 */
	public File chooseFile(PreferenceStore.FileKey fk) {
		String tp = settings.prefs.get(fk+"."+"lastdir", "");
		if(!tp.equals("")) {
			fileChooser.setSelectedFile(new File(tp));
		}
		// The last directory is remembered per file type in the preferences.
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		int result = fileChooser.showOpenDialog(this);
		if (result == JFileChooser.APPROVE_OPTION) {
			String ext="", desc="";
			File file = fileChooser.getSelectedFile();
			if(file.exists()) {			
				if(file.isDirectory()) //Ignore
					return null;
				File path = null;
				try {
					settings.prefs.put(fk+"."+"lastdir", file.getCanonicalPath());
					return file;
				}
				catch(Throwable e) {
					return null;
				}
			}
			else
				return file; //new file to be created
		}
		else{ //File not selected
			return null;
		}
	}
	/**
	 * Default label font size divided by 10. A size 12 font gives 1.2, so scaled(100) is 120. The
	 * cast truncates toward zero.
	 */
	static double scale= new JLabel().getFont().getSize()/10.0;
	public static int scaled(int d) {
		return (int)(scale*d);
	}
	/**
	 * The default start-up only initialises WebUtils; a subclass override replaces it.
	 */
	public void startUp() {
		WebUtils.init();
	}
}
