/*
 * Main window of the question bank editor. It builds the menu bar, takes its size and place from
 * stored preferences, restores the recent-file list and asks the controller to reopen saved banks.
 * Commands from the Authors, Bank, Tests and Question menus arrive in actionPerformed, which shows
 * a form, reads its fields and calls the matching public method; commands on a selected question
 * continue in questionCommand. Every method works on the BankManager of the controller's active
 * frame, looked up again on each call through bank().
 */
package app.writer.ui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import app.core.PreferenceStore;
import app.core.PreferenceStore.FileKey;
import app.scoreboard.ui.AnswerEditorPanel;
import app.scoreboard.ui.AppFrames;
import app.scoreboard.ui.OkCancelDialog;
import app.scoreboard.ui.ParamsPanel;
import app.scoreboard.ui.SelectionLimiter;
import app.scoreboard.ui.SelectorPanel;
import app.scoreboard.ui.SwingStyle;
import quiz.model.Author;
import quiz.model.BankManager;
import quiz.model.BankMetaData;
import quiz.model.Choice;
import quiz.model.Choice2;
import quiz.model.DndPart;
import quiz.model.DragItem;
import quiz.model.ImageInfo;
import quiz.model.Question2;
import quiz.model.ScqPart;
import quiz.model.Section;
import quiz.model.StudyRef;
import quiz.model.TestCriteria;
import quiz.model.TestEnvironment;
import quiz.model.TfPart;
import quiz.model.ToughnessLevel;
import quiz.model.UrlEntry;

/**
 * The editor's main window. The editing menus work on the bank of the active frame; each command
 * is a method taking the values that its form asks for, and all changes go through BankManager.
 */
public class MainFrame extends AppFrames implements ActionListener {
	public static final int MAJORVERSION = 4;
	public static final int MINORVERSION = 31;
	/**
	 * The author id and password from -Daid and -Dpwd, logged in to every bank opened.
	 */
	volatile String aid, pwd;

	/**
	 * The controller is created before the menu bar because the bar wires its File and Help items
	 * to it. The window is shown before the saved banks are reopened.
	 */
	public MainFrame() {
		aid = System.getProperty("aid");
		pwd = System.getProperty("pwd");
		fileChooser = new JFileChooser();
		controller = new BankController(this);
		recentFiles = new EditorMenuBar(this, controller);
		recentFiles.setLoader(controller);
		setTitle("Question Bank Editor");
		setJMenuBar(recentFiles);
		setSize(settings.prefs.getInt(PreferenceStore.proxyAddress, 800), settings.prefs.getInt(PreferenceStore.versionText, 600));
		setLocation(settings.prefs.getInt(PreferenceStore.loadedLocale, 5), settings.prefs.getInt(PreferenceStore.keyValue, 5));
		// Recent files are stored as one semicolon-separated string; blank entries, including the
		// single empty one from an unset preference, are skipped.
		for(String f : settings.prefs.get(PreferenceStore.RECENT_FILES, "").split(";")) {
			if(f.trim().length() > 0) recentFiles.addRecentFile(f, false);
		}
		setVisible(true);
		controller.openSavedFiles();
	}

	/**
	 * Exit, from the menu or the window's close box, first asks to save each changed bank; Cancel
	 * keeps the program running.
	 */
	public void exit() {
		try {
			// super.exit() runs only when saveChanges() returns true, so a cancelled save prompt
			// leaves the window open.
			if(files().saveChanges()) super.exit();
		} catch(Exception ex) {
			alert("Exit failed: " + ex);
		}
	}

	/**
	 * The inherited controller field holds the BankController built in the constructor, so this
	 * cast holds.
	 */
	public BankController files() {
		return (BankController)controller;
	}

	public BankFrame frame() {
		return files().getActiveFrame();
	}

	/**
	 * Null when no bank frame is active; actionPerformed checks for this before running any
	 * command.
	 */
	public BankManager bank() {
		return frame() == null ? null : frame().getDocument();
	}

	/**
	 * Logs the author in when the id and password match one of the bank's authors.
	 */
	public boolean login(BankManager bm, String authorId, String password) {
		Author a;
		try {
			// A blank or non-numeric id makes valueOf throw, which counts as a failed login rather
			// than an error.
			a = bm.getAuthor(Integer.valueOf(authorId.trim()));
		} catch(NumberFormatException e) {
			return false;
		}
		// Objects.equals compares without throwing when the stored password is null.
		if(a == null || !Objects.equals(a.getPasswd(), password)) return false;
		// The login is recorded on this bank only; each open bank keeps its own logged-in author.
		bm.loggedinuser = a;
		return true;
	}

	/**
	 * The bank's first author becomes its admin; later ones need an admin logged in.
	 */
	public boolean addAuthor(String name, String password) {
		return bank().addNewAuthor(bank().createNewAuthor(name, password));
	}

	public Section addSection(String name) {
		Section s = bank().createNewSection(name);
		bank().addNewSection(s);
		return s;
	}

	public void removeSection(Section s) {
		bank().removeSection(s);
	}

	public ToughnessLevel addToughnessLevel(String name) {
		ToughnessLevel tl = bank().createNewToughnessLevel(name);
		bank().addNewToughnessLevel(tl);
		return tl;
	}

	/**
	 * Questions at the level move to the replacement. False when the level is the bank's last,
	 * which BankManager keeps.
	 */
	public boolean removeToughnessLevel(ToughnessLevel tl, ToughnessLevel replacement) {
		bank().removeToughnessLevel(tl, replacement);
		// Success is judged afterwards by whether tl is still among the level map's values, rather
		// than by a result from removeToughnessLevel.
		return !((HashMap)bank().getToughnessLevels().getValue()).containsValue(tl);
	}

	/**
	 * Null when the bank has a test environment of that name.
	 */
	public TestEnvironment addTestEnvironment(String name, int secsperq, double passpercent) {
		TestEnvironment te = bank().createNewTestEnvironment(name);
		if(te == null) return null;
		te.setSecsperq(secsperq);
		te.setPasspercent(passpercent);
		bank().addNewTestEnvironment(te);
		return te;
	}

	public void removeTestEnvironment(TestEnvironment te) {
		bank().removeTestEnvironment(te);
	}

	/**
	 * Type 1 takes all questions, 2 the listed ones, 3 is served online with the parameters. Null
	 * when the environment has a criteria of that name.
	 */
	public TestCriteria addTestCriteria(String envName, String name, int type, String onlineparams) {
		// The criteria is already in the bank when its type and parameters are set, so setChanged
		// is called explicitly to mark the bank modified.
		TestCriteria tc = bank().addNewTestCriteria(envName, name);
		if(tc == null) return null;
		tc.setType(type);
		tc.setOnlineparams(onlineparams);
		bank().setChanged(true);
		return tc;
	}

	/**
	 * Puts the criteria before the one now at newPos (0-based); past the end puts it last.
	 */
	public int moveTestCriteria(TestCriteria tc, int newPos) {
		// The criteria is located again by its environment name and its own name.
		return bank().moveTestCriteria(tc.getEnvname(), tc.getName(), newPos);
	}

	public void removeTestCriteria(TestCriteria tc) {
		bank().removeTestCriteria(tc);
	}

	public void setCriteriaQuestions(TestCriteria tc, List qids) {
		// Every element of qids must be a String, or toArray into String[] throws
		// ArrayStoreException.
		tc.setQuestionIds((String[])qids.toArray(new String[0]));
		bank().setChanged(true);
	}

	/**
	 * Writes the values back into the criteria's parameter description, as the value field of
	 * each "key|label|description|type|value|mandatory" entry.
	 */
	public void setOnlineParams(TestCriteria tc, Map values) {
		// Example: with "n|Count|How many|int|5|true" and values {n=10}, the entry becomes
		// "n|Count|How many|int|10|true". Entries with fewer than five fields, or with a key
		// missing from values, are left as they were.
		String[] entries = tc.getOnlineparams().split(";");
		for(int i = 0; i < entries.length; i++) {
			String[] item = entries[i].split("\\|");
			if(item.length < 5 || values.get(item[0]) == null) continue;
			item[4] = values.get(item[0]).toString();
			entries[i] = String.join("|", item);
		}
		tc.setOnlineparams(String.join(";", entries));
		bank().setChanged(true);
	}

	/**
	 * The bank's id, question id prefix, the addresses of its scores and chat servers, whether it
	 * needs a licence key signed for its public key, and its info image (null for none).
	 */
	public void setBankDetails(String bankid, String qidPrefix, String serverurl, String chatserverurl,
			boolean licensed, String publicKey, ImageInfo infoImage) {
		BankMetaData md = (BankMetaData)bank().getBankMetaData().getValue();
		md.setBankid(bankid);
		md.setQidPrefix(qidPrefix);
		md.setServerurl(serverurl);
		md.setChatserverurl(chatserverurl);
		md.setLicensed(licensed);
		md.setBankpublickey(publicKey);
		// A null image is stored as id -1.
		md.setImageid(infoImage == null ? -1 : infoImage.getId());
		bank().setChanged(true);
	}

	public UrlEntry addUrl(String name, String url) {
		UrlEntry ue = bank().createNewURL(name);
		ue.setUrl(url);
		bank().addNewURL(ue);
		return ue;
	}

	public void removeUrl(UrlEntry ue) {
		bank().removeURL(ue);
	}

	public ImageInfo addImage(File f) throws Exception {
		ImageInfo ii = bank().createNewImg(f.getName());
		// The whole file is read into memory and stored in the bank.
		ii.setData(Files.readAllBytes(f.toPath()));
		bank().addNewImage(ii);
		return ii;
	}

	public void removeImage(ImageInfo ii) {
		bank().removeImage(ii);
	}

	/**
	 * The file's extension is the study reference's type; only html and xml ones have expansion
	 * points.
	 */
	public StudyRef addStudyRef(File f) throws Exception {
		StudyRef sr = bank().createNewStudyReference(f.getName());
		// Example: "notes.html" gives "html". A name with no dot has lastIndexOf -1, so the whole
		// name becomes the type.
		sr.setType(f.getName().substring(f.getName().lastIndexOf('.') + 1));
		sr.setData(Files.readAllBytes(f.toPath()));
		bank().addNewStudyReference(sr);
		return sr;
	}

	public void removeStudyRef(StudyRef sr) {
		bank().removeStudyReference(sr);
	}

	/**
	 * Adds the span newSpanId with the content right after the span spanId.
	 */
	public void addExpansionPoint(StudyRef sr, String spanId, String newSpanId, String content) throws Exception {
		bank().addExpansionPoint(sr.getId(), spanId, newSpanId, content);
		bank().setChanged(true);
	}

	public void removeExpansionPoint(StudyRef sr, String spanId) throws Exception {
		bank().removeExpansionPoint(sr.getId(), spanId);
		bank().setChanged(true);
	}

	/**
	 * Needs an author logged in, whose id goes into the qid. The new question is selected.
	 */
	public Question2 newQuestion(Question2.QuestionType type) {
		// The question is created, added to the bank, then selected in the active frame, in that
		// order.
		Question2 q = bank().createNewQuestion(type);
		bank().addNewQuestion(q);
		frame().select(q);
		return q;
	}

	public void editQuestion(Question2 q, String statement, String explanation, ToughnessLevel tl) {
		q.setProblemstatement(statement);
		q.setExplanation(explanation);
		// A null level leaves the question's toughness as it was.
		if(tl != null) q.setToughness(tl.getId());
		bank().setChanged(true);
	}

	/**
	 * Options with an empty statement are dropped; the others keep their comments.
	 */
	public void setOptions(Question2 q, String[] statements, boolean[] correct) {
		// Existing Choice objects are reused by their position in statements, not by their
		// position in the result. With three old options and statements ["a", "", "c"], "a" reuses
		// old 0, the empty row is dropped, and "c" reuses old 2. correct must be at least as long
		// as statements.
		List<Choice> old = ((Choice2)q.getSpecificPart()).getOptions();
		List<Choice> options = new ArrayList<Choice>();
		for(int i = 0; i < statements.length; i++) {
			if(statements[i].trim().length() == 0) continue;
			Choice c = i < old.size() ? old.get(i) : new Choice();
			c.setStatement(statements[i]);
			c.setCorrect(correct[i]);
			options.add(c);
		}
		((Choice2)q.getSpecificPart()).setOptions(options);
		bank().setChanged(true);
	}

	public void setQuestionSections(Question2 q, ArrayList<Section> sections) {
		bank().updateSectionsForQuestion(q, sections);
	}

	/**
	 * Adds the item to the drag-and-drop question, whose area is width x height.
	 */
	public void addDragItem(Question2 q, DragItem item, int width, int height) {
		DndPart dp = (DndPart)q.getSpecificPart();
		// The item is appended, and the area size is overwritten on every call.
		dp.getItems().add(item);
		dp.setWidth(width);
		dp.setHeight(height);
		bank().setChanged(true);
	}

	public void setDragAnswers(Question2 q, HashMap<String, Object> answers) {
		DndPart dp = (DndPart)q.getSpecificPart();
		// Clearing first makes the given map replace all old associations instead of merging with
		// them.
		dp.getAssociations().clear();
		dp.getAssociations().putAll(answers);
		bank().setChanged(true);
	}

	/**
	 * False when another question has the new qid.
	 */
	public boolean changeQid(Question2 q, String newQid) {
		return bank().changeQid(q.getQid(), newQid, true);
	}

	public void removeQuestion(Question2 q) {
		bank().removeQuestion(q, true);
	}

	private void alert(String msg) {
		JOptionPane.showMessageDialog(this, msg, "Alert", JOptionPane.INFORMATION_MESSAGE);
	}

	private static JTextField field(String text) {
		JTextField f = SwingStyle.createTextField();
		f.setColumns(30);
		f.setText(text);
		return f;
	}

	private static JTextArea area(String text) {
		JTextArea a = SwingStyle.createTextArea();
		a.setRows(6);
		a.setColumns(40);
		a.setText(text);
		return a;
	}

	/**
	 * Shows the items by name; the chosen item is the one at the combo box's selected index.
	 */
	private static JComboBox combo(List items) {
		// Names keep the order of items, so a combo box's selected index is also an index into
		// items.
		ArrayList<String> names = new ArrayList<String>();
		for(Object o : items) {
			names.add(BankFrame.nameOf(o));
		}
		return SwingStyle.createComboBox(names.toArray());
	}

	private static List values(Object map) {
		// Copies the map's values into a new list. Each caller builds its combo box and looks up
		// the chosen object from this same list, so the indices line up whatever order the map
		// returns.
		return new ArrayList(((Map)map).values());
	}

	private List criteria() {
		ArrayList ret = new ArrayList();
		for(Object te : (List)bank().getTestEnvironments().getValue()) {
			// Criteria are collected environment by environment, in the order of the environment
			// list.
			ret.addAll((List)((HashMap)bank().getTestCriterias().getValue()).get(((TestEnvironment)te).getName()));
		}
		return ret;
	}

	/**
	 * Shows each label (a String or a component) beside its field in an OK/Cancel form; true when
	 * OK was pressed.
	 */
	private boolean form(String title, Object... labelsAndFields) {
		JPanel p = new JPanel(new GridBagLayout());
		// labelsAndFields must have an even length: a label followed by its field for each row.
		// Text areas are wrapped in a scroll pane before being added.
		for(int i = 0; i < labelsAndFields.length; i += 2) {
			Object label = labelsAndFields[i];
			p.add(label instanceof String ? SwingStyle.createLabel((String)label) : (Component)label, SwingStyle.gridBagConstraintsCopy(0, i, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL));
			Component field = (Component)labelsAndFields[i + 1];
			p.add(field instanceof JTextArea ? SwingStyle.createScrollPane((JTextArea)field) : field, SwingStyle.gridBagConstraintsCopy(1, i, 1, 1, 1, 1, GridBagConstraints.BOTH));
		}
		return OkCancelDialog.showDialogWithHeader(this, p, title, null, null);
	}

	/**
	 * Null when cancelled or there is nothing to choose.
	 */
	private Object pick(String title, List items) {
		JComboBox c = combo(items);
		// With an empty list nothing is selected, the index is -1, and the result is null even
		// after OK.
		return form(title, "Choose", c) && c.getSelectedIndex() >= 0 ? items.get(c.getSelectedIndex()) : null;
	}

	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		BankManager bm = bank();
		// Every command below needs a bank, so none runs without an active frame.
		if(bm == null) {
			alert("Open or create a bank first.");
			return;
		}
		// Number parsing errors and model exceptions from any command are caught below and shown
		// as one alert.
		try {
			if(cmd.equals("Log In...")) {
				JTextField id = field("");
				JPasswordField pw = new JPasswordField();
				if(form(cmd, "Author id", id, "Password", pw)) {
					if(!login(bm, id.getText(), new String(pw.getPassword()))) alert("Wrong author id or password.");
					// The frame's details are refreshed whether or not the login succeeded.
					frame().showDetails();
				}
			} else if(cmd.equals("Add Author...")) {
				JTextField name = field("");
				JPasswordField pw = new JPasswordField();
				if(form(cmd, "Name", name, "Password", pw) && !addAuthor(name.getText(), new String(pw.getPassword()))) {
					alert("Only an admin who is logged in may add authors.");
				}
			} else if(cmd.equals("Bank Details...")) {
				BankMetaData md = (BankMetaData)bm.getBankMetaData().getValue();
				JTextField id = field(md.getBankid()), prefix = field(md.getQidPrefix()), server = field(md.getServerurl()), chat = field(md.getChatserverurl());
				JCheckBox licensed = SwingStyle.createCheckBox("");
				licensed.setSelected(md.isLicensed());
				JTextArea key = area(md.getBankpublickey());
				List images = values(bm.getImgs().getValue());
				// The null at index 0 is the "no image" choice and is passed to setBankDetails as
				// null.
				images.add(0, null);
				JComboBox image = combo(images);
				// indexOf gives -1 when the current image is not in the list, and Math.max then
				// selects index 0, the no-image entry.
				image.setSelectedIndex(Math.max(0, images.indexOf(bm.getImageInfo(md.getImageid()))));
				if(form(cmd, "Bank id", id, "Question id prefix", prefix, "Scores server URL", server, "Chat server URL", chat,
						"Needs a licence key", licensed, "Public key (Base64)", key, "Info image", image)) {
					setBankDetails(id.getText(), prefix.getText(), server.getText(), chat.getText(), licensed.isSelected(), key.getText(), (ImageInfo)images.get(image.getSelectedIndex()));
				}
			} else if(cmd.equals("Add Section...")) {
				JTextField name = field("");
				if(form(cmd, "Name", name)) addSection(name.getText());
			} else if(cmd.equals("Remove Section...")) {
				Object s = pick(cmd, values(bm.getSections().getValue()));
				if(s != null) removeSection((Section)s);
			} else if(cmd.equals("Add Toughness Level...")) {
				JTextField name = field("");
				if(form(cmd, "Name", name)) addToughnessLevel(name.getText());
			} else if(cmd.equals("Remove Toughness Level...")) {
				List levels = values(bm.getToughnessLevels().getValue());
				// Both combo boxes are built from the same list, so each selected index maps into
				// levels.
				JComboBox tl = combo(levels), replacement = combo(levels);
				if(form(cmd, "Level", tl, "Move its questions to", replacement)
						&& !removeToughnessLevel((ToughnessLevel)levels.get(tl.getSelectedIndex()), (ToughnessLevel)levels.get(replacement.getSelectedIndex()))) {
					alert("The last toughness level cannot be removed.");
				}
			} else if(cmd.equals("Add URL...")) {
				JTextField name = field(""), url = field("https://");
				if(form(cmd, "Name", name, "URL", url)) addUrl(name.getText(), url.getText());
			} else if(cmd.equals("Remove URL...")) {
				Object ue = pick(cmd, values(bm.getUrls().getValue()));
				if(ue != null) removeUrl((UrlEntry)ue);
			} else if(cmd.equals("Add Image...")) {
				File f = chooseFile(FileKey.IMGFILE);
				if(f != null) addImage(f);
			} else if(cmd.equals("Remove Image...")) {
				Object ii = pick(cmd, values(bm.getImgs().getValue()));
				if(ii != null) removeImage((ImageInfo)ii);
			} else if(cmd.equals("Add Study Reference...")) {
				File f = chooseFile(FileKey.RESOURCEFILE);
				if(f != null) addStudyRef(f);
			} else if(cmd.equals("Remove Study Reference...")) {
				Object sr = pick(cmd, values(bm.getStudyrefs().getValue()));
				if(sr != null) removeStudyRef((StudyRef)sr);
			} else if(cmd.equals("Add Expansion Point...")) {
				List srs = values(bm.getStudyrefs().getValue());
				JComboBox sr = combo(srs);
				JTextField after = field(""), id = field("");
				JTextArea content = area("");
				if(form(cmd, "Study reference", sr, "After the span", after, "New span id", id, "Content", content)) {
					// With no study references the selected index is -1 and get throws; the catch
					// below reports it.
					addExpansionPoint((StudyRef)srs.get(sr.getSelectedIndex()), after.getText(), id.getText(), content.getText());
				}
			} else if(cmd.equals("Remove Expansion Point...")) {
				List srs = values(bm.getStudyrefs().getValue());
				JComboBox sr = combo(srs);
				JTextField id = field("");
				if(form(cmd, "Study reference", sr, "Span id", id)) removeExpansionPoint((StudyRef)srs.get(sr.getSelectedIndex()), id.getText());
			} else if(cmd.equals("Add Test Environment...")) {
				JTextField name = field(""), secs = field("60"), pass = field("70");
				if(form(cmd, "Name", name, "Seconds per question", secs, "Pass percent", pass)
						&& addTestEnvironment(name.getText(), Integer.parseInt(secs.getText().trim()), Double.parseDouble(pass.getText().trim())) == null) {
					alert("There is a test environment named " + name.getText() + " already.");
				}
			} else if(cmd.equals("Remove Test Environment...")) {
				Object te = pick(cmd, (List)bm.getTestEnvironments().getValue());
				if(te != null) removeTestEnvironment((TestEnvironment)te);
			} else if(cmd.equals("Add Test Criteria...")) {
				List tes = (List)bm.getTestEnvironments().getValue();
				JComboBox te = combo(tes);
				JComboBox type = SwingStyle.createComboBox(new String[] {"1: all questions", "2: listed questions", "3: online"});
				JTextField name = field(""), params = field("");
				if(form(cmd, "Test environment", te, "Name", name, "Type", type, "Online parameters", params)
						&& addTestCriteria(((TestEnvironment)tes.get(te.getSelectedIndex())).getName(), name.getText(), type.getSelectedIndex() + 1, params.getText()) == null) {
					alert("The test environment has a criteria named " + name.getText() + " already.");
				}
			} else if(cmd.equals("Move Test Criteria...")) {
				List tcs = criteria();
				JComboBox tc = combo(tcs);
				JTextField pos = field("1");
				if(form(cmd, "Criteria", tc, "Put before position (1 is first)", pos)) {
					// The form asks for a 1-based position and the method takes a 0-based one.
					// Example: entering 1 passes 0, which puts the criteria first.
					moveTestCriteria((TestCriteria)tcs.get(tc.getSelectedIndex()), Integer.parseInt(pos.getText().trim()) - 1);
				}
			} else if(cmd.equals("Remove Test Criteria...")) {
				Object tc = pick(cmd, criteria());
				if(tc != null) removeTestCriteria((TestCriteria)tc);
			} else if(cmd.equals("Criteria Questions...")) {
				TestCriteria tc = (TestCriteria)pick(cmd, criteria());
				// Returning inside the try ends the command without an alert when the pick was
				// cancelled.
				if(tc == null) return;
				// Every qid in the bank is offered, sorted, with the criteria's current questions
				// preselected.
				ArrayList<String> qids = new ArrayList<String>(((HashMap)bm.getQuestions().getValue()).keySet());
				Collections.sort(qids);
				SelectorPanel sp = new SelectorPanel(qids);
				sp.selectItems(tc.getQuestionIds());
				if(OkCancelDialog.showDialogWithHeader(this, sp, cmd, "Questions of " + tc.getName() + " (type 2)", null)) {
					setCriteriaQuestions(tc, sp.getSelectedItems());
				}
			} else if(cmd.equals("Online Parameters...")) {
				TestCriteria tc = (TestCriteria)pick(cmd, criteria());
				if(tc == null) return;
				ParamsPanel pp = new ParamsPanel(tc);
				if(OkCancelDialog.showDialogWithHeader(this, pp, cmd, null, null)) {
					// commit() runs before getValues() so the values read are the ones the panel
					// was left with.
					pp.commit();
					setOnlineParams(tc, pp.getValues());
				}
			} else if(cmd.matches("MCQ|SCQ|TF|FIB|DND")) {
				if(bm.loggedinuser == null) {
					alert("Log in as an author first.");
				} else {
					newQuestion(Question2.QuestionType.valueOf(cmd));
				}
			} else if(frame().getSelectedQuestion() == null) {
				alert("Select a question first.");
			} else {
				questionCommand(cmd, bm, frame().getSelectedQuestion());
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			alert(cmd + " failed: " + ex);
		}
	}

	private void questionCommand(String cmd, BankManager bm, Question2 q) {
		if(cmd.equals("Edit Question...")) {
			List levels = values(bm.getToughnessLevels().getValue());
			JTextArea statement = area(q.getProblemstatement()), explanation = area(q.getExplanation());
			JComboBox tl = combo(levels);
			// When the question's level is not found, indexOf gives -1 and the box shows no
			// selection. editQuestion then receives null and keeps the old toughness.
			tl.setSelectedIndex(levels.indexOf(((HashMap)bm.getToughnessLevels().getValue()).get(q.getToughness())));
			if(form(cmd, "Statement", statement, "Explanation", explanation, "Toughness", tl)) {
				editQuestion(q, statement.getText(), explanation.getText(), tl.getSelectedIndex() < 0 ? null : (ToughnessLevel)levels.get(tl.getSelectedIndex()));
			}
		} else if(cmd.equals("Options...")) {
			if(!(q.getSpecificPart() instanceof Choice2)) {
				alert("Only MCQ, SCQ and TF questions have options.");
				return;
			}
			List<Choice> options = ((Choice2)q.getSpecificPart()).getOptions();
			// Four empty rows to add options, but a TF question keeps its two.
			int n = options.size() + (q.getSpecificPart() instanceof TfPart ? 0 : 4);
			JTextField[] statements = new JTextField[n];
			JCheckBox[] correct = new JCheckBox[n];
			Object[] rows = new Object[2 * n];
			// The limiter gets boxes only for single-choice questions; otherwise it stays empty.
			SelectionLimiter limiter = new SelectionLimiter();
			for(int i = 0; i < n; i++) {
				statements[i] = field(i < options.size() ? options.get(i).getStatement() : "");
				correct[i] = SwingStyle.createCheckBox("Correct");
				correct[i].setSelected(i < options.size() && options.get(i).isCorrect());
				// A single-choice question has one correct option.
				if(q.getSpecificPart() instanceof ScqPart) limiter.addBox(correct[i]);
				rows[2 * i] = statements[i];
				rows[2 * i + 1] = correct[i];
			}
			// rows pairs each statement field, passed in the label position as a component, with
			// its Correct box.
			if(form(cmd, rows)) {
				String[] texts = new String[n];
				boolean[] ticks = new boolean[n];
				for(int i = 0; i < n; i++) {
					texts[i] = statements[i].getText();
					ticks[i] = correct[i].isSelected();
				}
				setOptions(q, texts, ticks);
			}
		} else if(cmd.equals("Sections...")) {
			List sections = values(bm.getSections().getValue());
			ArrayList<String> names = new ArrayList<String>();
			for(Object s : sections) {
				names.add(((Section)s).getName());
			}
			SelectorPanel sp = new SelectorPanel(names);
			ArrayList<String> current = new ArrayList<String>();
			for(Section s : bm.getSectionsForQuestion(q)) {
				current.add(s.getName());
			}
			sp.selectItems(current.toArray(new String[0]));
			if(OkCancelDialog.showDialogWithHeader(this, sp, cmd, "Sections of " + q.getQid(), null)) {
				ArrayList<Section> chosen = new ArrayList<Section>();
				for(Object name : sp.getSelectedItems()) {
					// A selected name is mapped back to its section by its first match in names,
					// so two sections with the same name both resolve to the first.
					chosen.add((Section)sections.get(names.indexOf(name)));
				}
				setQuestionSections(q, chosen);
			}
		} else if(cmd.equals("Change Qid...")) {
			JTextField qid = field(q.getQid());
			if(form(cmd, "New qid", qid) && !changeQid(q, qid.getText())) alert("There is a question " + qid.getText() + " already.");
			// The question is reselected whether the qid changed, the change was refused or the
			// form was cancelled.
			frame().select(q);
		} else if(cmd.equals("Remove Question")) {
			if(JOptionPane.showConfirmDialog(this, "Remove question " + q.getQid() + "?", cmd, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) removeQuestion(q);
		} else if(!(q.getSpecificPart() instanceof DndPart)) {
			alert("Only DND questions have drag items.");
		} else if(cmd.equals("Add Drag Item...")) {
			DndPart dp = (DndPart)q.getSpecificPart();
			JComboBox type = SwingStyle.createComboBox(new String[] {"MOVABLE", "TARGET", "TEXTFIELD", "LABEL"});
			JTextField name = field(""), value = field(""), x = field("0"), y = field("0");
			JTextField width = field("" + dp.getWidth()), height = field("" + dp.getHeight());
			JCheckBox reusable = SwingStyle.createCheckBox("Reusable");
			if(form(cmd, "Type", type, "Name", name, "Text", value, "X", x, "Y", y, "", reusable, "Area width", width, "Area height", height)) {
				String t = (String)type.getSelectedItem();
				// The two booleans after x and y follow from the chosen type: MOVABLE sets the
				// first and TARGET the second. Non-numeric coordinates or sizes throw, and the
				// error is reported by actionPerformed.
				addDragItem(q, new DragItem(name.getText(), value.getText(), t, 0, 0, Integer.parseInt(x.getText().trim()), Integer.parseInt(y.getText().trim()),
						t.equals("MOVABLE"), t.equals("TARGET"), reusable.isSelected()), Integer.parseInt(width.getText().trim()), Integer.parseInt(height.getText().trim()));
			}
		} else if(cmd.equals("Drag Answers...")) {
			AnswerEditorPanel p = new AnswerEditorPanel(((DndPart)q.getSpecificPart()).getItems());
			p.setAnswers(((DndPart)q.getSpecificPart()).getAssociations(), false);
			// The panel starts from the current associations, and they are replaced only when OK
			// is pressed.
			if(OkCancelDialog.showDialogWithHeader(this, p, cmd, "Correct movables and texts for each target", null)) setDragAnswers(q, p.getAnswers());
		}
	}
}
