package app.quiz.ui;

import javax.swing.JOptionPane;

import app.core.WebUtils;
import app.scoreboard.ui.AppFrames;
import quiz.model.BankMetaData;

/**
 * The learner's details that the online reports send with a bank's requests: the chat name, the
 * e-mail address and the order id, kept in the viewer's preferences per bank id.
 */
public class ReportTextUtil {

	/** Asks for the name, offering the one given last time for this bank; null if cancelled or blank. */
	public static String promptUserName(BankMetaData bmd, String message) {
		// The key includes the bank id, so each bank remembers its own name.
		return prompt("username_" + bmd.getBankid(), message);
	}

	/** Asks for the e-mail address sent with submitted scores, offering the last one. */
	public static String getUserEmail(BankMetaData bmd) {
		return prompt("useremail_" + bmd.getBankid(), "Please enter your e-mail address. It is sent with your scores.");
	}

	/** The order id under which this bank was bought, empty when none was stored. */
	public static String getOrderId(BankMetaData bmd) {
		return WebUtils.getPreference("orderid_" + bmd.getBankid(), "");
	}

	private static String prompt(String key, String message) {
		// Pre-filled with the stored value, or empty when none is stored.
		String val = JOptionPane.showInputDialog(AppFrames.instance, message, WebUtils.getPreference(key, ""));
		// A cancel or all-whitespace input returns null and leaves the stored value unchanged.
		if (val == null || val.trim().length() == 0) {
			return null;
		}
		// The trimmed value is both stored and returned.
		WebUtils.putPreference(key, val.trim());
		return val.trim();
	}
}
