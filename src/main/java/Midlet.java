/*
 * Measures download speed. On start it shows a placeholder form, then a background thread opens a
 * fixed HTTP address and counts the response bytes one at a time. Timing runs from just after the
 * connection opens until after it closes. The rate is then written into the same form in kilobits
 * and kilobytes per second, with an error message in front if something failed. The exit command
 * ends the MIDlet at any point.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet implements CommandListener {

    private Form form = null;
    private Command exitCommand;

    private String message = "";
    private Display display;

    private long startTime = 0;
    private long bytesPerSecond = 0;
    private int byteCount = 0;
    private double kbps = 0;

    public Midlet() {
        exitCommand = new Command("ВЫХОД", Command.EXIT, 1);
        display = Display.getDisplay(this);
    }

    public void startApp() {
        form = new Form("Скорость интернет соединения!");
        form.append("обновления...");
        form.addCommand(exitCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
        // The measurement runs on its own thread because the network reads block and would
        // otherwise hold up command handling.
        new Thread() {
            public void run() {
                speed();
            }
        }.start();

    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public void exitmidlet() {
        destroyApp(true);
        notifyDestroyed();
    }

    public void speed() {
        HttpConnection con = null;
        InputStream in = null;
        // Both values are reset so each call counts from zero and shows only its own message.
        byteCount = 0;
        message = "";

        try {
            con = (HttpConnection) Connector.open("http://johncms.com",
                    Connector.READ_WRITE, true);
            startTime = System.currentTimeMillis();
            int status = con.getResponseCode();
            if (status == HttpConnection.HTTP_OK) {
                in = con.openInputStream();

                // Reads until end of stream; only the byte count is kept and the content is
                // discarded.
                while (in.read() != -1) {
                    byteCount++;

                }
            } else
                message = "Ошыбка подключения!";
        } catch (Exception e) {
            message = "Ошыбка подключения!";
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (con != null) {
                    con.close();
                }
                long endTime = System.currentTimeMillis();
                // Integer division truncates. For example, 20480 bytes in 2000 ms gives 10240
                // bytes/s, which becomes 80 kbit/s and is shown as 10 kB/s below.
                bytesPerSecond = byteCount * 1000L / (endTime - startTime);
                // bytes per second to kilobits per second (8 / 1024)
                kbps = bytesPerSecond * 0.0078125;

            } catch (Exception e) {
                message = "Ошыбка подключения!";
            }

        }
        // Replaces the placeholder text with the result.
        form.deleteAll();
        form.append(message + kbps + " кбит/сек = " + (kbps / 8)
                + " кб/сек");
        form.addCommand(exitCommand);
        form.setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
            exitmidlet();
        }
    }
}
