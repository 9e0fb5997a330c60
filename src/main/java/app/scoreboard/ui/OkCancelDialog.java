/*
 * Asks the user to accept or reject a caller-built component in a modal dialog, with an optional
 * header label above it and OK and Cancel buttons below. Each static show method builds a fresh
 * instance, lets createDialog assemble and place the window, and then blocks in setVisible until
 * the dialog is disposed. The OK button sets the confirmed flag, while Cancel and the window's
 * close box clear it. The dialog's position is kept across calls in the shared preferences under
 * inputgetter_x and inputgetter_y: it is read when a dialog is placed and written by the show
 * methods after the dialog closes.
 */
package app.scoreboard.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import app.core.PlatformFocus;
import app.core.PreferenceStore;
import app.core.WebUtils;

// Modal OK/Cancel dialog that places an optional header and the content *above* the buttons.
public class OkCancelDialog implements ActionListener 
{
	/**
	 * Both buttons are fields so that createDialog can make OK the root pane's default button and
	 * actionPerformed can tell the two apart by identity.
	 */
	private JButton okButton = SwingStyle.createLinkButton("OK");
	private JButton cancelButton = SwingStyle.createLinkButton("Cancel");
	private JComponent content;
	/**
	 * The static show methods read this once the modal dialog closes; it stays false unless OK was
	 * pressed.
	 */
	private boolean confirmed = false;
	private JPanel buttonPanel;
	/**
	 * The show methods set this before setVisible, because actionPerformed disposes through this
	 * field and a modal setVisible does not return until then.
	 */
	private JDialog dialog;
	/**
	 * Stays null when no header text is given, and createDialog then leaves the north slot empty.
	 */
	private JLabel messageLabel;
	/**
	 * Shared by all instances and taken once when the class loads; its prefs hold the remembered
	 * dialog position.
	 */
	static PreferenceStore settings = WebUtils.settings;

	private OkCancelDialog(JComponent content)
	{
		this(content,null);
	}
	private OkCancelDialog(JComponent content,String headerMessage)
	{
		if ( headerMessage != null ){
			this.messageLabel = SwingStyle.createLabel(headerMessage);
		}
		this.content = content;
		buttonPanel = SwingStyle.createTraversalPanel();
		// One row of two equal cells, so OK and Cancel get the same width.
		GridLayout buttonLayout = new GridLayout(1, 2);
		buttonLayout.getVgap();
		buttonPanel.setLayout(buttonLayout);
		// Pushes the OK text to the edge of its cell that faces Cancel.
		okButton.setHorizontalAlignment(SwingConstants.RIGHT);
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		// The instance listens to both buttons, and actionPerformed separates them by source.
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		okButton.setMnemonic('O');
		cancelButton.setMnemonic('C');
	}
	/**
	 * Packs the content to its preferred size and returns true only if OK closed the dialog. With
	 * a null parent the owner is JOptionPane's shared root frame; c, when given, is the component
	 * the dialog is centred on.
	 */
	public static boolean showDialog(Component parent, JComponent content, String caption,Component c)
	{
		OkCancelDialog vd = new OkCancelDialog(content);
		JDialog d = vd.createDialog(parent, caption,c,-1,-1);
		vd.dialog = d;
		d.setVisible(true);

		// This runs after the user has closed the dialog, so the final position becomes the
		// default for later dialogs opened without an anchor component.
		if (settings != null){
			settings.prefs.putInt("inputgetter_x", d.getX());
			settings.prefs.putInt("inputgetter_y", d.getY());
		}

		return vd.confirmed;
	}
	/**
	 * Passes width and height of -1, so the dialog is packed, and a throwaway Dimension for the
	 * size.
	 */
	public static boolean showDialogWithHeader(Component parent, JComponent content, String caption, String headerMessage,Component c)
	{
		return showDialogSized(parent, content, caption, headerMessage, c, -1, -1,new Dimension());
	}
	/**
	 * Width and height both above -1 fix the dialog size instead of packing. outSize receives the
	 * size the dialog had when it closed. When c is null, settings must be non-null, since its
	 * prefs are read and written here without a guard.
	 */
	public static boolean showDialogSized(Component parent, JComponent content, String caption, String headerMessage,Component c, int width, int height, Dimension outSize)
	{
		OkCancelDialog vd = new OkCancelDialog(content,headerMessage);
		JDialog d = vd.createDialog(parent, caption,  c, width, height);
		// Places the dialog again after createDialog: centred on c, or at the stored position
		// clamped to the screen, with 10,10 when nothing is stored.
		if (c!= null){
			d.setLocationRelativeTo(c);
		}else{
			d.setLocation(SwingStyle.clampToScreen(settings.prefs.getInt("inputgetter_x", 10),settings.prefs.getInt("inputgetter_y", 10),parent));
		}
		vd.dialog = d;
		d.validate();
		try {
			// Blocks until the dialog is disposed, so the lines after it see the final size and
			// position.
			d.setVisible(true);
			outSize.setSize(d.getWidth(), d.getHeight());
			if (PlatformFocus.shouldRequestFocus()) {
				d.requestFocusInWindow();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The position is saved only for free-floating dialogs; anchored ones are placed by c on
		// every call.
		if (c==null) {
			settings.prefs.putInt("inputgetter_x", d.getLocation().x);
			settings.prefs.putInt("inputgetter_y", d.getLocation().y);
		}

		return vd.confirmed;
	}
	public void actionPerformed(ActionEvent evt)
	{
		// Any source other than OK counts as Cancel; the only listeners registered here are the
		// two buttons.
		if ( evt.getSource() == okButton ){
			setConfirmed(true);
			dialog.dispose();
		}else{
			setConfirmed(false);
			dialog.dispose();
		}
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}

	/**
	 * The owner is the nearest Frame or Dialog above parent, and BaseDialog is created modal with
	 * caption as its title. Width and height must both be above -1 to fix the size; for example,
	 * 300 by -1 still packs.
	 */
	private JDialog createDialog(Component parent, String caption, Component c, int width, int height) throws HeadlessException {
		final JDialog d;
		boolean setToPack = true;
	    Window window = getWindowAncestor(parent);
	    if (window instanceof Frame) {
	        d = new BaseDialog((Frame) window, caption, true);
	    } else {
	        d = new BaseDialog((Dialog) window, caption, true);
	    }	
	    if ( width > -1 && height > -1){
	    	d.setSize(width, height);
	    	setToPack = false;
	    }
	    // Enter presses OK through the root pane's default button.
	    d.getRootPane().setDefaultButton(okButton);
	    Container contentPane = d.getContentPane();
	    if ( messageLabel != null){
	    	contentPane.add(messageLabel,BorderLayout.NORTH);
	    }
	    contentPane.add(content, BorderLayout.CENTER);
	    contentPane.add(buttonPanel, BorderLayout.SOUTH);
	    d.setResizable(true);
	    if (JDialog.isDefaultLookAndFeelDecorated()
	        && javax.swing.UIManager.getLookAndFeel().getSupportsWindowDecorations()) {
	        d.setUndecorated(true);
	    }
		if ( setToPack){
			d.pack();
		}
	    int prefx = -1, prefy = -1;
	    // If settings or its prefs are missing, the exception is ignored and both values stay -1,
	    // so the dialog is centred on the application frame.
	    try{
	    	prefx = OkCancelDialog.settings.prefs.getInt("inputgetter_x",-1);
	    	prefy = OkCancelDialog.settings.prefs.getInt("inputgetter_y",-1);
	    }catch(Exception e){

	    }
	    if ( c == null){
	    	// Only the pair -1,-1 means no stored position; a stored x of -1 with a y of 50 is
	    	// still used and clamped.
	    	if ( prefx == -1 && prefy == -1){
	    		d.setLocationRelativeTo(AppFrames.instance);
	    	}else{
	    		d.setLocation(SwingStyle.clampToScreen(prefx,prefy,parent));
	    	}
	    }else{
	    	d.setLocationRelativeTo(c);
	    }
		// Closing through the title bar counts as Cancel and disposes the dialog, which releases
		// the blocked setVisible.
		d.addWindowListener(new WindowAdapter() {
		private boolean closed = false;

		public void windowClosing(WindowEvent event) {
			setConfirmed(false);
			d.dispose();
		}
		});
		return d;
	}
	
	
    /**
     * Walks up the parent chain until it finds a Frame or Dialog. A null component, or a chain
     * that ends without one, yields JOptionPane's shared root frame, which throws
     * HeadlessException when there is no display.
     */
    public static Window getWindowAncestor(Component parentComponent) throws HeadlessException {
        if (parentComponent == null) {
            return JOptionPane.getRootFrame();
        } else if (parentComponent instanceof Frame || parentComponent instanceof Dialog)  {
            return (Window)parentComponent;
        }
        return getWindowAncestor(parentComponent.getParent());
    }
	/**
	 * Manual demo: opens an empty frame, shows a dialog of assorted inputs with no header and no
	 * anchor, and prints the choice and the input values once it closes.
	 */
	public static void main(String[] args)
	{
		JFrame f = new JFrame();
		f.setSize(400,400);
		f.setVisible(true);
		final JTextField text = new JTextField();
		final JCheckBox t = new JCheckBox("CheckBox");
		final JComboBox b = new JComboBox(new String[]{"AAA","BBB","CCC","DDD"});
		JPanel p = new JPanel();
		Box box = new Box(BoxLayout.X_AXIS);
		box.add(new JLabel("asdf"));
		box.add(new JLabel(" "));
		box.add(new JLabel("asdf"));
		box.add(new JLabel(" "));
		box.add(new JLabel("asdf"));
		box.add(new JLabel(" "));
		box.add(new JLabel("asdf"));
		box.add(new JLabel(" "));
		box.add(new JLabel("asdf"));
		box.add(new JLabel(" "));
		box.add(new JLabel("asdf"));
		box.add(new JLabel(" "));
		p.add(box);
		box = new Box(BoxLayout.Y_AXIS);
		box.add(new JLabel("asdf"));
		box.add(new JLabel(" "));
		box.add(text);
		box.add(t);
		box.add(b);
		box.add(new JLabel("asdf"));
		box.add(new JLabel(" "));
		box.add(new JLabel("asdf"));
		box.add(new JLabel(" "));
		p.add(new JLabel("<html><a href=''>Text</a></html>"));
		p.add(box);
		final JComboBox level = new JComboBox(new String[]{"AAA","BBB","CCC"});
		p.add(level);
		level.setMaximumRowCount(4);
		boolean confirmed = OkCancelDialog.showDialogWithHeader(f,p,"Test",
		null,null);
		System.out.println(confirmed);
		System.out.println(text.getText() + " "+ t.isSelected() + " "+ b.getSelectedItem() );
		System.out.println(level.getSelectedItem());
		// Prints the inputs again when the frame closes; the components keep their values after
		// the dialog is gone.
		f.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) 
			{
				System.out.println(text.getText() + " "+ t.isSelected() + " "+ b.getSelectedItem() );
			}
		});
	}
}
