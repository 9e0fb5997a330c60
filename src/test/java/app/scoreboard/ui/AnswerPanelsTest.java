/*
 * Tests two answer panels built from the same five DragItems: two MOVABLE items, two TARGET items
 * and one TEXTFIELD. AnswerPanel2 holds one answer per name, with a movable name for a target and
 * a String[] of options for a text field. AnswerEditorPanel holds several accepted answers per
 * name. These are either independent or "interdependent" rows in answerList, each row a string of
 * "name=value;" pairs. Tests write with setAnswers, read back with getAnswers, and drive the
 * editor through its checkbox, list selection and Add button.
 */
package app.scoreboard.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import quiz.model.DragItem;

public class AnswerPanelsTest {

    /**
     * A new list on each call, so every panel under test gets its own items.
     */
    static List<DragItem> items() {
        return List.of(
                new DragItem("M1", "One", "MOVABLE", 0, 0, 0, 0, true, false, true),
                new DragItem("M2", "Two", "MOVABLE", 0, 0, 0, 0, true, false, false),
                new DragItem("T1", "", "TARGET", 0, 0, 0, 0, false, true, false),
                new DragItem("T2", "", "TARGET", 0, 0, 0, 0, false, true, false),
                new DragItem("F", "", "TEXTFIELD", 0, 0, 0, 0, false, false, false));
    }

    @Test
    public void answerPanel2ReadsAndWritesAnswers() {
        AnswerPanel2 p = new AnswerPanel2(items());
        HashMap<String, Object> answers = new HashMap<String, Object>();
        answers.put("T1", "M2");
        answers.put("F", new String[] {"a", "b"});
        p.setAnswers(answers);
        // A text field's options are shown joined with "-X-", so {"a", "b"} reads "a-X-b", and
        // getAnswers splits them back into the array.
        assertEquals("a-X-b", ((JTextField) p.components.get("F")).getText());

        HashMap<String, Object> read = p.getAnswers();
        assertEquals("M2", read.get("T1"));
        assertArrayEquals(new String[] {"a", "b"}, (String[]) read.get("F"));
    }

    @Test
    public void answerPanel2SkipsAnAnswerWithoutAField() {
        AnswerPanel2 p = new AnswerPanel2(items());
        HashMap<String, Object> answers = new HashMap<String, Object>();
        // "Gone" names no component; setAnswers skips it without throwing, and F is still filled.
        answers.put("Gone", new String[] {"x"});
        answers.put("F", new String[] {"a"});
        p.setAnswers(answers);
        assertEquals("a", ((JTextField) p.components.get("F")).getText());
    }

    @Test
    public void editorReadsAndWritesIndependentAnswers() {
        AnswerEditorPanel ed = new AnswerEditorPanel(items());
        HashMap<String, Object> answers = new HashMap<String, Object>();
        answers.put("T1", new String[] {"M1", "M2"});
        answers.put("T2", "M2");
        answers.put("F", new String[] {"a", "b"});
        // With false, T1 accepts either M1 or M2 on its own; T2, given as a plain String, comes
        // back as a one-element array.
        ed.setAnswers(answers, false);
        assertFalse(ed.isInterdependent());

        HashMap<String, Object> read = ed.getAnswers();
        // Compared as a set because the test does not rely on the order of T1's options.
        assertEquals(Set.of("M1", "M2"), Set.of((String[]) read.get("T1")));
        assertArrayEquals(new String[] {"M2"}, (String[]) read.get("T2"));
        assertArrayEquals(new String[] {"a", "b"}, (String[]) read.get("F"));
    }

    @Test
    public void editorReadsAndWritesInterdependentAnswers() {
        AnswerEditorPanel ed = new AnswerEditorPanel(items());
        HashMap<String, Object> answers = new HashMap<String, Object>();
        answers.put("T1", new String[] {"M1", "M2"});
        answers.put("T2", new String[] {"M2", "M1"});
        ed.setAnswers(answers, true);
        assertTrue(ed.isInterdependent());
        // Interdependent input of two arrays of length 2 becomes two rows, one per index.
        assertEquals(2, ed.answerList.getModel().getSize());

        // Each row keeps its combination: T1=M1 goes with T2=M2 and T1=M2 with T2=M1.
        HashMap<String, Object> read = ed.getAnswers();
        String[] t1 = (String[]) read.get("T1");
        String[] t2 = (String[]) read.get("T2");
        // Index i of each array must come from the same row, so pairing t1[i] with t2[i] shows
        // whether combinations survived.
        assertEquals(Set.of("M1-M2", "M2-M1"), Set.of(t1[0] + "-" + t2[0], t1[1] + "-" + t2[1]));
    }

    @Test
    public void answerStringsAreParsedByName() {
        AnswerEditorPanel ed = new AnswerEditorPanel(items());
        // The checkbox switches the editor into interdependent mode before a raw row is put into
        // the list model directly.
        ed.interdependentBox.doClick();
        DefaultListModel rows = (DefaultListModel) ed.answerList.getModel();
        rows.addElement("T1=M2;T2=;F=a;");

        // Choosing a row copies it into the editors; an empty value is read as "".
        ed.answerList.setSelectedIndex(0);
        assertEquals("M2", ((DragItem) ((JList) ed.componentsByName.get("T1")).getSelectedValue()).getName());
        assertEquals("a", ((JTextField) ed.componentsByName.get("F")).getText());
        // The empty T2 value is read back as an array holding one empty string.
        assertArrayEquals(new String[] {""}, (String[]) ed.getAnswers().get("T2"));

        // Add Answer builds the same row back from the editors.
        ed.addButton.doClick();
        String row = (String) rows.get(0);
        assertTrue(row.contains("T1=M2;") && row.contains("T2=;") && row.contains("F=a;"));
        // Add appends rather than replacing the selected row, so the list now holds two rows.
        assertEquals(2, rows.getSize());
    }

    @Test
    public void interdependentTextOptionsEachMakeARow() {
        AnswerEditorPanel ed = new AnswerEditorPanel(items());
        ed.interdependentBox.doClick();
        ((JTextField) ed.componentsByName.get("F")).setText("a;b");
        ed.addButton.doClick();

        HashMap<String, Object> read = ed.getAnswers();
        // Every editor name is present in the result, including targets with nothing chosen.
        assertEquals(Set.of("T1", "T2", "F"), read.keySet());
        assertEquals(Set.of("a", "b"), Set.of((String[]) read.get("F")));
        assertEquals(2, ((String[]) read.get("T1")).length);
    }
}
