/*
 * Hosts report panels as closable tabs, one panel per ItemType, created lazily and cached.
 * showTab() is the entry point: it finds or builds the panel for a wrapper's item type, decides
 * whether to pass it the data, and then selects its tab or adds a new one. update() forwards only
 * to panels whose tab is currently open. Closing a tab drops the panel from the open list but
 * keeps it cached, so reopening reuses it and refresh() still reaches it. createPanel() builds the
 * concrete panels, including inline ones that load a bundled HTML page, set up community chat, or
 * fetch average scores from a server and submit a user's real exam score on a background thread.
 */
package app.quiz.ui;

import app.core.WebUtils;
import app.scoreboard.chat.ChatPanel;
import app.scoreboard.ui.AppFrames;
import app.scoreboard.ui.CountField;
import app.scoreboard.ui.ItemType;
import app.scoreboard.ui.ObservableWrapper;
import app.scoreboard.ui.OkCancelDialog;
import app.scoreboard.ui.ReportPanel;
import app.scoreboard.ui.SwingStyle;
import app.scoreboard.ui.TabContainer;
import app.scoreboard.ui.TabListener;
import app.scoreboard.ui.ToughnessReportPanel;
import exam.session.LeitnerProvider;
import exam.session.ProgressReport;
import exam.session.TestAttempt;
import quiz.model.BankManager;
import quiz.model.BankMetaData;
import quiz.model.TestCriteria;
import quiz.model.TestEnvironment;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class ReportTabs extends ReportPanel implements TabListener {

	TabContainer tabPane;
	/**
	 * openPanels lists panels that currently have a tab; panelsByType holds every panel ever
	 * created and is never pruned here.
	 */
	List<ReportPanel> openPanels = Collections.synchronizedList(new ArrayList<ReportPanel>(8));
	Map<ItemType,ReportPanel> panelsByType = Collections.synchronizedMap(new HashMap<ItemType,ReportPanel>(8));
	BankManager dataStore;
	LeitnerProvider reportService;
	/**
	 * Fixed tab titles by item type; TESTENV, TESTCRITERIA and TESTRUN get no entry and take their
	 * titles from the wrapped item in tabTitle().
	 */
	final static Map<ItemType,String> tabTitles = Collections.synchronizedMap(new HashMap<ItemType,String>(8));
	
	static {
		for (ItemType t : ItemType.values()) {
			switch (t) {
			case URLS : tabTitles.put(t, "URLs"); break;
			case STUDYREFS : tabTitles.put(t, "Study References"); break;
			case BANKMETADATA : tabTitles.put(t, "Bank Details"); break;
			case INFOMATRIX : tabTitles.put(t, "Question Distribution"); break;
			case GETTINGSTARTED : tabTitles.put(t, "Getting Started"); break;
			case CHAT : tabTitles.put(t, "Community Chat - BETA"); break;
			case AVGSCORES : tabTitles.put(t, "Average Scores"); break;
			case PROGRESSREPORT : tabTitles.put(t, "Progress Report"); break;
			case USERNOTES : tabTitles.put(t, "My Notes"); break;
			case MISSEDQUESTIONS : tabTitles.put(t, "Missed Questions List"); break;
			case LEITNERDATA : tabTitles.put(t, "Leitner Mode"); break;
			case MARKEDQUESTIONS : tabTitles.put(t, "Marked Questions List"); break;
			}
		}
	}
	
	/**
	 * The bank manager and report service are kept only to hand to panels that createPanel()
	 * builds later.
	 */
	public ReportTabs(BankManager dataStore, LeitnerProvider reportService) {
		this.dataStore = dataStore;
		this.reportService = reportService;
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, SwingStyle.defaultForwardKeys);
		setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, SwingStyle.defaultBackwardKeys);
		tabPane = new TabContainer();
		setLayout(new BorderLayout());
		add(tabPane, BorderLayout.CENTER);
		// Registering as tab listener lets tabClosed() keep openPanels in step with the visible
		// tabs.
		tabPane.addTabListener(this);
	}

	@Override
	public void update(Observable o, Object obj) {
		// Updates for a type with no panel yet, or whose tab was closed, are dropped; accepted
		// ones go through showTab(), which also brings that tab to the front.
		ReportPanel p = panelsByType.get(((ObservableWrapper)o).itemType);
		if (p != null) {
			if (openPanels.contains(p)) {
				showTab((ObservableWrapper)o, obj);
			}
		}
	}
	
	public boolean isTabOpen(ItemType it) 	{
		// Compares by identity, so this is true only when that type's panel is the selected tab,
		// not merely open in the background.
		if (tabPane.getSelectedComponent() == panelsByType.get(it)) {
			return true;
		}
		return false;
	}
	
	/**
	 * For example, a second PROGRESSREPORT wrapper reaches the existing ProgressReportPanel's
	 * update(), while a second URLS wrapper only reselects the existing tab. Item types absent
	 * from the switch keep needRelay false.
	 */
	public void showTab(ObservableWrapper dw, Object obj) {
		// new panels always get the update; existing ones only for data-bound item types
		boolean needRelay = false;
		ReportPanel p = panelsByType.get(dw.itemType);
		if (p == null) {
			p = createPanel(dw.itemType);
			panelsByType.put(dw.itemType, p);
			needRelay = true;
		} else {
			switch (dw.itemType) {
			case URLS : 
			case STUDYREFS : 
			case BANKMETADATA : 
			case INFOMATRIX : 
			case GETTINGSTARTED: 
			case CHAT : 
			case AVGSCORES : 
				needRelay = false; break;
			case TESTENV : 
			case TESTCRITERIA : 
			case PROGRESSREPORT : 
			case USERNOTES : 
			case TESTRUN : 
			case MISSEDQUESTIONS:
			case LEITNERDATA:
			case MARKEDQUESTIONS:
				needRelay = true; break;
			}
		}
		if (needRelay) {
			p.update(dw, obj);
		}
		if (openPanels.contains(p)) {
			tabPane.setSelectedComponent(p);
			// The title is refreshed on reselection because titles for test environments, criteria
			// and runs come from the item's current name.
			tabPane.setTitleAt(tabPane.getSelectedIndex(), tabTitle(dw));
		} else {
			openPanels.add(p);
			tabPane.add(tabTitle(dw), p);
			tabPane.setSelectedComponent(p);
		}
	}

	/**
	 * Every panel gets the shared listener so its view events reach the same receiver as this
	 * container's; item types without a case here yield null.
	 */
	private ReportPanel createPanel(ItemType it) {
		ReportPanel p = null;
		switch (it) {
			case URLS  : {				
				p = new UrlListPanel();
				p.setListener(listener);
				break;
			}
			case STUDYREFS  : {				
				p = new StudyRefsPanel();
				p.setListener(listener);
				break;
			}
			case INFOMATRIX  : {
				p = new ToughnessReportPanel();
				p.setListener(listener);
				break;
			}
			case LEITNERDATA  : {	
				LeitnerPanel panel = new LeitnerPanel(dataStore, reportService);
				panel.setListener(listener);
				p = panel;
				break;
			}
			case MISSEDQUESTIONS  : {	
				MissedQuestionsPanel panel = new MissedQuestionsPanel(dataStore, reportService);
				panel.setListener(listener);
				p = panel;
				break;
			}
			case MARKEDQUESTIONS  : {	
				MarkedQuestionsPanel panel = new MarkedQuestionsPanel(dataStore, reportService);
				panel.setListener(listener);
				p = panel;
				break;
			}
			case BANKMETADATA  : {	
				p = new BankDetailsPanel(dataStore, reportService);
				p.setListener(listener);
				break;
			}
			case GETTINGSTARTED  : {
				p = new ReportPanel() {
					JTextPane tp = new JTextPane();
					JLabel titleLabel = SwingStyle.createLabel("Change text here in ETSTabbedPane.java");
					{
						setLayout(new BorderLayout());
						loadContent();
						add(new JScrollPane(tp));
						setBackground(Color.white);
						tp.setCaretPosition(0);
					}
					@Override
					public void update(Observable o, Object obj) { 
					}
					public void loadContent() {
						BufferedReader r = null;
						BufferedReader br = null;
						StringBuilder sb = new StringBuilder();
						String s = null;
						try {
							// If the absolute resource path is missing, getResourceAsStream
							// returns null and the InputStreamReader constructor throws, which
							// triggers the retry relative to this class's package. If both fail,
							// the text shown uses the first exception's message.
							r = new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream("/gettingstarted.html")));
							while ((s=r.readLine()) != null) {
								sb.append(s + "\r\n");
							}
							System.out.println(sb);
						} catch (Exception e) {
							try {
								br = new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream("gettingstarted.html")));
								while ((s=br.readLine()) != null) {
									sb.append(s + "\r\n");
								}
							} catch (Exception ex) {
								sb = new StringBuilder("Unable to access gettingstarted.html : " + e.getMessage());
							}
						} finally {
							// Closes whichever reader was opened; close failures are ignored.
							try {
								if (r != null) r.close();
								if (br != null) br.close();
							} catch (Exception ec) {
							}
						}
						tp.setContentType("text/html");
						tp.setText(sb.toString());
						tp.setEditable(false);
						// The caret lands at the end here, but the initializer resets it to 0
						// after loadContent(), so the page opens at the top.
						tp.setCaretPosition(tp.getDocument().getLength());
					}
				};
				p.setListener(listener);
				break;
			}
			case CHAT  : {
				BankMetaData bmd = (BankMetaData) dataStore.getBankMetaData().getItem();
				String chatServerUrl = bmd.getChatserverurl();
				String uname = null;
				// A null chat URL or one shorter than 10 characters is treated as chat not
				// configured, and a static notice panel is used.
				if (chatServerUrl == null || chatServerUrl.length() < 10) {
					p = new ReportPanel() {
						JLabel notice = SwingStyle.createLabel(
								"This ETS Question Bank does not have community chat enabled.");
						{
							add(notice);
							setBackground(Color.white);
						}
						@Override
						public void update(Observable o, Object arg1) {
						}
					};
				} else {
					// The prompt may return null; the name is then passed to ChatPanel unchanged.
					uname = ReportTextUtil.promptUserName(bmd, "Please enter your name. This name will be used as your handle for Community Chat.");
					if (uname != null) {
						// Capitalizes the first letter of each space-separated word: "ab cd"
						// becomes "Ab Cd", "a b" becomes "A B"; repeated spaces produce empty
						// words, which are kept, so inner spacing is preserved.
						String[] chunks = uname.split(" ");
						String properName = "";
						for (String c : chunks) {
							if (c.length() > 1) {
								c = c.substring(0,1).toUpperCase() + c.substring(1);
							} else {
								c = c.toUpperCase();
							}
							properName += (c + " ");
						}
						uname = properName.trim();
					}
					ReportPanel cp = new ChatPanel(bmd.getBankid(), uname, chatServerUrl, this);
					cp.setListener(listener);
					p = cp;
				}
				break;
			}
			
			case AVGSCORES  : {	
				p = new ReportPanel() {
					JEditorPane ep = new JEditorPane();
					JLabel noteLabel = SwingStyle.createLabel("Need to change this lable if visible...");
					// Written by the fetch thread and read in the later Swing task, hence
					// volatile.
					volatile String shtml = "";
					{
						ep.setEditable(false);
						ep.addHyperlinkListener(new HyperlinkListener() {
							@Override
							public void hyperlinkUpdate(HyperlinkEvent ev) {
								// Link clicks are ignored while a submission thread holds the
								// submitting flag.
								if (submitting) {
									return;
								}
								if (ev.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
									int averageScore = 0;
									try {
										ProgressReport report = reportService.getProgressReport();
										if (report != null) {
											averageScore = WebUtils.averageScore(report.getOverallReport());
										}
										// A non-positive average means no qualifying first-attempt
										// score. This also covers a missing report, because averageScore
										// stays 0. If the report lookup throws, the exception is
										// printed and nothing is submitted.
										if (averageScore <= 0) {
											JOptionPane.showMessageDialog(ReportTabs.this, "<html><body>" +
													"You have not scored more than 35% in first attempt in any of the Standard Tests." +
													"<br/><br/>To ensure sensible correlation between mock exams scores and real exam score," + 
													"<br/>only the first attempt scores of Standard Tests are used. Scores less than 35%" +
													"<br/>indicate casual attempts without any preparation and are also ignored.</body></html>", 
													"Score Submission Failure", JOptionPane.INFORMATION_MESSAGE);
											return;
										}
									} catch (Exception e) {
 										e.printStackTrace();
										return;
									}
									
									// The dialog shows the computed average read-only and leaves
									// only the real exam score editable.
									ScoreEntryPanel sep = new ScoreEntryPanel();
									sep.examField.setToolTipText(null);
									sep.examField.setEditable(true);
									sep.averageField.setText(""+averageScore);
									sep.averageField.setToolTipText("Computed by averaging your test scores > 35%");
									sep.averageField.setEditable(false);

									boolean ok = OkCancelDialog.showDialog(ReportTabs.this, sep, "Submit Scores", 
										ReportTabs.this);
									int examScore = 0;
									// The dialog is shown again until a valid score is entered or
									// it is cancelled. Prefixing "0" turns an empty field into 0,
									// which is rejected; "85" parses as 85. Accepted scores are 1
									// to 100.
									while (ok) {
										examScore = Integer.parseInt("0"+sep.examField.getText());
										if (examScore <= 0 || examScore > 100) {
											JOptionPane.showMessageDialog(ReportTabs.this, "Invalid Score. " +
													"Must be between 0 and 100.", "ETS Alert", JOptionPane.ERROR_MESSAGE);
											ok = OkCancelDialog.showDialog(ReportTabs.this, sep, "Submit Scores", 
													ReportTabs.this);
											continue;
										}
										// Clearing ok ends the loop after this single submission.
										ok = false;

										final BankMetaData bmd = (BankMetaData) dataStore.getBankMetaData().getItem();
										// Host name and address are joined with "|" and
										// URL-encoded; if any step throws, "UNKNOWN" is sent.
										String myip = "UNKNOWN";
										try {
											myip = InetAddress.getLocalHost().getHostName() + "|" + 
													InetAddress.getLocalHost().getHostAddress();
											myip = URLEncoder.encode(myip, "UTF-8");
										} catch (Throwable tb) {
											//ignore
										}
										String surl = bmd.getServerurl();
										// The base URL ends with "&" so the parameter string can
										// be appended directly.
										final String url = surl + "?src=etsviewer&cmd=getavgscores&xcmd=submitscores&etsiid=" + 
													AppFrames.buildLabel + "&mcip=" + myip + "&";
										String email = ReportTextUtil.getUserEmail(bmd);
										// Each value is URL-encoded; if encoding throws, for
										// example on null, the raw value is used.
										try {
											email = URLEncoder.encode(email, "UTF-8");
										} catch (Exception eu) {
											//ignore
										}
										String bankid = bmd.getBankid();
										try {
											bankid = URLEncoder.encode(bankid, "UTF-8");
										} catch (Exception eu) {
											//ignore
										}
										String orderid = ReportTextUtil.getOrderId(bmd);
										try {
											orderid = URLEncoder.encode(orderid, "UTF-8");
										} catch (Exception eu) {
											//ignore
										}
										final String params = "avgscore="+averageScore+"&examscore="+examScore+"&orderid="+orderid+
												"&bankid="+bankid+"&useremail="+email;
										
										// The request runs off the event thread so the dialog does
										// not block the UI; the flag is raised for the duration of
										// the fetch, and the server reply or an error text is
										// shown afterwards.
										new Thread() {
											@Override
											public void run() {
												submitting = true;
												String out = "Unable to submit";
												try {
													out = WebUtils.fetchWithTimeout(url + params);
												} catch (Exception e) {
													out += " : " + e.getMessage();
													e.printStackTrace();
												} finally {
													submitting = false;
												}
												JOptionPane.showMessageDialog(ReportTabs.this, out, 
														"ETS Message", JOptionPane.INFORMATION_MESSAGE);
											}
										}.start();
									}
								}
							}});
						
						setLayout(new BorderLayout());
						add(new JScrollPane(ep));
						setBackground(Color.white);
						ep.setCaretPosition(0);
						ep.setContentType("text/html");
						ep.setText("<body><h3>Retriving data from server...</h3></body>");
						ep.setEditable(false);
						ep.setCaretPosition(ep.getDocument().getLength());
						// Fetching starts as soon as the panel is built; until the reply arrives
						// the placeholder text is shown.
						fetchAverages();
					}
					@Override
					public void update(Observable o, Object obj) { 
					}
					
					public void fetchAverages() {
						Thread t = new Thread() {
							@Override
							public void run() {
								try {
									BankMetaData bmd = (BankMetaData) dataStore.getBankMetaData().getItem();
									// Any failure, including encoding a null bank or order id,
									// replaces the page with an error message.
									String url = bmd.getServerurl() + "?src=etsviewer" +
											"&cmd=getavgscores" + 
											"&bankid=" + URLEncoder.encode(bmd.getBankid(), "UTF-8") + 
											"&orderid=" + URLEncoder.encode(ReportTextUtil.getOrderId(bmd), "UTF-8");
									shtml = WebUtils.fetchWithTimeout(url);
								} catch (Exception e) {
									shtml = "<body><h3>Unable to get data from server.</h3></body>";
								}
								// The result is applied on the Swing event thread because Swing
								// components are not thread-safe.
								SwingUtilities.invokeLater(new Runnable() {
									@Override
									public void run() {
										ep.setContentType("text/html");
										ep.setText(shtml );
										ep.setEditable(false);
										ep.setCaretPosition(ep.getDocument().getLength());
									}});
							}
						};
						t.start();
					}
				};
				p.setListener(listener);
				break;
			}
			case PROGRESSREPORT  : {	
				ProgressReportPanel pr = new ProgressReportPanel();
				pr.setListener(listener);
				p = pr;
				break;
			}
			case USERNOTES  : {
				p = new NotesPanel();	
				p.setListener(listener);
				break;
			}
		}
		return p;
	}
	
	/**
	 * Fixed titles win; otherwise the title is built from the wrapped item's name, e.g. a TESTRUN
	 * attempt named "Mock 1" gives "Test Run : Mock 1". The casts assume the item matches its
	 * type. Other types are logged and titled "Unknown Title".
	 */
	private String tabTitle(ObservableWrapper dw) {
		String title = tabTitles.get(dw.itemType);
		if (title != null) {
			return title;
		}
		switch (dw.itemType) {
		case TESTENV: title = "Test Environment : " + ((TestEnvironment)dw.getItem()).getName(); break;
		case TESTCRITERIA: title = "Test Criteria : " + ((TestCriteria)dw.getItem()).getName(); break;
		case TESTRUN: title = "Test Run : " + ((TestAttempt)dw.getItem()).getName(); break;
		default: System.out.println("No title for " + dw.itemType + " " + dw.getItem());
			title = "Unknown Title"; break;
		}
		return title;
	}

	/**
	 * Only the open list is updated; the panel stays in panelsByType, so reopening the type reuses
	 * it with its existing state.
	 */
	@Override
	public void tabClosed(int index, Component comp) {
		openPanels.remove(comp);
	}

	/**
	 * Adds a tab without registering it in openPanels or panelsByType, so update() and refresh()
	 * never reach it; main() is its only caller.
	 */
	private void addTab(String title, Component comp) {
		tabPane.add(title, comp);
	}

	/**
	 * Standalone demo: builds the container with null services and plain tabs, and each button
	 * press adds an empty tab titled with the current date.
	 */
	public static void main(String[] args) throws Exception {
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setTitle("asdf");
		frame.setSize(400, 500);
		
		final ReportTabs pane = new ReportTabs(null, null);
		pane.addTab("aaa", new JLabel("AAAAAA"));
		
		frame.getContentPane().add(pane, BorderLayout.CENTER);

		JButton button = new JButton("Add");
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				pane.addTab(""+new Date(), new JPanel());
			}});
		frame.getContentPane().add(button, BorderLayout.SOUTH);

		frame.setVisible(true);
    }

	/**
	 * Visits every panel ever created, including those whose tabs are closed.
	 */
	@Override
	public void refresh() {
		Set<Map.Entry<ItemType,ReportPanel>> set = panelsByType.entrySet();
		for (Map.Entry<ItemType,ReportPanel> me : set) {
			me.getValue().refresh();
		}
	}

	/**
	 * Two-row label and field form used by the score submission dialog; its fields are
	 * package-visible so the average-scores handler can fill and read them directly, and the field
	 * column has weightx 1 so it stretches horizontally.
	 */
	public static class ScoreEntryPanel extends JPanel {
		JTextField averageField = new CountField(); 
		JTextField examField =  new CountField(); 
		
		public ScoreEntryPanel() {
			averageField.setColumns(6);
			examField.setColumns(6);
			setLayout(new GridBagLayout());
			GridBagConstraints gbc = SwingStyle.gridBagConstraintsCopy(0, 0, 1, 1, 0, 0, GridBagConstraints.NONE);
			add(SwingStyle.createLabel("Average Mock Exam Score"), gbc);
			gbc = SwingStyle.gridBagConstraintsCopy(1, 0, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL);
			add(averageField, gbc);
			gbc = SwingStyle.gridBagConstraintsCopy(0, 1, 1, 1, 0, 0, GridBagConstraints.NONE);
			add(SwingStyle.createLabel("Real Exam Score"), gbc);
			gbc = SwingStyle.gridBagConstraintsCopy(1, 1, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL);
			add(examField, gbc);
		}
	}
	/**
	 * Volatile because the submission thread writes it while the event thread reads it in the
	 * hyperlink handler.
	 */
	private volatile boolean submitting = false;
}
