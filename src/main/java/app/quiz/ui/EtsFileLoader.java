package app.quiz.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import app.core.PreferenceStore;
import app.core.WebUtils;
import app.scoreboard.ui.AppFrames;
import app.scoreboard.ui.DocumentFrame;
import app.scoreboard.ui.RecentFileList;
import app.scoreboard.ui.ToolsController;
import quiz.model.BankManager;
import quiz.model.BankStore;
import quiz.model.LoadListener;

/**
 * Opens banks in the viewer. Call it off the event thread: it waits for the bank to load.
 */
public class EtsFileLoader extends ToolsController {

	public EtsFileLoader(AppFrames owner) {
		super(owner);
	}

	/**
	 * The commands of the viewer's menus, by their names. Opening runs off the event thread.
	 */
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if (command.equals("Open...")) {
			// Null when the learner cancels the file choice.
			String path = WebUtils.selectFilePath(owner, PreferenceStore.FileKey.ETSFILE);
			if (path != null) {
				((RecentFileList) owner.getJMenuBar()).open(path);
			}
		} else if (command.equals("Close")) {
			closeActiveFrame();
		} else if (command.equals("Exit")) {
			owner.exit();
		} else if (command.equals("Proxy Settings...")) {
			setProxy();
		} else if (command.equals("Font Size...")) {
			setFontSize();
		} else if (command.equals("Allow Strikeouts")) {
			// Stored in the preferences so the choice lasts to the next start.
			ViewerFrame.allowStrikeouts = ((AbstractButton) e.getSource()).isSelected();
			settings.prefs.putBoolean("r_allow_strikeouts", ViewerFrame.allowStrikeouts);
		} else if (command.equals("Show Answers by Default")) {
			ViewerFrame.showAnswersByDefault = ((AbstractButton) e.getSource()).isSelected();
			settings.prefs.putBoolean("r_show_ans_by_default", ViewerFrame.showAnswersByDefault);
		} else if (command.equals("Check for Updates")) {
			// The update check runs on its own thread so the event thread is not held up.
			new Thread() {
				public void run() {
					checkForUpdates();
				}
			}.start();
		} else if (command.equals("Help")) {
			showHelp();
		}
	}

	/**
	 * Reads the bank with a progress bar under the bank's splash image; a licensed bank opens
	 * only when LicenseDialog.checkLicense accepts it. The learner's data is kept in outputDir
	 * when given, else beside the bank file. A bank that is open already is brought to the front,
	 * so that one window holds its learner data.
	 */
	public void openFile(String chosenFile, String outputDir) throws Exception {
		for (DocumentFrame f : openFrames) {
			// Paths are compared in canonical form, so a relative path or a link to an open bank
			// still finds its window.
			if (new File(f.getDocument().getFullFilePathWithExtension()).getCanonicalFile().equals(new File(chosenFile).getCanonicalFile())) {
				f.setSelected(true);
				return;
			}
		}
		final JProgressBar bar = new JProgressBar(0, 100);
		// Opened by the listener's done. openFile blocks on it, so running on the event thread
		// would freeze the progress dialog.
		final CountDownLatch loaded = new CountDownLatch(1);
		// A one-element array lets the anonymous listener hand the loaded store out.
		final BankStore[] read = new BankStore[1];
		JDialog progress = new JDialog(owner, "Opening " + chosenFile);
		progress.add(bar, BorderLayout.SOUTH);
		BankManager bank = new BankManager(chosenFile, false, new LoadListener() {
			public void progressed(int percentage) {
				bar.setValue(percentage);
			}
			public void done(BankStore bs) {
				read[0] = bs;
				loaded.countDown();
			}
		}, AppFrames.majorVersion, AppFrames.minorVersion);
		if (bank.splashscreenimg != null) {
			progress.add(new JLabel(new ImageIcon(bank.splashscreenimg)), BorderLayout.CENTER);
		}
		progress.pack();
		progress.setLocationRelativeTo(owner);
		progress.setVisible(true);
		try {
			loaded.await();
		} finally {
			progress.dispose();
		}
		// read[0] is set before the latch opens, so it is visible after await. A null bank means
		// the file did not read as a bank.
		if (read[0].getBank() == null) {
			throw new IOException(chosenFile + " is not a bank file");
		}
		if (!new LicenseDialog(owner, bank).checkLicense(bank)) {
			JOptionPane.showMessageDialog(owner, chosenFile + " needs a valid License Key and was not opened.", "ETS Alert", JOptionPane.ERROR_MESSAGE);
			return;
		}
		File bankFile = new File(chosenFile);
		// For example, /data/java.ets with no outputDir gives /data/java.ets.learner.
		File dir = outputDir != null ? new File(outputDir) : bankFile.getAbsoluteFile().getParentFile();
		BankFrame frame = new BankFrame(bank, new File(dir, bankFile.getName() + ".learner"));
		frame.addInternalFrameListener(this);
		openFrames.add(frame);
		owner.addChildFrame(frame);
		owner.addRecentFile(chosenFile);
	}
}
