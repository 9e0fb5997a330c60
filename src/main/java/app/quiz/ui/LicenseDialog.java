/*
 * A modal dialog that shows a question bank's license details as HTML and lets the user enter or
 * replace a license key. initialize lays out the label and an update button, then refresh reads
 * the bank's license rows and renders them through buildLicenseHtml. The update button runs
 * checkLicense, which re-shows an input dialog until the key parses and names this bank's id, or
 * the user cancels or declines. On success it stores the parsed rows on the bank and the key in
 * preferences, after which the dialog refreshes, repacks and recenters. The static HTML fragments
 * supply the table layout that buildLicenseHtml fills.
 */
package app.quiz.ui;

import app.scoreboard.ui.AppFrames;
import app.scoreboard.ui.BaseDialog;
import app.scoreboard.ui.OkCancelDialog;
import app.scoreboard.ui.SwingStyle;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import quiz.model.BankManager;
import quiz.model.BankMetaData;
import quiz.model.ImageInfo;

public class LicenseDialog extends BaseDialog implements ActionListener {
	
	JLabel licenseLabel = SwingStyle.createLabel("");
	JButton updateButton = SwingStyle.createLinkButton("Update License");
	
	BankManager bank;
	BankMetaData bankInfo;
	SettingsFactory settings = SettingsFactory.getInstance();
	/**
	 * Parsed license rows taken from the bank, or null when none are loaded; row 0 holds the
	 * supported bank ids in column 1, and each later row holds a label and a value.
	 */
	String[][] licenseRows;
	public String licenseText;
	
	public LicenseDialog(Dialog dlg, BankManager bank) {
		super(dlg, true);
		initialize(bank);
	}
	
	public LicenseDialog(Frame f, BankManager bank) {
		super(f, true);
		initialize(bank);
	}
	
	/**
	 * The bank's big image, when found, becomes the label's icon, and the title is built from the
	 * bank name.
	 */
	private void initialize(BankManager bank) {
		this.bank = bank;
		this.bankInfo = (BankMetaData) bank.getBankMetaData().get();
		setLayout(new BorderLayout());
		add(licenseLabel);
		JPanel pnlUpdate = new JPanel();
		pnlUpdate.add(updateButton);
		add(pnlUpdate, BorderLayout.SOUTH);
		licenseLabel.setVerticalAlignment(SwingConstants.TOP);
		licenseLabel.setHorizontalAlignment(SwingConstants.LEFT);
		updateButton.addActionListener(this);
		ImageInfo img = bank.getImageInfo(bankInfo.getBigimageid());
		if(img != null) {
			ImageIcon icon = new ImageIcon(img.getData());
			licenseLabel.setIcon(icon);
		}
		setTitle(bankInfo.getBankname() + " License Information");
		refresh();
	}
	
	/**
	 * Re-reads bank.license on every call, so it picks up rows stored by checkLicense; the update
	 * button is enabled only when rows exist.
	 */
	public void refresh() {
		BankMetaData bankInfo = (BankMetaData) bank.getBankMetaData().get();
		ImageInfo infoImg = null;
		if(bankInfo.getImageid() != -1) {//has info image
			infoImg = bank.getImageInfo(bankInfo.getImageid());
		}
		//get license info
		licenseRows = this.bank.license;
		//construct html
		licenseText = buildLicenseHtml();
		licenseLabel.setText(licenseText);
		if(licenseRows == null) {
			updateButton.setEnabled(false);
		} else {
			updateButton.setEnabled(true);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Refreshes, repacks and recenters only when checkLicense reports success, which includes
		// banks that need no license.
		boolean updated = checkLicense(bank);
		if(updated) {
			refresh();
			pack();
			setLocationRelativeTo(AppFrames.instance);
		}
	}
	
	/**
	 * Skips row 0, which carries the supported bank ids. Rows labelled header or footer span three
	 * columns with their value. Other rows with a non-empty label become a 'label:' cell and a
	 * value cell. Rows with a null or empty label are dropped. Every kept row needs at least two
	 * entries.
	 */
	public String buildLicenseHtml() {
		if(licenseRows != null) {
			StringBuffer buf = new StringBuffer(htmlHeader);
			int i = 0;
			for(String[] license : licenseRows) {
				if(i++ == 0) {
					continue;
				}
				if("header".equalsIgnoreCase(license[0])) {
					buf.append("<tr><td class='pname' colspan=3 width='400px'>" + license[1]+"</td><td>&nbsp;</td></tr>");
				} else if("footer".equalsIgnoreCase(license[0])) {
					buf.append("<tr><td class='pname' colspan=3 width='400px'>" + license[1]+"</td><td>&nbsp;</td></tr>");
				} else if(license[0] != null && license[0].length() > 0) {
					buf.append(rowStart).append(license[0] + ":").append(rowMiddle).append(license[1]).append(rowEnd);
				}
			}
			buf.append(htmlFooter);
			return buf.toString();
		} else {
			return "<html><body><table width=400><tr><td><b>This ETS Question Bank does not contain License Information. However, it does not necessarily mean that it is license free. You must contact the ETS Question Bank provider for your license.</b></td></tr></table></body></html>";
		}
	}
	
	/**
	 * checks if this bank is 'licensed' and prompts user to input license  
	 * @return true when the bank needs no license or license information is collected/updated. 
	 * false if the user cancels or does not accept the license agreement
	 */
	public boolean checkLicense(BankManager bank) {
		// Returns true at once unless the bank is marked licensed and has a public key.
		BankMetaData bankInfo = (BankMetaData) bank.getBankMetaData().get();
		String publicKey = bankInfo.getBankpublickey();
		//check local cache for license (or prompt user for key), and update cached key. 
		Preferences prefs = settings.prefs; 
		String savedkey = prefs.get(SettingsFactory.bankKeyPrefix + "_" + bankInfo.getBankid(), "");
		if(bankInfo.isLicensed() && publicKey != null) {
			LicenseInputPanel licPanel = new LicenseInputPanel(bank);
			boolean okdlg = true;
			// A blank, invalid or non-matching key shows an error and re-shows the input dialog.
			// Cancel ends the loop with false, and an unticked accept box returns false right
			// away.
			while(okdlg) {
				okdlg = OkCancelDialog.showDialogWithHeader(this, licPanel, 
						"ETS License Acquisition", null, null);
				if(okdlg) {//license input
					if(!licPanel.acceptBox.isSelected()) {//did not accept?
						JOptionPane.showMessageDialog(this, "You need to accept the license agreement.", 
								"ETS Alert", JOptionPane.ERROR_MESSAGE);
						return false;
					}
					String key = licPanel.getKey();
					// An empty entry falls back to the saved key held by the input panel, if it
					// has one.
					if(key == null || key.trim().length() == 0) {//no key provided?
						if(licPanel.hasSavedKey()) {
							//load saved key to textarea
							licPanel.loadSavedKey(false);
							key = licPanel.getKey();
						}
					}
					String[][] info = null;
					// Keys shorter than 15 characters after trimming are treated as blank.
					if(key == null || key.trim().length() < 15) {
						JOptionPane.showMessageDialog(this, "License key is blank. " +
								"Did you click on \"Download License\" to download the license first?", "ETS Alert", JOptionPane.ERROR_MESSAGE);
					} else {//key is not blank
						//parse key
						try {
							// A parse failure reports the key as invalid and leaves info null, so
							// the loop repeats; a result with one row or fewer also repeats,
							// without a message.
							info = LicenseParser.parse(key, publicKey);
						} catch(Exception ex) {
							JOptionPane.showMessageDialog(this, "The License Key that you entered is invalid.", 
										"ETS Alert", JOptionPane.ERROR_MESSAGE);
						}
						if(info != null && info.length > 1) {
							//check if key applies to bank
							String appIds = info[0][1];
							// The bank id only has to occur somewhere in the id string of the
							// first row.
							if(appIds.indexOf(bankInfo.getBankid()) == -1) {
								JOptionPane.showMessageDialog(this,
										"The License Key that you entered does not support the current Question Bank.\r\nQuesion Bank ID that you are trying to use: " 
										+ bankInfo.getBankid() + "\r\nQuestion Bank IDs supported by the license: "+appIds, 
										"ETS Alert", JOptionPane.ERROR_MESSAGE);
							} else {//success!
								// Stores the rows for refresh to display and saves the key under a
								// per-bank preference name built from the prefix and the bank id.
								bank.license = info;
								prefs.put(SettingsFactory.bankKeyPrefix + "_" + bankInfo.getBankid(), key);
								return true;
							}
						}
					}//key is not blank
				} else {//cancel
					break;
				}
			}//end loop
			return false;
		} else {//either not licensed or has no public key
			return true;
		}
	}
	
	/**
	 * Opens the document and two nested tables, which htmlFooter closes; each data row has four
	 * cells: label, spacer, value and spacer.
	 */
	static String htmlHeader = "<html> " +
    		"<head> " +
		    "<style type='text/css'> " +
		    "<!-- " +
		    ".title { " +
		    "font-size: 12px; " +
		    "text-align: left; " +
		    "color: black; " +
		    "font-weight: bold; " +
		    "font-family: Verdana " +
		    "} " +
		    ".pname { " +
		    "font-size: 10px; " +
		    "text-align: left; " +
		    "color: black; " +
		    "font-weight: bold; " +
		    "font-family: Verdana " +
		    "} " +
		    ".pvalue { " +
		    "font-size: 10px; " +
		    "text-align: left; " +
		    "color: black; " +
		    "font-weight: plain; " +
		    "font-family: Verdana " +
		    "} " +
		    "--> " +
		    "</style> " +
			"</head> " +
			"<body>" +
	    	"\t<table cellspacing='0' border='0'>" +
	        "\t\t<tr >" +
	        "\t\t <td>" +
				"\t<table width='100%' cellspacing='0' cellpadding='1' border='0'>"; 
	static String htmlFooter = " </table></td></tr></table> </body></html>";
	static String rowStart = "<tr><td class='pname' nowrap>";
	static String rowMiddle = "</td><td>&nbsp;</td><td nowrap='nowrap' class='pvalue' align='left'>";
	static String rowEnd = "</td><td>&nbsp;</td></tr>";
	
}
