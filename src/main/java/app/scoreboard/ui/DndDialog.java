/*
 * Modal dialog that shows one drag-and-drop panel above a row of link buttons. setQuestion or
 * setDndPanel swaps in a DndPanel and resizes the dialog to fit it, and later answer reads and
 * writes go through that panel. OK events go straight to the listener given at construction.
 * Reset, Show Correct Answer and Show My Answer are handled in actionPerformed, using the question
 * and saved answers from the last setQuestion call. main runs a standalone demo with two panels
 * built from one item list.
 */
package app.scoreboard.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import quiz.model.DragItem;
import quiz.model.DndPart;

public class DndDialog extends BaseDialog implements ActionListener {

    /**
     * Null until setDndPanel or setQuestion first runs; while it is null, getAnswers returns null
     * and setAnswers does nothing.
     */
    DndPanel dndPanel;
    Container contentPane;
    JPanel buttonPanel = new JPanel();
    JButton okButton = SwingStyle.createLinkButton("OK");
    JButton resetButton = SwingStyle.createLinkButton("Reset");
    JButton showAnswerButton = SwingStyle.createLinkButton("Show Correct Answer");
    JButton showMyAnswerButton = SwingStyle.createLinkButton("Show My Answer");
    /**
     * The AnswerPanel is given this dialog by both constructors.
     */
    AnswerPanel answerPanel = new AnswerPanel(null);
    ActionListener okListener;
    JPanel dndHolder = new JPanel();

    /**
     * One shared plain 10-point font, set on the dialog, its buttons and, recursively, every panel
     * it shows.
     */
    static Font FONT = new Font("Verdana", Font.PLAIN, 10);

    /**
     * Answers passed to the last setQuestion call; Show My Answer puts them back on the panel.
     */
    private HashMap<String, Object> savedAnswers;
    private DndPart question;

    public DndDialog(JDialog owner, String title, ActionListener okListener) {
        super(owner, title, true);
        answerPanel.setDialog(this);
        setupLayout(okListener);
    }

    public DndDialog(JFrame owner, String title, ActionListener okListener) {
        super(owner, title, true);
        answerPanel.setDialog(this);
        setupLayout(okListener);
    }

    /**
     * Fixed layout: the panel holder fills the centre, and the white button row with the answer
     * panel sits at the south edge.
     */
    private void setupLayout(ActionListener okListener) {

        setFont(FONT);
        getContentPane().setFont(FONT);

        okButton.setFont(FONT);
        resetButton.setFont(FONT);
        showMyAnswerButton.setFont(FONT);
        showAnswerButton.setFont(FONT);

        dndHolder.setLayout(new FlowLayout());
        contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        contentPane.add(dndHolder, BorderLayout.CENTER);

        buttonPanel.setBackground(Color.white);
        buttonPanel.add(okButton);
        buttonPanel.add(resetButton);
        buttonPanel.add(showMyAnswerButton);
        buttonPanel.add(showAnswerButton);
        buttonPanel.add(answerPanel);
        contentPane.add(buttonPanel, BorderLayout.SOUTH);

        setResizable(false);
        // Only the OK button goes to the caller's listener; its command string lets a shared
        // listener tell OK apart from other sources, as the demo does.
        okButton.addActionListener(okListener);
        okButton.setActionCommand("DNDVIEW_OK");
        // The other three buttons are routed to actionPerformed below.
        resetButton.addActionListener(this);
        showAnswerButton.addActionListener(this);
        showMyAnswerButton.addActionListener(this);
    }

    /**
     * Delegates to the shown panel, or returns null when none has been set.
     */
    public HashMap getAnswers() {
        if (dndPanel != null) {
            return dndPanel.getAnswers();
        }
        return null;
    }

    public void setAnswers(HashMap arg) {
        if (dndPanel != null) {
            dndPanel.setAnswers(arg);
        }
    }

    /**
     * Removes any earlier panel so the holder shows one panel at a time. The dialog is then sized
     * from the new panel's current size plus 6 pixels of width and 66 of height: a 757 by 250
     * panel gives a 763 by 316 dialog. A panel still sized 0 by 0 gives a 6 by 66 dialog.
     */
    public void setDndPanel(DndPanel dnd) {
        if (dndPanel != null) {
            dndHolder.remove(dndPanel);
            validate();
        }
        dndPanel = dnd;
        applyFont(dndPanel);
        dndHolder.add(dndPanel);
        setSize((int) dnd.getSize().getWidth() + 6, (int) dnd.getSize().getHeight() + 66);
        validate();
    }

    /**
     * Sets the font on comp, then descends into the children of JComponents so that nested labels
     * and fields match; plain AWT containers get the font but are not descended into.
     */
    private void applyFont(Component comp) {
        comp.setFont(FONT);
        if (comp instanceof JComponent) {
            JComponent jc = (JComponent) comp;
            Component[] comps = jc.getComponents();
            for (Component c : comps) {
                applyFont(c);
            }
        }
    }

    /**
     * Shows q with both answer buttons enabled and no saved answers.
     */
    public void setQuestion(DndPart q) {
        setQuestion(q, true, true, null);
    }

    /**
     * Every call builds a new DndPanel, so the marks on the previous panel are dropped.
     */
    public void setQuestion(DndPart q, boolean showAnswerEnabled, boolean showMyAnswerEnabled, HashMap<String, Object> myAnswers) {
        setDndPanel(new DndPanel(q));
        question = q;
        savedAnswers = myAnswers;
        showAnswerButton.setEnabled(showAnswerEnabled);
        showMyAnswerButton.setEnabled(showMyAnswerEnabled);
        // Applying the saved answers is queued on the event thread to run after the current event.
        // It reads the field when it runs, so a later setQuestion before then makes it apply that
        // later call's answers.
        if (myAnswers != null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    DndDialog.this.setAnswers(savedAnswers);
                }
            });
        }

    }

    public void actionPerformed(ActionEvent ae) {
        Object source = ae.getSource();
        if (source == okButton) {
            if (okListener != null)
                okListener.actionPerformed(ae);
        } else if (source == resetButton) {
            dndPanel.reset();
        } else if (source == showAnswerButton) {
            // A null question or null associations leave the panel as it is.
            if (question != null && question.getAssociations() != null) {
                setAnswers(question.getAssociations());
                //Check to see if this question has multiple answers.
                Collection<?> correctAnswers = question.getAssociations().values();
                // An association value that is a String array with more than one entry means
                // several answers count. A single notice says only one is displayed, and the
                // return ends the scan.
                for (Object a : correctAnswers) {
                    if (a instanceof String[] && ((String[]) a).length > 1) {
                        JOptionPane.showMessageDialog(this,
                                "There are more than one correct answers for this question. Only one of them is being shown.",
                                "ETS Alert",
                                JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }
                }
            }
        } else if (source == showMyAnswerButton) {
            // Nothing happens when setQuestion was given null answers.
            if (savedAnswers != null)
                setAnswers(savedAnswers);
        }
    }

    /**
     * Demo: opens a frame and shows the dialog with a panel built from six items.
     */
    public static void main(String[] args) throws Exception {
        final JFrame jf = new JFrame();
        jf.setSize(300, 399);
        jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        jf.setVisible(true);

        final DndDialog dlg = new DndDialog(jf, "Dnd Questions", null);

        ArrayList items = new ArrayList();
        DragItem a = new DragItem("A", "AAA", "LABEL", 0, 0, 10, 10, false, false, false);
        items.add(a);
        DragItem e = new DragItem("NonRes", "Non Reusable", "MOVABLE", 0, 0, 100, 10, true, false, false);
        items.add(e);

        a = new DragItem("C", "", "TEXTFIELD", 15, 10, 10, 50, false, false, false);
        items.add(a);
        e = new DragItem("RES", "Reusable", "MOVABLE", 0, 0, 200, 50, true, false, true);
        items.add(e);

        a = new DragItem("E", "TargetE", "TARGET", 20, 1, 10, 150, false, true, false);
        items.add(a);
        a = new DragItem("F", "TargetF", "TARGET", 20, 1, 100, 150, false, true, false);
        items.add(a);

        // Both panels share one item list, so the printed answers show how marks on one relate to
        // the other.
        final DndPanel dp = new DndPanel(757, 250, null, items);
        final DndPanel dp2 = new DndPanel(500, 250, null, items);
        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dlg.setDndPanel(dp);

        ActionListener al = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {

                // OK shows dp again, then after five seconds restores the answers read before the
                // swap; any other command, here Reset, switches to dp2.
                if ("DNDVIEW_OK".equals(ae.getActionCommand())) {
                    System.out.println("BEFORE displaying dp : DP : " + dp.getAnswers() + " DP2 : " + dp2.getAnswers());

                    final HashMap arg = dp.getAnswers();
                    dlg.setDndPanel(dp);
                    System.out.println("AFTER displaying dp DP : " + dp.getAnswers() + " DP2 : " + dp2.getAnswers());

                    // The five-second wait runs off the event thread, so the dialog stays
                    // responsive in the meantime.
                    Thread t = new Thread() {
                        public void run() {
                            try {
                                sleep(5000);
                                // The panel is changed on the event thread.
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        dp.setAnswers(arg);
                                        System.out.println("AFTER setting dp DP : " + dp.getAnswers() + " DP2 : " + dp2.getAnswers());
                                    }
                                });
                            }
                            catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                    };
                    t.start();
                }
                else {
                    System.out.println("BEFORE displaying dp2 : DP : " + dp.getAnswers() + " DP2 : " + dp2.getAnswers());
                    dlg.setDndPanel(dp2);
                    System.out.println("AFTER displaying dp2 DP : " + dp.getAnswers() + " DP2 : " + dp2.getAnswers());
                }

            }
        };

        // These listeners are added alongside those from setupLayout, so Reset also runs the
        // dialog's own reset.
        dlg.okButton.addActionListener(al);
        dlg.resetButton.addActionListener(al);
        // The dialog is modal, so it is shown only once the demo listeners are in place.
        dlg.setVisible(true);
    }
}
