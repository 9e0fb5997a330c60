package app.writer.ui;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JOptionPane;

import app.core.PreferenceStore.FileKey;
import app.scoreboard.ui.DocumentFrame;
import app.scoreboard.ui.ToolsController;
import quiz.model.BankManager;

/**
 * The editor's File and Help menu actions: creates, opens and saves banks, each in its own
 * BankFrame.
 */
public class BankController extends ToolsController {

	public BankController(MainFrame owner) {
		super(owner);
	}

	public void openFile(String chosenFile, String selectedPartString) throws Exception {
		show(new BankManager(chosenFile, false, null, MainFrame.MAJORVERSION, MainFrame.MINORVERSION));
	}

	/**
	 * Writes an empty bank to the path, replacing any file there, and opens it.
	 */
	public void newBank(String path) throws Exception {
		show(new BankManager(path, true, null, MainFrame.MAJORVERSION, MainFrame.MINORVERSION));
	}

	/**
	 * The author given with -Daid and -Dpwd is logged in before the bank's frame is shown.
	 */
	private void show(BankManager bm) {
		// owner must be a MainFrame, or this cast throws.
		MainFrame mf = (MainFrame)owner;
		// Without an author id, no login is done.
		if(mf.aid != null) {
			mf.login(bm, mf.aid, mf.pwd);
		}
		BankFrame f = new BankFrame(bm);
		// So this controller hears the frame's activation and closing events.
		f.addInternalFrameListener(this);
		// Listed so saveChanges() asks about this bank on exit.
		openFrames.add(f);
		owner.addChildFrame(f);
		owner.addRecentFile(bm.getFullFilePathWithExtension());
	}

	public BankFrame getActiveFrame() {
		return (BankFrame)activeFrame;
	}

	public void save() throws Exception {
		activeFrame.getDocument().save();
		// Cleared only after save returns; a failed save throws first and leaves the bank marked
		// changed.
		activeFrame.getDocument().setChanged(false);
	}

	/**
	 * The open bank moves to the new file; the frame's title follows it.
	 */
	public void saveAs(String path) throws Exception {
		activeFrame.getDocument().saveAs(path);
		activeFrame.getDocument().setChanged(false);
		// The title changes only after the new file is written.
		activeFrame.setTitle(path);
		owner.addRecentFile(path);
	}

	/**
	 * Writes a copy of the bank's file to the path; the open bank stays where it is.
	 */
	public void saveDuplicateAs(String path) throws Exception {
		activeFrame.getDocument().saveDuplicateAs(path);
		owner.addRecentFile(path);
	}

	public void backup(String path) throws Exception {
		activeFrame.getDocument().saveBakup(path);
	}

	/**
	 * Asks whether to save a bank that has unsaved changes; Yes saves it. False when cancelled.
	 */
	public boolean saveChanges(BankManager bm) throws Exception {
		if(!bm.isChanged()) return true;
		// Closing the dialog returns CLOSED_OPTION, which counts as cancel.
		int i = JOptionPane.showConfirmDialog(owner, "Save changes to " + bm.getFullFilePathWithExtension() + "?", "Alert", JOptionPane.YES_NO_CANCEL_OPTION);
		if(i == JOptionPane.YES_OPTION) {
			// If this save throws, the exception reaches the caller, and nothing is closed.
			bm.save();
			bm.setChanged(false);
		}
		// No discards the changes and goes on.
		return i == JOptionPane.YES_OPTION || i == JOptionPane.NO_OPTION;
	}

	/**
	 * Asks for each open bank in turn; false when one is cancelled.
	 */
	public boolean saveChanges() throws Exception {
		for(DocumentFrame f : openFrames) {
			// Stops at the first cancel; banks asked before it stay saved.
			if(!saveChanges(f.getDocument())) return false;
		}
		return true;
	}

	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		try {
			if(cmd.equals("Help")) {
				showHelp();
			} else if(cmd.equals("Exit")) {
				owner.exit();
			} else if(cmd.equals("Open...")) {
				String path = owner.chooseFilePath(FileKey.ETSFILE);
				if(path != null) openFile(path, null);
			} else if(cmd.equals("New Bank...")) {
				File f = owner.chooseFile(FileKey.ETSFILE);
				if(f != null) newBank(f.getCanonicalPath());
			} else if(activeFrame == null) {
				JOptionPane.showMessageDialog(owner, "Open or create a bank first.", "Alert", JOptionPane.INFORMATION_MESSAGE);
			} else if(cmd.equals("Save")) {
				save();
			} else if(cmd.equals("Close")) {
				// A cancelled prompt leaves the frame open.
				if(saveChanges(activeFrame.getDocument())) closeActiveFrame();
			} else {
				// Each remaining command asks for a file first; cancelling the chooser does
				// nothing. Any command other than the two below makes a backup.
				File f = owner.chooseFile(FileKey.ETSFILE);
				if(f == null) return;
				if(cmd.equals("Save As...")) {
					saveAs(f.getCanonicalPath());
				} else if(cmd.equals("Save Duplicate As...")) {
					saveDuplicateAs(f.getCanonicalPath());
				} else {
					backup(f.getCanonicalPath());
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			// Every failure here ends in a dialog naming the command, so no exception leaves the
			// handler.
			JOptionPane.showMessageDialog(owner, cmd + " failed: " + ex.getMessage(), "Alert", JOptionPane.ERROR_MESSAGE);
		}
	}
}
