/*
 * A JDialog whose constructors each pass the owner, title and modality straight to JDialog's
 * matching constructor, adding no behaviour.
 */
package app.scoreboard.ui;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JDialog;

public class BaseDialog extends JDialog {
	public BaseDialog(Frame owner, boolean modal) {
		super(owner, modal);
	}
	public BaseDialog(Dialog owner, boolean modal) {
		super(owner, modal);
	}
	public BaseDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
	}
	public BaseDialog(Dialog owner, String title, boolean modal) {
		super(owner, title, modal);
	}
}
