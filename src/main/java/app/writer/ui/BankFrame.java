/*
 * Shows one bank as a list of question ids beside a read-only text of its authors, sections,
 * toughness levels, URLs, images, study references, test environments and the selected question.
 * The frame observes the bank's questions wrapper. Each notification rebuilds the list and redraws
 * the text, while a selection change only redraws the text. The questions field keeps the order of
 * the list model, so a list index is also an index into it.
 */
package app.writer.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeMap;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import app.scoreboard.ui.DocumentFrame;
import app.scoreboard.ui.SwingStyle;
import quiz.model.Author;
import quiz.model.BankManager;
import quiz.model.Choice;
import quiz.model.Choice2;
import quiz.model.DndPart;
import quiz.model.DragItem;
import quiz.model.ImageInfo;
import quiz.model.Question2;
import quiz.model.Section;
import quiz.model.StudyRef;
import quiz.model.TestCriteria;
import quiz.model.TestEnvironment;
import quiz.model.ToughnessLevel;
import quiz.model.UrlEntry;

/**
 * A bank in the editor: its questions by qid on the left; on the right the bank's parts and the
 * selected question. Every BankManager change notifies the questions wrapper, which redraws both.
 */
public class BankFrame extends DocumentFrame implements Observer, ListSelectionListener {
	final JList questionList = SwingStyle.createList();
	final JTextArea details = SwingStyle.createTextArea();
	/**
	 * Index i of the list must be questions.get(i); getSelectedQuestion and select rely on it.
	 */
	final ArrayList<Question2> questions = new ArrayList<Question2>();

	public BankFrame(BankManager bm) {
		super(bm);
		details.setEditable(false);
		questionList.addListSelectionListener(this);
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, SwingStyle.createScrollPane(questionList), SwingStyle.createScrollPane(details));
		split.setDividerLocation(150);
		getContentPane().add(split);
		bm.getQuestions().addObserver(this);
		// Fills the list and the text once, before any notification arrives.
		update(null, null);
		setSize(700, 450);
	}

	public Question2 getSelectedQuestion() {
		int i = questionList.getSelectedIndex();
		return i < 0 ? null : questions.get(i);
	}

	public void select(Question2 q) {
		questionList.setSelectedIndex(questions.indexOf(q));
	}

	/**
	 * Lists the questions again in qid order, keeping the selected one selected.
	 */
	public void update(Observable o, Object arg) {
		// Read before the model is replaced, because the new model starts with nothing selected.
		Question2 selected = getSelectedQuestion();
		questions.clear();
		// The TreeMap copy orders questions by their map keys as text, so a key "10" comes before
		// "2".
		questions.addAll(new TreeMap<String, Question2>((HashMap)document.getQuestions().getValue()).values());
		DefaultListModel model = new DefaultListModel();
		for(Question2 q : questions) {
			model.addElement(q.getQid());
		}
		questionList.setModel(model);
		// setModel has cleared the selection, so this selects the earlier question again when the
		// bank still holds it, matched by equals through indexOf.
		select(selected);
		// Redraws the text even when no selection event follows.
		showDetails();
	}

	/**
	 * Runs on every selection event, including those fired while the list is rebuilt.
	 */
	public void valueChanged(ListSelectionEvent e) {
		showDetails();
	}

	/**
	 * The name a list or combo box shows for a part of a bank.
	 */
	public static String nameOf(Object o) {
		// A criterion shows as "env / name" and an author as "id name", with " (admin)" added for
		// an admin; any other type falls back to String.valueOf.
		if(o == null) return "(none)";
		if(o instanceof Section) return ((Section)o).getName();
		if(o instanceof ToughnessLevel) return ((ToughnessLevel)o).getName();
		if(o instanceof TestEnvironment) return ((TestEnvironment)o).getName();
		if(o instanceof TestCriteria) return ((TestCriteria)o).getEnvname() + " / " + ((TestCriteria)o).getName();
		if(o instanceof UrlEntry) return ((UrlEntry)o).getName() + " " + ((UrlEntry)o).getUrl();
		if(o instanceof ImageInfo) return ((ImageInfo)o).getName();
		if(o instanceof StudyRef) return ((StudyRef)o).getName();
		if(o instanceof Author) return ((Author)o).getId() + " " + ((Author)o).getName() + (((Author)o).isAdmin() ? " (admin)" : "");
		return String.valueOf(o);
	}

	/**
	 * Writes one line: the heading, a colon, then "  name;" for each map value, so sections A and
	 * B give "Sections:  A;  B;".
	 */
	private static void names(StringBuilder sb, String heading, Map items) {
		sb.append(heading).append(":");
		for(Object o : items.values()) {
			sb.append("  ").append(nameOf(o)).append(";");
		}
		sb.append("\n");
	}

	void showDetails() {
		StringBuilder sb = new StringBuilder();
		sb.append("Logged in: ").append(document.loggedinuser == null ? "nobody" : nameOf(document.loggedinuser)).append("\n");
		names(sb, "Authors", (Map)document.getAuthors().getValue());
		names(sb, "Sections", (Map)document.getSections().getValue());
		names(sb, "Toughness levels", (Map)document.getToughnessLevels().getValue());
		names(sb, "URLs", (Map)document.getUrls().getValue());
		names(sb, "Images", (Map)document.getImgs().getValue());
		sb.append("Study references:");
		for(Object o : ((Map)document.getStudyrefs().getValue()).values()) {
			StudyRef sr = (StudyRef)o;
			sb.append("  ").append(sr.getName()).append(" [");
			// Shows the suffix of each expansion cache key made of this reference's id and an
			// underscore: for id 7 the key "7_ab" adds " ab".
			for(String key : document.getExpansionCache().keySet()) {
				if(key.startsWith(sr.getId() + "_")) sb.append(" ").append(key.substring(key.indexOf('_') + 1));
			}
			sb.append(" ];");
		}
		sb.append("\nTest environments:\n");
		// Criteria are grouped by environment name, and each environment's list is looked up by
		// its name.
		HashMap criteria = (HashMap)document.getTestCriterias().getValue();
		for(Object o : (List)document.getTestEnvironments().getValue()) {
			TestEnvironment te = (TestEnvironment)o;
			sb.append("  ").append(te.getName()).append(": ").append(te.getSecsperq()).append(" s per question, pass ").append(te.getPasspercent()).append("%\n");
			for(Object c : (List)criteria.get(te.getName())) {
				TestCriteria tc = (TestCriteria)c;
				sb.append("    ").append(tc.getName()).append(" (type ").append(tc.getType()).append(")");
				// Type 2 criteria list their question ids joined with commas and type 3 their
				// online parameters; other types show only name and type.
				if(tc.getType() == 2) sb.append(" ").append(String.join(", ", tc.getQuestionIds()));
				if(tc.getType() == 3) sb.append(" ").append(tc.getOnlineparams());
				sb.append("\n");
			}
		}
		Question2 q = getSelectedQuestion();
		if(q != null) {
			// The question's toughness is a key into the levels map; a missing key shows "none".
			ToughnessLevel tl = (ToughnessLevel)((HashMap)document.getToughnessLevels().getValue()).get(q.getToughness());
			sb.append("\nQuestion ").append(q.getQid()).append(" (").append(q.getSpecificPart().getClass().getSimpleName()).append(")");
			sb.append("  toughness: ").append(tl == null ? "none" : tl.getName()).append("  sections:");
			for(Section s : document.getSectionsForQuestion(q)) {
				sb.append(" ").append(s.getName());
			}
			sb.append("\n").append(q.getProblemstatement()).append("\n");
			if(q.getSpecificPart() instanceof Choice2) {
				for(Choice c : ((Choice2)q.getSpecificPart()).getOptions()) {
					sb.append(c.isCorrect() ? "  [x] " : "  [ ] ").append(c.getStatement()).append("\n");
				}
			}
			if(q.getSpecificPart() instanceof DndPart) {
				DndPart dp = (DndPart)q.getSpecificPart();
				sb.append("  Area ").append(dp.getWidth()).append(" x ").append(dp.getHeight()).append("\n");
				for(DragItem d : dp.getItems()) {
					sb.append("  ").append(d.getType()).append(" ").append(d.toHelpString()).append("\n");
				}
				for(Map.Entry<String, Object> e : dp.getAssociations().entrySet()) {
					Object v = e.getValue();
					// A String array value shows its entries joined with " or ", so {"a","b"}
					// gives "a or b"; any other value shows as its text.
					sb.append("  ").append(e.getKey()).append(" = ").append(v instanceof String[] ? String.join(" or ", (String[])v) : v).append("\n");
				}
			}
			sb.append("Explanation: ").append(q.getExplanation()).append("\n");
		}
		details.setText(sb.toString());
		// Puts the caret at the start so the text shows from its top after each redraw.
		details.setCaretPosition(0);
	}
}
