/*
 * Runs a line-oriented terminal in an AWT window over a stream connection opened from a typed URL.
 * The connect button replaces any open Handler with a new one, whose thread reads bytes, answers
 * telnet-style option requests and passes batches of text to show. Appender splits each batch at
 * carriage returns into the incoming list. The send button writes a CRLF-terminated line to the
 * current Handler's output. disconnect, which is synchronized on the terminal, is the one place a
 * Handler is stopped and dropped, and it is reached from the buttons, the reader thread and
 * destroyApp.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.midlet.MIDlet;

public class PdapTerminal extends MIDlet implements ActionListener {
    
    Frame       frame     = new Frame();
    TextField   urlField  = new TextField(""); 
    List        incoming  = new List();
    TextField   sendField = new TextField();
    Button      connectButton  = new Button("connect");
    Button      closeButton  = new Button("close");
    Button      sendButton  = new Button("send");
    Handler     handler;

    /**
     * Appends text to the last list line and starts a new line after each '\r'; e.g. "ab\rcd" adds
     * "ab" to the last item, then adds "cd". The list must hold at least one item. A trailing '\r'
     * adds an empty line.
     */
    class Appender implements Runnable {
        String data;
        Appender(String data) {
            this.data = data;
        }
        public void run() {
            int crIndex = data.indexOf('\r');
            if (crIndex == -1) crIndex = data.length();
            incoming.replaceItem(
                incoming.getItem(incoming.getItemCount()-1) + data.substring(0, crIndex),
                incoming.getItemCount()-1);
            // Starting one past the previous '\r', each pass takes the text up to the next '\r',
            // or the end; the increment then skips that '\r'.
            for (crIndex++;
                 crIndex <= data.length();
                 crIndex++)
            {
                int nextCrIndex = data.indexOf('\r', crIndex);
                if (nextCrIndex == -1) nextCrIndex = data.length();
                incoming.add(data.substring(crIndex, nextCrIndex));
                crIndex = nextCrIndex;
            }
        }
    }
    
    /**
     * Owns one connection and its streams. leave is set by disconnect so the thread stops and
     * ignores errors caused by the closing.
     */
    static class Handler extends Thread {
        StreamConnection connection;
        InputStream  in;
        OutputStream out;
        boolean leave;
        private final PdapTerminal terminal;
        public Handler(final PdapTerminal terminal, String url) throws IOException {
            this.terminal = terminal;
            // The final true asks Connector to raise timeout exceptions.
            connection = (StreamConnection)Connector.open(url,
                                                          Connector.READ_WRITE,
                                                          true);
            // If either stream fails, whatever was opened is closed before the error is rethrown.
            try {
                out = connection.openOutputStream();
                in = connection.openInputStream();
            } catch (IOException e) {
                if (out != null) out.close();
                connection.close();
                throw e;
            }
            terminal.incoming.add("opened: " + terminal.urlField.getText());
            // The empty item gives Appender a line to append incoming text to.
            terminal.incoming.add("");
        }
        public void run() {
            int ch;
            // Collects printable characters until input pauses or 1024 are held.
            final StringBuffer buf = new StringBuffer();
            try {
                while (!leave) {
                    for (;;) {
                        ch = in.read();
                        // End of stream: disconnect sets leave, so the check below flushes the
                        // buffer and the outer loop ends.
                        if (ch == -1)
                            synchronized (terminal) {
                                if (!leave) terminal.disconnect();
                            }
                        else if (ch == 255) { // command?
                            // A doubled 255 is a literal 255 byte; any other byte is taken as a
                            // command followed by one option byte.
                            ch = in.read();
                            if (ch == 255)
                                buf.append((char)255);
                            else {
                                int command = ch;
                                ch = in.read(); // option code
                                // refuse DO and WILL requests
                                if (command == 253 || command == 251) {
                                    // Replies WONT to DO and DONT to WILL, so every option is
                                    // refused.
                                    out.write(255);
                                    out.write(command == 253 ? 252 : 254);
                                    out.write(ch);
                                    out.flush();
                                }
                            }
                        } else if (ch == '\r' || ch >= 32) {
                            // '\n' and other control bytes are dropped; '\r' is kept so Appender
                            // can break lines.
                            buf.append((char)ch);
                        }
                        // Keeps reading while more bytes are waiting, so that text is shown in
                        // batches rather than one character at a time.
                        if (!leave && in.available() > 0 && buf.length() < 1024)
                            continue;
                        terminal.show(buf.toString());
                        buf.setLength(0);
                        break;
                    }
                }
            } catch (Exception e) {
                // When leave is already set, the error came from disconnect closing the streams
                // and is ignored.
                if (!leave) {
                    terminal.incoming.add(e.toString());
                    // Rechecking leave under the terminal's lock keeps this old thread from
                    // disconnecting a Handler created by a later connect.
                    synchronized (terminal) {
                        if (!leave) terminal.disconnect();
                    }
                }
            }
        }
    }
    
    /**
     * Runs Appender on the calling thread, which for received text is the Handler thread.
     */
    public void show(String s) {
        try {
        (new PdapTerminal.Appender(s)).run();
        } catch (Exception e) {
            throw new RuntimeException("Rethrown: "+e);
        }
    }

    public PdapTerminal() {
        // Replaces the untitled frame from the field initializer.
        frame = new Frame("Terminal");
        System.out.println("microedition.platform = " + System.getProperty("microedition.platform"));
        System.out.println("microedition.encoding = " + System.getProperty("microedition.encoding"));
        System.out.println("microedition.configuration = " + System.getProperty("microedition.configuration"));
        System.out.println("microedition.profiles = " + System.getProperty("microedition.profiles"));
        System.out.println("microedition.locale = " + System.getProperty("microedition.locale"));
        frame.addWindowListener(new ClosingListener(this));
        connectButton.addActionListener(this);
        closeButton.addActionListener(this);
        Panel northPanel = new Panel(new BorderLayout());
        northPanel.add("Center", urlField);
        Panel buttons = new Panel(new GridLayout(0, 2));
        buttons.add(connectButton);
        buttons.add(closeButton);
        northPanel.add("East", buttons);
        sendButton.addActionListener(this);
        Panel southPanel = new Panel(new BorderLayout());
        southPanel.add("Center", sendField);
        southPanel.add("East", sendButton);
        frame.add("North", northPanel);
        frame.add("Center", incoming);
        frame.add("South", southPanel);
        frame.pack();
    } 

    public void startApp () {
        frame.show();        
    }
    public void actionPerformed (ActionEvent e) {
        try {
            if (e.getSource() == sendButton && handler != null) {
                // Text is encoded with the platform default charset and followed by CR LF.
                handler.out.write(sendField.getText().getBytes());
                handler.out.write('\r');
                handler.out.write('\n');
                handler.out.flush();
                sendField.setText("");
            } else if (e.getSource() == connectButton) {
                // Any earlier connection is closed first, so only one Handler exists at a time.
                disconnect();
                handler = new Handler(this, urlField.getText());
                handler.start();
            }
        } catch (Exception ex) {
            // A failed connect or send is shown and ends the connection.
            incoming.add(ex.toString());
            incoming.add("");
            disconnect();
        }
        // Tested outside the try, so close is handled even after an exception.
        if (e.getSource() == closeButton) {
            disconnect();
        }
    }
    
    public synchronized void disconnect() {
        if (handler != null) {
            // Set before closing so the reader thread treats the coming IOException as a normal
            // stop.
            handler.leave = true;
            try {
                handler.connection.close();
                handler.in.close();
                handler.out.close();
            } catch (IOException ignore) {
            }
            handler = null;
            incoming.add("connection closed.");
        }
    }

    public void pauseApp () {
    }

    /**
     * Hides the window after closing any connection.
     */
    public void destroyApp (boolean unconditional) {
        disconnect();
        frame.setVisible(false);
    }
}
