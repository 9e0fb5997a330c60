package app.scoreboard.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import quiz.model.DndPart;
import quiz.model.DragItem;

/**
 * Shows the items of a drag-and-drop question at their x, y over the background image, if any.
 * A movable dragged onto a target is placed there and the target shows its value; a non-reusable
 * movable is hidden while it is placed, so it goes on one target only. Text fields are typed into
 * and labels only show their value.
 */
public class DndPanel extends JPanel {

    Image image;
    HashMap<String, JLabel> movables = new HashMap<String, JLabel>();
    HashMap<String, JLabel> targets = new HashMap<String, JLabel>();
    HashMap<String, JTextField> textFields = new HashMap<String, JTextField>();
    /**
     * The movable placed on each target, by target name.
     */
    HashMap<String, DragItem> placed = new HashMap<String, DragItem>();
    Point dragStart;

    public DndPanel(DndPart q) {
        // No background image for a part built this way.
        this(q.getWidth(), q.getHeight(), null, q.getItems());
    }

    public DndPanel(int width, int height, Image image, Collection items) {
        this.image = image;
        // No layout manager, so each item keeps the bounds set from its own x and y.
        setLayout(null);
        setSize(width, height);
        setPreferredSize(new Dimension(width, height));
        // One dragger serves every movable, so dragStart belongs to whichever movable was pressed
        // last.
        Dragger dragger = new Dragger();
        // Every element must be a DragItem, or this cast throws ClassCastException.
        for (DragItem item : (Collection<DragItem>) items) {
            JComponent comp;
            // Types match exactly. Any type other than TEXTFIELD, MOVABLE or TARGET becomes a
            // plain label in none of the maps.
            if (item.getType().equals("TEXTFIELD")) {
                JTextField tf = new JTextField(item.getValue());
                textFields.put(item.getName(), tf);
                comp = tf;
            } else {
                JLabel label = new JLabel(item.getValue());
                if (item.getType().equals("MOVABLE")) {
                    label.setOpaque(true);
                    label.setBorder(BorderFactory.createRaisedBevelBorder());
                    label.addMouseListener(dragger);
                    label.addMouseMotionListener(dragger);
                    movables.put(item.getName(), label);
                } else if (item.getType().equals("TARGET")) {
                    label.setBorder(BorderFactory.createLineBorder(Color.black));
                    targets.put(item.getName(), label);
                }
                comp = label;
            }
            // reset, place and the dragger get the item back from its component through this
            // property.
            comp.putClientProperty(DragItem.class, item);
            // A width or height of 0 takes the preferred one.
            Dimension pref = comp.getPreferredSize();
            // Example: width 0 with a preferred width of 60 gives 60; width 80 stays 80.
            comp.setBounds(item.getX(), item.getY(), item.getWidth() == 0 ? pref.width : item.getWidth(),
                    item.getHeight() == 0 ? pref.height : item.getHeight());
            add(comp);
        }
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (image != null) {
            // Drawn after the background fill and before the child items, so it sits under them.
            g.drawImage(image, 0, 0, this);
        }
    }

    /**
     * Each target with a movable on it gives the movable's name, and each text field its text.
     */
    public HashMap<String, Object> getAnswers() {
        HashMap<String, Object> answers = new HashMap<String, Object>();
        // Keys are target names and values are movable names. A text field with the same name as a
        // target overwrites it, since it is put later.
        for (String name : placed.keySet()) {
            answers.put(name, placed.get(name).getName());
        }
        for (String name : textFields.keySet()) {
            answers.put(name, textFields.get(name).getText());
        }
        return answers;
    }

    /**
     * Starts from a reset panel, then places each named movable on its target and fills each text
     * field. A String[] stands for its first element.
     */
    public void setAnswers(HashMap answers) {
        reset();
        for (Object name : answers.keySet()) {
            Object value = answers.get(name);
            // An empty array counts as null.
            if (value instanceof String[]) {
                String[] values = (String[]) value;
                value = values.length > 0 ? values[0] : null;
            }
            // Text fields are matched by name first. Otherwise the value must name a movable, and
            // the name must then be a target's, since place looks it up.
            if (textFields.containsKey(name)) {
                textFields.get(name).setText((String) value);
            } else if (movables.containsKey(value)) {
                place((String) name, (String) value);
            }
        }
    }

    /**
     * Takes every movable off the targets and shows all items as they started.
     */
    public void reset() {
        // Each target shows its own starting value again, not a movable's.
        placed.clear();
        for (JLabel label : targets.values()) {
            label.setText(((DragItem) label.getClientProperty(DragItem.class)).getValue());
        }
        for (JLabel label : movables.values()) {
            label.setVisible(true);
        }
        for (JTextField tf : textFields.values()) {
            tf.setText(((DragItem) tf.getClientProperty(DragItem.class)).getValue());
        }
    }

    /**
     * Puts the movable on the target, in place of the one there before. A non-reusable movable
     * that is already on a target is not placed again.
     */
    void place(String targetName, String movableName) {
        JLabel movable = movables.get(movableName);
        DragItem item = (DragItem) movable.getClientProperty(DragItem.class);
        // containsValue finds the movable on any target, so a non-reusable one stays where it is.
        if (!item.isReusable() && placed.containsValue(item)) {
            return;
        }
        // put returns the movable this target held before; that one is shown again so it can be
        // dragged elsewhere.
        DragItem old = placed.put(targetName, item);
        if (old != null) {
            movables.get(old.getName()).setVisible(true);
        }
        targets.get(targetName).setText(item.getValue());
        // A reusable movable stays visible so it can be dropped on more targets.
        movable.setVisible(item.isReusable());
    }

    /**
     * Moves a movable with the mouse. On release it goes back to its own place and is placed on
     * the target under the mouse, if there is one.
     */
    class Dragger extends MouseAdapter {
        public void mousePressed(MouseEvent e) {
            // Z order 0 paints the dragged label over the other items.
            setComponentZOrder(e.getComponent(), 0);
            // Kept in the label's own coordinates.
            dragStart = e.getPoint();
        }

        public void mouseDragged(MouseEvent e) {
            Component c = e.getComponent();
            // Example: pressed at (5, 5) and now at (12, 8) in the label's coordinates, so the
            // label moves by (7, 3).
            c.setLocation(c.getX() + e.getX() - dragStart.x, c.getY() + e.getY() - dragStart.y);
        }

        public void mouseReleased(MouseEvent e) {
            JComponent c = (JComponent) e.getComponent();
            DragItem item = (DragItem) c.getClientProperty(DragItem.class);
            // Converted before the label snaps back, since the point is relative to its current
            // place.
            Point p = SwingUtilities.convertPoint(c, e.getPoint(), DndPanel.this);
            // The label always returns to its item's x, y; only the target's text shows the drop.
            c.setLocation(item.getX(), item.getY());
            // If targets overlap, the first match in HashMap order wins, and that order is
            // unspecified.
            for (String name : targets.keySet()) {
                if (targets.get(name).getBounds().contains(p)) {
                    place(name, item.getName());
                    return;
                }
            }
        }
    }
}
