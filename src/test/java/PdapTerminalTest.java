/*
 * Drives the PdapTerminal MIDlet through its AWT widgets, with a fresh loopback server per test
 * that accepts the terminal's socket. The terminal is static and shared across tests, so the
 * teardown disconnects it and closes the server before the next test runs. Helpers press buttons
 * with synthetic ActionEvents, poll the incoming list until its final lines match, and read exact
 * byte counts from the accepted peer.
 */
import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs PdapTerminal in its host, MicroEmulator, against a server on 127.0.0.1; window closing runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PdapTerminalTest {
    static PdapTerminal terminal;
    ServerSocket server;
    Socket peer;
    String url;

    @BeforeClass
    public static void startInHost() {
        Headless.main(new String[] {"--appclassloader", "system", "PdapTerminal"});
        terminal = (PdapTerminal) MIDletBridge.getCurrentMIDlet();
    }

    @Before
    public void listen() throws Exception {
        // Port 0 takes any free port; the 5 s timeout makes accept throw instead of hanging if the
        // terminal never connects.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(5000);
        url = "socket://127.0.0.1:" + server.getLocalPort();
    }

    @After
    public void stop() throws Exception {
        terminal.disconnect();
        server.close();
    }

    static void press(Button button) {
        button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel()));
    }

    void connect() throws Exception {
        terminal.urlField.setText(url);
        press(terminal.connectButton);
        peer = server.accept();
        peer.setSoTimeout(5000);
    }

    static String[] last(int count) {
        String[] items = terminal.incoming.getItems();
        // Math.max covers a list shorter than count: with one item and count 2 it returns that one
        // item, so comparisons fail instead of throwing.
        return Arrays.copyOfRange(items, Math.max(0, items.length - count), items.length);
    }

    static void waitForLast(String... lines) throws Exception {
        // Polls up to 100 times at 50 ms, about 5 s, then asserts so a failure reports the lines
        // actually shown.
        for (int i = 0; i < 100 && !Arrays.equals(lines, last(lines.length)); i++)
            Thread.sleep(50);
        assertArrayEquals(lines, last(lines.length));
    }

    static byte[] read(InputStream in, int count) throws Exception {
        byte[] data = new byte[count];
        // readFully blocks until all count bytes arrive; the peer's socket timeout bounds the
        // wait.
        new DataInputStream(in).readFully(data);
        return data;
    }

    @Test
    public void closeButtonAndServerCloseEndTheConnection() throws Exception {
        connect();
        press(terminal.closeButton);
        assertEquals("connection closed.", last(1)[0]);
        // -1 shows the terminal closed its end of the socket.
        assertEquals(-1, peer.getInputStream().read());
        connect();
        peer.close();
        waitForLast("connection closed.");
        assertNull(terminal.handler);
    }

    @Test
    public void connectOpensTheUrlOrShowsTheError() throws Exception {
        connect();
        waitForLast("opened: " + url, "");
        Thread reader = terminal.handler;
        synchronized (terminal.incoming) { // the old reader fails while the user connects again
            // Linger zero makes close send a reset, so the reader sees an error rather than a
            // clean end of stream.
            peer.setSoLinger(true, 0);
            peer.close();
            while (reader.getState() != Thread.State.BLOCKED) Thread.sleep(10);
            connect();
        }
        reader.join(5000);
        // The new connection's handler must survive the old reader's late failure.
        assertNotNull(terminal.handler);
        for (String bad : new String[] {"", "nosuch://127.0.0.1:1"}) {
            terminal.urlField.setText(bad);
            press(terminal.connectButton);
            assertNull(terminal.handler);
            // The exception text is the second-last line.
            assertTrue(last(2)[0], last(2)[0].contains("Exception"));
        }
    }

    @Test
    public void receiveSplitsLinesAndRefusesTelnetOptions() throws Exception {
        connect();
        // Telnet bytes: IAC DO 24 and IAC WILL 1 must be refused; the doubled 255 is a literal
        // byte; the bell (7) is dropped.
        peer.getOutputStream().write(new byte[] {'a', 'b', '\r', '\n', 'c', 7, 'd',
            (byte) 255, (byte) 253, 24, (byte) 255, (byte) 251, 1, 'e', (byte) 255, (byte) 255, '\r'});
        waitForLast("opened: " + url, "ab", "cde\u00ff", "");
        // The replies are IAC WONT 24 and IAC DONT 1.
        assertArrayEquals(new byte[] {(byte) 255, (byte) 252, 24, (byte) 255, (byte) 254, 1},
            read(peer.getInputStream(), 6));
    }

    @Test
    public void sendWritesTheLineWithCrLf() throws Exception {
        connect();
        terminal.sendField.setText("ls -l");
        press(terminal.sendButton);
        // Seven bytes: five characters plus CR LF.
        assertEquals("ls -l\r\n", new String(read(peer.getInputStream(), 7), "US-ASCII"));
        assertEquals("", terminal.sendField.getText());
    }

    @Test
    public void startShowsTheTerminalWindow() {
        assertTrue(terminal.frame.isShowing());
        assertEquals("Terminal", terminal.frame.getTitle());
    }

    @Test
    public void windowClosingEndsTheMidlet() throws Exception {
        connect();
        terminal.frame.dispatchEvent(new WindowEvent(terminal.frame, WindowEvent.WINDOW_CLOSING));
        assertEquals(-1, peer.getInputStream().read());
        assertFalse(terminal.frame.isVisible());
        // Once the MIDlet ends, the bridge no longer reports it as current.
        assertNotSame(terminal, MIDletBridge.getCurrentMIDlet());
    }
}
