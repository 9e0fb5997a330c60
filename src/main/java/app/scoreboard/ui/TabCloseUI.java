/*
 * Gives every tab of a tabbed pane a small X button that closes it. Tab insets are widened to
 * leave room for the button. On each layout pass the layout manager makes sure there is one button
 * per tab, places each at the right end of its tab and detaches the spare ones. A button closes
 * whatever tab sits at its position: it first notifies the pane's close handler, when the pane
 * provides one, and then removes the tab.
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
import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class TabCloseUI extends BasicTabbedPaneUI {
	@Override
	protected LayoutManager createLayoutManager() {
		return new TabCloseLayout();
	}
	//Widen tabs to make room for the close button
	protected Insets getTabInsets(int tabPlacement, int tabIndex) {
		// The super insets are cloned before they are changed so the shared instance is left
		// untouched. The 40 extra pixels on the right hold the 15-pixel button placed 20 pixels in
		// from the tab edge.
		Insets forTab = super.getTabInsets(tabPlacement, tabIndex);
		Insets out = (Insets) forTab.clone();
		out.right += 40;
		out.top += 4;
		out.bottom += 4;
		return out;			
	}

	class TabCloseLayout extends TabbedPaneLayout implements MouseListener, FocusListener {
		/**
		 * Grows with the tab count but never shrinks; spare buttons are kept for reuse and only
		 * detached from the pane.
		 */
		ArrayList<TabCloseButton> closeButtons = new ArrayList<TabCloseButton>();
		public void layoutContainer(Container parent) {
			super.layoutContainer(parent);
			//Add buttons as necessary
			while (tabPane.getTabCount() > closeButtons.size()) { //expand
				closeButtons.add(new TabCloseButton(closeButtons.size()));
			}
			Rectangle tabRect = new Rectangle();
			int i = 0;
			for (i = 0; i < tabPane.getTabCount(); i ++) {
				tabRect = getTabBounds(i, tabRect);
				JButton button = closeButtons.get(i);
				// The button sits 20 px in from the tab's right edge and 5 px down, which leaves 5
				// px to the right of its 15 px width.
				button.setLocation(tabRect.x + tabRect.width - 20, tabRect.y + 5);
				button.setSize(15,15);
				// Re-adding on every pass is harmless because a component already in the pane is
				// removed first. Being a UIResource, the button joins the pane as a plain child,
				// not as a new tab.
				tabPane.add(button);			
			}
			// Here i equals the tab count, so every button past the last tab is taken off the
			// pane.
			while (i < closeButtons.size()) { //contract
				tabPane.remove(closeButtons.get(i));
				i ++;
			}
		}
		public void focusLost(FocusEvent e) {
		}

		public void focusGained(FocusEvent e) {
		}

		public void mousePressed(MouseEvent e) {
		}

		public void mouseReleased(MouseEvent e) {
		}
		public void mouseClicked(MouseEvent e) {
		}

		/**
		 * Darkens the X while the pointer is over it; mouseExited restores the grey set in the
		 * button constructor.
		 */
		public void mouseEntered(MouseEvent e) {
			((Component) e.getSource()).setForeground(new Color(0, 0, 0));		
		}

		@Override
		public void mouseExited(MouseEvent e) {
			((Component) e.getSource()).setForeground(new Color(150, 150, 150));		
		}

		class TabCloseButton extends JButton implements UIResource {
			int index = -1;
			/**
			 * The index is fixed at creation, so after tab 0 is closed, this same button closes
			 * the tab that moved into position 0.
			 */
			public TabCloseButton(int identifier) {
				super(new CloseTabAction(identifier));
				index = identifier;
				setBorder(null);
				setToolTipText("Close");
				setForeground(new Color(150, 150, 150));
				setMargin(new Insets(0, 0, 0, 0));
				addMouseListener(TabCloseLayout.this);
				// Not focusable, so a click leaves keyboard focus where it was.
				setFocusable(false);					
				setBorderPainted(false);
				setRolloverEnabled(false);
			}			
		}
		
		class CloseTabAction extends AbstractAction {
			int tabIndex;

			public CloseTabAction(int identifier) {
				super("X");
				this.tabIndex = identifier;
			}

			public void actionPerformed(ActionEvent e) {
				if (tabPane instanceof TabCloseHandler) {
					TabCloseHandler closeable = (TabCloseHandler) tabPane;
					if (closeable.getCloseHandler() != null) {
						// The handler runs before the removal so it can still read the component
						// at that index.
						closeable.getCloseHandler().onTabClose(tabIndex, tabPane.getComponentAt(tabIndex));
					}
				}
				tabPane.remove(tabIndex);
			}
		}
		
	}
}
