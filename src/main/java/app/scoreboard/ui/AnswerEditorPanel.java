/*
 * Edits the correct answers for a drag-and-drop question whose elements are sorted by type into
 * targets, movables and text-field targets. Each target gets a list of every movable, and each
 * text-field target gets a text field. Both are stored in componentsByName under the element's
 * name. With the checkbox on, the Add button records the current picks in answerList as rows of
 * "name=value;" pairs, and getAnswers turns those rows into one value array per name. With it off,
 * getAnswers reads the selections straight from the components. setAnswers loads such a map back,
 * and its flag chooses the mode.
 */
package app.scoreboard.ui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import quiz.model.DragItem;

public class AnswerEditorPanel extends JPanel implements ActionListener
{
	/**
	 * Elements of type "TARGET"; each one gets a label and a list of movables.
	 */
	HashSet<DragItem> targets;
	/**
	 * Elements of type "MOVABLE"; they are the options offered in every target's list.
	 */
	HashSet<DragItem> movables;
	/**
	 * Elements of type "TEXTFIELD"; each one gets a free-text field instead of a list.
	 */
	HashSet<DragItem> textFieldTargets;
	
	/**
	 * Maps a target name to its editing component, a JList or a JTextField. Every read and write
	 * of answers goes through this map, so its keys are the names used in answer rows.
	 */
	HashMap<String, JComponent> componentsByName = new HashMap<String, JComponent>();
	JCheckBox interdependentBox = SwingStyle.createCheckBox("Make Options Interdependent");
	JButton addButton = SwingStyle.createLinkButton("Add Answer");
	JButton removeButton = SwingStyle.createLinkButton("Remove Answer");
	/**
	 * Holds one "name=value;..." string per recorded answer; new rows are inserted at index 0, so
	 * the newest is on top.
	 */
	JList answerList = new JList(new DefaultListModel());
	
	/**
	 * Every list made by createOptionList, kept so setControlsEnabled can switch their selection
	 * mode.
	 */
	ArrayList<JList> optionLists = new ArrayList<JList>(5);
	
	/**
	 * Each element of questionElements must be a DragItem, or the cast throws. A null collection
	 * leaves all three sets empty, and elements of any other type are ignored.
	 */
	public AnswerEditorPanel(Collection questionElements)
	{
		targets = new HashSet<DragItem>(5);
		movables = new HashSet<DragItem>(5);
		textFieldTargets = new HashSet<DragItem>(5);
		
		if (questionElements != null)
		{
			for (Iterator i = questionElements.iterator(); i.hasNext();)
			{
				DragItem e = (DragItem) i.next();
				if (e.getType().equals("TARGET"))
					targets.add(e);
				else if (e.getType().equals("MOVABLE"))
				{
					movables.add(e);
					e.helpMode = false;
				}
				else if (e.getType().equals("TEXTFIELD")) 
				{
					textFieldTargets.add(e);
				}
			}
		}
		
		if(movables != null) 
		{
			// One array in HashSet order, shared by every option list, so all lists show the
			// movables in the same order. It must be set before buildLayout, because
			// createOptionList reads it.
			movableArray = movables.toArray(new DragItem[] {});
		}
		
		buildLayout();
	}
	
	private DragItem[] movableArray;
	private void buildLayout()
	{
		interdependentBox.setToolTipText("Checked means that correct value for one option depends on the value of another. Unchecked means that every target can be answered independently.");
		addButton.setToolTipText("Click this to add the above selections as a correct answer.");
		removeButton.setToolTipText("Select an answer from the list of answers at the bottom and click this to remove that answer.");
		
		// Runs while optionLists is still empty, so it only unchecks the box and disables the
		// answer controls. The lists added below keep the JList default of multiple-interval
		// selection, which matches the unchecked mode.
		setControlsEnabled(false);
		
		// Clicking a stored row loads its pairs back into the components. Events fired during a
		// drag, and a cleared selection (null), are skipped.
		answerList.addListSelectionListener(new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent evt)
			{
				if (evt.getValueIsAdjusting())
					return;
				String selectedAnswer = (String) answerList.getSelectedValue();
				if (selectedAnswer == null)
					return;
				selectAnswer(selectedAnswer);
			}
		});
		removeButton.addActionListener(this);
		// Toggling the box switches modes. setControlsEnabled also clears every list's selection,
		// so picks made in the other mode are dropped, while recorded rows stay.
		interdependentBox.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				setControlsEnabled(interdependentBox.isSelected());
				if(!interdependentBox.isSelected()) {
					JOptionPane.showMessageDialog(AnswerEditorPanel.this, "You can select multiple Movables for a Target", "ETS Alert", JOptionPane.INFORMATION_MESSAGE);
				}
			}
		});
		setLayout(new BorderLayout());
		JPanel upper = new JPanel();
		// Two columns with any number of rows: the checkbox and buttons come first, then one label
		// and component pair per target.
		upper.setLayout(new GridLayout(0, 2, 5, 5));
		Box buttons = Box.createVerticalBox();
		buttons.add(addButton);
		buttons.add(removeButton);
		upper.add(interdependentBox);
		upper.add(buttons);
		for (Iterator iter = targets.iterator(); iter.hasNext();)
		{
			DragItem t = (DragItem) iter.next();
			JLabel l = new JLabel(t.getName());
			l.setToolTipText(t.toHelpString());
			upper.add(l);
			JComponent optionList = createOptionList();
			upper.add(SwingStyle.createScrollPane(optionList));
			componentsByName.put(t.getName(), optionList);
		}
		
		for (Iterator iter = textFieldTargets.iterator(); iter.hasNext();)
		{
			DragItem t = (DragItem) iter.next();
			upper.add(new JLabel(t.getName()));
			JComponent optionComp = new JTextField();
			optionComp.setToolTipText("You may enter multiple correct options by separating them with ;");
			upper.add(optionComp);
			componentsByName.put(t.getName(), optionComp);
		}

		add(SwingStyle.createScrollPane(upper), BorderLayout.NORTH);
		add(SwingStyle.createScrollPane(answerList), BorderLayout.CENTER);
		addButton.addActionListener(this);
	}

	public void actionPerformed(ActionEvent evt)
	{
		if (evt.getSource() == addButton)
		{
			// Builds one row, e.g. "T1=M2;T2=;", with an empty value where nothing is chosen.
			// Targets appear in HashMap order, not screen order. A text field's options, separated
			// by ";", each make a row of their own: "T1=M2;F=a;" and "T1=M2;F=b;" for "a;b".
			StringBuffer sb = new StringBuffer();
			// Starts with one empty row so the first text field has a row to extend. If no text
			// field has text, this single row stays, and the added entry is just the list part.
			ArrayList<String> rows = new ArrayList<String>();
			rows.add("");
			
			for (Iterator iter = componentsByName.keySet().iterator(); iter.hasNext();)
			{
				String targetName = (String) iter.next();
				JComponent comp= componentsByName.get(targetName);
				if (comp instanceof JList) 
				{
					JList optionList = (JList) comp;
					// With the box checked the lists are single-selection, so this is the only
					// selected movable.
					DragItem selectedOption = (DragItem) optionList.getSelectedValue();
					if (selectedOption != null)
					{
						sb.append(targetName + "=" + selectedOption.getName() + ";");
					}
					else
					{
						sb.append(targetName + "=" + ";");
					}	
				} 
				else if(comp instanceof JTextField) 
				{
					String selectedOption = ((JTextField) comp).getText();
					if (selectedOption != null && selectedOption.length() !=0 ) 
					{
						// Every row so far is copied once per option. split drops trailing empty
						// pieces, so "a;" gives the single option "a".
						ArrayList<String> expanded = new ArrayList<String>();
						for (String row : rows)
							for (String option : selectedOption.split(";"))
								expanded.add(row + targetName + "=" + option + ";");
						rows = expanded;
					}
					else 
					{
						sb.append(targetName + "=" + ";");
					}
				}
			}			
			// The list pairs in sb lead every row, so they come before any text-field pairs. Each
			// row goes in at index 0, so with two rows the last one ends on top.
			for (String row : rows)
				((DefaultListModel) answerList.getModel()).add(0, sb.toString() + row);
		}
		else if (evt.getSource() == removeButton)
		{
			// -1 means no row is selected, and then nothing is removed.
			int selectedIndex = answerList.getSelectedIndex();
			if (selectedIndex != -1)
			{
				((DefaultListModel) answerList.getModel()).remove(selectedIndex);
			}
		}
	}
	
	/**
	 * Builds a list over the shared movables; its tooltip shows the help text of the item under
	 * the mouse.
	 */
	private JComponent createOptionList()
	{
		JList l = new JList(movableArray) {
			public String getToolTipText(MouseEvent evt) {
				int index = locationToIndex(evt.getPoint());
				// An empty list has no item under the mouse.
				if (index < 0) return null;
				DragItem item = (DragItem) getModel().getElementAt(index);
				return item.toHelpString();
			}
		};
		// Shows at most four rows before scrolling; with two movables it shows two, and with none
		// it shows zero.
		if(movableArray.length > 4) {
			l.setVisibleRowCount(4);			
		} else {
			l.setVisibleRowCount(movableArray.length);
		}
		optionLists.add(l);
		return l;
	}

	public boolean isInterdependent()
	{
		return interdependentBox.isSelected();
	}

	/**
	 * Returns each target name mapped to a String[] of its correct option names.
	 */
	public HashMap<String, Object>  getAnswers()
	{
		HashMap<String, Object>  ret = new HashMap<String, Object> ();
		
		// Reads the recorded rows top to bottom, giving each name one value per row. Rows
		// "T1=M1;T2=;" and "T1=M3;T2=M4;" yield T1 to [M1, M3] and T2 to ["", M4]. Index i in
		// every array belongs to row i when each row names every target.
		if (interdependentBox.isSelected())
		{
			HashMap<String, ArrayList<String>> allAns = new HashMap<String, ArrayList<String>>();
			Enumeration all = ((DefaultListModel) answerList.getModel()).elements();
			while (all.hasMoreElements())
			{
				String next = (String) all.nextElement();
				String[] chunks = next.split(";");
				for (String chunk : chunks)
				{
					// Split at the first "=" only, so a value may hold "=". "A=" gives ["A", ""]
					// and records "".
					String[] parts = chunk.split("=", 2);
					if (parts.length == 2)
					{
						ArrayList<String> answerValues = allAns.get(parts[0]);
						if (answerValues == null)
						{
							answerValues = new ArrayList<String>(3);
							allAns.put(parts[0], answerValues);
						}
						answerValues.add(parts[1]);
					}
					else
					{
						// A chunk without "=" is kept with the whole chunk as its name and an
						// empty value.
						ArrayList<String> answerValues = allAns.get(parts[0]);
						if (answerValues == null)
						{
							answerValues = new ArrayList<String>(3);
							allAns.put(parts[0], answerValues);
						}
						answerValues.add("");
					}
				}
			}
			
			for (String t : allAns.keySet())
			{
				ArrayList<String> vals = allAns.get(t);
				ret.put(t, vals.toArray(new String[] {}));
			}
		}
		else 
		{
			// Unchecked mode: no rows are used, and each component is read as it stands now.
			for (Iterator iter = componentsByName.keySet().iterator(); iter.hasNext();)
			{
				String targetName = (String)iter.next();
				JComponent comp= componentsByName.get(targetName);
				if (comp instanceof JList) {
					JList optionsList = (JList) comp;
					Object[] selectedValues = optionsList.getSelectedValues();
					// Holds the names of all selected movables; it is an empty array when nothing
					// is selected.
					String[] selectedOptionNames = new String[selectedValues.length]; 
					for(int i = 0 ; i < selectedValues.length; i++) {						
						selectedOptionNames[i] = ((DragItem)selectedValues[i]).getName();
					}
					ret.put(targetName, selectedOptionNames);
				} 
				else if(comp instanceof JTextField) 
				{
					String ansTxt = ((JTextField) comp).getText();
					if (ansTxt == null) 
					{
						ansTxt = "";
					}
					// Splits on ";" into several options: empty text gives [""], and "a;b;" gives
					// [a, b].
					ret.put(targetName, ansTxt.split(";"));
				}
			}
			
		}
		return ret;
	}

	/**
	 * Keeps the checkbox, the answer controls and the list selection mode in step. True means
	 * interdependent mode with single picks; false means independent mode with multiple picks.
	 * setSelected fires no ActionEvent, so the checkbox listener and its message are not triggered
	 * from here.
	 */
	private void setControlsEnabled(boolean enabled)
	{
		interdependentBox.setSelected(enabled);
		addButton.setEnabled(enabled);
		removeButton.setEnabled(enabled);
		answerList.setEnabled(enabled);
		for (JList l : optionLists) 
		{
			l.setSelectionMode(enabled? ListSelectionModel.SINGLE_SELECTION : ListSelectionModel.MULTIPLE_INTERVAL_SELECTION); 
			l.clearSelection();
		}
	}
	
	/**
	 * Reverse of getAnswers. A value may be a String[] or a single String, which is wrapped in a
	 * one-element array. Null values are skipped, and any other type fails the cast.
	 */
	public void setAnswers(HashMap answers, boolean interdependent)
	{
		if (interdependent)
		{
			// Value i of every target goes into row i. With T1 to [M1, M3] and T2 to ["", M4], row
			// 0 is "T1=M1;T2=;" and row 1 is "T1=M3;T2=M4;", with pairs in key iteration order.
			HashMap<Integer, StringBuffer> rowsByIndex = new HashMap<Integer, StringBuffer>();
			for (String t : (Set<String>) answers.keySet())
			{
				Object o = answers.get(t);
				if (o == null) continue;
				if(o instanceof String) {
					o = new String[] {"" + o}; 
				}
				String[] optionNames = (String[]) o;
				for (int i = 0; i < optionNames.length; ++i)
				{
					StringBuffer sb = rowsByIndex.get(i);
					if (sb == null)
					{
						sb = new StringBuffer();
						rowsByIndex.put(i, sb);
					}
					sb.append(t + "=" + optionNames[i] + ";");
				}
			}
			// Switches to interdependent mode, then replaces the old rows with the rebuilt ones.
			setControlsEnabled(true);
			((DefaultListModel) answerList.getModel()).removeAllElements();
			for(StringBuffer sb: rowsByIndex.values()) {
				((DefaultListModel) answerList.getModel()).add(0, sb.toString());
			}
		}
		else
		{
			// Independent mode: lists become multiple-selection and are cleared, then each
			// target's options are selected. Recorded rows are left untouched.
			setControlsEnabled(false);
			for (String t : (Set<String>) answers.keySet())
			{
				Object o = answers.get(t);
				if(o == null) continue;
				if(o instanceof String) {
					o = new String[] {"" + o}; 
				}
				setSelection(t , (String[]) o);
			}
		}
	}

	
	/**
	 * Adds the first item whose name matches to the selection; no match leaves the selection
	 * unchanged. In single-selection mode the added item replaces the previous one.
	 */
	private void selectItem(JList list, String name)
	{
		int size = list.getModel().getSize();
		for (int i = 0; i < size; ++i)
		{
			if (((DragItem) list.getModel().getElementAt(i)).getName().equals(name))
			{
				list.addSelectionInterval(i, i);
				break;
			}
		}
	}

	/**
	 * Applies one stored row: a list gets the named movable selected, and a text field gets the
	 * value as its text. Names with no component are ignored, and a pair without "=" is skipped.
	 */
	private void selectAnswer(String selectedAnswer)
	{
		String[] pairs = selectedAnswer.split(";");
		for (String s : pairs)
		{
			String[] sp = s.split("=", 2);
			if (sp.length == 2)
			{
				if(componentsByName.get(sp[0]) instanceof JList) 
				{
					selectItem((JList)componentsByName.get(sp[0]), sp[1]);
				} 
				else if(componentsByName.get(sp[0]) instanceof JTextField) 
				{
					((JTextField)componentsByName.get(sp[0])).setText(sp[1]);					
				}
				
			}
		}
	}
	
	/**
	 * For a list, clears it and selects each name in turn. For a text field, joins the names with
	 * a trailing ";", so [a, b] becomes "a;b;", which getAnswers splits back into [a, b].
	 */
	private void setSelection(String targetId, String[] optionNames)
	{
		if(componentsByName.get(targetId) instanceof JList) 
		{
			JList l = (JList) componentsByName.get(targetId);
			l.setSelectedIndices(new int[] {});
			int size = l.getModel().getSize();
			for (String name : optionNames)
			{
				selectItem(l, name);
			}
		} 
		else if(componentsByName.get(targetId) instanceof JTextField) 
		{
			JTextField t = (JTextField) componentsByName.get(targetId);
			StringBuffer optionNamesTxt = new StringBuffer();
			for(String n: optionNames) 
			{
				optionNamesTxt.append(n + ";");
			}
			t.setText(optionNamesTxt.toString());
		}
	}
	
}
