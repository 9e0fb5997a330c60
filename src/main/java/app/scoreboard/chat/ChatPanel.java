package app.scoreboard.chat;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URLEncoder;
import java.util.Observable;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import app.core.WebUtils;
import app.scoreboard.ui.ReportPanel;

/**
 * The community chat of one bank: its transcript, an input field and a send button. Messages are
 * posted to the bank's chat server, and the transcript polled from it while the panel is shown,
 * through WebUtils.fetchData; each reply is the whole transcript, one message a line.
 */
public class ChatPanel extends ReportPanel implements ActionListener {
	/**
	 * The transcript is fetched every 3000 ms while the panel is shown.
	 */
	static final int POLL_MILLIS = 3000;

	final String bankId;
	final String userName;
	final String serverUrl;
	final Component parent;
	final JTextArea transcript = new JTextArea();
	final JTextField input = new JTextField();
	final JButton send = new JButton("Send");
	volatile Thread poller;

	/** A null user name (the name prompt was cancelled) leaves the chat read only. */
	public ChatPanel(String bankId, String userName, String serverUrl, Component parent) {
		this.bankId = bankId;
		this.userName = userName;
		this.serverUrl = serverUrl;
		this.parent = parent;
		transcript.setEditable(false);
		transcript.setLineWrap(true);
		transcript.setWrapStyleWord(true);
		// With no user name, input and send stay disabled, so actionPerformed never posts without
		// a user.
		input.setEnabled(userName != null);
		send.setEnabled(userName != null);
		input.addActionListener(this);
		send.addActionListener(this);
		JPanel entry = new JPanel(new BorderLayout());
		entry.add(input, BorderLayout.CENTER);
		entry.add(send, BorderLayout.EAST);
		setLayout(new BorderLayout());
		add(new JScrollPane(transcript), BorderLayout.CENTER);
		add(entry, BorderLayout.SOUTH);
		setBackground(Color.white);
	}

	/** Polls while the panel is shown; a new poller replaces any earlier one. */
	@Override
	public void addNotify() {
		super.addNotify();
		// Each addNotify starts a new thread. An older thread sees that poller is no longer itself
		// and stops after its current fetch and sleep.
		poller = new Thread() {
			public void run() {
				// poller is volatile, so removeNotify's null is seen here on the next pass.
				while (poller == this) {
					try {
						showTranscript(WebUtils.fetchData(serverUrl, "bankid=" + URLEncoder.encode(bankId, "UTF-8"), ""));
					} catch (Exception e) {
						// A failure is shown in the transcript, and polling goes on.
						showTranscript("Unable to reach the chat server: " + e.getMessage());
					}
					try {
						Thread.sleep(POLL_MILLIS);
					} catch (InterruptedException e) {
					}
				}
			}
		};
		// A daemon thread, so it does not keep the JVM running.
		poller.setDaemon(true);
		poller.start();
	}

	@Override
	public void removeNotify() {
		// The thread stops within one poll interval; a fetch already under way still completes and
		// shows its reply.
		poller = null;
		super.removeNotify();
	}

	/** Posts the input off the event thread; the field is cleared only once the post went through. */
	public void actionPerformed(ActionEvent e) {
		final String text = input.getText().trim();
		if (text.length() == 0) {
			return;
		}
		// The post runs off the event thread so the window does not block on the network.
		new Thread() {
			public void run() {
				try {
					String reply = WebUtils.fetchData(serverUrl, "bankid=" + URLEncoder.encode(bankId, "UTF-8")
							+ "&user=" + URLEncoder.encode(userName, "UTF-8"), text);
					// The input is cleared on the event thread only after a successful post; on
					// failure the text stays for another try.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							input.setText("");
						}
					});
					// The reply is taken as the whole transcript, as polling does.
					showTranscript(reply);
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(parent, "Unable to send the message : " + ex.getMessage(),
							"ETS Alert", JOptionPane.ERROR_MESSAGE);
				}
			}
		}.start();
	}

	/** Shows the text on the event thread, scrolled to its end, unless it is shown already. */
	void showTranscript(final String text) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The transcript is left alone when it is unchanged, so the caret and scroll do
				// not jump on every poll.
				if (!text.equals(transcript.getText())) {
					transcript.setText(text);
					// Moving the caret to the end scrolls to the newest line.
					transcript.setCaretPosition(transcript.getDocument().getLength());
				}
			}
		});
	}

	@Override
	public void update(Observable o, Object arg) {
	}
}
