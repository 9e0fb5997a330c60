/*
 * Tests TabContainer, whose tabs carry close buttons. A close removes the tab and calls each tab
 * listener with the closed tab's index and component. The pane helper records those calls in told,
 * and clickClose presses the button found 12 px inside the tab's top-right corner. The close UI
 * depends on the look and feel. The AfterEach step puts Metal back so a look-and-feel change does
 * not carry into the next test.
 */
package app.scoreboard.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.TabbedPaneUI;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class TabContainerTest {

	/**
	 * Holds index, component pairs in the order listeners were called; JUnit's default lifecycle
	 * gives each test a new instance, so each starts empty.
	 */
	ArrayList<Object> told = new ArrayList<Object>();

	TabContainer pane(Component... tabs) {
		TabContainer pane = new TabContainer();
		pane.addTabListener((index, comp) -> {
			told.add(index);
			told.add(comp);
		});
		for (int i = 0; i < tabs.length; i++) {
			pane.add("Tab " + i, tabs[i]);
		}
		return pane;
	}

	/** Clicks the component under the close cross of the tab at index. */
	static void clickClose(TabContainer pane, int index) {
		Rectangle r = pane.getBoundsAt(index);
		((JButton) pane.getComponentAt(r.x + r.width - 12, r.y + 12)).doClick();
	}

	@AfterEach
	public void metal() throws Exception {
		UIManager.setLookAndFeel(new MetalLookAndFeel());
	}

	@Test
	public void closeButtonRemovesTabAndTellsListener() throws Exception {
		// Built and clicked on the event thread, and the frame is shown and validated so tab
		// bounds exist before the click.
		SwingUtilities.invokeAndWait(() -> {
			JLabel a = new JLabel("a"), b = new JLabel("b"), c = new JLabel("c");
			TabContainer pane = pane(a, b, c);
			JFrame frame = new JFrame();
			frame.add(pane);
			frame.setSize(500, 300);
			frame.setVisible(true);
			frame.validate();
			clickClose(pane, 1);
			assertEquals(2, pane.getTabCount());
			// Removing tab 1 shifts c from index 2 down to 1.
			assertSame(c, pane.getComponentAt(1));
			assertEquals(1, told.get(0));
			assertSame(b, told.get(1));
			frame.dispose();
		});
	}

	@Test
	public void lookAndFeelPicksTheCloseUI() throws Exception {
		UIManager.setLookAndFeel(new MetalLookAndFeel());
		assertEquals(CloseableTabbedPaneUI.class, new TabContainer().getUI().getClass());
		// An ID of "Windows" alone is enough to select CloseableTabbedPaneUI2, so the choice goes
		// by getID.
		UIManager.setLookAndFeel(new MetalLookAndFeel() {
			public String getID() {
				return "Windows";
			}
		});
		assertEquals(CloseableTabbedPaneUI2.class, new TabContainer().getUI().getClass());
		UIManager.setLookAndFeel(new NimbusLookAndFeel());
		assertEquals(TabCloseUI.class, new TabContainer().getUI().getClass());
	}

	@Test
	public void eachUIsCloseButtonReachesListener() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			TabbedPaneUI[] uis = {new TabCloseUI(), new CloseableTabbedPaneUI(), new CloseableTabbedPaneUI2()};
			for (TabbedPaneUI ui : uis) {
				// Cleared for each UI so indices 0 and 1 hold this UI's close call.
				told.clear();
				JLabel a = new JLabel("a"), b = new JLabel("b");
				TabContainer pane = pane(a, b);
				// setUI forces each UI whatever the look and feel, and setSize with doLayout lays
				// out tab bounds without a frame.
				pane.setUI(ui);
				pane.setSize(400, 200);
				pane.doLayout();
				clickClose(pane, 0);
				assertEquals(1, pane.getTabCount(), ui.getClass().getSimpleName());
				assertSame(b, pane.getComponentAt(0));
				assertEquals(0, told.get(0));
				assertSame(a, told.get(1));
			}
		});
	}
}
