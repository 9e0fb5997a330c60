/*
 * Draws JTree rows whose nodes are TreeItem objects, taking each row's icon, disabled icon,
 * tooltip and enabled state from the item, and fixes the background to the SwingStyle colour.
 */
package app.quiz.ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import app.scoreboard.ui.SwingStyle;

public class TreeItemRenderer extends DefaultTreeCellRenderer {

    public Component getTreeCellRendererComponent(
            JTree tree,
            Object value,
            boolean sel,
            boolean expanded,
            boolean leaf,
            int row,
            boolean hasFocus) {
		// Obtain the Component returned by the DefaultTreeCellRenderer.
		super.getTreeCellRendererComponent(tree, value, sel,
				expanded, leaf, row, hasFocus);

		// Every node value must be a TreeItem, or this cast throws ClassCastException.
		TreeItem item = (TreeItem) value;
		setIcon( item.getNodeIcon() );
		setToolTipText( item.getTooltip() );
		setEnabled( item.isActive() );
		setDisabledIcon( item.getDisabledNodeIcon() );

		return this;
	}

    /**
     * Both overrides return the same fixed colour, so unselected rows never show the look-and-feel
     * default.
     */
    public Color getBackground() {
        return SwingStyle.backgroundColor;
    }

    public Color getBackgroundNonSelectionColor() {
        return SwingStyle.backgroundColor;
    }

}
