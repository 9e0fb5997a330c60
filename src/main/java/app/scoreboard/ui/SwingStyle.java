/*
 * Static styling and factory helpers shared by the user interface. Loading the class builds focus
 * traversal key sets, installs Verdana fonts into the UIManager defaults and reads four colours
 * from system properties, so every factory called afterwards sees those values. The create methods
 * build Swing components and apply textColor, and for most also backgroundColor, only when
 * non-null. createHtmlPane and createEditorPane also attach the shared LinkOpener, which opens
 * activated links through WebUtils. The image readers take class-path resources, and the nested
 * panes limit their width to that of their enclosing window.
 */
package app.scoreboard.ui;

import com.l2fprod.common.swing.JLinkButton;

import app.core.WebUtils;

import java.awt.AWTKeyStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.ImageObserver;
import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.plaf.FontUIResource;
import javax.swing.table.TableModel;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledDocument;
import javax.swing.tree.TreeModel;

public class SwingStyle {
    /**
     * Text colour for every link button, set whatever textColor holds.
     */
    public static Color linkColor = new Color(0, 102, 200);

    public static Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);
    public static Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);

    /**
     * A single Insets object shared by every GridBagConstraints built below, so changing its
     * fields would affect each constraint still holding it.
     */
    private static Insets insets = new Insets(2, 5, 2, 5);

    /**
     * Empty attribute set that TextContentPane uses when inserting text, so replaced content
     * carries no styling of its own.
     */
    static SimpleAttributeSet textAttributes = new SimpleAttributeSet();

    /**
     * One listener instance shared by every pane from createHtmlPane and createEditorPane.
     */
    public static LinkOpener linkListener = new LinkOpener();

    /**
     * Throwaway panel read only for its default focus traversal keys. Field initialisers run in
     * order, so it exists before defaultForwardKeys and the static block use it.
     */
    static JPanel probePanel = new JPanel();
    /**
     * The default keys plus an arrow key, filled by the static block and applied by
     * createTraversalPanel.
     */
    public static Set<AWTKeyStroke> forwardKeys;
    public static Set<AWTKeyStroke> backwardKeys;
    public static Set<AWTKeyStroke> defaultForwardKeys = probePanel.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
    public static Set<AWTKeyStroke> defaultBackwardKeys;


    /**
     * Every factory reads these when called; a null value leaves that colour to the look and feel.
     */
    public static volatile Color textColor, backgroundColor, explanationColor, correctOptionColor;
    /**
     * Holds normal font size / 10 as set by applyFonts.
     */
    public static double fontScale;

    static {
        // The default set is copied rather than added to, so the defaults seen by other components
        // stay unchanged while RIGHT also moves focus forward.
        KeyStroke forwardKey = KeyStroke.getKeyStroke("RIGHT");
        forwardKeys = new HashSet<AWTKeyStroke>(defaultForwardKeys);
        forwardKeys.add(forwardKey);

        defaultBackwardKeys = probePanel.getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS);
        KeyStroke backwardKey = KeyStroke.getKeyStroke("LEFT");
        backwardKeys = new HashSet<AWTKeyStroke>(defaultBackwardKeys);
        backwardKeys.add(backwardKey);

        // Sizes follow FontConfig.fontSizeOffset: with an offset of 2, headings are bold 12,
        // normal text 12 and the larger tree font 14, giving fontScale 1.2.
        SwingStyle.applyFonts(new FontUIResource("Verdana", Font.BOLD, 10 + FontConfig.fontSizeOffset),
                new FontUIResource("Verdana", Font.PLAIN, 10 + FontConfig.fontSizeOffset),
                new FontUIResource("Verdana", Font.PLAIN, 12 + FontConfig.fontSizeOffset));

        // Each block below then assigns either a parsed colour or its fallback, so none stays
        // null.
        textColor = null;
        backgroundColor = null;
        explanationColor = null;
        correctOptionColor = null;

        try {
            // Each property is parsed as a base-16 RGB number, so "FF0000" gives red. Text that
            // does not parse, such as "red" or a value past int range like "FF000000", falls to
            // the fixed colour in the catch. The Color constructor ignores bits above the low 24,
            // so "7F00FF00" gives opaque green.
            String hex = System.getProperty("textcolor", "000000");
            textColor = new Color(Integer.parseInt(hex, 16));
        }
        catch (Exception e) {
            textColor = Color.BLACK;
        }

        try {
            String hex = System.getProperty("bgcolor", "FFFFFF");
            backgroundColor = new Color(Integer.parseInt(hex, 16));
        }
        catch (Exception e) {
            backgroundColor = Color.WHITE;
        }

        try {
            String hex = System.getProperty("explcolor", "0000AE");
            explanationColor = new Color(Integer.parseInt(hex, 16));
        }
        catch (Exception e) {
            explanationColor = Color.BLUE;
        }

        try {
            String hex = System.getProperty("correctoptionbg", "00FE00");
            correctOptionColor = new Color(Integer.parseInt(hex, 16));
        }
        catch (Exception e) {
            correctOptionColor = Color.GREEN;
        }

        // Logs the chosen colours to standard output when the class loads.
        System.out.println("BG Color set to " + backgroundColor);
        System.out.println("Text Color set to " + textColor);
        System.out.println("Explanation Text Color set to " + explanationColor);
        System.out.println("Correct Option BG Color set to " + correctOptionColor);
    }

    /**
     * Binds the scroll keys for comb while its window has the focus, so
     * that keyboard scrolling also works when comb is not focusable.
     */
    public static void addScrollKeys(JComponent comb) {
        // Each key maps to an action name that comb's ActionMap must contain; a name with no
        // action there leaves that key without effect.
        InputMap inputMap = comb.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        inputMap.put(KeyStroke.getKeyStroke("DOWN"), "positiveUnitIncrement");
        inputMap.put(KeyStroke.getKeyStroke("UP"), "negativeUnitIncrement");
        inputMap.put(KeyStroke.getKeyStroke("PAGE_DOWN"), "positiveBlockIncrement");
        inputMap.put(KeyStroke.getKeyStroke("PAGE_UP"), "negativeBlockIncrement");
        inputMap.put(KeyStroke.getKeyStroke("END"), "maxScroll");
        inputMap.put(KeyStroke.getKeyStroke("HOME"), "minScroll");
    }

    /**
     * Returns the resource's URL as text; for a missing resource getResource returns null and
     * toString throws NullPointerException.
     */
    public static String getResourceUrl(String resourcePath) {
        URL url = SwingStyle.class.getResource(resourcePath);
        return url.toString();
    }

    /**
     * Sizes the buffer from available(), which the code takes as the whole resource length, and
     * reads until the buffer is full. A missing resource or any failure is swallowed and yields
     * null. createImage loads asynchronously, so the Image may not be complete yet;
     * loadImageAndWait blocks instead.
     */
    public static Image loadImage(String resourceName) {
        byte[] buff = null;
        Image img = null;
        // The stream is closed on success and on error.
        try (InputStream is = SwingStyle.class.getResourceAsStream(resourceName)) {
            buff = new byte[is.available()];
            int offset = 0;
            while (offset < buff.length) {
                int num = is.read(buff, offset, buff.length - offset);
                // A negative count means the stream ended early; throwing jumps to the catch, so
                // null is returned.
                if (num >= 0)
                    offset = offset + num;
                else
                    throw new Exception();
            }
            img = Toolkit.getDefaultToolkit().createImage(buff);
        }
        catch (Exception e) {
        }
        return img;
    }

    public static Image loadImageAndWait(String resourceName) {
        try (InputStream is = SwingStyle.class.getResourceAsStream(resourceName)) {
            // A stream may deliver the resource in several chunks, so it is read to its end.
            byte[] buff = is.readAllBytes();
            Image img = Toolkit.getDefaultToolkit().createImage(buff);
            // Starts loading at the image's own size (-1, -1), then polls every 100 ms until
            // ALLBITS reports the full image, blocking the calling thread until then.
            Toolkit.getDefaultToolkit().prepareImage(img, -1, -1, null);

            while ((Toolkit.getDefaultToolkit().checkImage(img, -1, -1, null) & ImageObserver.ALLBITS) == 0) {
                try {
                    Thread.sleep(100);
                }
                catch (Exception e) {
                }
            }
            return img;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * The ImageIcon constructor loads the bytes before returning. Any failure, including a missing
     * resource, prints the stack trace and returns null.
     */
    public static ImageIcon readImageIcon(String resourceName) {
        try (InputStream is = SwingStyle.class.getResourceAsStream(resourceName)) {
            // A stream may deliver the resource in several chunks, so it is read to its end.
            byte[] buff = is.readAllBytes();
            return new ImageIcon(buff);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static ImageIcon loadImageIcon(String resourceName) {
        return loadImageIconChecked(resourceName, 0);
    }

    /**
     * Names ending in ico in any case, such as Logo.ICO, are rejected with a RuntimeException;
     * every other name goes to readImageIcon.
     */
    public static ImageIcon loadImageIconChecked(String resourceName, int dim) {
        if (resourceName.toLowerCase().endsWith("ico")) {
            throw new RuntimeException("Not Implemented. Please contact support@vendor.example");
        }
        else
            return readImageIcon(resourceName);
    }

    /**
     * Sets grid position, span, weights and fill, and attaches the shared insets; the other fields
     * keep the GridBagConstraints defaults, such as a CENTER anchor.
     */
    public static GridBagConstraints gridBagConstraints(int x,
                                                        int y,
                                                        int width,
                                                        int height,
                                                        double weightx,
                                                        double weighty,
                                                        int fill) {
        GridBagConstraints ret = new GridBagConstraints();
        ret.gridx = x;
        ret.gridy = y;
        ret.gridwidth = width;
        ret.gridheight = height;
        ret.fill = fill;
        ret.weightx = weightx;
        ret.weighty = weighty;
        ret.insets = insets;
        return ret;
    }

    /**
     * Builds the same constraints as gridBagConstraints, including the same shared insets object.
     */
    public static GridBagConstraints gridBagConstraintsCopy(int x,
                                                            int y,
                                                            int width,
                                                            int height,
                                                            double weightx,
                                                            double weighty,
                                                            int fill) {
        GridBagConstraints ret = new GridBagConstraints();
        ret.gridx = x;
        ret.gridy = y;
        ret.gridwidth = width;
        ret.gridheight = height;
        ret.fill = fill;
        ret.weightx = weightx;
        ret.weighty = weighty;
        ret.insets = insets;
        return ret;
    }

    public static JLabel createLabel(String text) {
        JLabel lab = new JLabel(text);
        if (textColor != null)
            lab.setForeground(textColor);
        if (backgroundColor != null)
            lab.setBackground(backgroundColor);
        return lab;
    }

    public static JList createList() {
        JList lst = new JList();
        if (textColor != null)
            lst.setForeground(textColor);
        if (backgroundColor != null)
            lst.setBackground(backgroundColor);
        return lst;
    }

    /**
     * Made opaque with no background set here, so the look and feel background is painted behind
     * the box.
     */
    public static JCheckBox createCheckBox(String text) {
        JCheckBox cb = new JCheckBox(text);
        cb.setOpaque(true);
        if (textColor != null)
            cb.setForeground(textColor);
        return cb;
    }

    public static JRadioButton createRadioButton(String text) {
        JRadioButton radio = new JRadioButton(text);
        radio.setOpaque(true);
        if (textColor != null)
            radio.setForeground(textColor);
        return radio;
    }

    public static JRadioButton createRadioButtonEmpty() {
        JRadioButton radio = new JRadioButton();
        radio.setOpaque(true);
        if (textColor != null)
            radio.setForeground(textColor);
        return radio;
    }

    public static JTabbedPane createTabbedPane() {
        JTabbedPane jtp = new JTabbedPane();
        if (textColor != null)
            jtp.setForeground(textColor);
        if (backgroundColor != null)
            jtp.setBackground(backgroundColor);
        return jtp;
    }

    /**
     * Builds a StyledTree rather than a plain JTree.
     */
    public static JTree createTree(TreeModel model) {
        JTree tree = new StyledTree(model);
        if (textColor != null)
            tree.setForeground(textColor);
        if (backgroundColor != null)
            tree.setBackground(backgroundColor);
        return tree;
    }

    /**
     * A null comp yields an empty scroll pane whose view can be set later.
     */
    public static JScrollPane createScrollPane(JComponent comp) {
        JScrollPane ret = null;
        if (comp == null)
            ret = new JScrollPane();
        else
            ret = new JScrollPane(comp);
        if (textColor != null)
            ret.setForeground(textColor);
        if (backgroundColor != null)
            ret.setBackground(backgroundColor);
        return ret;
    }

    public static JTextField createTextField() {
        JTextField tf = new JTextField();
        if (textColor != null)
            tf.setForeground(textColor);
        if (backgroundColor != null)
            tf.setBackground(backgroundColor);
        return tf;
    }

    public static JTextArea createTextArea() {
        JTextArea ta = new JTextArea();
        // Long lines wrap at word boundaries instead of extending sideways.
        ta.setLineWrap(true);
        ta.setWrapStyleWord(true);
        if (textColor != null)
            ta.setForeground(textColor);
        if (backgroundColor != null)
            ta.setBackground(backgroundColor);
        return ta;
    }

    public static CountField createCountField() {
        return createCountField(-1);
    }

    /**
     * -1 selects the no-argument constructor; any other value, including 0, is passed to
     * CountField(int).
     */
    public static CountField createCountField(int len) {
        CountField sf = null;
        if (len == -1)
            sf = new CountField();
        else
            sf = new CountField(len);
        if (textColor != null)
            sf.setForeground(textColor);
        if (backgroundColor != null)
            sf.setBackground(backgroundColor);
        return sf;
    }

    /**
     * linkColor is always used for the text, and textColor is never applied.
     */
    public static JButton createLinkButton(String text) {
        JButton btn = new JLinkButton(text);
        btn.setForeground(linkColor);
        if (backgroundColor != null)
            btn.setBackground(backgroundColor);
        return btn;
    }

    /**
     * If the image cannot be read, readImageIcon returns null and the button has no icon.
     */
    public static JButton createIconButton(String imgfile) {
        JButton btn = new JLinkButton();
        btn.setIcon(SwingStyle.readImageIcon(imgfile));
        return btn;
    }

    /**
     * Sets the same properties as createLinkButton.
     */
    public static JButton createLinkButtonStyled(String text) {
        JButton btn = new JLinkButton(text);
        btn.setForeground(linkColor);
        if (backgroundColor != null)
            btn.setBackground(backgroundColor);
        return btn;
    }

    public static JComboBox createComboBox() {
        JComboBox cb = new JComboBox();
        if (textColor != null)
            cb.setForeground(textColor);
        if (backgroundColor != null)
            cb.setBackground(backgroundColor);
        return cb;
    }

    public static JComboBox createComboBox(Object[] model) {
        JComboBox cb = new JComboBox(model);
        if (textColor != null)
            cb.setForeground(textColor);
        if (backgroundColor != null)
            cb.setBackground(backgroundColor);
        return cb;
    }

    public static JEditorPane createHtmlPane() {
        JEditorPane pane = new JEditorPane() {
            // Returning false lets the pane grow taller than the viewport, so an enclosing scroll
            // pane scrolls it vertically.
            public boolean getScrollableTracksViewportHeight() {
                return false;
            }

            public boolean getScrollableTracksViewportWidth() {
                // This ensures that text in editor panes wraps without having to add
                // line breaks in the underlying HTML.
                return true;
            }
        };

        pane.addHyperlinkListener(linkListener);
        // With this property, text the HTML leaves unstyled uses the pane's own font and
        // foreground.
        pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        if (textColor != null)
            pane.setForeground(textColor);
        if (backgroundColor != null)
            pane.setBackground(backgroundColor);
        return pane;
    }

    public static JEditorPane createEditorPane() {
        JEditorPane pane = new JEditorPane();
        pane.addHyperlinkListener(linkListener);
        pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        // Tells the HTML reader to ignore charset declarations in loaded content rather than
        // signal a charset change.
        pane.getDocument().putProperty("IgnoreCharsetDirective", Boolean.TRUE);
        if (textColor != null)
            pane.setForeground(textColor);
        return pane;
    }

    public static JTextPane createTextPane() {
        // Returns a TextContentPane, so callers can cast it to use replaceContent.
        TextContentPane pane = new TextContentPane();
        if (textColor != null)
            pane.setForeground(textColor);
        if (backgroundColor != null)
            pane.setBackground(backgroundColor);
        return pane;
    }

    public static BaseTable createTable(TableModel model) {
        BaseTable ret = new BaseTable(model);
        if (textColor != null)
            ret.setForeground(textColor);
        if (backgroundColor != null)
            ret.setBackground(backgroundColor);
        return ret;
    }

    public static BaseTable createTable() {
        BaseTable ret = new BaseTable();
        if (textColor != null)
            ret.setForeground(textColor);
        if (backgroundColor != null)
            ret.setBackground(backgroundColor);
        return ret;
    }

    /**
     * Arrow keys move focus among the panel's children, as well as the default traversal keys.
     */
    public static JPanel createTraversalPanel() {
        JPanel pan = new JPanel();
        pan.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, forwardKeys);
        pan.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, backwardKeys);
        if (textColor != null)
            pan.setForeground(textColor);
        if (backgroundColor != null)
            pan.setBackground(backgroundColor);
        return pan;
    }

    /**
     * Writes the fonts into the UIManager defaults, which apply to components created afterwards;
     * existing components keep their fonts. Headings go to buttons, table headers and titled
     * borders, and normal to the other listed kinds.
     */
    public static void applyFonts(FontUIResource heading, FontUIResource normal, FontUIResource bigger) {
        UIDefaults defaults = UIManager.getDefaults();
        defaults.put("TextArea.font", normal);
        defaults.put("Label.font", normal);
        defaults.put("Button.font", heading);
        defaults.put("CheckBox.font", normal);
        defaults.put("ComboBox.font", normal);
        defaults.put("TextPane.font", normal);
        defaults.put("TextField.font", normal);
        defaults.put("RadioButton.font", normal);
        defaults.put("Table.font", normal);
        defaults.put("EditorPane.font", normal);
        defaults.put("TabbedPane.font", normal);
        defaults.put("TableHeader.font", heading);
        defaults.put("TitledBorder.font", heading);

        // If the look and feel tree font is at least as large as bigger, it keeps its family and
        // style and only takes bigger's size. A tree font of 13 with bigger at 12 becomes the same
        // family at 12; one of 11 is replaced by plain 12 in bigger's family.
        FontUIResource treefont = (FontUIResource) defaults.get("Tree.font");
        FontUIResource trfont;
        if (treefont.getSize() >= bigger.getSize())
            trfont = new FontUIResource(treefont.getName(), treefont.getStyle(), bigger.getSize());
        else
            trfont = new FontUIResource(bigger.getName(), Font.PLAIN, bigger.getSize());
        defaults.put("Tree.font", trfont);
        // Dividing by 10d keeps the fraction: a normal size of 11 gives 1.1.
        fontScale = normal.getSize() / 10d;
    }

    /**
     * Truncates toward zero: with fontScale 1.5, scaleFont(25) is 37 and scaleFont(7) is 10.
     */
    public static int scaleFont(int n) {
        return (int) (fontScale * n);
    }

    /**
     * Wraps x and y into the combined width and height of all screens.
     */
    public static Point clampToScreen(int x, int y, Component comp) {
        // Widths and heights of all screens are each summed, and a coordinate past its total has
        // the total subtracted until it fits. With two 1920 by 1080 screens the totals are 3840
        // and 2160, so x 5000 becomes 1160. Values equal to the total, or negative, stay as they
        // are. Any failure, such as a headless environment, returns the point unchanged.
        try {
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice[] devices = ge.getScreenDevices();
            int wid = 0;
            int ht = 0;
            for (int i = 0; i < devices.length; i++) {
                wid += devices[i].getDisplayMode().getWidth();
                ht += devices[i].getDisplayMode().getHeight();
            }

            int nx = x;
            int ny = y;

            while (nx > wid)
                nx = nx - wid;

            while (ny > ht)
                ny = ny - ht;
            return new Point(nx, ny);
        }
        catch (Exception e) {
        }
        return new Point(x, y);

    }

    /**
     * getRGB packs alpha into the top byte, so an opaque colour gives eight hex digits; dropping
     * the first two leaves RRGGBB, and linkColor gives #0066c8.
     */
    public static String toHexString(Color color) {
        return "#" + Integer.toHexString(color.getRGB()).substring(2);
    }

    /**
     * Handle an event that happened on a link
     */
    public static class LinkOpener implements HyperlinkListener {
        /**
         * Only ACTIVATED events, that is clicks, open anything; other event types are ignored.
         */
        public void hyperlinkUpdate(HyperlinkEvent linkEvent) {
            if (linkEvent.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                String url = "" + linkEvent.getURL();
                // Text with no scheme separator gets an https prefix before being handed to
                // WebUtils.openUrl.
                if (url.indexOf("://") == -1)
                    url = "https://" + url;
                WebUtils.openUrl(url);
            }
        }
    }

    public static class TextContentPane extends JTextPane {
        /**
         * Replaces the whole document with data, using the shared empty attributes; a failure is
         * swallowed and can leave the document empty.
         */
        public void replaceContent(boolean wrap, String data) {
            StyledDocument doc = this.getStyledDocument();
            try {
                doc.remove(0, doc.getLength());
                doc.insertString(0, data, textAttributes);
            }
            catch (Exception e) {
            }
        }
    }

    public static class ScreenBoundedEditorPane extends JEditorPane {
        public ScreenBoundedEditorPane() {
            super();

            if (textColor != null)
                this.setForeground(textColor);
            if (backgroundColor != null)
                this.setBackground(backgroundColor);
        }

        /**
         * On each call, caps the maximum width at the enclosing window's width, then returns the
         * normal preferred size, which is not itself capped.
         */
        public Dimension getPreferredSize() {
            Window jd = OkCancelDialog.getWindowAncestor(this);
            Dimension s = jd.getSize();
            this.setMaximumSize(new Dimension(s.width, Integer.MAX_VALUE));
            return super.getPreferredSize();
        }

    }

    public static class ScreenBoundedPanel extends JPanel {
        ScreenBoundedPanel() {
            super();

            if (textColor != null)
                this.setForeground(textColor);
            if (backgroundColor != null)
                this.setBackground(backgroundColor);
        }

        /**
         * Also caps the returned preferred width: a window 600 wide and a preferred width of 800
         * give 600.
         */
        public Dimension getPreferredSize() {
            Window jd = OkCancelDialog.getWindowAncestor(this);
            Dimension s = jd.getSize();
            this.setMaximumSize(new Dimension(s.width, Integer.MAX_VALUE));
            Dimension ret = super.getPreferredSize();

            if (ret.width > s.width)
                ret.width = s.width;

            return ret;
        }

        /**
         * Narrows the given Dimension in place, which also changes the caller's object, and logs
         * each narrowing.
         */
        public void setSize(Dimension nd) {
            Window jd = OkCancelDialog.getWindowAncestor(this);
            Dimension s = jd.getSize();
            if (nd.width > s.width) {
                nd.width = s.width;
                System.out.println("changing ejp width = " + nd.width);
            }
            super.setSize(nd);
        }

    }

}
