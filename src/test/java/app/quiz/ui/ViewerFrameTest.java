/*
 * One ViewerFrame serves every test. It is started once for the class with cleared preferences
 * that name a bank to reopen and a recent-file list, so each test works on a bank file name of its
 * own. bank builds and saves a bank. The tests open banks through the menu bar's RecentFileList or
 * the controller, and bankFrame finds them again by polling the desktop pane for about 5 s,
 * returning null when no frame has that path. Modal dialogs are awaited and clicked through
 * ShownDialogs, and field reads private fields of the frame and controller by reflection.
 */
package app.quiz.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.core.PreferenceStore;
import app.core.WebUtils;
import app.scoreboard.ui.AppFrames;
import app.scoreboard.ui.RecentFileList;
import app.scoreboard.ui.ShownDialogs;
import app.scoreboard.ui.ToolsController;
import quiz.model.BankManager;
import quiz.model.BankMetaData;
import quiz.model.Question2;

/** One viewer for the class, as MainR starts it; the catalogue page fails here, with its message. */
public class ViewerFrameTest {

	@TempDir
	static Path dir;
	static ViewerFrame frame;
	static String reopened;

	/**
	 * The saved bank has one MCQ, a "Standard Test" environment, an "All Questions" criteria, bank
	 * id "test.bank" and the given license flag. Its public key comes from a freshly generated RSA
	 * pair whose private key is discarded, so no license text can be signed for it here.
	 */
	static String bank(String name, boolean licensed) throws Exception {
		BankManager bm = new BankManager(dir.resolve(name).toString(), true, null, 4, 31);
		bm.loggedinuser = bm.createNewAuthor("admin", "pw");
		bm.addNewAuthor(bm.loggedinuser);
		bm.addNewQuestion(bm.createNewQuestion(Question2.QuestionType.MCQ));
		bm.addNewTestEnvironment(bm.createNewTestEnvironment("Standard Test"));
		bm.addNewTestCriteria("Standard Test", "All Questions");
		BankMetaData md = (BankMetaData) bm.getBankMetaData().getValue();
		md.setBankid("test.bank");
		md.setLicensed(licensed);
		md.setBankpublickey(Base64.getEncoder().encodeToString(java.security.KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded()));
		bm.save();
		return bm.getFullFilePathWithExtension();
	}

	@BeforeAll
	public static void start() throws Exception {
		WebUtils.settings = new PreferenceStore();
		WebUtils.settings.prefs = Preferences.userRoot().node("question-banks-test");
		// The preferences are cleared so that only the entries put below shape the start.
		WebUtils.settings.prefs.clear();
		reopened = bank("left-open.ets", false);
		// The viewer is expected to reopen this bank at start, and the first test finds its frame.
		WebUtils.settings.prefs.put(PreferenceStore.encodingName, "|" + reopened);
		// Recent files are separated by semicolons; the second entry names a file that is never
		// created.
		WebUtils.settings.prefs.put("recentfiles", reopened + ";" + dir.resolve("gone.ets") + ";");
		frame = new ViewerFrame(null, null);
		// The catalogue page fails during start and shows a modal "Message" that must be dismissed
		// before the tests run.
		ShownDialogs.click(ShownDialogs.showing("Message"), "OK");
	}

	private static BankFrame bankFrame(String path) throws Exception {
		// Up to 100 polls at 50 ms each, since banks open asynchronously.
		for (int i = 0; i < 100; i++) {
			for (JInternalFrame f : ((javax.swing.JDesktopPane) frame.getContentPane()).getAllFrames()) {
				if (f instanceof BankFrame && path.equals(((BankFrame) f).getDocument().getFullFilePathWithExtension())) return (BankFrame) f;
			}
			Thread.sleep(50);
		}
		return null;
	}

	@Test
	public void viewerStartsWithItsMenusAndReopensTheBanksLeftOpen() throws Exception {
		JMenu file = frame.getJMenuBar().getMenu(0);
		assertEquals("Open...", file.getItem(0).getText());
		JMenu recent = (JMenu) file.getItem(1);
		assertEquals(reopened, recent.getItem(0).getText());
		assertEquals(5, frame.getJMenuBar().getMenu(1).getItemCount());
		assertNotNull(bankFrame(reopened));
		// The build label is "V" followed by 16 digits.
		assertTrue(AppFrames.buildLabel.matches("V\\d{16}"));
	}

	@Test
	public void bankOpensIntoItsWindowWithItsTestsAndKeepsLearnerDataBesideIt() throws Exception {
		String path = bank("second.ets", false);
		((RecentFileList) frame.getJMenuBar()).open(path);
		BankFrame bf = bankFrame(path);
		assertEquals("All Questions", bf.tree.getPathForRow(2).getLastPathComponent().toString());
		// The recent list is stored in the preferences with the new path first; polling until the
		// preference catches up keeps the menu check from racing it.
		for (int i = 0; i < 100 && !WebUtils.settings.prefs.get("recentfiles", "").startsWith(path + ";"); i++) Thread.sleep(50);
		assertEquals(path, ((JMenu) frame.getJMenuBar().getMenu(0).getItem(1)).getItem(0).getText());
		SwingUtilities.invokeAndWait(() -> {
			bf.toFront();
			// With the new bank in front, item 2 of the File menu closes it, writes
			// "second.ets.learner" beside the bank and removes the frame.
			frame.getJMenuBar().getMenu(0).getItem(2).doClick();
		});
		assertTrue(Files.exists(dir.resolve("second.ets.learner")));
		assertNull(bankFrame(path));
	}

	@Test
	public void closeClosesOnlyTheActiveBankAndAnOpenBankIsNotOpenedAgain() throws Exception {
		String first = bank("first.ets", false), other = bank("other.ets", false);
		RecentFileList menu = (RecentFileList) frame.getJMenuBar();
		menu.open(first);
		BankFrame bf = bankFrame(first);
		menu.open(other);
		BankFrame closed = bankFrame(other);
		// The controller is a private field of AppFrames, so it is read by reflection; opening
		// "first" through it again must not add a second frame.
		EtsFileLoader loader = (EtsFileLoader) field(AppFrames.class, "controller", frame);
		loader.openFile(first, null);
		SwingUtilities.invokeAndWait(() -> {
			try {
				// Selecting "other" makes it the bank the close item acts on. setSelected throws a
				// checked exception that the Runnable cannot, so the exception is wrapped.
				closed.setSelected(true);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			frame.getJMenuBar().getMenu(0).getItem(2).doClick();
		});
		List<?> open = (List<?>) field(ToolsController.class, "openFrames", loader);
		assertTrue(open.contains(bf) && !open.contains(closed));
		assertTrue(bf.isShowing() && !closed.isShowing());
		// Exactly one open frame holds "first".
		assertEquals(1, open.stream().filter(f -> ((BankFrame) f).getDocument().getFullFilePathWithExtension().equals(first)).count());
	}

	@Test
	public void damagedBankEndsWithAMessageAndNoWindow() throws Exception {
		byte[] whole = Files.readAllBytes(Path.of(bank("whole.ets", false)));
		// The damaged file is the first half of a saved bank file.
		String half = Files.write(dir.resolve("half.ets"), Arrays.copyOf(whole, whole.length / 2)).toString();
		((RecentFileList) frame.getJMenuBar()).open(half);
		JDialog alert = ShownDialogs.showing("ETS Alert");
		assertTrue(ShownDialogs.find(alert, JOptionPane.class, null).getMessage().toString().endsWith(half + " is not a bank file"));
		ShownDialogs.click(alert, "OK");
		assertNull(bankFrame(half));
	}

	static Object field(Class<?> c, String name, Object o) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void licensedBankWithoutAValidKeyDoesNotOpen() throws Exception {
		String path = bank("licensed.ets", true);
		((RecentFileList) frame.getJMenuBar()).open(path);
		JDialog lic = ShownDialogs.showing("License Acquisition");
		LicenseInputPanel panel = ShownDialogs.find(lic, LicenseInputPanel.class, null);
		SwingUtilities.invokeAndWait(() -> {
			// The key text is not signed with the bank's key, and the accept box is checked so
			// that OK goes ahead with it.
			ShownDialogs.find(panel, JTextArea.class, null).setText("bm90IGEga2V5.c2lnbmF0dXJl");
			panel.acceptBox.setSelected(true);
		});
		ShownDialogs.click(lic, "OK");
		// The refused key brings an Alert and then the license dialog again; cancelling that
		// dialog brings another Alert and leaves no window.
		ShownDialogs.click(ShownDialogs.showing("Alert"), "OK");
		ShownDialogs.click(ShownDialogs.showing("License Acquisition"), "Cancel");
		ShownDialogs.click(ShownDialogs.showing("Alert"), "OK");
		assertNull(bankFrame(path));
	}

	@Test
	public void licenceKeysThatDoNotVerifyAreRefused() throws Exception {
		String publicKey = Base64.getEncoder().encodeToString(java.security.KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded());
		// License text is base64 of "key|value" lines, followed by "." and a base64 signature.
		String text = Base64.getEncoder().encodeToString("banks|test.bank\nUser|me".getBytes("UTF-8"));
		// A signature not made with the matching private key is refused, and so are text with no
		// signature part and a first part that is not base64.
		assertThrows(Exception.class, () -> LicenseParser.parse(text + "." + Base64.getEncoder().encodeToString(new byte[256]), publicKey));
		assertThrows(Exception.class, () -> LicenseParser.parse(text, publicKey));
		assertThrows(Exception.class, () -> LicenseParser.parse("%%%." + text, publicKey));
	}

	@Test
	public void catalogueFetchLeavesTheEventThreadFreeWhileTheNetworkIsSlow() throws Exception {
		// A ServerSocket on a free port acts as an HTTP proxy that accepts the connection and
		// never answers it, so the catalogue request hangs.
		ServerSocket proxy = new ServerSocket(0);
		WebUtils.proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", proxy.getLocalPort()));
		SwingUtilities.invokeAndWait(() -> frame.createHelpPane());
		// accept returns once the help pane's fetch has connected, so the request is in flight
		// from here on.
		Socket held = proxy.accept();
		CountDownLatch free = new CountDownLatch(1);
		// The latch is counted down by a queued task, so await times out after 2 s if the fetch
		// blocks the event thread.
		SwingUtilities.invokeLater(free::countDown);
		boolean answered = free.await(2, TimeUnit.SECONDS);
		// Clearing the proxy and closing both sockets makes the held fetch fail, and that failure
		// shows the "Message" dialog dismissed at the end.
		WebUtils.proxy = null;
		proxy.close();
		held.close();
		assertTrue(answered);
		ShownDialogs.click(ShownDialogs.showing("Message"), "OK");
	}
}
