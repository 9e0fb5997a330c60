/*
 * Main viewer window, built in a fixed order: settings are read, the menu bar and file loader are
 * wired, two background threads start, and a file passed at startup is opened only once a shared
 * counter reaches zero. A help pane then fills the inherited desktop and is resized with the
 * window. The pane shows remote HTML, or a bundled page if the fetch fails. Its links either open
 * a web address or call openOrDownloadFile, which opens an ETS file under the user's home folder
 * or first downloads it while a modal dialog shows progress.
 */
package app.quiz.ui;

import app.core.PreferenceStore;
import app.core.WebUtils;
import app.scoreboard.ui.AppFrames;
import app.scoreboard.ui.SwingStyle;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

public class ViewerFrame extends AppFrames {
    /**
     * Count of start-up steps still running, starting at 3: the recent-files thread, the
     * preferences thread and the constructor itself each decrement it once. Access goes through
     * the two synchronized methods below.
     */
    private static volatile int runningTasks = 3;

    private static synchronized void makeAvailable() {
        runningTasks--;
    }

    private static synchronized int currentlyAvailable() {
        return runningTasks;
    }

    public static volatile String osName;
    public static volatile String logText;
    public static volatile String currentFilePath = null;
    public static volatile String statusMessage = "";
    //following come from qb preferences file
    public static volatile boolean showAnswersByDefault = false;
    public static volatile boolean allowStrikeouts = false;
    //tracking live ets file download
    public static volatile boolean downloadInProgress = false;

    /**
     * One editor kit shared by the help pane and any pane passed to configureEditorPane.
     */
    final HTMLEditorKit htmlKit = new HTMLEditorKit();

    public ViewerFrame() {
        this(null, null);
    }

    /**
     * Constructor. This is where it all begins.
     *
     * @param defaultETSFilePath ETS file to open.
     */
    public ViewerFrame(final String defaultETSFilePath, final String outputDir) {
        updateUrl = "https://support.examvendor.example/ETSServer/ETSServlet";
        updateProduct = "etsviewer";
        downloadUrl = "https://examvendor.example/etsviewer/etsviewer.jar";
        appName = "ETS Viewer";

        // Both flags are read once here and default to false when the keys are absent.
        showAnswersByDefault = settings.prefs.getBoolean("r_show_ans_by_default", false);
        allowStrikeouts = settings.prefs.getBoolean("r_allow_strikeouts", false);

        instance = this;
        // The menu bar doubles as the recent-files list, and it gets the same loader as the frame
        // so its entries can open files.
        recentFiles = new ViewerMenuBar();
        controller = new EtsFileLoader(this);
        recentFiles.setLoader(controller);
        setTitle("Exam Test Studio");
        setJMenuBar(recentFiles);

        Image img = SwingStyle.loadImageIconChecked("AboutETS.png", 1).getImage();
        setIconImage(img);
        // Width and height come from the two preference keys as they stand, falling back to 670 by
        // 550.
        setSize(settings.prefs.getInt(PreferenceStore.proxyAddress, 670), settings.prefs.getInt(PreferenceStore.versionText, 550));
        int x = settings.prefs.getInt(PreferenceStore.loadedLocale, 5);
        int y = settings.prefs.getInt(PreferenceStore.keyValue, 5);
        if (x > 0 && y > 0) {
            setLocationByPlatform(true);
        } else {
            setLocationByPlatform(true);
        }

        // On first run an ID is generated and stored. It is "V", the 15 digits of yyMMddHHmmssSSS
        // and one random digit from 0 to 9, so 17 characters. Later runs read the stored value
        // back.
        buildLabel = settings.prefs.get("ETSVIID", "none");
        if (buildLabel.equals("none")) {
            String dt = new SimpleDateFormat("yyMMddHHmmssSSS").format(new Date());
            int rand = (int) (Math.random() * 10);
            buildLabel = "V" + dt + rand;
            settings.prefs.put("ETSVIID", buildLabel);
        }
        // The frame is shown before the background threads start and before any startup file is
        // opened.
        setVisible(true);
        //Load recently used files in its own thread
        new Thread() {
            public void run() {
                // The stored list is split on ';', and blank pieces are skipped. For example
                // "a.ets;;b.ets" yields three pieces, and only a.ets and b.ets are added.
                final String[] recentPaths = settings.prefs.get(PreferenceStore.RECENT_FILES, "").split(";");
                for (String path : recentPaths) {
                    if (path.trim().length() > 0) {
                        recentFiles.addRecentFile(path, false);
                    }
                }
                ViewerFrame.makeAvailable();
            }
        }.start();

        // The preference read has no visible effect unless it throws. If it does, a dialog
        // explains the problem. The counter is decremented after a caught exception as well.
        new Thread() {
            public void run() {
                try {
                    if (!settings.prefs.getBoolean("fods", false)) {
                    }
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(ViewerFrame.this, "<html>ETS Viewer is not able to use Java Preferences API because of an exception:"
                            + e.getMessage()
                            + "<br>You need to run ETS Viewer as administrator to fix this issue.<br>If you are on Windows, open Command Prompt as admin and run it like this: <br><b>c:\\downloads\\>java -jar .\\etsviewer.jar</b><br>"
                            + "If you are on Mac, please run it with sudo like this:<br><b>sudo java -jar ./etsviewer.jar</b></html>", "ETS Alert",
                            JOptionPane.INFORMATION_MESSAGE);
                }
                ViewerFrame.makeAvailable();
            }
        }.start();

        // The constructor's own decrement. After it, the counter reaches 0 once both threads have
        // finished.
        ViewerFrame.makeAvailable();

        //open ets file
        if (defaultETSFilePath != null) {
            File file = new File(defaultETSFilePath);
            // A startup path that does not exist, or names a directory, is skipped without a
            // message.
            if (file.exists() && !file.isDirectory()) {
                // Polls once a second and blocks the constructing thread until both background
                // threads are done. Interruptions are swallowed.
                while (ViewerFrame.currentlyAvailable() > 0) {
                    try {
                        Thread.sleep(1000);
                    } catch (Throwable t) {
                    }
                }

                try {
                    String outputPath = null;
                    // Without an output directory, null is passed to openFile.
                    if (outputDir != null) {
                        try {
                            File outputFolder = new File(outputDir);
                            // mkdir creates only the last directory level. If the canonical path
                            // throws, outputPath stays null and the file is opened without an
                            // output directory.
                            outputFolder.mkdir();
                            outputPath = outputFolder.getCanonicalPath();
                        } catch (Exception e) {
                            e.printStackTrace();
                            JOptionPane.showMessageDialog(null, "Unable to create directory " + outputDir + " in User folder " + file.getAbsolutePath());
                        }
                    }
                    controller.openFile(defaultETSFilePath, outputPath);
                } catch (Throwable t) {
                    // Any failure while opening is printed, and the constructor carries on to
                    // build the help pane.
                    System.out.println("Unable to open ETS file : " + defaultETSFilePath + " " + t.getMessage());
                    t.printStackTrace();
                }
            }
        }

        // The help pane sits on the desktop's default layer. The listeners below keep its size
        // equal to the desktop's.
        final JComponent helpPane = this.createHelpPane();
        desktop.add(helpPane, JLayeredPane.DEFAULT_LAYER);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowStateChanged(WindowEvent e) {
                // MAXIMIZED_BOTH combines the horizontal and vertical bits, so this test needs
                // both bits set.
                if ((e.getNewState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH) {
                    helpPane.setSize(desktop.getSize());
                } else if ((e.getNewState() & Frame.ICONIFIED) == Frame.ICONIFIED) {
                    helpPane.setSize(desktop.getSize());
                }
            }

            // Iconify and deiconify also resize the pane to the desktop.
            @Override
            public void windowIconified(WindowEvent e) {
                helpPane.setSize(desktop.getSize());
            }

            @Override
            public void windowDeiconified(WindowEvent e) {
                helpPane.setSize(desktop.getSize());
            }
        });
        // Registered as a state listener so that maximize and iconify changes reach it. It also
        // revalidates the desktop so the new size is laid out.
        this.addWindowStateListener(new WindowAdapter() {
            @Override
            public void windowStateChanged(WindowEvent e) {
                if ((e.getNewState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH) {
                    helpPane.setSize(desktop.getSize());
                } else if ((e.getNewState() & Frame.ICONIFIED) == Frame.ICONIFIED) {
                    helpPane.setSize(desktop.getSize());
                }
                desktop.revalidate();
            }
        });

        // Covers plain drag resizes, which raise no state change.
        this.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                helpPane.setSize(desktop.getSize());
            }
        });
        controller.openSavedFiles();
    }

    /**
     * Returns the scroll pane at once with placeholder text. The background thread below replaces
     * the text later, so callers must not expect HTML content on return.
     */
    public JComponent createHelpPane() {
        final JEditorPane pane = new JEditorPane();
        final JScrollPane scrollPane = new JScrollPane(pane);
        try {
            pane.setText("Loading question bank details. Please wait...");
            // Looked up relative to the class of settings, so the page must sit in that class's
            // package.
            URL bundledPage = settings.getClass().getResource("qbanks.html");
            // The fetch runs on its own thread, so the pane is returned first and the window
            // stays live; the pane is then filled on the event thread.
            new Thread() {
                @Override
                public void run() {
                    try {
                        // On success the fetched HTML replaces the placeholder. Any exception,
                        // including a timeout, takes the fallback branch below.
                        final String htm = WebUtils.fetchWithTimeout("https://examvendor.example/qbanks.html");
                        // invokeAndWait makes the fetch thread wait until the pane is updated. If
                        // that call throws, control also reaches the fallback.
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                pane.setEditable(false);
                                pane.setEditorKit(htmlKit);
                                configureEditorPane(pane);
                                pane.setText(htm);
                            }
                        });
                    } catch (final Exception ex) {
                        // The fallback first reports the error, then shows the bundled page with
                        // the same editor setup and link handling.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                JOptionPane.showMessageDialog(ViewerFrame.this, "Unable to fetch Question Bank details from https://examvendor.example due to:\r\n" + ex.getClass().getName() + " : " + ex.getMessage() + ".\r\nPlease set proxy using Tools->Proxy Settings or check your internet connection.");
                                ex.printStackTrace();
                                try {
                                    pane.setEditable(false);
                                    pane.setEditorKit(htmlKit);
                                    configureEditorPane(pane);
                                    // bundledPage is null if the bundled resource is absent. setPage
                                    // then throws, and only the stack trace is printed.
                                    pane.setPage(bundledPage);
                                } catch (Exception exx) {
                                    exx.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }.start();

            // Sized to the desktop as it is at creation time; the frame's listeners keep it in
            // step afterwards.
            scrollPane.setSize(desktop.getSize());
            scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        } catch (Exception exd) {
            // Even after a failure here, the scroll pane is still returned and added to the
            // desktop.
            System.out.println("Recovering from exception while creating Help. May fail later. Contact support with the exception.");
            exd.printStackTrace();
        }
        return scrollPane;
    }

    //MAIN ENTRY POINT

    public static void main(final String[] args) throws Exception {
        // The system look and feel is set before any component is created. The arguments are not
        // used, so no startup file or output directory is passed.
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        new ViewerFrame();
    }

    static {
        majorVersion = 4;
        minorVersion = 31;
        buildDate = "20250505";
    }

    static String tempText = "";
    /**
     * The download pane is created on the first download and reused by later ones.
     */
    volatile JEditorPane downloadPane; //shows the progress messages of a file download.
    /**
     * Modal, so showing it blocks the calling thread until it is hidden.
     */
    volatile JDialog downloadDialog = new JDialog(instance, "ETS Messages", true); // to show progress of file dl.
    /**
     * Collects every progress message of the current download; it is cleared before each new one.
     */
    volatile StringBuilder downloadLog = new StringBuilder();
    ActionListener progressListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            System.out.println(e.getActionCommand());
            // Messages are appended without a separator, so any spacing or line breaks must come
            // from the sender.
            downloadLog.append(e.getActionCommand());
            // The whole log is re-rendered on each message, on the event thread, since this
            // listener is called from the download thread.
            final String html = "<html>" + downloadLog + "</html>";
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    downloadPane.setText(html);
                }
            });
        }
    };

    //this procedure downloads the file if it isnt already downloaded. If it exists, it just opens it.
    public void openOrDownloadFile(final String name) {
        try {
            String loc = System.getProperty("user.home");
            File base = new File(loc).getCanonicalFile();
            // Both paths are canonical, so ".." segments and links are resolved before the check.
            File f = new File(base, name).getCanonicalFile();
            // Path.startsWith compares whole name elements. So with home /home/a, the name
            // "../b/x.ets" resolves to /home/b/x.ets and is refused, and /home/ab would not count
            // as inside /home/a.
            if (!f.toPath().startsWith(base.toPath())) {
                System.out.println("Will not download because file is outside " + base + ": " + name);
                return;
            }
            if (!f.exists()) {
                File folder = f.getParentFile();
                // Only a warning; the download is still attempted.
                if (!Files.isWritable(folder.toPath())) {
                    JOptionPane.showMessageDialog(ViewerFrame.this, "<html>" + folder + " is not writable. Download and save operation may fail.\r\n<br>If it fails, download the ets file manually from https://examvendor.example/downloads/"
                            + name + " \r\n<br> and then open it using ETS Viewer's File->Open menu.</html>", "ETS Alert", JOptionPane.INFORMATION_MESSAGE);
                }
            }
            // An existing file is opened directly, with no output directory and no dialog.
            if (f.exists()) {
                System.out.println("Will not download because file already exists: " + f);
                controller.openFile(f.getPath(), null);
                return;
            } else {
                System.out.println("File does not exist: " + f.getCanonicalPath());
                // Pane and dialog content are built once, with a 500 by 200 viewing area.
                if (downloadPane == null) {
                    downloadPane = SwingStyle.createEditorPane();
                    downloadPane.setEditable(false);
                    downloadPane.setPreferredSize(new Dimension(500, 200));
                    downloadPane.setContentType("text/html");
                    downloadPane.setText("");
                    JScrollPane sp = new JScrollPane(downloadPane);
                    downloadDialog.add(sp, BorderLayout.CENTER);
                    downloadDialog.pack();
                    downloadDialog.setLocationRelativeTo(ViewerFrame.this);
                }

                // Clears output left from any earlier download before the download starts.
                downloadPane.setText("");
                // The log is cleared together with the pane, so messages from an earlier download
                // are not re-rendered.
                downloadLog.delete(0, downloadLog.length());
                new Thread() {
                    public void run() {
                        boolean success = false;
                        try {
                            downloadDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
                            // Waits 100 ms before the download starts.
                            Thread.currentThread().sleep(100);

                            // The name is appended to the URL unchanged and saved at the canonical
                            // path. success stays false if the call throws.
                            success = WebUtils.downloadFile("https://examvendor.example/downloads/" + name, f.getCanonicalPath(), progressListener);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            // This block runs after both success and exceptions, so every attempt
                            // ends in either opening the file or an error dialog.
                            if (success) {
                                // Hidden on the event thread, so it runs after the caller has shown it.
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        downloadDialog.setVisible(false);
                                    }
                                });
                                try {
                                    controller.openFile(f.getCanonicalPath(), null);
                                } catch (Throwable t) {
                                    System.out.println("Unable to open ETS file : " + f + " " + t.getMessage());
                                    t.printStackTrace();
                                    // Errors are parented to the progress dialog, which stays
                                    // visible on this path.
                                    JOptionPane.showMessageDialog(downloadDialog, "Unable to open ets file. Please check console for error messages.", "ETS Alert", JOptionPane.ERROR_MESSAGE);
                                }
                            } else {
                                // Reached when the download returned false or threw. The progress
                                // dialog then stays open until the user closes it.
                                JOptionPane.showMessageDialog(downloadDialog, "Unable to download. Please download the ets file manually from https://examvendor.example", "ETS Alert", JOptionPane.ERROR_MESSAGE);
                            }
                            downloadDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

                        }
                    }
                }.start();

                // Blocks until the dialog is hidden, which happens on success or when the user
                // closes it.
                downloadDialog.setVisible(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes every existing link listener before adding one, so a pane configured more than once
     * still handles each click only once.
     */
    private void configureEditorPane(JEditorPane pane) {
        pane.setEditorKit(htmlKit);
        HyperlinkListener[] hls = pane.getHyperlinkListeners();
        if (hls != null) {
            for (HyperlinkListener hl : hls) {
                pane.removeHyperlinkListener(hl);
            }
        }
        pane.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    System.out.println(e.getDescription());
                    // Descriptions containing "://" go to the browser. Anything else is treated as
                    // a file name under the user's home folder.
                    if (e.getDescription().contains("://")) {
                        WebUtils.openUrl(e.getDescription());
                    } else {
                        // This runs on the event thread, so the modal download dialog is shown
                        // from there while the download runs on its own thread.
                        openOrDownloadFile(e.getDescription());
                    }

                }
            }
        });
    }


}
