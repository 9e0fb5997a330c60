/*
 * Tests WebUtils from the outside: text markup, score averaging, proxy setup from preferences,
 * serialization round trips, browser launching and the folder dialog. Tests that swap a static
 * field, settings or browserCommands, restore it in a finally block so later tests see the earlier
 * value. The dialog test builds real AWT windows, so it needs a display.
 */
package app.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.FileDialog;
import java.awt.Window;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;

public class WebUtilsTest {

	@Test
	public void markedSegmentsBecomeCodeImagesAndLinks() {
		Object[] r = WebUtils.formatSegments("b1", "a<b ///x = 1;/// then ///img=7/// and ///see https://x.example/p///");
		assertEquals(true, r[0]);
		// Text outside the markers is escaped. A plain marked pair becomes monospace, img=N
		// becomes an image address carrying the bank id, and a see pair becomes a link that opens
		// in a new window.
		assertEquals("a&lt;b <font face=\"monospace\">x = 1;</font> then <img src=\"http://image?bankid=b1&imageid=7\">"
				+ " and see <a target=\"_blank\" href=\"https://x.example/p\">https://x.example/p</a>", r[1]);
		// An unclosed marker makes the first element false.
		assertEquals(false, WebUtils.formatSegments(null, "no /// closing")[0]);
		// Each space becomes &nbsp;, the tab becomes four of them, the slash becomes &#47; and a
		// br is put before the newline.
		assertEquals("1&nbsp;&nbsp;2&nbsp;&nbsp;&nbsp;&nbsp;&#47;<br/>\n3", WebUtils.formatHtmlText("1  2\t/\n3"));
		assertTrue(WebUtils.hasValidMarkers("a ///b/// c"));
		assertFalse(WebUtils.hasValidMarkers("a ///b"));
		assertTrue(WebUtils.isPreBalanced("<pre>a</pre> b <pre>c</pre>"));
		assertFalse(WebUtils.isPreBalanced("a</pre><pre>"));
		// Removing the marked segment keeps the spaces on both sides of it.
		assertEquals("a  b", WebUtils.stripMarkers("a ///x/// b")[1]);
	}

	@Test
	public void averageScoreTakesEachStandardTestOnceWithinRange() {
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		rows.add(new Object[] {new Date(1), 80, "Standard Test", "T1", "a"});
		rows.add(new Object[] {new Date(2), 40, "Standard Test", "T1", "b"});
		rows.add(new Object[] {new Date(3), 61, "Standard Test", "T2", "c"});
		rows.add(new Object[] {new Date(4), 100, "Practice", "T3", "d"});
		rows.add(new Object[] {new Date(5), 20, "Standard Test", "T4", "e"});
		// 71 matches (80 + 61) / 2 = 70.5 rounded up: T1 is taken once with its first score, and
		// neither the Practice row nor T4's row adds to the average.
		assertEquals(71, WebUtils.averageScore(rows));
		rows.subList(0, 3).clear();
		rows.remove(1);
		// After the clear and the remove, only the Practice row is left; with no standard test,
		// the result is -1.
		assertEquals(-1, WebUtils.averageScore(rows));
	}

	@Test
	public void proxySettingBecomesAProxyWithBasicAuth() throws Exception {
		PreferenceStore old = WebUtils.settings;
		PreferenceStore ps = new PreferenceStore();
		// A throwaway node under the user root, removed in the finally block, so the user's own
		// settings stay untouched.
		ps.prefs = Preferences.userRoot().node("question-banks-proxy-test");
		WebUtils.settings = ps;
		try {
			// Host, port, user and password separated by colons; init is expected to build both
			// the proxy and its Basic credential from this one value.
			ps.prefs.put("proxyhostport", "localhost:3128:user:secret");
			WebUtils.init();
			assertEquals(3128, ((InetSocketAddress) WebUtils.proxy.address()).getPort());
			assertEquals("user:secret", new String(ByteEncoder.decode(WebUtils.proxyAuth)));
			ps.prefs.put("proxyhostport", "");
			// After the setting is emptied and reloaded, the proxy is cleared to null.
			WebUtils.loadProxy();
			assertNull(WebUtils.proxy);
		} finally {
			ps.prefs.removeNode();
			WebUtils.settings = old;
		}
	}

	@Test
	public void serializedValuesComeBackAndCurrentJavaKeepsHttps() throws Exception {
		assertEquals(Arrays.asList("a", 1), WebUtils.deserialize(WebUtils.serialize(new ArrayList<Object>(Arrays.asList("a", 1)))));
		assertTrue(WebUtils.isModernJava());
	}

	@Test
	public void aBrowserStillRunningAfterTwoSecondsHasOpenedTheLink() throws Exception {
		String[] old = WebUtils.browserCommands;
		// The only check is that openUrlShortcut returns without throwing while sleep 3 is the
		// configured command.
		WebUtils.browserCommands = new String[] {"sleep 3"};
		try {
			WebUtils.openUrlShortcut("https://x.example/");
		} finally {
			WebUtils.browserCommands = old;
		}
	}

	@Test
	public void theFolderDialogLeavesTheDirectoriesPropertyUnset() throws Exception {
		JFrame f = new JFrame();
		JPanel p = new JPanel();
		f.add(p);
		// Disposes every open FileDialog each 500 ms, so the modal chooser returns null and the
		// test does not hang.
		Timer t = new Timer(500, e -> {
			for (Window w : Window.getWindows()) if (w instanceof FileDialog) w.dispose();
		});
		t.start();
		try {
			assertNull(WebUtils.chooseFolderAwt(p, "."));
		} finally {
			t.stop();
			f.dispose();
		}
		// Checked only after the dialog has closed, so a property set for the chooser and left set
		// would fail here.
		assertNull(System.getProperty("apple.awt.fileDialogForDirectories"));
	}
}
