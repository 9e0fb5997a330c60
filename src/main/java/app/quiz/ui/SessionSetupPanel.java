/*
 * Builds the form a user fills in to start a quiz session from a bank: which level of questions to
 * focus on, which sections (objectives) to draw from, how long the session runs, and two options.
 * Section names are read from the bank, sorted by name and listed with a final entry for questions
 * without a section, and all entries start selected. The panel listens to its own list and "All
 * Objectives" box to keep them in step: ticking selects every entry, unticking clears the list,
 * and any change to the selection ticks the box only when every entry is selected. The last-day
 * box is enabled only when the bank returns last-day questions.
 */
package app.quiz.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;
import java.util.TreeSet;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import app.scoreboard.ui.CountField;
import app.scoreboard.ui.SwingStyle;
import quiz.model.BankManager;
import quiz.model.Section;

public class SessionSetupPanel extends JPanel 
        implements ActionListener, ListSelectionListener 
{
    JLabel introLabel = SwingStyle.createLabel("Please provide the " +
            "following parameters to start a session");
     JLabel focusLabel = SwingStyle.createLabel("Focus On");
    JLabel objectivesLabel = SwingStyle.createLabel("Objectives");
    JLabel durationLabel = SwingStyle.createLabel("Duration");
     /**
      * The items are indexed 0 to 6 in this order; index 0, unlearned questions, is chosen in the
      * constructor.
      */
     JComboBox focusCombo = SwingStyle.createComboBox(
                     new String[] { 
        "Unlearned Questions", "Level 1 Questions", 
        "Level 2 Questions", "Learned Questions", 
        "Questions Answered Incorrectly", 
        "Questions Never Answered Correctly",
        "Marked Questions"
                     });
    JList sectionList;
    JCheckBox allObjectives = SwingStyle.createCheckBox("All Objectives");
    JRadioButton minutesButton = SwingStyle.createRadioButton("Minutes");
    JRadioButton questionsButton = SwingStyle.createRadioButton("No of Qs");
    /**
     * Holds one number, read as minutes or as a question count depending on which radio button is
     * selected.
     */
    CountField countField = SwingStyle.createCountField();
    JCheckBox showCorrectBox = SwingStyle.createCheckBox(
            "Show Number of Correct Options?");
    JCheckBox lastDayBox = SwingStyle.createCheckBox(
            "Include Questions from Last Day Test?");
    /**
     * Set once after the list is filled, and used by both listeners as the number of entries that
     * "all selected" means.
     */
    int sectionCount = 0;
    
    
    public SessionSetupPanel(final BankManager bank) 
    {
        sectionList = SwingStyle.createList();
        //--- Load sections.
        sectionList.setModel(new DefaultListModel());
        sectionList.setSelectionMode(
                ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Final so the anonymous comparator can use it; the sections value is cast to a map from
        // section id to section.
        final HashMap<Integer,Section> sectionMap = 
                (HashMap<Integer,Section>)bank.getSections().getValue();
        //--- sort sections list alphabetically.
        TreeSet<Integer> treeSet = new TreeSet<Integer>(
                new Comparator<Integer>() {

            @Override
            public int compare(Integer firstId, Integer secondId) 
            {
                // An id without a section gets the empty name, which sorts before every other
                // name.
                String firstName = sectionMap.get(firstId) == null ? "" : sectionMap.get(firstId).getName();
                String secondName = sectionMap.get(secondId) == null ? "" : sectionMap.get(secondId).getName();
                // A result of 0 makes the TreeSet treat two ids as one, so only one id per
                // distinct name is kept.
                return firstName.compareTo(secondName);
            }
        });
        // Adding the ids after the set is built orders them by section name, so the list below
        // shows names alphabetically.
        treeSet.addAll(sectionMap.keySet());
        Iterator it =treeSet.iterator(); 
        while(it.hasNext()) 
        { 
           Integer i = (Integer)it.next();
           Section sec = sectionMap.get(i);
           ((DefaultListModel)sectionList.getModel()).addElement(
                   sec.getName()); 
        }
        //-- add a "questions without section" to the list which can be used as a criterion, too.
        ((DefaultListModel)sectionList.getModel()).addElement("Questions Without Section"); 
        // Counts the listed entries: the section names (two sections of one name are one entry,
        // which picks both) plus the "Questions Without Section" entry, which is the last.
        this.sectionCount = sectionList.getModel().getSize();      
        // Starts with every entry selected, matching the ticked "All Objectives" box; with three
        // distinct names sectionCount is 4 and the interval is 0 to 3, and with no sections only
        // the last entry is selected.
        sectionList.setSelectionInterval(0, sectionCount-1);
        
        final String focusTip = "<html>Questions from the selected level will be included in the session.<br/><b>Questions Answered Incorrectly</b> includes those questions which were answered incorrectly <br/>even if they were subsequently answered correctly.<br/><b>Questions Never Answered Correctly</b> includes those questions which were answered incorrectly<br/> but excludes the ones that were subsequently answered correctly.<br/>Both of these modes exclude the questions that were never attempted.</br></html>";
        focusLabel.setToolTipText(focusTip);
        focusCombo.setToolTipText(focusTip);
        focusCombo.setSelectedIndex(0);
        
        final String objectivesTip = 
                "Questions from the selected Objectives will be included in the session."; 
        objectivesLabel.setToolTipText(objectivesTip);
        sectionList.setToolTipText(objectivesTip);
        allObjectives.setToolTipText("Check this to include questions from all Objectives");
        allObjectives.setSelected(true);
        
        final String durationTip = "<html>10 Minutes implies as many questions as you can answer in 10 minutes.<br>"
                            + "10 No of Qs implies 10 random questions will asked in the session.<html>";
        durationLabel.setToolTipText(durationTip);
        countField.setToolTipText(durationTip);
        // With "No of Qs" selected below, this default means a session of 10 random questions.
        countField.setText("10");
        
        // The group makes the two radio buttons exclusive, so the count is read as either minutes
        // or questions.
        ButtonGroup radios = new ButtonGroup();
        radios.add(minutesButton);
        radios.add(questionsButton);
        questionsButton.setSelected(true);
        
        showCorrectBox.setSelected(true);
        
        //--- add listeners
        sectionList.addListSelectionListener(this);
        // Both listeners are added only after the initial selection and tick, so setting those up
        // fires no events into this panel.
        allObjectives.addActionListener(this);
        
        lastDayBox.setToolTipText("Check this option to include questions " +
                "from Last Day Test (if present).");
        ArrayList result = bank.getLastDayTestQuestions();
        // A null or empty list disables the box, so it can't be ticked when there are no last-day
        // questions to include.
        if(result == null || result.size() == 0)  
            lastDayBox.setEnabled(false);
        else 
            lastDayBox.setEnabled(true);
        // The constructor uses the compact layout; layoutFull places the same components in the
        // same order.
        layoutCompact();
    }
    
    /**
     * Same grid as layoutCompact, but the focus combo spans two rows and takes vertical weight, so
     * every row below starts one lower (rows 2 to 9 instead of 1 to 8).
     */
    private void layoutFull() 
    {
        setLayout(new GridBagLayout());
        GridBagConstraints labelConst = SwingStyle.gridBagConstraints(0,0,1,1, 0.0, 0.0, GridBagConstraints.NONE);
        labelConst.anchor = GridBagConstraints.WEST;
        add(focusLabel, labelConst);
        GridBagConstraints focusConst = SwingStyle.gridBagConstraintsCopy(1,0,1,2, 1.0, 1.0, GridBagConstraints.HORIZONTAL);
        focusConst.anchor = GridBagConstraints.WEST;
        add(focusCombo, focusConst);
        labelConst = SwingStyle.gridBagConstraints(0,1 + 1,1,1, 0.0, 0.0, GridBagConstraints.NONE);
        labelConst.anchor = GridBagConstraints.WEST;
        add(objectivesLabel, labelConst);
        GridBagConstraints sectionsConst = SwingStyle.gridBagConstraintsCopy(1, 1 + 1, 1, 4, 1.0, 1.0, GridBagConstraints.BOTH);
        sectionsConst.anchor = GridBagConstraints.WEST;
        sectionList.setVisibleRowCount(4);
        add(new JScrollPane(sectionList), sectionsConst);
        
        GridBagConstraints allSecConst = SwingStyle.gridBagConstraints(1,1 + 5,1,1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
        allSecConst.anchor = GridBagConstraints.WEST;
        add(allObjectives, allSecConst);
        labelConst = SwingStyle.gridBagConstraints(0,1 + 6,1,1, 0.0, 0.0, GridBagConstraints.NONE);
        labelConst.anchor = GridBagConstraints.WEST;
        add(durationLabel, labelConst);
        
        countField.setColumns(5);
        JPanel duration = SwingStyle.createTraversalPanel();
        ((FlowLayout)duration.getLayout()).setAlignment(FlowLayout.LEFT);
        duration.add(countField); duration.add(minutesButton); 
        duration.add(questionsButton);
        GridBagConstraints countConst = SwingStyle.gridBagConstraintsCopy(1, 1 + 6, 1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
        countConst.anchor = GridBagConstraints.WEST;
        add(duration, countConst);
        countConst = SwingStyle.gridBagConstraintsCopy(1, 1 + 7, 1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
        countConst.anchor = GridBagConstraints.WEST;
        add(showCorrectBox, countConst);
        countConst = SwingStyle.gridBagConstraintsCopy(1, 1 + 8, 1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
        countConst.anchor = GridBagConstraints.WEST;
        add(lastDayBox, countConst);
    }
    
    /**
     * Lays the form on a two-column grid, labels in column 0 anchored west and controls in column
     * 1: focus at row 0, the list over rows 1 to 4 taking all spare space, "All Objectives" at row
     * 5, the duration panel at row 6, then the two option boxes at rows 7 and 8.
     */
    private void layoutCompact() 
    {
        setLayout(new GridBagLayout());
        GridBagConstraints labelConst = SwingStyle.gridBagConstraints(0,0,1,1, 0.0, 0.0, GridBagConstraints.NONE);
        labelConst.anchor = GridBagConstraints.WEST;
        add(focusLabel, labelConst);
        GridBagConstraints focusConst = SwingStyle.gridBagConstraintsCopy(1,0,1,1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
        focusConst.anchor = GridBagConstraints.WEST;
        add(focusCombo, focusConst);
        labelConst = SwingStyle.gridBagConstraints(0,1,1,1, 0.0, 0.0, GridBagConstraints.NONE);
        labelConst.anchor = GridBagConstraints.WEST;
        add(objectivesLabel, labelConst);
        GridBagConstraints sectionsConst = SwingStyle.gridBagConstraintsCopy(1,1,1,4, 1.0, 1.0, GridBagConstraints.BOTH);
        sectionsConst.anchor = GridBagConstraints.WEST;
        // Four visible rows match the four grid rows the scroll pane spans.
        sectionList.setVisibleRowCount(4);
        add(new JScrollPane(sectionList), sectionsConst);
        
        GridBagConstraints allSecConst = SwingStyle.gridBagConstraints(1,5,1,1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
        allSecConst.anchor = GridBagConstraints.WEST;
        add(allObjectives, allSecConst);
        labelConst = SwingStyle.gridBagConstraints(0,6,1,1, 0.0, 0.0, GridBagConstraints.NONE);
        labelConst.anchor = GridBagConstraints.WEST;
        add(durationLabel, labelConst);
        
        countField.setColumns(5);
        // Count field and radio buttons share one left-aligned flow row, so they read as "10
        // Minutes" or "10 No of Qs".
        JPanel duration = SwingStyle.createTraversalPanel();
        ((FlowLayout)duration.getLayout()).setAlignment(FlowLayout.LEFT);
        duration.add(countField); duration.add(minutesButton); 
        duration.add(questionsButton);
        GridBagConstraints countConst = SwingStyle.gridBagConstraintsCopy(1, 6, 1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
        countConst.anchor = GridBagConstraints.WEST;
        add(duration, countConst);
        countConst = SwingStyle.gridBagConstraintsCopy(1, 7, 1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
        countConst.anchor = GridBagConstraints.WEST;
        add(showCorrectBox, countConst);
        countConst = SwingStyle.gridBagConstraintsCopy(1, 8, 1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
        countConst.anchor = GridBagConstraints.WEST;
        add(lastDayBox, countConst);
    }

    public void update(Observable o, Object arg) 
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void actionPerformed(ActionEvent e) 
    {
        // Only the "All Objectives" box is handled; other sources are ignored.
        if(e.getSource() == allObjectives) 
        {
            // Changing the selection here also fires valueChanged, which ticks the box after
            // selecting all and unticks it after clearing, so both stay consistent.
            if(allObjectives.isSelected())
                sectionList.setSelectionInterval(0, sectionCount-1);
            else sectionList.clearSelection();
        }
    }
    
    /**
     * Shows the panel in a 400 by 400 frame, on a bank loaded from a fixed file path.
     */
    public static void main(String[] args) throws Exception 
    {
        JFrame frame = new JFrame("Test");
        frame.setSize(400, 400);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        final SessionSetupPanel p = 
                new SessionSetupPanel(
        new BankManager("c:\\works\\oca-j7p-i\\japv7.ets", false, null, 4, 0));
        frame.getContentPane().add(p, BorderLayout.CENTER);
        frame.setVisible(true);
    }

    /**
     * With four entries, selecting three gives 3, not 4, so the box is unticked; selecting the
     * fourth again ticks it.
     */
    @Override
    public void valueChanged(ListSelectionEvent e) 
    {
        // The box stays ticked only while every entry is selected.
        allObjectives.setSelected(sectionList.getSelectedIndices().length == sectionCount);
    }
}
