/*
 * Builds a two-column answer form from a collection of drag items, sorted by their type string.
 * Each TARGET item gets a label and a drop-down listing every MOVABLE item, and each TEXTFIELD
 * item gets a label and a text box. MOVABLE items have no row of their own, and other types are
 * dropped. The components map, keyed by item name, links each editor to its row: getAnswers reads
 * the editors into a name-to-answer map and setAnswers writes such a map back. Several text
 * answers share one box, separated by -X-.
 */
package app.scoreboard.ui;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;

import quiz.model.DragItem;

public class AnswerPanel2 extends JPanel {

    
    /**
     * HashSet iteration order is unspecified, so the order of rows and of drop-down entries is not
     * fixed, and items equal to each other collapse into one.
     */
    HashSet<DragItem> targets, movables, textFields;
    /**
     * Item name to its editor; two items with the same name both get rows, but only the later
     * editor stays in the map and is read back.
     */
    HashMap<String, JComponent> components;

    public AnswerPanel2(Collection items) {

        components = new HashMap<String, JComponent>();
        // Zero rows means the grid grows by one row per label and editor pair added.
        this.setLayout(new GridLayout(0,2,5,5));

        targets = new HashSet<DragItem>(5);
        movables = new HashSet<DragItem>(5);
        textFields = new HashSet<DragItem>(5);

        // A null collection gives an empty form. Type matching is exact and case-sensitive.
        if (items != null) {
            for (DragItem dragItem : (Collection<DragItem>) items) {
                if (dragItem.getType().equals("TARGET")) {
                    targets.add(dragItem);
                } else if (dragItem.getType().equals("MOVABLE")) {
                    movables.add(dragItem);
                } else if (dragItem.getType().equals("TEXTFIELD")) {
                    textFields.add(dragItem);
                }
            }
        }
        // This must run after every item is classified, because each drop-down is filled from the
        // movables set as it stands when it is built.
        buildFields();
    }


    private void buildFields() {

       
        // Targets are added before text fields, so all drop-down rows come above all text box
        // rows.
        for (DragItem  dragItem : targets) {
            JLabel label = new JLabel(dragItem.getName());
            this.add(label);
            JComboBox targetField = createComboBox();
            this.add(targetField);
            components.put(dragItem.getName(), targetField);
        
        }
        for (DragItem  dragItem : textFields) {
            JLabel label = new JLabel(dragItem.getName());
            this.add(label);
            JTextField tf = new JTextField();
            tf.setToolTipText("You may enter multiple correct options by separating them with -X-");
            this.add(tf);

            components.put(dragItem.getName(), tf);
        }

        
    }

    

    /**
     * The first movable added becomes the initial selection, as a combo box model does when
     * nothing is selected yet, so a target reads back that movable until changed. With no movables
     * the box stays empty and getAnswers omits that target.
     */
    private JComboBox createComboBox() {
        
        JComboBox combo = new JComboBox();
        combo.setRenderer(new ItemRenderer());

        for (DragItem item : movables) {
            combo.addItem(item);
        }

        return combo;
    }


    /**
     * Drop-downs give the chosen movable's name as a String and text boxes give a String[]:
     * "a-X-b" becomes {"a","b"}, and an empty box becomes a one-element array holding an empty
     * string.
     */
    public HashMap<String, Object> getAnswers() {
        HashMap<String, Object> answers = new HashMap<String, Object>();

        for (String name : components.keySet()) {
           
            JComponent component = components.get(name);
            if (component instanceof JComboBox) {
                JComboBox combo = (JComboBox)component;
                DragItem answer = (DragItem)combo.getSelectedItem();
                if (answer != null) {
                    answers.put(name, answer.getName());
                }
            } else if (component instanceof JTextField) {
                JTextField tf = (JTextField)component;
                answers.put(name, tf.getText().split("-X-"));
            }
        }

        return answers;
    }

    /**
     * Reverse of getAnswers: a String selects the movable of that name, and a String[] is joined
     * with -X-. A name with no matching movable leaves the selection as it was, and a key with no
     * drop-down or text box is skipped.
     */
    public void setAnswers(HashMap answers) {

        Set<String> keys = answers.keySet();
       
        for (String key : keys) {
            Object obj = answers.get(key);
           
            if (obj instanceof String) {
                
                String value = (String)obj;
                JComboBox combo = (JComboBox)components.get(key);
                if (combo == null) continue;
                int count = combo.getItemCount();
                // Linear scan by name; the first movable whose name matches is selected.
                for (int i = 0; i < count; i++) {
                    DragItem item = (DragItem)combo.getItemAt(i);
                    if (item.getName().equals(value)) {
                        ((JComboBox)components.get(key)).setSelectedIndex(i);
                        break;
                    }
                }
            } else if (obj instanceof String[]) {
                String[] parts = (String[])obj;
                // Example: {"a","b"} becomes "a-X-b". An empty array leaves the box empty.
                String s = "";
                if (parts.length > 0) {
                    s = parts[0];
                    for (int i = 1; i < parts.length; i++) {
                        s += "-X-" + parts[i];
                    }
                }
                
                
                JTextField tf = (JTextField)components.get(key);
                if (tf == null) continue;
                tf.setText(s);
            }
            
        }

    }


    /**
     * Draws each movable in the drop-down as its name, with a tooltip showing its value and
     * whether it is reusable. The same label is returned for every cell and is restyled on each
     * call.
     */
    class ItemRenderer extends JLabel implements ListCellRenderer  {

        private Font font;

        public ItemRenderer() {
            

            // Without opacity the background colours set per cell would not be painted.
            setOpaque(true);
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

            DragItem dragItem = (DragItem)value;

            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }

            // A null value, which the combo box can pass when nothing is selected, leaves the text
            // and tooltip unchanged.
            if (dragItem != null) {
                setText(dragItem.getName());
                setToolTipText(" " + dragItem.getValue() + " : " + (dragItem.isReusable() ? "Reusable" : "Non Reusable"));
            }

            return this;
        }

    }


    
}
