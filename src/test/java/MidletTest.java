/*
 * Runs the Midlet headless against a loopback server that stands in as its HTTP proxy, then checks
 * what it shows. start() launches the server and the Midlet, shown() polls the Form, and field()
 * reads the current MIDlet's private fields by reflection. The tests cover the speed text, the
 * pause-and-resume cycle, the error text on a 404, and the exit command.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class MidletTest {

    // Starts the Midlet as the host does, its proxy a server that answers each request, and returns
    // what the Form shows.
    private String start(final String status, final byte[] page) throws Exception {
        // Port 0 picks any free port, which is then published as the proxy port. The server
        // listens on loopback only.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread() {
            public void run() {
                while (true) {
                    try (Socket s = server.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                        // Skips the request headers up to the blank line, so the reply is sent
                        // only after the whole request has arrived.
                        while (!in.readLine().isEmpty()) {
                        }
                        Thread.sleep(100);
                        // The status line is followed directly by a blank line, so there are no
                        // headers. The body ends when try-with-resources closes the socket.
                        s.getOutputStream().write(("HTTP/1.0 " + status + "\r\n\r\n").getBytes());
                        s.getOutputStream().write(page);
                    } catch (Exception e) {
                    }
                }
            }
        }.start();
        // These properties apply to the whole JVM, so the Midlet's HTTP traffic goes through this
        // server whatever host it asks for.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
        Headless.main(new String[] { "Midlet" });
        return shown();
    }

    // Waits for the Form to show the speed, and returns it.
    private static String shown() throws Exception {
        String text = "";
        // Tries at most 100 times, 100 ms apart (about 10 s), and returns the last text even if
        // "/сек" never appears.
        for (int i = 0; i < 100 && text.indexOf("/сек") < 0; i++) {
            Thread.sleep(100);
            text = form().size() > 0 ? ((StringItem) form().get(0)).getText() : "";
        }
        return text;
    }

    private static Object field(String name) throws Exception {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Field field = midlet.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(midlet);
    }

    private static Form form() throws Exception {
        return (Form) field("form");
    }

    @Test
    public void showsSpeedOfPage() throws Exception {
        // Builds 1000 copies of "скорость ". In UTF-8 each copy is 8 two-byte letters plus a
        // space, so 17 bytes each and 17000 bytes in all.
        byte[] page = new String(new char[1000]).replace("\0", "скорость ").getBytes("UTF-8");
        // The text splits into the kbit figure, "кбит/сек", "=", and the kb figure, so index 3
        // holds the kb/s number.
        String[] shown = start("200 OK", page).split(" ");
        double kbps = Double.parseDouble(shown[0]);
        assertTrue(kbps > 0);
        assertEquals(kbps / 8, Double.parseDouble(shown[3]), 0);
        assertEquals(page.length, field("byteCount"));
        // Paused and resumed, it measures anew without holding up the caller.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        assertEquals("обновления...", ((StringItem) form().get(0)).getText());
        shown();
        // After the second run, byteCount still equals one page and is not a total of both runs.
        assertEquals(page.length, field("byteCount"));
    }

    @Test
    public void showsErrorOnNotFound() throws Exception {
        assertEquals("Ошыбка подключения!0.0 кбит/сек = 0.0 кб/сек", start("404 Not Found", new byte[0]));
    }

    @Test
    public void exitCommandEndsMidlet() throws Exception {
        start("200 OK", new byte[1]);
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        // Takes the Form's first command as the exit command.
        Command exit = (Command) ((Vector) commands.invoke(form())).elementAt(0);
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(exit, form());
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
