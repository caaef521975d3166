/*
 * Shuts the terminal down when its window is closed, running the MIDlet's own cleanup before
 * reporting it destroyed.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class ClosingListener extends WindowAdapter {
    private final PdapTerminal terminal;

    ClosingListener(PdapTerminal terminal) {
        this.terminal = terminal;
    }

    public void windowClosing(WindowEvent evt) {
        terminal.destroyApp(true);
        terminal.notifyDestroyed();
    }
}
