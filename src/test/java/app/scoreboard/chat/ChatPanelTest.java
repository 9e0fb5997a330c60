/*
 * Checks that chat messages travel only between ChatPanels of the same bank. A StandInServer is
 * started over HTTP on a free port, and four panels are shown side by side. Two are in bank b1,
 * one is in bank b2, and one points at a port where nothing listens. Ann sends with the button and
 * Bob sends with Enter, and each message must reach Ann's transcript. The b2 panel must stay
 * empty, and the unreachable panel must report the failure.
 */
package app.scoreboard.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GridLayout;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import standin.StandInServer;

public class ChatPanelTest {

	/**
	 * Tests the condition up to 100 times with 100 ms sleeps, so it waits about 10 s at most; the
	 * final assert turns a condition that never came true into a test failure rather than a hang.
	 */
	static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void messagesPostedToABankReachItsOtherPanels() throws Exception {
		HttpServer server = new StandInServer(Files.createTempDirectory("banks").toFile(), "1.0").startHttp(0);
		String url = "http://localhost:" + server.getAddress().getPort() + "/chat";
		// Binding port 0 and closing the socket at once yields a loopback port that was free a
		// moment ago, giving Dee's panel a URL with no server behind it.
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		s.close();
		final ChatPanel ann = new ChatPanel("b1", "Ann", url, null);
		final ChatPanel bob = new ChatPanel("b1", "Bob", url, null);
		final ChatPanel other = new ChatPanel("b2", "Cy", url, null);
		final ChatPanel noServer = new ChatPanel("b1", "Dee", "http://localhost:" + s.getLocalPort() + "/chat", null);
		final JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			frame.setLayout(new GridLayout(1, 4));
			frame.add(ann);
			frame.add(bob);
			frame.add(other);
			frame.add(noServer);
			frame.pack();
			frame.setVisible(true);
			ann.input.setText("Hello Bob");
			ann.send.doClick();
		});
		// Ann's own message appears as "Name: text" plus a newline, and sending clears her input
		// field.
		waitFor(() -> "Ann: Hello Bob\n".equals(ann.transcript.getText()) && ann.input.getText().isEmpty());
		SwingUtilities.invokeAndWait(() -> {
			bob.input.setText("Hi Ann");
			// postActionEvent fires the field's action listeners as Enter would, so sending from
			// the text field is covered as well as the button.
			bob.input.postActionEvent();
		});
		// Ann sees Bob's message at her next poll
		waitFor(() -> "Ann: Hello Bob\nBob: Hi Ann\n".equals(ann.transcript.getText()));
		// By the time Ann has Bob's reply, the b2 panel still has nothing, so b1 messages do not
		// reach bank b2.
		assertEquals("", other.transcript.getText());
		waitFor(() -> noServer.transcript.getText().startsWith("Unable to reach the chat server: "));
		SwingUtilities.invokeAndWait(() -> frame.dispose());
		server.stop(0);
	}
}
