/*
 * Windows-style tabbed pane look that puts a small "X" close button at the right end of each tab.
 * Tab insets are widened to leave room for it. The custom layout manager creates a button per tab
 * on demand, places it after the normal tab layout, and takes leftover buttons off the pane.
 * Pressing a button runs its CloseAction, which first informs the pane's close listener when the
 * pane is a TabCloseHandler, and removes the tab unless that listener throws. Hovering turns the
 * button text black, and leaving greys it again.
 */
package app.scoreboard.ui;

import com.sun.java.swing.plaf.windows.WindowsTabbedPaneUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.plaf.UIResource;

public class CloseableTabbedPaneUI2  extends WindowsTabbedPaneUI {

    /**
     * Swaps in the layout that also positions the close buttons on every layout pass.
     */
    @Override
    protected LayoutManager createLayoutManager() {
        return new CloseButtonLayout();
    }

    @Override
    protected Insets getTabInsets(int tab_placement, int tabIndex) {
        // Works on a clone so the added space does not change the Insets object the superclass
        // returned. The extra 40 on the right holds the 15-pixel button.
        Insets i = (Insets) super.getTabInsets(tab_placement, tabIndex).clone();
        i.right += 40;
        i.top += 4;
        i.bottom += 4;
        return i;
    }


    class CloseButtonLayout extends TabbedPaneLayout implements MouseListener, FocusListener {

        public CloseButtonLayout() {
            super();
        }


        /**
         * Button i serves tab i. The list only grows, and buttons past the tab count are removed
         * from the pane but kept for later tabs.
         */
        ArrayList<CloseButton> closeButtons = new ArrayList<CloseButton>();

        @Override
        public void layoutContainer(Container parent) {
            super.layoutContainer(parent);
            while (tabPane.getTabCount() > closeButtons.size()) {
                // Each new button is bound to the index it is created for.
                CloseButton button = new CloseButton(closeButtons.size());
                closeButtons.add(button);
            }

            // Move the buttons into their respective positions
            Rectangle bounds = new Rectangle();
            int i = 0;
            for (i = 0; i < tabPane.getTabCount(); i++) {
                bounds = getTabBounds(i, bounds);
                JButton button = closeButtons.get(i);
                // For a tab at x=100 with width 80, the button sits at x=160, 5 pixels below the
                // tab top, and ends 5 pixels before the tab's right edge.
                button.setLocation(bounds.x + bounds.width - 20, bounds.y + 5);
                button.setSize(15, 15);
                tabPane.add(button);
            }
            // Remove buttons left over from tabs that no longer exist
            while (i < closeButtons.size()) {
                tabPane.remove(closeButtons.get(i));
                i++;
            }
        }

        public void focusLost(FocusEvent arg0) { }
        public void focusGained(FocusEvent arg0) { }

        public void mouseClicked(MouseEvent arg0) {
        }

        public void mouseEntered(MouseEvent arg0) {
            Component c = (Component) arg0.getSource();
            c.setForeground(new Color(0, 0, 0));
        }

        public void mouseExited(MouseEvent arg0) {
            Component c = (Component) arg0.getSource();
            c.setForeground(new Color(150, 150, 150));
        }

        public void mousePressed(MouseEvent arg0) { }

        public void mouseReleased(MouseEvent arg0) {}

        class CloseAction extends AbstractAction {

            /**
             * Fixed at creation, so button i always closes whatever tab is at index i when it is
             * clicked.
             */
            int tabIndex;

            public CloseAction(int idx) {
                super("X");
                this.tabIndex = idx;
            }

            public void actionPerformed(ActionEvent evt) {
                // A close listener can veto the closing by throwing an exception
                boolean exception_occurred = false;
                // Only a pane that implements TabCloseHandler and has a listener set is asked
                // first; otherwise the tab is removed directly.
                if(tabPane instanceof TabCloseHandler) {
                    TabCloseHandler t = (TabCloseHandler) tabPane;
                    if(t.getCloseListener() != null) {
                        try {
                            t.getCloseListener().tabClosing(
                                    tabIndex,
                                    tabPane.getComponentAt(tabIndex));
                        } catch(Exception e) {
                            exception_occurred = true;
                        }
                    }
                }
                if(! exception_occurred) {
                    tabPane.remove(tabIndex);
                }
            }
        }

        /**
         * Implementing UIResource makes JTabbedPane.add treat the button as a plain child
         * component rather than opening a new tab for it.
         */
        class CloseButton extends JButton implements UIResource {

            int tabIndex = -1;

            public CloseButton(int idx) {
                super(new CloseAction(idx));
                this.tabIndex = idx;
                setBorder(null);
                setToolTipText("Close");
                setForeground(new Color(150, 150, 150));
                setMargin(new Insets(0,0,0,0));
                addMouseListener(CloseButtonLayout.this);
                // Not focusable, so a click does not take focus from the tab's content.
                this.setFocusable(false);
                this.setBorderPainted(false);
                this.setRolloverEnabled(false);
            }

        }

    }

}
