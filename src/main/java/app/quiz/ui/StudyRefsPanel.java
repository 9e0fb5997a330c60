/*
 * Lists the bank's study references sorted by name and shows the selected one in a viewer below
 * the list. update rebuilds refs and the list from the observed map. valueChanged looks up the
 * selected row in refs by the same index, so the list and refs must stay in the same order.
 */
package app.quiz.ui;

import app.quiz.BasePanel;
import app.scoreboard.ui.HtmlViewer;
import app.scoreboard.ui.ObservableWrapper;
import app.scoreboard.ui.SwingStyle;
import quiz.model.StudyRef;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Observable;

import javax.swing.JList;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The bank's study references by name, with the selected one shown below: as HTML when its type
 * ends in htm, html or xml, as plain text otherwise.
 */
public class StudyRefsPanel extends BasePanel implements ListSelectionListener {
	final JList list = SwingStyle.createList();
	final HtmlViewer viewer = new HtmlViewer("Study Reference", true);
	volatile ArrayList<StudyRef> refs;

	public StudyRefsPanel() {
		setBackground(Color.white);
		setLayout(new BorderLayout());
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addListSelectionListener(this);
		add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, SwingStyle.createScrollPane(list), viewer));
	}

	/**
	 * The wrapper holds the study references, a HashMap of id to StudyRef.
	 */
	@Override
	public void update(Observable o, Object obj) {
		refs = new ArrayList<StudyRef>(((HashMap<Integer, StudyRef>) ((ObservableWrapper) o).getValue()).values());
		// Sorting by name makes list row i and refs.get(i) the same reference. Names compare
		// case-sensitively, so "Zeta" sorts before "alpha".
		Collections.sort(refs, new Comparator<StudyRef>() {
			public int compare(StudyRef r1, StudyRef r2) {
				return r1.getName().compareTo(r2.getName());
			}
		});
		String[] names = new String[refs.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = refs.get(i).getName();
		}
		list.setListData(names);
	}

	public void valueChanged(ListSelectionEvent e) {
		int i = list.getSelectedIndex();
		// Skips events fired while the selection is still changing, and the -1 index given when
		// nothing is selected.
		if (!e.getValueIsAdjusting() && i != -1) {
			StudyRef sr = refs.get(i);
			// String.valueOf turns a null type into "null", which matches no ending, so the
			// reference shows as plain text.
			String type = String.valueOf(sr.getType()).toLowerCase();
			boolean html = type.endsWith("htm") || type.endsWith("html") || type.endsWith("xml");
			viewer.setContent(null, new String(sr.getData()), html, html);
		}
	}
}
