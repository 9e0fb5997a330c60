/*
 * Renders one choice question as a vertical Swing box: a result line, a hint line about how many
 * options to pick, then one row per option holding a toggle button, the statement text and, in
 * review mode, its explanation. showQuestion and showQuestionMatrix both lead into renderQuestion,
 * which removes and rebuilds every child on each call. It reuses pooled buttons, editor panes and
 * text areas, which grow on demand. Strike-out flags live in struckOut: rendering sets them,
 * right-clicks toggle them, and getSelectionStates returns them with the selections as the pairs
 * showQuestionMatrix accepts. The static displayMode is shared by all panels, is cycled by
 * clicking the hint label, and overrides the caller's answer-count setting from the next render
 * on.
 */
package app.quiz.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.TextAttribute;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;

import app.core.WebUtils;
import app.scoreboard.ui.AppFrames;
import app.scoreboard.ui.Divider;
import app.scoreboard.ui.SwingStyle;
import quiz.model.BankManager;
import quiz.model.Choice;
import quiz.model.Choice2;
import quiz.model.McqPart;
import quiz.model.Question2;
import quiz.model.ScqPart;

public class QuestionPanel extends Box implements ActionListener,
		MouseListener {

	/**
	 * Button pools indexed by option row; renderQuestion grows them to the largest option count
	 * seen so far and never shrinks them.
	 */
	ArrayList<JCheckBox> checkBoxes = new ArrayList<JCheckBox>();
	ArrayList<JRadioButton> radioButtons = new ArrayList<JRadioButton>();

	/**
	 * Rebuilt on each render: for every shown option, the pooled component chosen to display its
	 * explanation and its statement.
	 */
	ArrayList<JTextComponent> answerViews = new ArrayList<JTextComponent>();
	ArrayList<JTextComponent> statementViews = new ArrayList<JTextComponent>();

	/**
	 * Holds every pooled radio button plus defaultRadio, so selecting defaultRadio clears
	 * whichever visible radio was selected.
	 */
	ButtonGroup buttonGroup = new ButtonGroup();

	JLabel switchLabel = SwingStyle.createLabel("");
	JLabel resultLabel = SwingStyle.createLabel("");

	Box optionsBox = new Box(BoxLayout.Y_AXIS);
	/**
	 * The buttons shown in the current render, in row order; getSelectionStates reads selections
	 * from here.
	 */
	ArrayList<JToggleButton> toggleButtons = new ArrayList<JToggleButton>();
	/**
	 * Strike-out flag per shown row, cleared at each render and then set by applyStatement.
	 */
	boolean struckOut[] = new boolean[20];
	QuestionSupport questionSupport = new QuestionSupport();
	StateHolder stateHolder = new StateHolder();

	static volatile DisplayMode displayMode = DisplayMode.Default;
	JLabel spacerLabel = new JLabel("  ");

	Color correctColor = Color.green;
	JRadioButton defaultRadio = new JRadioButton();

	/**
	 * Paired pools: the highlight components show explanations in the highlight colour, the plain
	 * ones show statements and listen for right-clicks.
	 */
	ArrayList<JEditorPane> highlightPanes = new ArrayList<JEditorPane>();
	ArrayList<JEditorPane> plainPanes = new ArrayList<JEditorPane>();
	ArrayList<JTextArea> highlightAreas = new ArrayList<JTextArea>();
	ArrayList<JTextArea> plainAreas = new ArrayList<JTextArea>();
	/**
	 * Six hex digits of an RGB colour, used inside font tags and parsed base 16 into a Color.
	 */
	public static volatile String highlightHex = "0000AA";
	public static volatile String fontOpenTag = "";

	static {
		// The explcolor property replaces the default only when its trimmed value is longer than
		// five characters and parses as hex; "AA0000" is taken, "red" is too short and "zzzzzz"
		// fails parsing and is ignored.
		String explColor = System.getProperty("explcolor");
		if (explColor != null && explColor.trim().length() > 5) {
			try {
				Integer.parseInt(explColor.trim(), 16);
				highlightHex = explColor.trim();
			} catch (Exception e) {

			}
		}

		// Built once when the class loads, from the theme foreground colour at that moment.
		fontOpenTag = "<font color=\"" + SwingStyle.toHexString(Theme.foregroundColor) + "\">";
	}

	/**
	 * Besides walking the component tree, recolours each pooled component directly, since pooled
	 * ones not currently added to the panel are not reached by the walk.
	 */
	public void applyBackgrounds() {
		applyBackground(this);
		for (JCheckBox widget : checkBoxes)
			widget.setBackground(Theme.backgroundColor);
		for (JRadioButton widget : radioButtons)
			widget.setBackground(Theme.backgroundColor);
		for (JTextComponent widget : answerViews)
			widget.setBackground(Theme.backgroundColor);
		for (JTextComponent widget : statementViews)
			widget.setBackground(Theme.backgroundColor);
        for (JEditorPane widget : highlightPanes)
            widget.setBackground(Theme.backgroundColor);
        for (JEditorPane widget : plainPanes)
            widget.setBackground(Theme.backgroundColor);

        for (JTextArea widget : highlightAreas)
            widget.setBackground(Theme.backgroundColor);
        for (JTextArea widget : plainAreas)
            widget.setBackground(Theme.backgroundColor);
	}

	/**
	 * Depth-first: sets the theme background on comp, then on every descendant.
	 */
	public void applyBackground(Component comp) {
		comp.setBackground(Theme.backgroundColor);
		if (comp instanceof Container) {
			Container cont = (Container) comp;
			Component comps[] = cont.getComponents();
			for (Component widget : comps)
				applyBackground(widget);
		}
	}

	/**
	 * Same scheme as applyBackgrounds, for the theme foreground colour.
	 */
	public void applyForegrounds() {
		applyForeground(this);
		for (JCheckBox widget : checkBoxes)
			widget.setForeground(Theme.foregroundColor);
		for (JRadioButton widget : radioButtons)
			widget.setForeground(Theme.foregroundColor);
		for (JTextComponent widget : answerViews)
			widget.setForeground(Theme.foregroundColor);
		for (JTextComponent widget : statementViews)
			widget.setForeground(Theme.foregroundColor);

        for (JEditorPane widget : highlightPanes)
            widget.setForeground(Theme.foregroundColor);
        for (JEditorPane widget : plainPanes)
            widget.setForeground(Theme.foregroundColor);

        for (JTextArea widget : highlightAreas)
            widget.setForeground(Theme.foregroundColor);
        for (JTextArea widget : plainAreas)
            widget.setForeground(Theme.foregroundColor);

	}

	public void applyForeground(Component comp) {
		comp.setForeground(Theme.foregroundColor);
		if (comp instanceof Container) {
			Container cont = (Container) comp;
			Component comps[] = cont.getComponents();
			for (Component widget : comps)
				applyForeground(widget);
		}
	}

	/**
	 * The hint label gets this panel as mouse listener so clicks cycle displayMode; defaultRadio
	 * joins the group as a hidden selection that clears the others.
	 */
	public QuestionPanel() {
		super(BoxLayout.Y_AXIS);
		switchLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		switchLabel
				.setToolTipText("<html><body>Click here to switch number of correct options display among Default, Show, and Hide.<br> Real exam does show number of correct options that you need to select for each question.</body></html>");
		resultLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		switchLabel.setBackground(Theme.backgroundColor);
		switchLabel.setForeground(Theme.foregroundColor);
		optionsBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		setBackground(Theme.backgroundColor);
		setForeground(Theme.foregroundColor);
		buttonGroup.add(defaultRadio);
		footerPanel.setOpaque(false);
		switchLabel.addMouseListener(this);
	}

	/**
	 * Recomputed by every render; actionPerformed compares checked boxes against correctCount.
	 */
	int optionCount = 0;
	int correctCount = 0;
	boolean showAnswers = false;
	JPanel footerPanel = SwingStyle.createTraversalPanel();

	BankManager expansionHandler;
	/**
	 * All-false strike flags that showQuestion passes, so no statement starts struck.
	 */
	boolean defaultSelection[] = new boolean[15];

	/**
	 * Only while answer counts are shown: counts checked boxes among the current options and, if
	 * there are more than correctCount, warns and unchecks the box just clicked. With correctCount
	 * 2, checking a third box gives counter 3, so it is unchecked again.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (!showAnswers)
			return;
		int counter = 0;
		for (int c = 0; c < optionCount; c++)
			if (checkBoxes.get(c).isSelected())
				counter++;
		if (counter > correctCount) {
			JOptionPane
					.showMessageDialog(
							this,
							"Only "
									+ correctCount
									+ " option(s) can be checked for this question. Please uncheck any other option before checking this one.",
							"ETS Alert", JOptionPane.INFORMATION_MESSAGE);
			JCheckBox checkBox = (JCheckBox) e.getSource();
			checkBox.setSelected(false);
		}
	}

	/**
	 * Renders with no strike-outs; selection may be null for an unanswered question.
	 */
	public void showQuestion(Question2 question, boolean showCorrectness,
			boolean showAnswers, boolean selection[], Integer indices[],
			BankManager expansionHandler) {
		renderQuestion(question, showCorrectness, showAnswers, selection,
				indices, defaultSelection, expansionHandler);
	}

	/**
	 * Each matrix row is a [selected, struck] pair, the shape getSelectionStates returns, so every
	 * row needs at least two entries.
	 */
	public void showQuestionMatrix(Question2 question,
			boolean showCorrectness, boolean showAnswers,
			boolean answersMatrix[][], Integer indices[],
			BankManager expansionHandler) {
		boolean selection[] = new boolean[answersMatrix.length], struckFlags[] = new boolean[answersMatrix.length];
		for (int i = 0; i < answersMatrix.length; i++) {
			selection[i] = answersMatrix[i][0];
			struckFlags[i] = answersMatrix[i][1];
		}
		renderQuestion(question, showCorrectness, showAnswers, selection,
				indices, struckFlags, expansionHandler);
	}

	enum DisplayMode {
		Default, Show, Hide;

		/**
		 * Cycles Default to Show to Hide and back to Default.
		 */
		public static DisplayMode next(DisplayMode current) {
			if (current == Default)
				return Show;
			else if (current == Show)
				return Hide;
			else
				return Default;
		}

		/**
		 * Maps true to Hide and false to Show; never yields Default.
		 */
		public static DisplayMode fromFlag(boolean showRealBehaviour) {
			if (showRealBehaviour)
				return Hide;
			else
				return Show;
		}
	};

	/**
	 * The options as shown, in row order; mouseClicked uses them to redraw a statement it strikes
	 * or unstrikes.
	 */
	ArrayList<Choice> options = new ArrayList<Choice>();
	/**
	 * Inserted into the first "<pre" tag of a struck HTML statement.
	 */
	private String strikeStyle = "style='text-decoration: line-through;'";

	private void renderQuestion(Question2 question, boolean showCorrectness,
			boolean showAnswers, boolean selection[], Integer indices[],
			boolean struckFlags[], BankManager expansionHandler) {

		// A user-chosen display mode overrides the caller's setting
		if (displayMode == DisplayMode.Show)
			showAnswers = true;
		else if (displayMode == DisplayMode.Hide)
			showAnswers = false;

		// One entry per option, each an Object[] of {Boolean, String}; index 0 tells whether the
		// text is markup and so needs an editor pane rather than a text area.
		ArrayList<Object[]> statements = new ArrayList<Object[]>();
		ArrayList<Object[]> explanations = new ArrayList<Object[]>();
		this.expansionHandler = expansionHandler;
		
		optionCount = 0;
		correctCount = 0;
		this.showAnswers = showAnswers;
		// Children are re-added below in the order result label, hint label, spacer, options box,
		// vertical glue.
		removeAll();
		defaultRadio.setSelected(true);
		int renderIndex = 0;
		// The specific part must be a Choice2; a single-choice part switches the row buttons to
		// radio buttons when answer counts are shown.
		Choice2 basePart = (Choice2) question.getSpecificPart();
		McqPart mcqPart = null;
		if (basePart instanceof McqPart)
			mcqPart = (McqPart) basePart;
		ScqPart scqPart = null;
		if (basePart instanceof ScqPart)
			scqPart = (ScqPart) basePart;
		List<Choice> optionsList = basePart.getOptions();
		List<Choice> filteredList;
		// indices selects and orders options: entries below the list size are kept in the given
		// order and the rest dropped, so with 3 options {2, 0, 5} shows option 2 then option 0.
		if (indices != null) {
			filteredList = new ArrayList<Choice>(optionsList.size());
			for (Integer index : indices)
				if (index < optionsList.size())
					filteredList.add(optionsList.get(index));
		} else {
			filteredList = optionsList;
		}

		this.options.clear();
		this.options.addAll(filteredList);
		// Zero or negative when the pools are already big enough, so nothing is created; with 4
		// pooled buttons and 3 options gap is -1.
		int gap = filteredList.size() - checkBoxes.size();
		optionCount = filteredList.size();
		for (int count = 0; count < gap; count++) {
			JCheckBox checkBox = SwingStyle.createCheckBox("");
			checkBox.addActionListener(this);
			checkBox.setBackground(Theme.backgroundColor);
			checkBox.setOpaque(true);
			checkBox.setForeground(Theme.foregroundColor);
			JRadioButton radioButton = SwingStyle.createRadioButtonEmpty();
			radioButton.setBackground(Theme.backgroundColor);
			radioButton.setForeground(Theme.foregroundColor);
			radioButton.setOpaque(true);
			checkBoxes.add(checkBox);
			radioButtons.add(radioButton);
			buttonGroup.add(radioButton);
		}

		answerViews.clear();
		statementViews.clear();
		

		for (int count = 0; count < filteredList.size(); count++) {
			if (filteredList.get(count).isCorrect()) {
				correctCount++;
			}
			Object[] formattedStatementObj = new Object[] { false, "" }, formattedCommentObj = new Object[] {
					false, "" };
			// Plain-text options go through formatSegments; when it reports markup, the statement
			// is wrapped in the foreground font tag and the comment in the highlight colour.
			if (!filteredList.get(count).isHTML()) {
				formattedStatementObj = WebUtils.formatSegments(null,
						filteredList.get(count).getStatement());
				if (Boolean.TRUE.equals(formattedStatementObj[0])) {
					// Wrapping is skipped when the text already contains a font colour attribute
					// equal to highlightHex.
					if(((String)formattedStatementObj[1]).indexOf("color=\"#"+highlightHex + "\"") == -1)
						formattedStatementObj[1] = fontOpenTag + formattedStatementObj[1] + "</font>";
				}
				formattedCommentObj = WebUtils.formatSegments(null,
						filteredList.get(count).getShortcomment());
				
				if (Boolean.TRUE.equals(formattedCommentObj[0])) {
					if(((String)formattedCommentObj[1]).indexOf("color=\"#"+highlightHex + "\"") == -1)
						formattedCommentObj[1] = "<font color=\"#"+highlightHex + "\">" + formattedCommentObj[1] +"</font>";
				}
				
			} else {
				// HTML options count as markup without formatting; the comment is expanded through
				// expansionHandler and wrapped in the highlight colour only when both are
				// non-null.
				formattedStatementObj[0] = true;
				formattedStatementObj[1] = filteredList.get(count).getStatement();
				formattedStatementObj[1] = fontOpenTag + formattedStatementObj[1] + "</font>";
				formattedCommentObj[0] = true;
				formattedCommentObj[1] = filteredList.get(count)
						.getShortcomment();
				if (filteredList.get(count).getShortcomment() != null && expansionHandler != null) {

						String comment = filteredList.get(count).getShortcomment();
						
						comment = expansionHandler.handleExpansion(comment);

						formattedCommentObj[1] = "<font color=\"#"
								+ highlightHex + "\">" + comment + "</font>";

				}
			}
			statements.add(formattedStatementObj);
			explanations.add(formattedCommentObj);

			// Grows the editor-pane pools as a pair so index count exists in both; only the
			// statement pane gets the mouse listener that drives strike-outs.
			while (highlightPanes.size() <= count) {
				JEditorPane pane = SwingStyle.createEditorPane();
				pane.setContentType("text/html");
				pane.setForeground(new Color(Integer.parseInt(highlightHex, 16)));
				pane.setBackground(Theme.backgroundColor);
				highlightPanes.add(pane);
				pane = SwingStyle.createEditorPane();
				pane.setContentType("text/html");
				pane.setForeground(Theme.foregroundColor);
				pane.setBackground(Theme.backgroundColor);
				plainPanes.add(pane);
				pane.addMouseListener(this);
			}

			while (highlightAreas.size() <= count) {
				JTextArea pane = SwingStyle.createTextArea();
				
				pane.setBackground(Theme.backgroundColor);
				pane.setForeground(new Color(Integer.parseInt(highlightHex, 16)));
				pane.setOpaque(true);
				highlightAreas.add(pane);
				pane = SwingStyle.createTextArea();
				pane.setBackground(Theme.backgroundColor);
				pane.setForeground(Theme.foregroundColor);
				pane.setOpaque(true);
				plainAreas.add(pane);
				pane.addMouseListener(this);
			}

			
			// HTML options use editor panes for both texts; plain options use an editor pane only
			// for text that formatSegments flagged as markup, else a text area.
			if (filteredList.get(count).isHTML()) {
				answerViews.add(highlightPanes.get(count));
				statementViews.add(plainPanes.get(count));
			} else {

				if (Boolean.TRUE.equals(formattedStatementObj[0])) {
					statementViews.add(plainPanes.get(count));
				} else {
					statementViews.add(plainAreas.get(count));
				}
				if (Boolean.TRUE.equals(formattedCommentObj[0])) {
					answerViews.add(highlightPanes.get(count));

				} else {
					answerViews.add(highlightAreas.get(count));
				}
			}

		}

		// A null or all-false selection reads as unanswered; otherwise Question2.evaluate judges
		// it against the same indices used for display.
		if (showCorrectness) {
			if (selection == null) {
				resultLabel.setForeground(Color.RED);
				resultLabel.setText("Left Unanswered");
			} else if (selection != null) {
				boolean answered = false;
				for (boolean val : selection)
					if (val)
						answered = true;
				if (!answered) {
					resultLabel.setForeground(Color.RED);
					resultLabel.setText("Left Unanswered");
				} else if (Question2.evaluate(basePart, selection, indices)) {
					resultLabel.setForeground(Color.GREEN);
					resultLabel.setText("You answered correctly");
				} else {
					resultLabel.setForeground(Color.RED);
					resultLabel.setText("You answered incorrectly");
				}
			}
		} else {
			resultLabel.setText("");
		}
		add(resultLabel);

		// When counts are shown, a single-choice part always reads 1 and other parts count their
		// correct options, so 2 correct gives "Please select 2 options"; when counts are hidden,
		// the number appears only in review mode.
		if (showAnswers) {
			if (scqPart != null) {
				if (showCorrectness) {
					switchLabel.setText("You had to select 1 option");
				} else {
					switchLabel.setText("Please select 1 option");
				}
			} else {
				int count = 0;
				for (Choice option : filteredList)
					if (option.isCorrect())
						count++;
				if (showCorrectness) {

					switchLabel.setText("You had to select " + count
							+ " option" + (count == 1 ? "" : "s"));
				} else {
					switchLabel.setText("Please select " + count + " option"
							+ (count == 1 ? "" : "s"));
				}
			}
		} else {
			if (showCorrectness) {
				int count = 0;
				for (Choice option : filteredList)
					if (option.isCorrect())
						count++;
				switchLabel.setText("You had to select " + count
						+ " correct option" + (count == 1 ? "" : "s"));
			} else {
				switchLabel.setText("Please select all correct options");
			}
		}
		
	
		switchLabel.repaint();
		add(switchLabel);
		add(spacerLabel);
		optionsBox.removeAll();
		toggleButtons.clear();

		// Clears every flag, including rows beyond this question; applyStatement then sets the
		// flags of the shown rows.
		for (int count = 0; count < struckOut.length; count++)
			struckOut[count] = false;
		revalidate();
		boolean selectedFlags[] = selection;
		// A selection whose length differs from the option count is dropped and every button
		// starts unchecked, for example 4 flags for 3 options.
		if (selectedFlags == null || selectedFlags.length != filteredList.size()) {
			selectedFlags = new boolean[filteredList.size()];
		}
		boolean defaultSel[] = struckFlags;
		if (defaultSel == null || defaultSel.length == 0) {
			defaultSel = new boolean[filteredList.size()];
		}
		int checkboxPos = 0;
		int gridY = 0;
	
		optionsBox.setBackground(Color.MAGENTA);
		for (Choice option : filteredList) {
		
			// Checkboxes are used unless the part is single-choice and counts are shown, so a
			// single-choice question with hidden counts gets checkboxes.
			JToggleButton checkBox = checkBoxes.get(checkboxPos);
			if (showAnswers && scqPart != null) {
				checkBox = radioButtons.get(checkboxPos);
			}
			checkBox.setSelected(selectedFlags[checkboxPos]);

			JTextComponent statementView = statementViews.get(checkboxPos);

			statementView.setEditable(false);
			
			
			applyStatement(statementView, checkboxPos, defaultSel[checkboxPos], option,
					statements.get(checkboxPos));

			GridBagConstraints configuration = SwingStyle
					.gridBagConstraintsCopy(0, gridY, 1, 1, 0, 0, 0);
			configuration.anchor = GridBagConstraints.NORTHWEST;
			// Each row is a BorderLayout panel with the button west, the statement centred and, in
			// review mode, a non-blank explanation south.
			JPanel optionPanel = new JPanel();
			optionPanel.setLayout(new BorderLayout());
			checkBox.setBackground(Theme.backgroundColor);
			optionPanel.add(checkBox, BorderLayout.WEST);
			checkBox.revalidate();
			toggleButtons.add(checkBox);
			configuration = SwingStyle.gridBagConstraintsCopy(1, gridY,
					1, 1, 1.0, 1.0, GridBagConstraints.BOTH);
			optionPanel.add(statementView, BorderLayout.CENTER);
			gridY++;
			// Review mode: correct statements take correctColor and buttons are disabled so
			// answers cannot change.
			if (showCorrectness) {

				if (option.isCorrect())
					statementView.setBackground(correctColor);
				else
					statementView.setBackground(Theme.backgroundColor);

				checkBox.setEnabled(false);
				String shortComment = option.getShortcomment();
				if (shortComment != null && shortComment.trim().length() > 0) {
					JTextComponent commentView = answerViews.get(checkboxPos);
					
					commentView.setMinimumSize(new Dimension(100, 5));
					commentView.setForeground(new Color(Integer.parseInt(highlightHex, 16)));
					commentView.setEditable(false);
					// An HTML option with a handler has its raw comment expanded again; otherwise
					// the text prepared earlier in explanations is shown.
					if(option.isHTML() && expansionHandler != null)
						commentView.setText(expansionHandler.handleExpansion(shortComment));
					else
						commentView.setText((String)explanations.get(checkboxPos)[1]);
						
					commentView.setBackground(Theme.backgroundColor);
					configuration = SwingStyle.gridBagConstraintsCopy(0,
							gridY, 2, 1, 1.0, 0, GridBagConstraints.HORIZONTAL);
					optionPanel.add(commentView, BorderLayout.SOUTH);
					gridY++;
					optionPanel.doLayout();
					optionsBox.doLayout();
				}

			} else {
				checkBox.setEnabled(true);
				statementView.setBackground(Theme.backgroundColor);
			}
			optionsBox.add(optionPanel);
			optionPanel.doLayout();

			checkboxPos++;
			// Struts and a divider go between rows only, none after the last.
			if (checkboxPos < filteredList.size()) {
				optionsBox.add(Box.createVerticalStrut(2));
				Divider divider = new Divider();
				divider.setForeground(dividerColor);
				configuration = SwingStyle.gridBagConstraintsCopy(0,
						gridY, 2, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
				gridY++;
				optionsBox.add(divider);
				optionsBox.add(Box.createVerticalStrut(2));
			}
			optionPanel.invalidate();
			optionsBox.doLayout();
			optionPanel.doLayout();
			doLayout();
			
		}

		optionsBox.doLayout();
		SwingStyle.gridBagConstraintsCopy(0, gridY, 1,
				1, 1.0, 1.0, GridBagConstraints.VERTICAL);

		// The footer panel sits last inside the options box, and the glue below the box pushes
		// content to the top.
		optionsBox.add(footerPanel);
		add(optionsBox);
		add(Box.createVerticalGlue());
		optionsBox.invalidate();
		revalidate();
		// Walks every child added above and sets the theme background and foreground on each.
		applyBackground(this);
		applyForeground(this);
	}

	/**
	 * Draws a statement into view, struck or plain, and records the state in struckOut. HTML views
	 * must be editor panes: a struck one is wrapped in s, del and strike tags, with strikeStyle
	 * put into its first pre tag, so "<pre>x</pre>" becomes "<pre style='...'>x</pre>". Plain
	 * markup is wrapped in s and del tags; a text area instead switches to a font with the
	 * strikethrough attribute.
	 */
	private void applyStatement(JTextComponent view, int checkboxPos, boolean struck,
			final Choice choice, Object[] formattedObj) {
		if (choice.isHTML()) {
			if (struck) {
				struckOut[checkboxPos] = true;

				((JEditorPane) view).setContentType("text/html");
				String str = choice.getStatement();
				int index = str.indexOf("<pre");
				if (index > -1) {
					str = str.substring(0, index + 4) + " " + strikeStyle
							+ str.substring(index + 4);
				}
				((JEditorPane) view).setText("<s><del><strike>"
						+ str + "</strike></del></s>");

			} else {
				struckOut[checkboxPos] = false;
				((JEditorPane) view).setContentType("text/html");
				((JEditorPane) view).setText(choice.getStatement());
			}

		} else {

			if (struck) {
				struckOut[checkboxPos] = true;

				if ((Boolean) formattedObj[0]) {
					view.setText("<s><del>" + formattedObj[1] + "</del></s>");
				} else {
					// The normal and struck fonts are static, taken from the first view that needs
					// them and shared by every panel.
					if (normalFont == null) {
						normalFont = view.getFont();
						Map attributes = new HashMap();
						attributes.put(TextAttribute.STRIKETHROUGH,
								TextAttribute.STRIKETHROUGH_ON);
						struckFont = normalFont.deriveFont(attributes);
					}
					view.setFont(struckFont);
					view.setText((String) formattedObj[1]);

				}
			} else {
				struckOut[checkboxPos] = false;
				if (!(Boolean) formattedObj[0]) {
					if (normalFont == null) {
						normalFont = view.getFont();
						Map attributes = new HashMap();
						attributes.put(TextAttribute.STRIKETHROUGH,
								TextAttribute.STRIKETHROUGH_ON);
						struckFont = normalFont.deriveFont(attributes);
					}
					// Resetting the font matters because pooled text areas may still carry the
					// struck font from an earlier render.
					view.setFont(normalFont);
				}
				view.setText((String) formattedObj[1]);
			}
		}
	}

	/**
	 * Sets the strikethrough input attribute of an editor pane's styled kit, which Swing applies
	 * to text inserted later, not to text already present.
	 */
	private void setStrikeThrough(JTextComponent comp, boolean lazyUpdate,
			boolean val) {
		if (comp instanceof JEditorPane)
			StyleConstants
					.setStrikeThrough(
							((StyledEditorKit) ((JEditorPane) comp)
									.getEditorKit()).getInputAttributes(), val);

	}

	static JFrame frame = new JFrame("Test");
	private static Font normalFont;
	private static Font struckFont;

	/**
	 * One [selected, struck] pair per shown button, in row order, ready to pass back to
	 * showQuestionMatrix; empty before the first render.
	 */
	public boolean[][] getSelectionStates() {
		boolean returnVal[][] = new boolean[toggleButtons.size()][];
		int counter = 0;
		for (JToggleButton toggleButton : toggleButtons) {
			if (returnVal[counter] == null)
				returnVal[counter] = new boolean[2];
			returnVal[counter++][0] = toggleButton.isSelected();
		}
		for (int i = 0; i < toggleButtons.size(); i++) {
			returnVal[i][1] = struckOut[i];
		}

		return returnVal;
	}

	/**
	 * Demo: three options, one HTML. Selection {true} has length 1 against 3 options, so the
	 * result line uses it, but every button is drawn unchecked.
	 */
	public static void main(String[] args) throws Exception {
		QuestionPanel questionPanel = new QuestionPanel();
		McqPart mcq = new McqPart();
		ArrayList<Choice> ops = new ArrayList<Choice>();
		Choice o = new Choice();
		o.setCorrect(true);
		o.setStatement("This is ///code/// this is not code.");
		o.setShortcomment("This is ///option comment code/// this is not code\r\n"
				+ "another licen\r\n" + "and another///code///cide\r\n"
				+ "asdfjhadskjfh.");
		o.setHTML(false);
		ops.add(o);
		o = new Choice();
		o.setCorrect(false);
		o.setStatement("<b>This is plain text1.</b>");
		o.setShortcomment("This is plain commment1");
		o.setHTML(true);
		ops.add(o);
		o = new Choice();
		o.setCorrect(false);
		o.setStatement("This is plain text2.");
		o.setShortcomment("This is plain commment2");
		o.setHTML(false);
		ops.add(o);

		mcq.setOptions(ops);
		Question2 question = new Question2("123",
				1,
				"problem stmt",
				false,
				"explanation text",
				true,
				"",
				false,
				null,
				null,
				0,
				mcq);
		frame.getContentPane().add(questionPanel, BorderLayout.CENTER);
		frame.setSize(400, 400);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
		Thread.sleep(2000);
		questionPanel.showQuestion(question, true, true,
				new boolean[] { true }, null, null);
		frame.validate();
	}

	/**
	 * A click on the hint label asks for confirmation and advances displayMode for later renders.
	 * A right-click on a statement toggles its strike-out; while ViewerFrame.allowStrikeouts is
	 * false it only warns, until the user answers OK.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		if (e.getSource() == switchLabel) {
			if (JOptionPane
					.showConfirmDialog(
							this,
							"Switching \"Show Number of correct options\" from \""
									+ displayMode
									+ "\" to \""
									+ DisplayMode.next(displayMode)
									+ "\"\r\n Click again to change it to \""
									+ DisplayMode.next(DisplayMode
											.next(displayMode)) + "\""
									+ "\r\nTakes affect from the next question.",
							"ETS Alert", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				displayMode = DisplayMode.next(displayMode);
			}
			return;
		}
		if (e.getButton() == MouseEvent.BUTTON3) {

			if (!ViewerFrame.allowStrikeouts) {

				if (warnStrikeout) {
					if (JOptionPane
							.showConfirmDialog(
									AppFrames.instance,
									"The real exam does not allow striking out answers anymore.\r\n"
											+ "If you still want to use this feature, please enable it first from the Tools->Allow Strikeouts menu.\r\n"
											+ "Click OK to allow avoid this message again in this session.",
									"ETS Alert", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
						warnStrikeout = false;
					}
				}
				return;
			}
			Object source = e.getSource();

			if (source instanceof JTextComponent) {
				// Only statement views of the current render match; the statement is re-formatted
				// from options before being redrawn.
				int index = statementViews.indexOf(source);
				if (index > -1) {
					struckOut[index] = !struckOut[index];
					Object[] formattedObj = null;
					formattedObj = WebUtils.formatSegments(null,
							options.get(index).getStatement());

					applyStatement(statementViews.get(index), index,
							struckOut[index], options.get(index), formattedObj);
				}
			}
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {

	}

	@Override
	public void mouseReleased(MouseEvent e) {

	}

	@Override
	public void mouseEntered(MouseEvent e) {

	}

	@Override
	public void mouseExited(MouseEvent e) {

	}

	private Color dividerColor = new Color(108,108,108);
	/**
	 * Static, so one OK silences the strike-out warning in every panel for the rest of the
	 * session.
	 */
	private static volatile boolean warnStrikeout = true;

}
