/*
 * A question view that stacks its parts in one GridBag column inside a scroll pane: header,
 * statement, answer, options, explanation and notes. refreshContent refreshes colors and
 * navigation. It then feeds the options, explanation and notes panels from a TestAttempt when one
 * is active, or from the session's finished flag otherwise. For a choice question without a stored
 * option order, it first stores the identity order so the options panel receives one. Layout and
 * repaint then run both immediately and in later event-queue tasks, the later one also setting the
 * statement's minimum size on macOS.
 */
package app.quiz.ui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import app.scoreboard.ui.ItemType;
import app.scoreboard.ui.SwingStyle;
import exam.session.LeitnerProvider;
import exam.session.TestAttempt;
import quiz.model.BankManager;
import quiz.model.Choice2;
import quiz.model.McqPart;
import quiz.model.ScqPart;
import quiz.model.SpecificPart;

public class MacQuestionView extends QuestionView {

	public MacQuestionView(JFrame mainFrame, BankManager bankmanager,
			LeitnerProvider leitnerProvider) {
		super(mainFrame, bankmanager, leitnerProvider);
		System.out.println("Created QDMac");
	}

	@Override
	protected void layoutComponents() {
		// Each part gets its own constraints anchored north-west; the statement sits in a
		// horizontal box after a 1x20 rigid area, which keeps that row at least 20 pixels tall.
		contentPanel.setLayout(new GridBagLayout());
		contentPanel.setBackground(backgroundColor);
		
		GridBagConstraints headerConst = SwingStyle.gridBagConstraintsCopy(0, 0, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL);
		headerConst.anchor = GridBagConstraints.NORTHWEST;
		contentPanel.add(this.headerPanel, headerConst);
		
		//content panel: statement, options
		JPanel contentPanel2 = new JPanel();
		contentPanel2.setLayout(new BoxLayout(contentPanel2, BoxLayout.X_AXIS));
		contentPanel2.add(Box.createRigidArea(new Dimension(1, 20)));
		contentPanel2.add(statementPane);
		GridBagConstraints statemConst = SwingStyle.gridBagConstraintsCopy(0, 1, 1, 1, 0, 1, GridBagConstraints.BOTH);
		statemConst.anchor = GridBagConstraints.NORTHWEST;
		contentPanel.add(contentPanel2, statemConst);
		
		
		GridBagConstraints answerConst = SwingStyle.gridBagConstraintsCopy(0, 2, 1, 1, 1.0, 0, GridBagConstraints.BOTH);
		answerConst.anchor = GridBagConstraints.NORTHWEST;
		contentPanel.add(this.answerPanel, answerConst);
		this.answerPanel.setAlignmentX(0.5f);
		
		// Constraints for options, explanation and notes are kept in fields rather than locals, so
		// they stay available after layout.
		this.optionsConstraints = SwingStyle.gridBagConstraintsCopy(0, 3, 1, 1, 0, 1, GridBagConstraints.BOTH);
		this.optionsConstraints.anchor = GridBagConstraints.NORTHWEST;
		contentPanel.add(this.optionsPanel, this.optionsConstraints);
		
		this.explanationConstraints = SwingStyle.gridBagConstraintsCopy(0, 4, 1, 1, 0, 0, GridBagConstraints.BOTH);
		this.explanationConstraints.anchor = GridBagConstraints.NORTHWEST;
		contentPanel.add(this.explanationPanel, this.explanationConstraints);
		
		this.notesConstraints = SwingStyle.gridBagConstraintsCopy(0, 5, 1, 1, 0, 0, GridBagConstraints.BOTH);
		this.notesConstraints.anchor = GridBagConstraints.NORTHWEST;
		contentPanel.add(this.notesContainer, this.notesConstraints);
		
		// The vertical scroll bar is always shown and the horizontal one only when needed; the
		// viewport background is set too, so no default color shows around short content.
		this.scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		this.scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		this.scrollPane.setWheelScrollingEnabled(true);
		this.scrollPane.setBorder(null);
		this.scrollPane.setBackground(backgroundColor);
		this.scrollPane.getViewport().setBackground(backgroundColor);
	}
	
	@Override
	protected void refreshContent() {
		this.resetView();
		navigator.updateNavigation();
		this.headerPanel.refreshBackgroundColors();
		this.statementPane.refreshBackgroundColors();
		
		// A TestAttempt supplies the finished state, the isShownoc flag, the response and the
		// option order for each question id.
		if(this.attempt instanceof TestAttempt) {
			TestAttempt attempt = (TestAttempt) this.attempt;
			//ensure option order is set
			SpecificPart sp = this.question.getSpecificPart();
			// A missing order for a choice question is filled with the identity order, e.g. three
			// options give {0,1,2}, and stored in the attempt so later refreshes reuse it.
			if((sp instanceof McqPart || sp instanceof ScqPart)) {
				Choice2 c = (Choice2) sp;
				if(attempt.getOptionorder(this.question.getQid()) == null && c.getOptions() != null) {//optionorder is missing, create it
					int optsize = c.getOptions().size();
					Integer[] optionOrder = new Integer[optsize];
					for(int i = 0; i < optsize; i++) {
						optionOrder[i] = new Integer(i);
					}
					attempt.getOptionordermap().put(this.question.getQid(), optionOrder);
				}
			}
			this.optionsPanel.showOptions(attempt.isFinished(), attempt.isShownoc(), 
					attempt.getUserresponse(this.question.getQid()), attempt.getOptionorder(this.question.getQid()));
			this.explanationPanel.setFinished(attempt.isFinished());
			this.notesPanel.setNotes(item.getNotes(), ItemType.USERNOTES);
			this.notesContainer.update(this.notesPanel, attempt.isFinished());
		} else {
			// Passes true for the second flag and null for response and order.
			this.optionsPanel.showOptions(SessionIds.finished, true, null, null);
			this.explanationPanel.setFinished(SessionIds.finished);
			if(item != null) { //item may be null
				this.notesPanel.setNotes(item.getNotes(), ItemType.USERNOTES);
				this.notesContainer.update(this.notesPanel, SessionIds.finished);
			}
		}
		
		this.statusPanel.refresh();
		this.answerPanel.refresh();
		// Deferred until queued events have run, so validation sees the content set above. On
		// macOS the statement keeps statementMinSize only while the problem statement is
		// non-blank; elsewhere it has no minimum size.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				headerPanel.validate();
				statementPane.validate();
				statementPane.repaint();
				optionsPanel.validate();
				optionsPanel.repaint();
				contentPanel.validate();
				scrollPane.validate();
				if(ViewerFrame.osName.toLowerCase().contains("mac")) {//on mac, apply the minimum size for non-empty statements
					if(question != null && question.getProblemstatement() != null && question.getProblemstatement().trim().length() > 0)
						statementPane.setMinimumSize(statementMinSize);
					else
						statementPane.setMinimumSize(null);
				} else {
					statementPane.setMinimumSize(null);
				}
				statementPane.doLayout();
				doLayout();
			}
		});
		this.getContentPane().validate();
		this.getContentPane().repaint();
		// pendingUpdate also runs later on the event thread, after the layout task queued above.
		SwingUtilities.invokeLater(pendingUpdate);
		// validateTree must be called while holding the component tree lock, as AWT requires.
		synchronized (this.getTreeLock()) {
			contentPanel.invalidate();
			validateTree();
			repaint();
		}
	}

}
