/*
 * Dual-list chooser: the left list holds the available items and the right list holds the chosen
 * ones in the user's order. Select and Remove move the highlighted items between the two list
 * models, Up and Down reorder the chosen list, and getSelectedItems reports it. setItems resets
 * both sides, and selectItems preselects entries by value. Button clicks are dispatched on the
 * action command, which must equal the captions Select, Remove, Up and Down.
 */
package app.scoreboard.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

public class SelectorPanel extends JPanel implements ActionListener{

    JList availableList;
    JList selectedList;
    JButton selectButton;
    JButton removeButton;

    JButton upButton;
    JButton downButton;

    JLabel availableLabel;
    JLabel selectedLabel;


    /**
     * A copy of the collection last given to setItems.
     */
    ArrayList<Object> items;

    DefaultListModel availableModel;
    DefaultListModel selectedModel;

    /**
     * A null collection throws from the list copy. setItems repeats that copy once the models
     * exist.
     */
    public SelectorPanel(Collection items) {

        this.items = new ArrayList<Object>(items);
        
        availableModel = new DefaultListModel();
        selectedModel = new DefaultListModel();
        
        availableList = SwingStyle.createList();
        availableList.setModel(availableModel);
    
        selectedList= SwingStyle.createList();
        selectedList.setModel(selectedModel);

        
        
        removeButton = SwingStyle.createLinkButton("Remove");
        selectButton = SwingStyle.createLinkButton("Select");
        upButton = SwingStyle.createLinkButton("Up");
        downButton = SwingStyle.createLinkButton("Down");

        availableLabel = SwingStyle.createLabel("Available Items");
        selectedLabel = SwingStyle.createLabel("Selected Items");

        removeButton.addActionListener(this);
        selectButton.addActionListener(this);
        upButton.addActionListener(this);
        downButton.addActionListener(this);

        layoutComponents();

        setItems(items);
    }

    /**
     * Also clears the chosen list, so earlier choices are lost. Every item starts as available, in
     * collection order.
     */
    public void setItems(Collection items) {
        this.items = new ArrayList<Object>(items);
        availableModel.removeAllElements();
        selectedModel.removeAllElements();
        
        for (Object object : this.items) {
            availableModel.addElement(object);
        }
    }

    /**
     * Each string is matched with equals against the available entries, and the first equal entry
     * is moved. Strings with no match are ignored, and matches are appended in the order given.
     */
    public void selectItems(String[] items) {
        for (String item : items) {
            boolean removed = availableModel.removeElement(item);
            if (removed) {
                selectedModel.addElement(item);
            }
        }
    }

    
    private void layoutComponents() {

        // Two equal columns: available on the left, chosen on the right.
        setLayout(new GridLayout(0,2));
        JPanel selectedPanel, availablePanel;
       
        selectedPanel = new JPanel();
        availablePanel = new JPanel();
        this.add(availablePanel);
        this.add(selectedPanel);
        selectedPanel.setLayout(new GridBagLayout());
        availablePanel.setLayout(new GridBagLayout());

        GridBagConstraints gbc = SwingStyle.gridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NONE);
        availablePanel.add(availableLabel, gbc);

        GridBagConstraints gbc1 = SwingStyle.gridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NONE);
        selectedPanel.add(selectedLabel, gbc1);

        // Each list spans three columns and takes all spare space. On the chosen side, Remove, Up
        // and Down sit in columns 0 to 2 beneath it.
        gbc =SwingStyle.gridBagConstraintsCopy(0, 1, 3, 1, 1, 1, GridBagConstraints.BOTH);
        availablePanel.add(SwingStyle.createScrollPane(availableList), gbc);

        gbc = SwingStyle.gridBagConstraintsCopy(0, 1, 3, 1, 1, 1, GridBagConstraints.BOTH);
        selectedPanel.add(SwingStyle.createScrollPane(selectedList), gbc);
        
        gbc = SwingStyle.gridBagConstraintsCopy(0, 2, 1, 1, 0, 0, GridBagConstraints.NONE);
        availablePanel.add(selectButton, gbc);

        
        gbc = SwingStyle.gridBagConstraintsCopy(0, 2, 1, 1, 0, 0, GridBagConstraints.NONE);
        gbc.insets = new Insets(1,1,1,1);
        selectedPanel.add(removeButton, gbc);

        gbc = SwingStyle.gridBagConstraintsCopy(1, 2, 1, 1, 0, 0, GridBagConstraints.NONE);
        gbc.insets = new Insets(1,1,1,1);
        selectedPanel.add(upButton, gbc);

        gbc = SwingStyle.gridBagConstraintsCopy(2, 2, 1, 1, 0, 0, GridBagConstraints.NONE);
        gbc.insets = new Insets(1,1,1,1);
        selectedPanel.add(downButton, gbc);


    }

    /**
     * A fixed-size snapshot in display order; later list changes do not affect it.
     */
    public List<Object> getSelectedItems() {
        return Arrays.asList(selectedModel.toArray());
    }

    public void actionPerformed(ActionEvent event) {
        String command = event.getActionCommand();

        if (command.equals("Select")) {
            // Moved items are appended to the end of the other list, so Remove does not restore an
            // item's original place. Example: available a, b, c with a and c highlighted leaves b,
            // and a and c are appended to the chosen list.
            Object[] selected = availableList.getSelectedValues();
            for (Object obj : selected) {
                availableModel.removeElement(obj);
            }
            for (Object obj : selected) {
                selectedModel.addElement(obj);
            }

        } else if (command.equals("Remove")) {
            Object[] selected = selectedList.getSelectedValues();
            for (Object obj : selected) {
                selectedModel.removeElement(obj);
            }
            for (Object obj : selected) {
                availableModel.addElement(obj);
            }

        } else if (command.equalsIgnoreCase("Up")) {
            // Uses the first highlighted index. Index 2 moves its item to 1, and the selection
            // follows the item, scrolling it into view.
            int index = selectedList.getSelectedIndex();
            if (index == 0 || index == -1 ) {
                return;
            }
            

            Object removed = selectedModel.getElementAt(index);
            selectedModel.removeElementAt(index);
            selectedModel.insertElementAt(removed, index-1);
            selectedList.setSelectedValue(removed, true);
        } else if (command.equalsIgnoreCase("Down")) {
            int index = selectedList.getSelectedIndex();
            // Nothing happens for the last row or when nothing is highlighted.
            if (index == selectedModel.getSize()-1 || index == -1 ) {
                return;
            }

            Object removed = selectedModel.getElementAt(index);
            selectedModel.removeElementAt(index);
            selectedModel.insertElementAt(removed, index+1);
            selectedList.setSelectedValue(removed, true);

        }
        

    }

    /**
     * Opens a demo frame that exits the program when closed, shows five strings in the chooser
     * through the dialog helper, and prints the chosen list after the helper returns.
     */
    public static void runDemo(String[] args) throws Exception{

        ArrayList list = new ArrayList();

        list.add("aaa");
        list.add("bbbb");
        list.add("vvvv");
        list.add("ccc");
        list.add("nnn");
        SelectorPanel panel = new SelectorPanel(list);
        JFrame frame = new JFrame();
        frame.setTitle("asdf asdf");
        frame.setSize(400,400);
        frame.setVisible(true);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        OkCancelDialog.showDialogWithHeader(frame, panel, "Selector", null, frame);

        System.out.println(panel.getSelectedItems());

    }
}
