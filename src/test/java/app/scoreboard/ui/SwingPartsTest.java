/*
 * Tests several Swing parts: OkCancelDialog, SelectorPanel, SelectionLimiter, ParamsPanel,
 * ScoreListPanel and the proxy prompt of ToolsController. A static initialiser points
 * WebUtils.settings and OkCancelDialog.settings at one PreferenceStore on a test-only preferences
 * node, so remembered values land there. That node is cleared after all tests. Modal dialogs are
 * opened on a CompletableFuture worker thread, because showing them blocks. The test thread finds
 * them with ShownDialogs.showing and presses their buttons with ShownDialogs.click.
 */
package app.scoreboard.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import app.core.PreferenceStore;
import app.core.WebUtils;
import com.l2fprod.common.propertysheet.PropertySheetPanel;
import quiz.model.TestCriteria;

public class SwingPartsTest {

	static {
		// Runs once, when the class loads, before any test uses the settings.
		WebUtils.settings = new PreferenceStore();
		WebUtils.settings.prefs = Preferences.userRoot().node("question-banks-test");
		OkCancelDialog.settings = WebUtils.settings;
	}

	@AfterAll
	public static void dropPreferences() throws Exception {
		WebUtils.settings.prefs.clear();
	}

	@Test
	public void okCancelDialogAnswersAndRemembersWhereItWasLeft() throws Exception {
		JFrame frame = new JFrame();
		frame.setVisible(true);
		// showDialogWithHeader blocks until the dialog closes, so it runs off the test thread; the
		// future completes with true for OK.
		CompletableFuture<Boolean> ok = CompletableFuture.supplyAsync(() -> OkCancelDialog.showDialogWithHeader(frame, new JLabel("content"), "Caption", "Header", null));
		JDialog d = ShownDialogs.showing("Caption");
		// Moved on the event thread; pressing OK then stores the x position under "inputgetter_x".
		SwingUtilities.invokeAndWait(() -> d.setLocation(123, 45));
		ShownDialogs.click(d, "OK");
		assertTrue(ok.get());
		assertEquals(123, WebUtils.settings.prefs.getInt("inputgetter_x", -1));

		CompletableFuture<Boolean> cancel = CompletableFuture.supplyAsync(() -> OkCancelDialog.showDialog(frame, new JLabel("content"), "Again", null));
		JDialog d2 = ShownDialogs.showing("Again");
		ShownDialogs.click(d2, "Cancel");
		assertFalse(cancel.get());
		frame.dispose();
	}

	@Test
	public void selectorPanelPicksAndOrdersItems() {
		SelectorPanel p = new SelectorPanel(Arrays.asList("a", "b", "c"));
		p.availableList.setSelectedIndices(new int[] {0, 2});
		// a and c move to the selected list, giving [a, c]; selecting c at index 1 and pressing Up
		// gives [c, a].
		p.selectButton.doClick();
		p.selectedList.setSelectedIndex(1);
		p.upButton.doClick();
		assertEquals(Arrays.asList("c", "a"), p.getSelectedItems());
		p.downButton.doClick();
		p.selectedList.setSelectedIndex(1);
		p.removeButton.doClick();
		p.selectItems(new String[] {"b", "zz"});
		// Down restores [a, c], Remove sends c back, and selectItems adds b while ignoring the
		// unknown "zz", leaving [a, b] selected and only c available.
		assertEquals(Arrays.asList("a", "b"), p.getSelectedItems());
		assertEquals(Arrays.asList("c"), Arrays.asList(p.availableModel.toArray()));
	}

	@Test
	public void selectionLimiterUndoesTheCheckOverTheLimit() {
		SelectionLimiter limiter = new SelectionLimiter();
		limiter.setLimit(2);
		JCheckBox[] boxes = {new JCheckBox(), new JCheckBox(), new JCheckBox()};
		for (JCheckBox b : boxes) limiter.addBox(b);
		boxes[0].doClick();
		boxes[1].doClick();
		// A third check at limit 2 throws from the limiter, the exception passes out of doClick,
		// and the box ends up unchecked; unchecking box 0 makes room again.
		assertThrows(RuntimeException.class, () -> boxes[2].doClick());
		assertFalse(boxes[2].isSelected());
		boxes[0].doClick();
		boxes[2].doClick();
		assertTrue(boxes[2].isSelected());
	}

	@Test
	public void paramsPanelEditsMarkedParametersAndCommits() throws Exception {
		TestCriteria tc = new TestCriteria();
		// Entries are ";"-separated with "|"-separated fields; the two-field "short|x" yields no
		// parameter, and the trailing "true" marks Count as editable.
		tc.setOnlineparams("n|Count|How many|int|10|true;short|x;s|Name|Your name|string|abc");
		ParamsPanel p = new ParamsPanel(tc);
		assertEquals(2, p.params.length);
		JTable table = ((PropertySheetPanel) p.sheet).getTable();
		assertEquals(2, table.getRowCount());
		// Finds the Count row instead of assuming the sheet's row order.
		int count = "Count *".equals(table.getValueAt(0, 0)) ? 0 : 1;
		// The unmarked Name parameter cannot be edited, so it keeps its default "abc".
		assertFalse(table.isCellEditable(1 - count, 1));
		assertTrue(table.editCellAt(count, 1));
		((JTextField) table.getEditorComponent()).setText("25");
		// commit takes the value still in the open editor, and the int type turns "25" into 25.
		p.commit();
		assertEquals(25, p.getValues().get("n"));
		assertEquals("abc", p.getValues().get("s"));
	}

	@Test
	public void scoreListShowsMostWrongFirstWithCaptionsBelow() {
		ScoreListPanel p = new ScoreListPanel();
		Map<String, Integer[]> ratios = new LinkedHashMap<String, Integer[]>();
		ratios.put("C", new Integer[] {9, 1});
		ratios.put("A", new Integer[] {3, 1});
		ratios.put("B", new Integer[] {1, 3});
		// Each pair shows as first/(first+second): C is 9/10, A 3/4, B 1/4; rows are sorted by
		// that fraction, lowest first.
		p.showRatioMap(50, ratios);
		GridBagLayout layout = (GridBagLayout) p.getLayout();
		String[] order = new String[3];
		for (int i = 0; i < 3; i++) {
			// Components alternate, with a ScoreCell followed by its caption label for each entry.
			ScoreCell cell = (ScoreCell) p.getComponent(2 * i);
			JLabel label = (JLabel) p.getComponent(2 * i + 1);
			// Strips HTML tags so only the caption's plain text is compared.
			order[i] = label.getText().replaceAll("<[^>]*>", "") + " " + cell.getString();
			assertEquals(GridBagConstraints.NORTH, layout.getConstraints(label).anchor);
			assertEquals(GridBagConstraints.CENTER, layout.getConstraints(cell).anchor);
		}
		assertArrayEquals(new String[] {"B 1/4", "A 3/4", "C 9/10"}, order);
		// With 50 as the threshold, B at 25% is red and A at 75% uses the good colour.
		assertEquals(Color.red, p.getComponent(0).getForeground());
		assertEquals(ProgressRowPanel.goodColor, p.getComponent(2).getForeground());
	}

	@Test
	public void namedScoresShowTheExportButton() {
		ScoreListPanel p = new ScoreListPanel();
		p.showNamedScores(50, new ArrayList<String>(Arrays.asList("A")), new int[] {70}, null);
		assertSame(p, p.exportButton.getParent());
	}

	@Test
	public void proxyKeepsTheCaseOfUserIdAndPassword() throws Exception {
		// openFile and actionPerformed are stubbed so the controller can be built; only setProxy
		// is exercised, and it shows a dialog titled "Input".
		ToolsController tc = new ToolsController(null) {
			public void openFile(String chosenFile, String selectedPartString) {}
			public void actionPerformed(ActionEvent e) {}
		};
		CompletableFuture<Void> set = CompletableFuture.runAsync(tc::setProxy);
		JDialog d = ShownDialogs.showing("Input");
		SwingUtilities.invokeAndWait(() -> ShownDialogs.find(d, JTextField.class, null).setText("LocalHost:3128:JohnDoe:Pw1"));
		ShownDialogs.click(d, "OK");
		set.get();
		// The host is lowercased, while user id and password keep their case.
		assertEquals("localhost:3128:JohnDoe:Pw1", WebUtils.settings.prefs.get("proxyhostport", ""));
		WebUtils.settings.prefs.remove("proxyhostport");
		// Reloads the proxy from the now removed key.
		WebUtils.loadProxy();
	}
}
