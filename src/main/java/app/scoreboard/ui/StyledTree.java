/*
 * A JTree built on the given model, adding no behaviour.
 */
package app.scoreboard.ui;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

public class StyledTree extends JTree {
	public StyledTree(TreeModel model) {
		super(model);
	}
}
