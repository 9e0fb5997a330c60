/*
 * Extends the Metal tabbed pane look so each tab carries a small "X" button that removes the tab.
 * createLayoutManager swaps in TabCloseLayout, which after the normal tab layout keeps one close
 * button per tab and places it inside the tab's right edge, while getTabInsets widens each tab so
 * the button has room. A button's action first calls the tab listener when the pane is a
 * TabCloseHandler that has one, and removes the tab unless that call throws. The layout also
 * listens to each button's mouse events to darken the cross while the pointer is over it.
 */
package app.scoreboard.ui;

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
import javax.swing.plaf.metal.MetalTabbedPaneUI;

/**
 * A {@link javax.swing.plaf.TabbedPaneUI} that allows tabs to be closed.
 * There is a cross in each tab
 * that the user can click to close the tab.
 */
public class CloseableTabbedPaneUI extends MetalTabbedPaneUI 
{
    /**
     * Creates a new {@link TabCloseLayout}.
     * @see MetalTabbedPaneUI#createLayoutManager()
     */
    @Override
    protected LayoutManager createLayoutManager() 
    {
        return new TabCloseLayout();
    }

    /**
     * Widens the tab to make room for the close button.
     * @see MetalTabbedPaneUI#getTabInsets(int, int)
     */
    @Override
    protected Insets getTabInsets(int tabPlacement, int tabIndex) 
    {
        // Copied so the Insets object returned by the superclass is left unchanged; 40 extra
        // pixels on the right hold the 15-pixel button, and 4 more above and below make the tab
        // taller.
        Insets ins =(Insets)super.getTabInsets(tabPlacement, tabIndex).clone();
        ins.right += 40; ins.top+=4; ins.bottom+=4;
		return ins;
    }

    class TabCloseLayout extends MetalTabbedPaneUI.TabbedPaneLayout
                    implements MouseListener, FocusListener 
    {

        ArrayList<CloseButton> closeButtons = new ArrayList<CloseButton>();

        @Override
        public void layoutContainer(Container parent) 
        {
            super.layoutContainer(parent);
            // Buttons are created on demand with their list position as index, so button i closes
            // tab position i.
            while(tabPane.getTabCount() > closeButtons.size()) 
            {
                closeButtons.add(new CloseButton(closeButtons.size()));
            }
            Rectangle rect = new Rectangle();
            int i;
            for (i = 0; i < tabPane.getTabCount(); i++) 
            {
                rect = getTabBounds(i, rect);
                
                JButton btn = closeButtons.get(i);
                // 20 pixels in from the tab's right edge and 5 down: a tab at x 100 and 80 wide
                // gets its button at x 160, ending 5 pixels short of the edge at 180.
                btn.setLocation(rect.x + rect.width - 20, rect.y + 5);
                btn.setSize(15, 15);
                // A UIResource component added to a JTabbedPane becomes a plain child rather than
                // a new tab, which is why CloseButton implements UIResource.
                tabPane.add(btn);
            }
            // Buttons beyond the current tab count are taken off the pane but kept in the list for
            // reuse when tabs are added again.
            for (; i < closeButtons.size(); i++) 
            {
                tabPane.remove(closeButtons.get(i));
            }
        }
     
        @Override
        public void focusLost(FocusEvent e) 
        {
            
        }

        @Override
        public void focusGained(FocusEvent e) 
        {
            
        }

        @Override
        public void mousePressed(MouseEvent e) 
        {
            
        }

        @Override
        public void mouseReleased(MouseEvent e) 
        {
            
        }

        @Override
        public void mouseClicked(MouseEvent e) 
        {
            
        }

        /**
         * Black while the pointer is over the cross; mouseExited restores the grey set in the
         * CloseButton constructor.
         */
        @Override
        public void mouseEntered(MouseEvent e) 
        {
            ((Component) e.getSource()).setForeground(new Color(0, 0, 0));
        }

        @Override
        public void mouseExited(MouseEvent e) 
        {
            ((Component) e.getSource()).setForeground(new Color(150, 150, 150));
        }
        
        /**
         * The button that closes the tab. It is a {@link JButton} laid over
         * the tab by the layout; each tab index has its own button.
         */
        class CloseButton extends JButton implements UIResource 
        {
            int index = -1;

            public CloseButton(int index) 
            {
                super(new CloseAction(index));
                this.index = index;
                setBorder(null);
                setToolTipText("Close");
                setForeground(new Color(150, 150, 150));
                setMargin(new Insets(0, 0, 0, 0));
                addMouseListener(TabCloseLayout.this);
                // Not focusable, so clicking the cross leaves keyboard focus where it was.
                setFocusable(false);
                setBorderPainted(false);
                setRolloverEnabled(false);
            }
        }
        
        /**
         * Removes the tab unless the tab listener vetoes it by throwing.
         */
        class CloseAction extends AbstractAction 
        {
            int tabIndex;

            public CloseAction(int tabIndex) 
            {
                super("X");
                this.tabIndex = tabIndex;
            }

            
            @Override
            public void actionPerformed(ActionEvent e) 
            {
                boolean cancelled = false;
                if(tabPane instanceof TabCloseHandler) 
                {
                    TabCloseHandler handler = (TabCloseHandler)tabPane;
                    if(handler.getTabListener() != null) 
                    {
                        try 
                        {
                            handler.getTabListener().
                                tabClosing(tabIndex, tabPane.getComponentAt(tabIndex));
                        } 
                        catch(Exception ex) 
                        { cancelled = true; }
                    }
                }
                // Removes by index, which refers to whatever tab currently sits at position tabIndex.
                if(!cancelled) { tabPane.remove(tabIndex); }
            }
        }
    }
}
