/*
 * Static helpers for a desktop quiz viewer: preference and proxy access through a shared
 * PreferenceStore, file and folder pickers, conversion of question text with "///" code markers
 * and <pre> blocks into HTML, opening files and URLs, HTTP requests, replacing a local file with a
 * downloaded copy, object serialization to text, and score averaging. The static blocks run first,
 * in order: they read the timeout, check that Swing works, compile the patterns, detect the OS and
 * browser commands, and find the Java major version. The settings field must be assigned before
 * init(), which reads the proxy that later requests use. Most methods that touch settings.prefs
 * dereference it without a null check.
 */
package app.core;

import quiz.model.BankManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class WebUtils {

    /**
     * Connect timeout in milliseconds for fetchData and downloadFile. It defaults to 45000 (45 s)
     * and is replaced by the CONNECTION_TIMEOUT system property when that parses as an int.
     */
    static volatile int connectTimeout = 45000;

    /**
     * The only strings isEntity accepts. They are the same four values htmlEscapeMap produces, so
     * text escaped by wrapInPre can pass the entity check in isValidHtml.
     */
    private static final String[] htmlEntities = { "&amp;", "&gt;", "&lt;", "&#47;" };
    /**
     * Character-to-entity map used by wrapInPre, filled in the first static block. Unlike
     * escapeHtml, it leaves double quotes alone.
     */
    private static final HashMap<Character, String> htmlEscapeMap;

    /**
     * HTTP proxy for fetchData and downloadFile; null means a direct connection. loadProxy writes
     * it, and volatile makes the new value visible to other threads.
     */
    public static volatile Proxy proxy;
    /**
     * Value sent as the Proxy-Authorization header, built by loadProxy from user:password through
     * ByteEncoder.encode; null when no credentials are configured.
     */
    public static volatile String proxyAuth;
    /**
     * Shared preference store. It must be assigned before loadProxy, getPreference, putPreference,
     * selectDirectory, getAccountId or getAccountKey are called, since these use it without a null
     * check.
     */
    public static volatile PreferenceStore settings;

    /**
     * bodyPattern and htmlPattern are greedy, so group 2 runs from the first opening tag to the
     * last closing tag.
     */
    static Pattern bodyPattern;
    static Pattern htmlPattern;
    /**
     * Lazy (.*?), so each <pre> block is matched separately rather than spanning from the first
     * <pre> to the last </pre>.
     */
    static Pattern prePattern;
    /**
     * Captures the digits after img=; for example "img=33" gives group 1 "33", which
     * formatSegments puts into an image URL.
     */
    static Pattern imagePattern;
    /**
     * Group 1 is the scheme and group 2 the rest. The final character class leaves out . , ; : !
     * ?, so trailing sentence punctuation is not taken into the link.
     */
    static Pattern urlPattern;

    /**
     * Matches a space that has a space on either side, so every space in a run of two or more
     * becomes &nbsp;. "a   b" gives three &nbsp; while "a b" is unchanged.
     */
    static Pattern spacePattern;
    static Pattern tabPattern;
    /**
     * \r\n is tried before the single characters, so a CRLF pair counts as one break and gets one
     * <br/>.
     */
    static Pattern newlinePattern;

    public static ThreadLocal<String> threadText = new ThreadLocal<String>();
    public static ThreadLocal<BankManager> threadSession = new ThreadLocal<BankManager>();

    public static String codeFont = "monospace";
    public static boolean isWindows;
    public static java.awt.Desktop desktop;

    static String[] browserCommands;

    static boolean modernJava = false;

    static {
        htmlEscapeMap = new HashMap<Character, String>();
        htmlEscapeMap.put('&', "&amp;");
        htmlEscapeMap.put('>', "&gt;");
        htmlEscapeMap.put('<', "&lt;");
        htmlEscapeMap.put('/', "&#47;");
    }

    static {
        // optional override of the connection timeout
        try {
            // When the property is unset, getProperty returns null and parseInt throws; the empty
            // catch then keeps the 45000 default.
            String ct = System.getProperty("CONNECTION_TIMEOUT");
            connectTimeout = Integer.parseInt(ct);
        } catch (Exception ignoore) {
        }
    }

    static {
        //Test to see if Swing is working
        try {
            // Constructing a JFileChooser checks that Swing can start at class load; if it throws,
            // the process exits with status 1.
            new JFileChooser(".");
        } catch (Exception e) {
            System.out.println("Unable to create JFileChooser because of "+e.getMessage()+". Cannot continue");
            e.printStackTrace();
            System.exit(1);

        }
    }

    static {
        // The patterns are compiled once per class load and shared by every caller; Pattern
        // objects can be used from several threads at once.
        proxyAuth = null;
        // DOTALL lets a body span several lines; CASE_INSENSITIVE accepts <BODY> and <Html>.
        bodyPattern = Pattern.compile("(<body>)(.*)(</body>)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        htmlPattern = Pattern.compile("(<html>)(.*)(</html>)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        prePattern = Pattern.compile("(<pre>)(.*?)(</pre>)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        imagePattern = Pattern.compile("img=(\\d+)");
        urlPattern = Pattern.compile( "\\b(https?)://([-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])" );
        spacePattern = Pattern.compile(" (?= )|(?<= ) ");
        tabPattern = Pattern.compile("\\t");
        newlinePattern = Pattern.compile("(\\r\\n|\\r|\\n)");
    }

    static {
        // Font face that formatSegments puts on plain code segments; set by the codefont system
        // property.
        codeFont = System.getProperty("codefont","monospace");

        // Both are computed once. On macOS and Unix-like systems findBrowserCommands starts and
        // waits for several "which" processes, so loading the class waits for them.
        isWindows = isWindowsOs();
        browserCommands = findBrowserCommands();

        // find out the java version; older versions fall back from https to http
        String jvs = System.getProperties().getProperty("java.version", "Unknown");
        // Trace: "1.8.0_292" has '.' at index 1, so jv becomes "1" and javaV is 1 (not modern);
        // "17.0.2" gives 17. If the property is "Unknown", parseInt fails and javaV stays 0.
        int i = jvs.indexOf(".");
        String jv = jvs.split("[-+]")[0];//"17" and "21-ea" have no '.'
        int javaV = 0;
        if (i > 0) {
            jv = jvs.substring(0,i).trim();
        }
        try {
            javaV = Integer.parseInt(jv);
            System.out.println("Java Version " + javaV);
        } catch (Exception e) {
            System.out.println("Unable to find JV : "+jv);
        }

        // From major version 11 on, https URLs are kept; otherwise fetchData and downloadFile
        // rewrite them to http.
        if (javaV >= 11) {
            modernJava = true;
        }
    }

    /**
     * Has to run after settings is assigned, and before requests that should use the proxy.
     */
    public static void init() {
        loadProxy();
    }

    public static void loadProxy() {
        // The stored value is host:port or host:port:user:password; an empty value clears both the
        // proxy and its credentials.
        String s = settings.prefs.get(PreferenceStore.PROXY_HOST_PORT, "");
        if ((s == null) || "".equals(s)) {
            proxy = null;
            proxyAuth = null;
        } else {

            // Trace: "host:8080:user:pass" splits into 4 parts, giving a proxy at host port 8080
            // and credentials "user:pass". "host:8080" gives a proxy with no credentials. A value
            // with no port throws ArrayIndexOutOfBoundsException, and a port that is not a number
            // throws NumberFormatException.
            String[] st = s.split(":");
            InetSocketAddress ia = new InetSocketAddress(st[0], Integer.parseInt(st[1]));
            proxy = new Proxy(Proxy.Type.HTTP, ia);

            // Only three parts (host, port and user) are not enough; credentials need at least
            // four parts.
            if (st.length > 3) {
                String auth = st[2] + ":" + st[3];
                proxyAuth = new String(ByteEncoder.encode(auth.getBytes()));
            } else {
                proxyAuth = null;
            }
        }
    }

    public static String getPreference(String key, String def) {
        return settings.prefs.get(key, def);
    }

    /**
     * Writes the value and flushes it so it is saved at once; a failed flush is only printed, and
     * the value stays in the in-memory node.
     */
    public static void putPreference(String key, String val) {
        settings.prefs.put(key, val);
        try {
            settings.prefs.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a file picker at the folder last used for this file type, stored under the key
     * fileType + ".lastdir". It returns the canonical path of the chosen file, or null on cancel
     * or an invalid choice.
     */
    public static String selectFilePath(Component parent, PreferenceStore.FileKey fileType) {
        String prev = ".";

        if (settings != null) {
            prev = settings.prefs.get(fileType + ".lastdir", ".");
        }
        System.out.println("prev = "+prev);
        File pfile = new File(prev);
        File cfile;
        try {
            // If the saved path is a file rather than a folder, its parent is used; if
            // canonicalizing fails, the working directory "." is used.
            cfile = pfile.getCanonicalFile();
            if (!cfile.isDirectory()) {
                cfile = cfile.getParentFile();
            }
            System.out.println("cfile = "+cfile.getPath());
        } catch (Exception ch) {
            System.out.println("Exception file getting canonical file for "+prev);
            ch.printStackTrace();
            cfile = new File(".");
        }

        // The AWT or Swing picker is chosen by useAwtFileDialogs; both pickers save the chosen
        // file's parent folder as the new lastdir.
        if (useAwtFileDialogs()) {
            return pickFileAwt(parent, fileType, cfile);
        } else {
            return pickFileSwing(parent, fileType, cfile);
        }
    }

    /**
     * Attaches the AWT FileDialog to the Frame or Dialog that contains parent. If neither is
     * found, the Dialog constructor is given null.
     */
    public static String pickFileAwt(Component parent, PreferenceStore.FileKey fileType, File cfile) {
        // awt
        Window p = SwingUtilities.getWindowAncestor(parent);
        Frame pframe = null;
        Dialog pdia = null;
        if (p instanceof Frame) {
            pframe = (Frame) p;
        } else if (p instanceof Dialog) {
            pdia = (Dialog) p;
        }

        FileDialog dialog = null;
        if (pframe != null) {
            dialog = new FileDialog(pframe, "Please select a file", FileDialog.LOAD);
        } else {
            dialog = new FileDialog(pdia, "Please select a file", FileDialog.LOAD);
        }

        dialog.setDirectory(cfile.getPath());

        // FileDialog is modal, so this call blocks until the user closes it.
        dialog.setVisible(true);
        // On cancel both getters return null, so the concatenated path holds the text "null". That
        // file does not exist, and the method returns null at the exists() check.
        String fsel = dialog.getDirectory() + File.separator + dialog.getFile();
        if (fsel != null) {
            File file = new File(fsel);
            if (!file.exists()) {
                return null;
            }
            if (file.isDirectory()) {
                JOptionPane.showMessageDialog(parent, "You need to select a file and not a folder/directory.", "ETS Alert", JOptionPane.ERROR_MESSAGE);
                return null;
            } else {
                try {
                    // remember the folder for the next time
                    if (file.getParentFile() != null) {
                        // Saves the parent folder without a flush, so the value is written
                        // whenever the preferences are next flushed.
                        settings.prefs.put(fileType + ".lastdir", file.getParentFile().getCanonicalPath());
                    }
                    return file.getCanonicalPath();
                } catch (Exception ignore) {
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Swing version of pickFileAwt. FILES_ONLY stops the user from choosing a folder, and any
     * result other than approval gives null.
     */
    public static String pickFileSwing(Component parent, PreferenceStore.FileKey fileType, File cfile) {
        // swing
        JFileChooser jfc = new JFileChooser(cfile);
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        int returnVal = jfc.showOpenDialog(parent);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = jfc.getSelectedFile();
            // A name typed for a file that does not exist gives null.
            if (!file.exists()) {
                return null;
            }
            if (file.isDirectory()) {
                return null;
            } else {
                try {
                    // remember the folder for the next time
                    if (file.getParentFile() != null) {
                        settings.prefs.put(fileType + ".lastdir", file.getParentFile().getCanonicalPath());
                    }
                    return file.getCanonicalPath();
                } catch (Exception ignore) {
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Gives null, not def, when there is no store; def is used only when the key is missing.
     */
    public static String getLastDir(PreferenceStore.FileKey fileType, String def) {
        if (settings == null) return null;
        if (settings.prefs == null) return null;
        return settings.prefs.get(fileType + ".lastdir", def);
    }

    /**
     * Does nothing when there is no store. The value is not flushed here.
     */
    public static void setLastDir(PreferenceStore.FileKey fileType, String ndir) {
        if (settings == null) return;
        if (settings.prefs == null) return;
        settings.prefs.put(fileType + ".lastdir", ndir);
    }

    /**
     * Unlike selectFilePath, this returns the File itself, which may not exist, and saves the
     * file's own canonical path as lastdir rather than its parent folder.
     */
    public static File selectFile(Component parent, PreferenceStore.FileKey fileType) {
        String prev = ".";

        if (settings != null) {
            // The default is "" here; chooseFileSwing turns an empty dir into ".".
            prev = settings.prefs.get(fileType + ".lastdir", "");
        }

        File file = null;

        if (useAwtFileDialogs()) {
            file = chooseFileAwt(parent, prev);
        } else {
            file = chooseFileSwing(parent, prev);
        }

        // If settings is null, the put throws inside the try and the Throwable catch swallows it.
        if ((file != null) && file.exists()) {
            try {
                settings.prefs.put(fileType + ".lastdir", file.getCanonicalPath());
            } catch (Throwable ign) {
            }
        }
        return file;
    }

    /**
     * Like pickFileAwt, but it starts in the given dir string and returns a File, not a canonical
     * path.
     */
    public static File chooseFileAwt(Component parent, String dir) {
        // awt
        Window p = SwingUtilities.getWindowAncestor(parent);
        Frame pframe = null;
        Dialog pdia = null;
        if (p instanceof Frame) {
            pframe = (Frame) p;
        } else if (p instanceof Dialog) {
            pdia = (Dialog) p;
        }

        FileDialog dialog = null;
        if (pframe != null) {
            dialog = new FileDialog(pframe, "Please select a file", FileDialog.LOAD);
        } else {
            dialog = new FileDialog(pdia, "Please select a file", FileDialog.LOAD);
        }

        dialog.setDirectory(dir);

        dialog.setVisible(true);
        // no file means the dialog was cancelled
        String fsel = dialog.getFile() == null ? null : dialog.getDirectory() + File.separator + dialog.getFile();
        if (fsel != null) {
            File file = new File(fsel);
            // A name that does not exist (for example one typed into the dialog) is returned as
            // is, so callers must check exists() themselves.
            if (!file.exists()) {
                return file;
            }
            if (file.isDirectory()) {
                JOptionPane.showMessageDialog(parent, "You need to select a file and not a folder/directory.", "ETS Alert", JOptionPane.ERROR_MESSAGE);
                return null;
            } else {
                return file;
            }
        } else {
            return null;
        }
    }

    /**
     * Swing version of chooseFileAwt; a file that does not exist is also returned unchanged.
     */
    public static File chooseFileSwing(Component parent, String dir) {
        // swing
        if ((dir == null) || dir.equals("")) {
            dir = ".";
        }
        JFileChooser jfc = new JFileChooser(dir);
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        int returnVal = jfc.showOpenDialog(parent);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = jfc.getSelectedFile();
            if (!file.exists()) {
                return file;
            }
            if (file.isDirectory()) {
                return null;
            } else {
                return file;
            }
        } else {
            return null;
        }
    }

    /**
     * The system property useAWTFileDialog wins when it is "true" or "false", in any case and with
     * surrounding spaces trimmed; any other value leaves the choice to PlatformCheck.
     */
    public static boolean useAwtFileDialogs() {
        String useawt =System.getProperty("useAWTFileDialog", "").trim().toLowerCase();
        //NOTE: If nothing is specified, set is as per PlatformCheck. Else, respect it.
        if ("false".equalsIgnoreCase(useawt)) return false;
        else if ("true".equalsIgnoreCase(useawt)) {
            return true;
        } else {
            return (PlatformCheck.isAwtPreferred());
        }
    }

    /**
     * Needs settings to be non-null for the first read. The lastdir is updated only when an
     * existing folder is returned.
     */
    public static File selectDirectory(Component parent, PreferenceStore.FileKey fileType) {
        String prev = settings.prefs.get(fileType + ".lastdir", ".");

        File file = null;

        if (useAwtFileDialogs()) {
            file = chooseFolderAwt(parent, prev);
        } else {
            file = chooseFolderSwing(parent, prev);
        }

        if ((file != null) && file.exists() && file.isDirectory()) {
            try {
                settings.prefs.put(fileType + ".lastdir", file.getCanonicalPath());
            } catch (Throwable ign) {
            }
        }
        return file;
    }

    /**
     * Does not read or write lastdir; the caller gives the start folder and any saving is left to
     * it.
     */
    public static File selectFolder(Component parent, PreferenceStore.FileKey fileType, String prev) {
        File file = null;

        if (useAwtFileDialogs()) {
            file = chooseFolderAwt(parent, prev);
        } else {
            file = chooseFolderSwing(parent, prev);
        }


        return file;
    }

    /**
     * DIRECTORIES_ONLY limits the choice to folders; a folder that does not exist, or a file,
     * gives null.
     */
    public static File chooseFolderSwing(Component parent, String dir) {
        // swing
        if ((dir == null) || dir.equals("")) {
            dir = ".";
        }
        javax.swing.JFileChooser jfc = new javax.swing.JFileChooser(dir);
        jfc.setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);
        int returnVal = jfc.showOpenDialog(parent);
        if (returnVal == javax.swing.JFileChooser.APPROVE_OPTION) {
            File file = jfc.getSelectedFile();
            if (!file.exists()) {
                return null;
            }
            if (file.isDirectory()) {
                return file;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * AWT folder picker. Plain FileDialog picks files, so a macOS property is set for the dialog's
     * lifetime to switch it to folders.
     */
    public static File chooseFolderAwt(Component parent, String dir) {

        Window p = SwingUtilities.getWindowAncestor(parent);
        Frame pframe = null;
        Dialog pdia = null;
        if (p instanceof Frame) {
            pframe = (Frame) p;
        } else if (p instanceof Dialog) {
            pdia = (Dialog) p;
        }

        // makes the macOS file dialog pick folders
        String oldval = System.getProperty("apple.awt.fileDialogForDirectories");
        // The old value is kept so it can be restored after the dialog closes, and the property is
        // cleared if it was unset before. This keeps later file dialogs in file mode.
        System.setProperty("apple.awt.fileDialogForDirectories", "true");

        FileDialog dialog = null;
        if (pframe != null) {
            dialog = new FileDialog(pframe, "Please select a folder", FileDialog.LOAD);
        } else {
            dialog = new FileDialog(pdia, "Please select a folder", FileDialog.LOAD);
        }

        dialog.setDirectory(dir);

        dialog.setVisible(true);
        // no file means the dialog was cancelled
        String fsel = dialog.getFile() == null ? null : dialog.getDirectory() + File.separator + dialog.getFile();

        try {
            if (oldval == null) System.clearProperty("apple.awt.fileDialogForDirectories");
            else System.setProperty("apple.awt.fileDialogForDirectories", oldval);
        } catch (Exception no) {
        }

        if (fsel != null) {
            File file = new File(fsel);
            // Unlike chooseFolderSwing, an invalid choice here shows an error message before
            // returning null.
            if (!file.exists()) {
                JOptionPane.showMessageDialog(parent, "You need to select a valid folder/directory.", "ETS Alert", JOptionPane.ERROR_MESSAGE);
                return null;
            }
            if (file.isDirectory()) {
                return file;
            } else {
                JOptionPane.showMessageDialog(parent, "You need to select a folder/directory and not a file.", "ETS Alert", JOptionPane.ERROR_MESSAGE);
                return null;
            }
        } else {
            return null;
        }

    }

    /**
     * Joins the inner text of every <pre> block with no separator: "<pre>a</pre>x<pre>b</pre>"
     * gives "ab". It returns null when there is no block or when all blocks are empty.
     */
    public static String extractPreBody(String str) {
        if (str == null) return null;
        Matcher m = prePattern.matcher(str);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            sb.append(m.group(2));
        }
        if (sb.length() > 0) {
            return sb.toString();
        }
        return null;
    }

    /**
     * docView true returns the inner HTML of <body>, or else of <html>, or else the whole trimmed
     * text. Otherwise the text goes through formatSegments with a null bank id, so any image URL
     * carries "bankid=null".
     */
    public static String toHtmlBody(String str, boolean docView) {
        if (str == null) return "";
        str = str.trim();
        if (docView) {
            Matcher m = bodyPattern.matcher(str);
            if (m.find()) {
                return m.group(2);
            }
            m = htmlPattern.matcher(str);
            if (m.find()) {
                return m.group(2);
            }
            return str;
        } else {
            Object[] result = formatSegments(null, str);
            // When no marker pair was found, result[1] is still the raw text and must be escaped
            // here.
            if (Boolean.TRUE.equals(result[0])) {
                return (String) result[1];
            } else {
                return formatHtmlText((String) result[1]);
            }
        }
    }

    /**
     * Same as the non-docView branch of toHtmlBody, but with a real bank id for image URLs.
     */
    public static String toDisplayHtml(String bankId, String str) {
        Object[] result = formatSegments(bankId, str);


        // The == test works because autoboxing the literal true in formatSegments gives the shared
        // Boolean.TRUE instance.
        if (result[0] == Boolean.TRUE) {
            return (String) result[1];
        } else {
            return formatHtmlText((String) result[1]);
        }

    }

    /**
     * Splits each <pre> body into lines on \n or \r\n. It gives an empty list when there is no
     * block and null for null input.
     */
    private static List<String> splitPreLines(String data) {
        if (data == null) return null;
        Matcher m = prePattern.matcher(data);
        List<String> lines = new ArrayList<String>();
        while (m.find()) {
            String[] lns = m.group(2).split("\\r?\\n");
            for (String ln: lns) {
                lines.add(ln);
            }
        }
        return lines;
    }

    /**
     * Adds the lines between each "///" pair, then recurses on the text after the closing marker.
     * A lone trailing marker adds nothing.
     */
    private static void collectLines(String data, List<String> lines) {
        int i = data.indexOf("///");
        if (i == -1) return;
        if (data.length() <= i+3) return;
        int next = data.indexOf("///", i+3);
        if (next == -1) return;
        String portion = data.substring(i+3, next);
        String[] lns = portion.split("\\r?\\n");

        for (String ln : lns) {
            lines.add(ln);
        }

        if (data.length() > next+3) {
            collectLines(data.substring(next+3), lines);
        }
    }

    /**
     * Gives all <pre> lines first and then all marker lines, so the order follows the kind of
     * block, not its place in the text. str must not be null, since addAll cannot take the null
     * that splitPreLines returns for it.
     */
    public static List<String> getLines(String str) {
        List<String> lines = new ArrayList<String>();
        List<String> pres = splitPreLines(str);
        lines.addAll(pres);
        collectLines(str, lines);
        return lines;
    }

    /**
     * Returns {Boolean, String}. The flag is false, with the text unchanged, when there is no
     * complete "///" pair. Otherwise it is true with HTML: the text before the first marker is
     * escaped, and the segment between the markers becomes image tags, links, or escaped code in
     * codeFont. Trace: "A///img=33///B" gives "A", then an <img> whose URL ends with imageid=33,
     * then "B".
     */
    public static Object[] formatSegments(String bankId, String str) {
        if (str == null) return new Object[] { false, ""};
        int i = str.indexOf("///");
        if (i == -1) return new Object[] { false, str };
        // A marker at the very end, or an opening marker with no closing one, counts as no markup.
        if (str.length() <= i+3) return new Object[] { false, str };
        int next = str.indexOf("///", i+3);
        if (next == -1) return new Object[] { false, str };
        StringBuilder sb = new StringBuilder();

        sb.append(formatHtmlText(str.substring(0,i)));

        Matcher m = imagePattern.matcher(str.substring(i+3, next));
        boolean found = m.find();
        if (found) {
            // In the image and link branches the segment text is not HTML-escaped. A segment
            // holding both an image and a URL is added twice, once with each substitution.
            sb.append(m.replaceAll("<img src=\"http://image?bankid="+bankId+"&imageid=$1\">"));
        }

        Matcher um = urlPattern.matcher(str.substring(i+3, next));
        boolean urlFound = um.find();
        if (urlFound) {
            sb.append(um.replaceAll("<a target=\"_blank\" href=\"$1://$2\">$1://$2</a>"));
        }

        // A segment with neither an image nor a URL is treated as code: escaped, with whitespace
        // kept, in the code font.
        if (!found && !urlFound) {
            sb.append("<font face=\""+codeFont+"\">").append(formatHtmlText(str.substring(i+3, next))).append("</font>");
        }

        // the rest after the closing marker
        if (str.length() > next+3) {
            // The recursion handles the remaining pairs. If the rest has no complete pair, it is
            // escaped as plain text instead.
            Object[] subResult = formatSegments(bankId, str.substring(next+3));
            if (Boolean.TRUE.equals(subResult[0])) {
                sb.append((String) subResult[1]);
            } else {
                sb.append(formatHtmlText(str.substring(next+3)));
            }
        }

        return new Object[] { true, sb.toString() };
    }

    /**
     * Removes every "///" pair together with the text between its markers: "a///code///b" gives
     * {true, "ab"}. The flag is false with the text unchanged when there is no complete pair.
     */
    public static Object[] stripMarkers(String str) {
        StringBuilder sb = new StringBuilder();
        if (str == null) return new Object[] { false, ""};
        int i = str.indexOf("///");
        if (i == -1) return new Object[] { false, str };
        if (str.length() <= i+3) return new Object[] { false, str };
        int next = str.indexOf("///", i+3);
        if (next == -1) return new Object[] { false, str };


        sb.append(str.substring(0,i));
        if (str.length() > next+3) {
            Object[] subResult = stripMarkers(str.substring(next+3));
            if (Boolean.TRUE.equals(subResult[0])) {
                sb.append((String) subResult[1]);
            } else {
                sb.append(str.substring(next+3));
            }
        }

        return new Object[] { true, sb.toString() };
    }

    /**
     * Removes each <pre> block together with its content, finding the tags in any case. The
     * offsets 5 and 6 are the lengths of "<pre>" and "</pre>".
     */
    public static Object[] stripPreTags(String str) {
        if (str == null) return new Object[] { false, ""};
        int i = str.toLowerCase().indexOf("<pre>");
        if (i == -1) return new Object[] { false, str };
        StringBuilder sb = new StringBuilder();
        if (str.length() <= i+5) return new Object[] { false, str };
        int next = str.toLowerCase().indexOf("</pre>", i+5);
        if (next == -1) return new Object[] { false, str };


        sb.append(str.substring(0,i));
        if (str.length() > next+6) {
            Object[] subResult = stripPreTags(str.substring(next+6));
            if (Boolean.TRUE.equals(subResult[0])) {
                sb.append((String) subResult[1]);
            } else {
                sb.append(str.substring(next+6));
            }
        }

        return new Object[] { true, sb.toString() };
    }

    /**
     * Checks that every "///" has a closing partner. Text with no markers is valid; "a///b" is
     * not; "a///b///" is, because nothing follows the second marker. str must not be null.
     */
    public static boolean hasValidMarkers(String str) {
        int i = str.indexOf("///");
        if (i == -1) return true;
        if (str.length() <= i+3) return false;
        int next = str.indexOf("///", i+3);
        if (next == -1) return false;
        if (str.length() > next+3) {
            return hasValidMarkers(str.substring(next+3));
        }
        return true;
    }

    /**
     * Escapes & > < and /, the characters isValidHtml rejects inside a <pre> body, then wraps the
     * text in a <pre> block: "a<b" gives "<pre>a&lt;b</pre>".
     */
    public static String wrapInPre(String str) {
        if (str == null) return null;

        StringBuilder sb = new StringBuilder("<pre>");

        for (char ch: str.toCharArray()) {
            String con = htmlEscapeMap.get(ch);
            if (con == null) {
                sb.append(ch);
            } else {
                sb.append(con);
            }
        }

        sb.append("</pre>");
        return sb.toString();
    }

    /**
     * An exact, case-sensitive match against the four entities; "&AMP;" is rejected.
     */
    public static boolean isEntity(String str) {
        for (String ent: htmlEntities) {
            if (ent.equals(str)) return true;
        }
        return false;
    }

    /**
     * Valid means the joined <pre> bodies contain no raw < > or /, and every & starts one of the
     * four accepted entities, ending at the next ';'. The check is repeated on the text after the
     * first "</pre>".
     */
    public static boolean isValidHtml(String str) {

        String data = extractPreBody(str);
        if (data != null) {
            if (data.indexOf(">") > -1 || data.indexOf("<") > -1 || data.indexOf("/") > -1) {
                return false;
            }

            // & ; check
            int i = data.indexOf("&");
            // Trace: "x &lt; y" gives i=2 and j=5, so the substring is "&lt;", which is accepted.
            // An & with no later ';' gives j=-1, which is less than i, so the text is rejected.
            int j = data.indexOf(";",i+1);

            while (i != -1) {
                if (i != -1) {
                    if (j < i) return false;
                }

                if (!isEntity(data.substring(i, j+1))) {
                    return false;
                }
                if (data.length() > j) {
                    // The next search starts at the last ';', so each entity is checked once; the
                    // loop ends when no & is left.
                    i = data.indexOf("&", j);
                    j = data.indexOf(";", i);
                } else {
                    break;
                }
            }

        }
        // check the rest after the closing pre tag
        int i = str.indexOf("</pre>");
        if (str.length() > i+6) {
            return isValidHtml(str.substring(i+6));
        } else {
            return true;
        }
    }

    /**
     * Rejects nested <pre> blocks (any "pre>" inside an extracted body), a "</pre>" before any
     * "<pre>", and an opening tag with no closing one. Unlike prePattern, these tag searches are
     * case-sensitive. Trace: "<pre>a</pre>b</pre>" passes the first pair, then fails on "b</pre>".
     */
    public static boolean isPreBalanced(String str) {
        String body = extractPreBody(str);
        if ((body != null) && (body.indexOf("pre>") > -1))  {
            return false;
        }

        int openingPre = str.indexOf("<pre>");
        int closingPre = str.indexOf("</pre>");

        if (openingPre == -1 && closingPre > -1) {
            return false;
        } else if (openingPre == -1 && closingPre == -1) {
            return true;
        } else if (openingPre > -1 && closingPre > openingPre) {
            if (str.length() > closingPre+6) {
                return isPreBalanced(str.substring(closingPre+6));
            }
            return true;
        } else {
            // <pre> </pre> not found properly
            return false;
        }

    }

    public static String formatWhitespace(String original) {
        /*
        Runs of spaces -> &nbsp;
        Tab -> &nbsp;&nbsp;&nbsp;&nbsp;
        Line break -> <br/> followed by the line break

        Note: The order of replacement is important.
         */

        String newstr = spacePattern.matcher(original).replaceAll("&nbsp;");
        // Trace: "a  b\tc\n" gives "a&nbsp;&nbsp;b&nbsp;&nbsp;&nbsp;&nbsp;c<br/>\n"; a single
        // space between words is left as is.
        newstr = tabPattern.matcher(newstr).replaceAll("&nbsp;&nbsp;&nbsp;&nbsp;");

        // Could be \r\n OR \n, \r
        newstr = newlinePattern.matcher(newstr).replaceAll("<br/>$1");
        return newstr;
    }

    /**
     * Besides the characters in htmlEscapeMap, this also turns double quotes into &quot;.
     */
    private static StringBuilder escapeHtml(String s) {
        StringBuilder out = new StringBuilder();
        int len = s.length();
        for (int i=0; i<len; i++) {
            char ch = s.charAt(i);
            switch(ch) {
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '&':
                    out.append("&amp;");
                    break;
                case '\"':
                    out.append("&quot;");
                    break;
                case '/':
                    out.append("&#47;");
                    break;

                default:
                    out.append(ch);
            }
        }
        return out;
    }

    /**
     * Escapes first, then formats whitespace. In the other order the & of each &nbsp; would become
     * &amp;nbsp;. Null and empty input are returned unchanged.
     */
    public static String formatHtmlText(String text) {
        if (text == null || text.length() == 0) return text;
        return formatWhitespace(escapeHtml(text).toString());
    }

    /**
     * Escapes without the whitespace step, so spaces, tabs and line breaks stay raw.
     */
    public static String escapeHtmlOnly(String text) {
        if (text == null || text.length() == 0) return text;
        return escapeHtml(text).toString();
    }

    /**
     * Prints the flag and the HTML that formatSegments makes from a sample holding image markers
     * and a URL marker, for a manual check.
     */
    public static void runFormatDemo(String args[]) throws Exception {
        Object[] result = formatSegments("asdf", "What will the following code print?///img=33//////img=33/// kajdsfk ///http://adslfkjadf.com/// adsf");
        System.out.println(result[0]);
        System.out.println(result[1]);
    }

    public static void runEntityDemo(String args[]) throws Exception {
        // The <pre> body uses only &lt; and &gt; and has no raw < > or /, so this prints true.
        System.out.println(isValidHtml("What will the following code print?<pre>void crazyLoop(){   int c = 0;   JACK: while (c &lt; 8){       JILL: System.out.println(c);       if (c &gt; 3) break JILL; else c++;   }}</pre>"));
    }


    /**
     * A test frame whose button opens selectDirectory. settings must be set first, or the
     * NullPointerException is only printed.
     */
    public static void showGetDirDemo(String args[]) throws Exception {
        final JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(100,299);
        JButton get = new JButton("Get Dir");
        frame.getContentPane().add(get, BorderLayout.SOUTH);
        get.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent et) {
                try {
                    WebUtils.selectDirectory(frame, PreferenceStore.FileKey.ETSFILE);

                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }

        });
        frame.setVisible(true);
    }

    public static boolean isWindowsOs() {
        String os = System.getProperty("os.name");
        // Case-sensitive prefix check, while findBrowserCommands tests a lowercase "win" prefix.
        if (os != null && os.startsWith("Windows")) return true;
        return false;
    }

    public static void openFile(String val) {
        boolean cont = false;
        try {
            if (desktop == null) {
                // Created on first use and cached in the shared desktop field for later calls.
                desktop = java.awt.Desktop.getDesktop();
            }
            desktop.open(new File(val));
            cont = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cont) return;

        String lc = val.toLowerCase();
        if (lc.endsWith("zip") || lc.endsWith("jar") || lc.endsWith("pdf") || lc.endsWith("doc")) {
            JOptionPane.showMessageDialog(null, "Unable to open appropriate application window.\r\nThe file has been extracted to: "+val+"\r\nYou may open the file from your OS File Explorer.");
            return;
        }

        try {
            openUrlShortcut("file://"+val);
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, "Unable to open appropriate application window for : "+val, "ETS Alert", JOptionPane.ERROR_MESSAGE);
        }
    }

    public static void openUrl(String u) {
        if (u == null) return;

        if (u.indexOf("://") == -1 && u.indexOf("mailto:") == -1) {
            u = "https://" + u;
        }

        String url = u.replace("\\", "/");
        boolean cont = false;


        try {
            if (desktop == null) {
                desktop = java.awt.Desktop.getDesktop();
            }
            // URI.create throws IllegalArgumentException for characters that are not allowed, such
            // as spaces; the catch then moves on to the fallback.
            desktop.browse(URI.create(url));
            cont = true;

        } catch (Exception ew) {
            ew.printStackTrace();
        }
        if (cont) return;

        try {
            openUrlShortcut(url);
        } catch (Exception earlier) {
            JOptionPane.showMessageDialog(null, "Unable to open appropriate browser window for : "+url, "ETS Alert", JOptionPane.ERROR_MESSAGE);
        }

        return;

    }

    /**
     * On Windows it writes an internet shortcut file in the working directory and passes it to the
     * Windows URL handler. The same file name is reused on each call and deleted when the JVM
     * exits. Other systems use launchBrowser.
     */
    public static void openUrlShortcut(String url) throws Exception {
        File f = null;
        if (isWindows) {
            try {
                f = new File(System.getProperty("user.dir")+File.separator+"tempurl.url");
                BufferedWriter writer = new BufferedWriter(new FileWriter(f));
                writer.write("[InternetShortcut]");
                writer.newLine();
                writer.write("URL="+url);
                writer.flush();
                writer.close();
                String comm = "rundll32 url.dll,FileProtocolHandler "+f.getCanonicalPath();
                // exec returns without waiting for the handler, so a handler failure does not
                // reach this method.
                Runtime.getRuntime().exec(comm);
                f.deleteOnExit();
            } catch (Exception nope) {
                throw nope;
            }
        } else {
            launchBrowser(url);
        }
    }

    public static void openDiscussion(String url, String bankId, String qid) {
        String newUrl = null;
        if (url.indexOf('?') != -1) {
            newUrl = url+"&cmd=discuss&etsbankid="+((bankId == null || bankId.length() == 0) ? "unknown" : bankId)+"&qid="+qid;
        } else {
            newUrl = url+"?cmd=discuss&etsbankid="+((bankId == null || bankId.length() == 0) ? "unknown" : bankId)+"&qid="+qid;
        }
        openUrl(newUrl);
    }

    /**
     * Builds the update query the same way as openDiscussion and returns the response body,
     * subject to the 15 s limit of fetchWithTimeout.
     */
    public static String checkForUpdates(String url, String bankId, String major, String minor) throws Exception {
        String newUrl = null;
        if (url.indexOf('?') != -1) {
            newUrl = url+"&src=etsviewer&cmd=checkforupdates&etsbankid="+((bankId == null || bankId.length() == 0) ? "unknown" : bankId)+"&majorversion="+major+"&minorversion="+minor;
        } else {
            newUrl = url+"?src=etsviewer&cmd=checkforupdates&etsbankid="+((bankId == null || bankId.length() == 0) ? "unknown" : bankId)+"&majorversion="+major+"&minorversion="+minor;
        }
        return fetchWithTimeout(newUrl);
    }

    /**
     * Same URL building, with cmd=topiclist; returns the raw response text.
     */
    public static String fetchTopicList(String url, String bankId, String qid) throws Exception {
        String newUrl = null;
        if (url.indexOf('?') != -1) {
            newUrl = url+"&src=etsviewer&cmd=topiclist&etsbankid="+((bankId == null || bankId.length() == 0) ? "unknown" : bankId)+"&qid="+qid;
        } else {
            newUrl = url+"?src=etsviewer&cmd=topiclist&etsbankid="+((bankId == null || bankId.length() == 0) ? "unknown" : bankId)+"&qid="+qid;
        }
        return fetchWithTimeout(newUrl);
    }

    public static String fetchData(String url, String query, String postData) throws IOException {
        String newUrl = null;
        if (url.indexOf('?') != -1) {
            newUrl = url+"&src=etsviewer&cmd=data";
        } else {
            newUrl = url+"?src=etsviewer&cmd=data";
        }


        if (query != null) {
            newUrl = newUrl+"&"+query;
        }

        // older Java versions fall back to http
        if (!isModernJava() && newUrl.toLowerCase().startsWith("https")) {
            newUrl = "http"+newUrl.substring(5);
        }

        // URLEncoder output is ASCII, so the default-charset writer below does not change it.
        String urlParameters  = "data=" + URLEncoder.encode(postData, "UTF-8");

        URL huurl = new URL(newUrl);
        // Only the connect timeout is set; reading the response has no time limit here.
        HttpURLConnection connection = (HttpURLConnection) ((proxy == null) ? huurl.openConnection() : huurl.openConnection(proxy));
        connection.setConnectTimeout(connectTimeout);
        connection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows 98)" );
        if (proxyAuth != null) {
            connection.setRequestProperty("Proxy-Authorization", proxyAuth);
        }

        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        connection.setRequestProperty("Referer", "http://quizvendor.example/etsviewer");
        // The method and doOutput must be set before getOutputStream, which begins the request.
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
        wr.write(urlParameters);
        wr.flush();
        // For HTTP error statuses (400 and up), HttpURLConnection throws IOException here, so the
        // caller gets an exception instead of an error page.
        InputStream resp = connection.getInputStream();
        int i = -1;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // Reads the whole body into memory one byte at a time before decoding, so a multi-byte
        // UTF-8 character is never split.
        while ((i = resp.read()) != -1) {
            bout.write(i);
        }
        return new String(bout.toByteArray(), "UTF-8");
    }

    /**
     * Runs the GET on its own HttpRequestThread and waits at most 15000 ms. The thread's error is
     * rethrown; if there is neither a response nor an error after the wait, the call fails. join
     * does not stop the thread.
     */
    public static String fetchWithTimeout(String url) throws Exception {
        HttpRequestThread hreqt = new HttpRequestThread(url);
        hreqt.start();
        hreqt.join(15000);
        if (hreqt.error == null) {
            if (hreqt.response == null) {
                throw new Exception("No response for 15 seconds. Request Abandoned.");
            }
            return hreqt.response;
        } else {
            throw hreqt.error;
        }
    }

    /**
     * Replaces filePath with a downloaded .ets file in three steps: download to filePath + ".new",
     * rename the current file to a backup named with a day-month-year_hour-minute-second suffix,
     * then rename the download into place. Each step reports HTML progress text to callback. It
     * returns true only if all three steps succeed.
     */
    public static boolean updateFromSource(String filePath, String source, ActionListener callback) throws Exception {
        File currentFile = new File(filePath);
        String tempPath = filePath + ".new";

        // A .url source is an indirection: its body is fetched and the text after "URL=" becomes
        // the real source.
        if (source.toLowerCase().endsWith(".url")) {
            callback.actionPerformed(new ActionEvent(WebUtils.class, 0, "Getting data from <font color='blue'>"+source+"</font> ...<br>"));
            source = fetchWithTimeout(source);

            // Now just confirm the URL is correct
            int uri = source.indexOf("URL=");
            if (uri > -1) source = source.substring((uri+4)).trim();
            callback.actionPerformed(new ActionEvent(WebUtils.class, 0, "New URL received <font color='blue'>"+source+"</font> <br>"));
        }

        // Source is expected to point to an .ets file, e.g.
        // http://files.example/db/bank.ets

        if (!source.toLowerCase().endsWith(".ets")) {
            openUrl(source);
            return false;
        }

        boolean first = false;
        boolean second = false;
        try {
            // downloadFile reports its own failures and returns false instead of throwing, so the
            // catch here mostly handles failures from the callback.
            first = downloadFile(source, tempPath, callback);
        } catch (Exception e) {
            callback.actionPerformed(new ActionEvent(WebUtils.class, 0, "<font color='red'>Failed:"+e.getMessage()+"</font><br>"));
            e.printStackTrace();
            return false;
        }

        if (!first) return false;
        callback.actionPerformed(new ActionEvent(WebUtils.class, 0, "<font color='green'>DONE</font><br>"));


        java.text.SimpleDateFormat ssdf = new java.text.SimpleDateFormat("ddMMyyyy_HHmmss");

        // Now rename the current file
        String filePathBak = filePath+"."+ssdf.format(new java.util.Date());
        callback.actionPerformed(new ActionEvent(WebUtils.class, 0, "Renaming old file to <font color='blue'>"+filePathBak+"</font> : "));
        try {
            second = currentFile.renameTo(new File(filePathBak));
        } catch (Exception e) {
            callback.actionPerformed(new ActionEvent(WebUtils.class, 0, "<font color='red'>Failed:"+e.getMessage()+"</font><br>"));
            e.printStackTrace();
            return false;
        }
        if (second) {
            callback.actionPerformed(new ActionEvent(WebUtils.class, 0, "<font color='green'>DONE</font><br>"));
        } else {
            callback.actionPerformed(new ActionEvent(WebUtils.class, 0, "<font color='red'>Failed</font><br>"));
        }

        // If the backup rename fails, the original file is left as it was and the downloaded .new
        // file stays next to it.
        if (!second) {
            return false;
        }

        // We have the latest version of updated file, lets rename the temporary to the actual
        boolean third = false;
        callback.actionPerformed(new ActionEvent(WebUtils.class, 0, "Renaming new file to <font color='blue'>"+filePath+"</font> : "));
        try {
            // If this rename fails, the original stays under its backup name and filePath is
            // missing until it is restored by hand.
            third = new File(tempPath).renameTo(new File(filePath));
        } catch (Exception e) {
            callback.actionPerformed(new ActionEvent(WebUtils.class, 0, "<font color='red'>Failed:"+e.getMessage()+"</font>"));
            e.printStackTrace();
            return false;
        }

        if (third) {
            callback.actionPerformed(new ActionEvent(WebUtils.class, 0, "<font color='green'>DONE</font><br> "));
        } else {
            callback.actionPerformed(new ActionEvent(WebUtils.class, 0, "<font color='red'>Failed</font><br>"));
            return false;
        }

        return true;
    }

    public static boolean downloadFile(String source, String filename, ActionListener callback) throws Exception {
        File targetFile = new File(filename);
        try {

            FileOutputStream out = null;

            if (source.indexOf("://") == -1) {
                source = "https://" + source;
            }

            // older Java versions fall back to http
            if (!isModernJava() && source.toLowerCase().startsWith("https")) {
                source = "http"+source.substring(5);
            }

            callback.actionPerformed(new ActionEvent(WebUtils.class, 0, "Downloading new file from <font color='blue'>"+source+"</font> and saving it to <font color='blue'>"+targetFile.getCanonicalPath()+"</font> .....<br>"));

            URL url = new URL(source);
            URLConnection conn = null;
            if (proxy != null) {
                conn = url.openConnection(proxy);
            } else {
                conn = url.openConnection();
            }
            conn.setConnectTimeout(connectTimeout);
            InputStream resp = conn.getInputStream();
            int i = -1;
            int cur = 0;

            cur = 0;
            while ((i = resp.read()) != -1) {
                // The output file is created only when the first byte arrives. An empty response
                // leaves out null, so the flush below throws, the catch reports a failure, and no
                // file is created.
                if (out == null) {
                    out = new FileOutputStream(targetFile);
                }
                out.write(i);
                cur++;

                // Reports progress every 102400 bytes (100 KB): 204800 bytes read gives "200KB
                // ...".
                if ((cur % 102400) == 0) {
                    callback.actionPerformed(new ActionEvent(WebUtils.class, 0, "<font color='green'>"+(cur/1024)+"KB ...<br></font> "));
                }
            }
            callback.actionPerformed(new ActionEvent(WebUtils.class, 0, "<font color='green'>"+(cur/1024)+"KB Downloaded<br></font> "));
            out.flush();
            out.close();
            return true;

        } catch (Exception ee) {
            callback.actionPerformed(new ActionEvent(WebUtils.class, 0, "<font color='red'>Failed:"+ee.getMessage()+"</font><br>"));
            ee.printStackTrace();
            return false;
        }

    }

    /**
     * Writes in to user.dir/filename, then opens the file with openFile. ret[0] is the canonical
     * path and ret[1] is the exception from opening, or null. The stream is not closed here; the
     * caller owns it.
     */
    public static Object[] extractFile(InputStream in, String filename, long available) throws Exception {
        String dir = System.getProperty("user.dir", "");
        String path = dir+File.separator+filename;
        File f = new File(path);

        Object[] ret = new Object[2];
        if (!f.exists()) {
            FileOutputStream fos = new FileOutputStream(f);
            int b = -1;
            while ((b = in.read()) != -1) {
                fos.write(b);
            }
            fos.flush();
            fos.close();
        } else {
            FileInputStream sample = new FileInputStream(f);
            // An existing file is kept, and in is not read, when its available() byte count equals
            // the expected size. Any other size overwrites it.
            if (sample.available() != available) {
                sample.close();
                FileOutputStream fos = new FileOutputStream(f);
                int b = -1;
                while ((b = in.read()) != -1) {
                    fos.write(b);
                }
                fos.flush();
                fos.close();
            }
        }
        ret[0] = f.getCanonicalPath();

        try {
            // openFile catches its own failures and shows dialogs, so ret[1] is normally null.
            openFile(path);
            ret[1] = null;
        } catch (Exception e) {
            ret[1] = e;
        }
        return ret;
    }

    /**
     * Gives MessageFormat templates, with {0} standing for the URL, in the order launchBrowser
     * tries them; null when nothing is found. Windows and SunOS get fixed commands. macOS and
     * other systems probe executables with "which" and wait for each probe.
     */
    public static String[] findBrowserCommands() {
        String[] comms = null;
        // For Windows
        if (System.getProperty("os.name").toLowerCase().startsWith("win")) {
            comms = new String[] { "rundll32 url.dll,FileProtocolHandler {0}" };
        }
        else if (System.getProperty("os.name").startsWith("Mac")) {

            ArrayList<String> clist = new ArrayList<String>();

            // For Mac
            try {
                Process proc = Runtime.getRuntime().exec("which open");
                int exit = proc.waitFor();
                if (exit == 0) clist.add("open {0}");
            } catch (Exception x) {
            }

            if (clist.size() == 0) {
                comms = null;
            } else {
                comms = clist.toArray(new String[0]);
            }

        } else if (System.getProperty("os.name").startsWith("SunOS")) {
            comms = new String[] { "/usr/dt/bin/sdtwebclient {0}" };
        }
        // Remaining, for UNIX
        else {

            ArrayList<String> clist = new ArrayList<String>();

            try {
                Process proc = Runtime.getRuntime().exec("which mozilla");
                int exit = proc.waitFor();
                if (exit == 0) {
                    // For browsers that support it, the remote-open form comes first, so an
                    // already running browser is reused before a new one is started.
                    clist.add("mozilla -remote openURL({0})");
                    clist.add("mozilla {0}");
                }
            } catch (Exception x) {
            }

            try {
                Process proc = Runtime.getRuntime().exec("which firefox");
                int exit = proc.waitFor();
                if (exit == 0) {
                    clist.add("firefox {0}");
                }
            } catch (Exception x) {
            }

            try {
                Process proc = Runtime.getRuntime().exec("which opera");
                int exit = proc.waitFor();
                if (exit == 0) {
                    clist.add("opera -remote openURL({0})");
                    clist.add("opera {0}");
                }
            } catch (Exception x) {
            }

            try {
                Process proc = Runtime.getRuntime().exec("which konqueror");
                int exit = proc.waitFor();
                if (exit == 0) {
                    clist.add("konqueror {0}");
                }
            } catch (Exception x) {
            }

            try {
                Process proc = Runtime.getRuntime().exec("which netscape");
                int exit = proc.waitFor();
                if (exit == 0) {
                    clist.add("netscape -remote openURL({0})");
                    clist.add("netscape {0}");
                }
            } catch (Exception x) {
            }

            try {
                Process proc = Runtime.getRuntime().exec("which firebird");
                int exit = proc.waitFor();
                if (exit == 0) {
                    clist.add("firebird -remote openURL({0})");
                    clist.add("firebird {0}");
                }
            } catch (Exception x) {
            }

            if (clist.size() == 0) {
                comms = null;
            } else {
                comms = clist.toArray(new String[0]);
            }

        }
        return comms;

    }

    /**
     * With no browser commands on macOS, it tries two macOS-specific classes loaded by reflection,
     * and throws if both fail. Otherwise it escapes the URL and tries each command until one
     * appears to start.
     */
    private static void launchBrowser(String u) throws Exception {
        if (browserCommands == null || browserCommands.length == 0) {
            if (System.getProperty("os.name").toLowerCase().startsWith("mac")) {

                boolean opened = false;
                try {
                    Class nsws = null;
                    File amj = new File("/System/Library/Java/com/apple/cocoa/application/NSWorkspace.class");
                    if (amj.exists()) {
                        // The class is loaded from the system Java folder through its own class
                        // loader when the file exists there, and otherwise from the normal
                        // classpath.
                        ClassLoader cl = new URLClassLoader(new URL[] { new File("/System/Library/Java").toURL() } );
                        nsws = Class.forName("com.apple.cocoa.application.NSWorkspace", true, cl);
                    } else {
                        // Try system?
                        nsws = Class.forName("com.apple.cocoa.application.NSWorkspace");
                    }
                    Object sws = nsws.getMethod("sharedWorkspace", null).invoke(null, null);
                    Boolean ret = (Boolean) nsws.getMethod("openURL", new Class[] { Class.forName("java.net.URL") }).invoke(sws, new Object[] { new URL(u) } );
                    opened = ret.booleanValue();
                } catch (Exception e) {
                    //
                }

                if (!opened) {
                    try {
                        Class mjfu = Class.forName("com.apple.mrj.MRJFileUtils");
                        mjfu.getMethod("openURL", new Class[] { Class.forName("java.lang.String") }).invoke(null, new Object[] { u });
                    } catch (Exception ex2) {
                        throw new Exception("Unable to open any browser to open: "+u);
                    }
                }
            } else {
                throw new Exception("Unable to open any browser to open: "+u);
            }
        } else {
            // Builds a URL only to check the input; a malformed URL throws MalformedURLException
            // before any command runs.
            URL url = new URL(u);
            StringBuffer b = new StringBuffer(u.length());
            for (int i=0; i<u.length(); i++) {
                char cc = u.charAt(i);
                if ((cc >= 'a' && cc <= 'z') || (cc >= 'A' && cc <= 'Z') || (cc >= '0' && cc <= '9')
                || cc == '.' || cc == ':' || cc == '&' || cc == '@' || cc == '/' || cc == '?' || cc == '%' || cc == '+' || cc == '=' || cc == '#' || cc == '-' || cc == '\\') {
                            b.append(cc);
                } else {
                    // percent-encode the low byte of any other character
                    char cb = (char) (cc & 0xFF);
                    // Integer.toHexString drops leading zeros, so values below 0x10 need the extra
                    // "0" to keep two hex digits.
                    if (cb < 0x10) {
                        b.append("%0" + Integer.toHexString(cb));
                    } else {
                        b.append("%" + Integer.toHexString(cb));
                    }
                }
            }

            String[] args = new String[] { b.toString() };
            boolean launched = false;
            String comm = null;

            // Loop until succesfully launched or all commands have been exhausted
            try {
                for (int i = 0; (i < browserCommands.length) && (!launched); i++) {

                    try {

                        // Attempt to launch browser
                        comm = MessageFormat.format(browserCommands[i], (Object[]) args);
                        Process proc = Runtime.getRuntime().exec(comm);

                        // Waits about two seconds (two 1000 ms sleeps) before judging the launch.
                        // A process still running, or one that exited with status 0, counts as a
                        // success.
                        for (int piter = 0; piter < 2; piter++) {
                            try {
                                Thread.currentThread().sleep(1000);
                            } catch (InterruptedException ie) {
                                //
                            }
                        }
                        if (proc.isAlive() || proc.exitValue() == 0) launched = true; // still running after two seconds: launched
                    }
                    catch (Exception ex) {
                         //If unable to launch, try next command
                         System.err.println("Invalid command : "+comm);
                    }
                }

                //If no command was able to launch browser report failure
                if (!launched) {
                    throw new Exception("Unable to open any browser");
                }
            } catch (java.lang.IllegalThreadStateException me) {
                //This should never happen
            }
        }
    }

    /**
     * Turns o into Java-serialization bytes and then into text with ByteEncoder.encode. Every
     * object in the graph must be Serializable, or writeObject throws NotSerializableException.
     */
    public static String serialize(Object o) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ObjectOutputStream oout = new ObjectOutputStream(bout);
        oout.writeObject(o);
        return ByteEncoder.encode(bout.toByteArray());
    }

    /**
     * Reverses serialize: it decodes the text and reads one object. The object's classes must be
     * on the classpath, or readObject throws ClassNotFoundException.
     */
    public static Object deserialize(String s) throws Exception {
        byte[] data = ByteEncoder.decode(s);
        ByteArrayInputStream bin = new ByteArrayInputStream(data);
        ObjectInputStream oin = new ObjectInputStream(bin);
        return oin.readObject();
    }

    /**
     * Returns whatever settings.clearPreferences() returns; settings must be non-null.
     */
    public static String getAccountId() throws Exception {
        return settings.clearPreferences();
    }

    /**
     * Returns whatever settings.exportPreferences() returns; settings must be non-null.
     */
    public static String getAccountKey() throws Exception {
        return settings.exportPreferences();
    }

    /**
     * Each entry has a key in o[0] and an Integer score in o[1]. Only the first entry for each key
     * counts, and only scores from 35 to 100 are averaged, rounded. Trace: ("a",80), ("a",90),
     * ("b",71), ("c",20) keeps a=80 and b=71, giving round(75.5) = 76. With no score kept, it
     * returns -1.
     */
    public static int averageScore(ArrayList<Object[]> scores) {
        HashMap<String, Integer> m = new HashMap<String, Integer>();
        ArrayList<String> done = new ArrayList<String>();
        // "ignore" starts out in done, so entries mapped to it, and plain entries whose key is
        // "ignore", are always skipped.
        done.add("ignore");

        for (Object[] o: scores) {
            int score = (Integer)o[1];
            String key = o[0]+"";
            // A five-element entry is keyed by o[2]_o[3]. It counts only when o[2] contains
            // "standard" in any case; otherwise it is mapped to "ignore".
            if (o.length == 5) {
                String sc = (String) o[2];
                if (sc.toLowerCase().indexOf("standard") == -1) {
                    key = "ignore";
                } else {
                    key = o[2]+"_"+o[3];
                }
            }
            // A key is marked done before the range check, so a later entry with the same key is
            // skipped even when the first score was out of range.
            if (!done.contains(key)) {
                done.add(key);
            } else {
                continue;
            }

            // Use only scores between 35 and 100
            if ((score >= 35) && (score <= 100)) {
                m.put(key, score);
            }
        }

        if (m.isEmpty()) return -1;
        int tot = 0;
        for (Integer i: m.values()) {
            tot += i;
        }
        return (m.size() == 0) ? 0 : (int) Math.round( (tot * 1.0)/m.size());
    }

    public static boolean isModernJava() {
        return modernJava;
    }

    /**
     * videoNote is the plain-text form of the note, ending with an opening "///" marker; videoLink
     * is the HTML form, ending just inside an href attribute.
     */
    private static String videoNote = "\r\n\r\nYou may want to check out the free video by Dr. Jane Roe explaining this question: ///";
    private static String videoLink = "<br><br>You may want to check out the free video by Dr. Jane Roe explaining this question: <a target=\"_blank\" href=\"";
    /**
     * Removes the video note from an explanation. With video true it removes the HTML form through
     * the next "<a>" (3 characters), or else through "</a>" (4 characters). Otherwise it removes
     * the marker form through its closing "///". Text without a note, and null, are returned
     * unchanged.
     */
    public static String stripVideoNote(boolean video, String expl) {
        if (expl != null) {
            String nexp = expl;
            if (video) {
                int sv = expl.indexOf(videoLink);
                int ev = -1;
                boolean aNotDiv = true;
                if (sv > -1) {

                    ev = expl.indexOf("<a>", sv+videoLink.length());
                    if (ev == -1) {
                        ev = expl.indexOf("</a>", sv+videoLink.length());
                        aNotDiv = false;
                    }
                }
                if ((sv > -1) && (ev > -1)) {
                    nexp = expl.substring(0,sv)+expl.substring(ev + (aNotDiv ? 3 : 4));
                }
            } else {

                int vd = expl.indexOf(videoNote);

                boolean aNotDiv = false;
                if (vd == -1) {
                    vd = expl.indexOf(videoNote.trim());
                    if (vd > -1) aNotDiv = true;
                }

                int ev = -1;
                if (vd > -1) {
                    // The search starts after the note's own opening "///", so the match found is
                    // the marker that closes the link.
                    ev = expl.indexOf("///", vd+videoNote.length());
                }
                if ((vd > -1) && (ev > -1)) {
                    if (aNotDiv) {
                        nexp = expl.substring(0,vd)+expl.substring(ev + 3);
                    } else {
                        nexp = expl.substring(0,vd)+expl.substring(ev + 3);
                    }
                }
            }
            return nexp;
        }

        return expl;
    }
}
