/*
 * Caps how many registered check boxes may be selected at once. Each added box reports its clicks
 * here, and a click that pushes the selected count past the limit is undone and throws from the
 * listener. The limit starts at 1.
 */
package app.scoreboard.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;

public class SelectionLimiter implements ActionListener {

    private int limit = 1;
    private ArrayList<JCheckBox> boxes = new ArrayList<JCheckBox>();

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void addBox(JCheckBox box){
        boxes.add(box);
        box.addActionListener(this);
    }


    public void actionPerformed(ActionEvent e) {
        AbstractButton button = (AbstractButton)e.getSource();
        boolean state = button.isSelected();
        int count = 0;
        for (Iterator iter = boxes.iterator(); iter.hasNext();) {
            AbstractButton box = (AbstractButton)iter.next();
            if (box.isSelected()) count++;
            
        }
        // The count already includes the clicked box. With limit 2 and two boxes checked, checking
        // a third gives a count of 3, so that box is unchecked again.
        if ((count > getLimit()) && state) {
            button.setSelected(false);
            throw new RuntimeException("Can't select anymore");
        }
    }

}
