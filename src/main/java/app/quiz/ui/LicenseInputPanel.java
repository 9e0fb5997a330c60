package app.quiz.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import app.core.WebUtils;
import app.scoreboard.ui.SwingStyle;
import quiz.model.BankManager;
import quiz.model.BankMetaData;

/**
 * Where the learner pastes the licence key of a bank and accepts the licence agreement. The key
 * saved for the bank can be put back, and the provider's site opened to download one.
 */
public class LicenseInputPanel extends JPanel {
	public final JCheckBox acceptBox = SwingStyle.createCheckBox("I accept the license agreement");
	private final JTextArea keyArea = SwingStyle.createTextArea();
	private final String savedKey;

	public LicenseInputPanel(BankManager bank) {
		final BankMetaData bmd = (BankMetaData) bank.getBankMetaData().get();
		// The key is looked up under the prefix, "_" and the bank id. A missing entry gives an
		// empty key.
		savedKey = SettingsFactory.getInstance().prefs.get(SettingsFactory.bankKeyPrefix + "_" + bmd.getBankid(), "");
		JButton downloadButton = SwingStyle.createLinkButton("Download License");
		downloadButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Opens the company URL from the bank's metadata.
				WebUtils.openUrl(bmd.getCompanyurl());
			}
		});
		JButton savedButton = SwingStyle.createLinkButton("Use Saved Key");
		savedButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				loadSavedKey(true);
			}
		});
		keyArea.setRows(6);
		keyArea.setColumns(50);
		JPanel buttons = new JPanel();
		buttons.add(downloadButton);
		buttons.add(savedButton);
		buttons.add(acceptBox);
		setLayout(new BorderLayout());
		add(SwingStyle.createLabel("Please paste the License Key for " + bmd.getBankname() + " below."), BorderLayout.NORTH);
		add(SwingStyle.createScrollPane(keyArea), BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
	}

	public String getKey() {
		return keyArea.getText();
	}

	public boolean hasSavedKey() {
		// A key made only of whitespace counts as none.
		return savedKey.trim().length() > 0;
	}

	/**
	 * Puts the saved key in the key field; when asked to tell, says so if there is none.
	 */
	public void loadSavedKey(boolean tell) {
		// The field is replaced even when the saved key is empty.
		keyArea.setText(savedKey);
		if (tell && !hasSavedKey()) {
			JOptionPane.showMessageDialog(this, "No License Key has been saved for this Question Bank.", "ETS Alert", JOptionPane.INFORMATION_MESSAGE);
		}
	}
}
