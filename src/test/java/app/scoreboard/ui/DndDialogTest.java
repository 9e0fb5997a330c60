/*
 * Tests the drag-and-drop question dialog and panel against one DndPart with two movables, two
 * targets and a text field. Its associations give the correct answers. Drags are simulated by
 * sending press, drag and release mouse events to a movable's label. getAnswers maps a target to
 * the name of the movable on it and a text field to its text. The tests cover the dialog's reset,
 * show-answer and show-my-answer buttons, evaluation through Question2.evaluate, and the rule that
 * a movable like M2 sits on only one target at a time.
 */
package app.scoreboard.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import quiz.model.DndPart;
import quiz.model.DragItem;
import quiz.model.Question2;

public class DndDialogTest {

    /**
     * Associations mix a single String (T1, F) and a String[] (T2), so both forms serve as correct
     * answers.
     */
    static DndPart question() {
        DndPart q = new DndPart();
        q.getItems().add(new DragItem("M1", "Reusable", "MOVABLE", 0, 0, 0, 0, true, false, true));
        q.getItems().add(new DragItem("M2", "Once", "MOVABLE", 0, 0, 100, 0, true, false, false));
        q.getItems().add(new DragItem("T1", "Target 1", "TARGET", 0, 0, 0, 50, false, true, false));
        q.getItems().add(new DragItem("T2", "Target 2", "TARGET", 0, 0, 100, 50, false, true, false));
        q.getItems().add(new DragItem("F", "", "TEXTFIELD", 80, 20, 0, 100, false, false, false));
        q.getAssociations().put("T1", "M1");
        q.getAssociations().put("T2", new String[] {"M2"});
        q.getAssociations().put("F", "typed");
        return q;
    }

    /**
     * Presses the mouse on the movable, drags it onto the target and releases it there.
     */
    static void drag(DndPanel p, String movable, String target) {
        JLabel m = p.movables.get(movable);
        // Converts point (1,1) inside the target into the movable's coordinates, so the drag event
        // is located over the target even though it is sent to the movable.
        Point to = SwingUtilities.convertPoint(p.targets.get(target), 1, 1, m);
        // Press and release are both at (1,1) of the movable itself; the drop lands on the target
        // reached by the drag event.
        m.dispatchEvent(new MouseEvent(m, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false));
        m.dispatchEvent(new MouseEvent(m, MouseEvent.MOUSE_DRAGGED, 0, 0, to.x, to.y, 1, false));
        m.dispatchEvent(new MouseEvent(m, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false));
    }

    @Test
    public void buttonsShowResetCorrectAndMyAnswers() throws Exception {
        // A null owner frame is allowed, and the dialog's answer panel is owned by the dialog.
        DndDialog dlg = new DndDialog((JFrame) null, "Dnd", null);
        assertSame(dlg, dlg.answerPanel.owner);
        HashMap<String, Object> mine = new HashMap<String, Object>();
        mine.put("T1", "M2");
        mine.put("F", "guess");
        dlg.setQuestion(question(), true, true, mine);
        // setQuestion restores my answers on the event queue.
        SwingUtilities.invokeAndWait(() -> {});
        assertEquals(mine, dlg.getAnswers());

        dlg.resetButton.doClick();
        // Reset empties the targets; only the text field remains, with an empty value.
        assertEquals(Map.of("F", ""), dlg.getAnswers());
        dlg.showAnswerButton.doClick();
        // Show Answer places the associations, and T2's {"M2"} comes back as a single String.
        assertEquals(Map.of("T1", "M1", "T2", "M2", "F", "typed"), dlg.getAnswers());
        dlg.showMyAnswerButton.doClick();
        assertEquals(mine, dlg.getAnswers());
        dlg.dispose();
    }

    @Test
    public void placedAnswerEvaluatesRight() {
        DndPart q = question();
        DndDialog dlg = new DndDialog((JFrame) null, "Dnd", null);
        dlg.setQuestion(q);
        drag(dlg.dndPanel, "M2", "T2");
        drag(dlg.dndPanel, "M1", "T1");
        // Both targets are right, but F is still empty, so the answer fails until "typed" is
        // entered.
        assertFalse(Question2.evaluate(q, dlg.getAnswers(), null));
        dlg.dndPanel.textFields.get("F").setText("typed");
        // A filled target shows the text of the movable placed on it.
        assertEquals("Reusable", dlg.dndPanel.targets.get("T1").getText());
        assertTrue(Question2.evaluate(q, dlg.getAnswers(), null));
        dlg.dispose();
    }

    @Test
    public void nonReusableMovableIsPlacedOnlyOnce() {
        DndPanel p = new DndPanel(question());
        drag(p, "M1", "T1");
        // M1 stays on T1 while also going to T2.
        drag(p, "M1", "T2");
        assertEquals(Map.of("T1", "M1", "T2", "M1", "F", ""), p.getAnswers());

        drag(p, "M2", "T1");
        // Once placed, M2's label is hidden.
        assertFalse(p.movables.get("M2").isVisible());
        drag(p, "M2", "T2");
        // The second drag of the hidden M2 changes nothing: T2 keeps M1.
        assertEquals(Map.of("T1", "M2", "T2", "M1", "F", ""), p.getAnswers());

        // Replaced on its target, it is free again.
        drag(p, "M1", "T1");
        drag(p, "M2", "T2");
        assertEquals(Map.of("T1", "M1", "T2", "M2", "F", ""), p.getAnswers());

        HashMap<String, Object> twice = new HashMap<String, Object>();
        twice.put("T1", "M2");
        twice.put("T2", "M2");
        // Asking for M2 on both targets leaves two entries instead of three, so the doubled
        // placement is not kept.
        p.setAnswers(twice);
        assertEquals(2, p.getAnswers().size());
    }
}
