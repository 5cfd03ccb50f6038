// Stand-in for the site http://johncms.com, which can't be reached from here: answers every
// request, direct or through a proxy, with "HTTP/1.0 200 OK" and the bytes of FILE.
// Run: java stubs/JohnCms.java PORT FILE
import java.io.*;
import java.net.*;
import java.nio.file.*;

public class JohnCms {
    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
        while (true) {
            try (Socket s = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                String line;
                while ((line = in.readLine()) != null && !line.isEmpty()) {
                }
                byte[] page = Files.readAllBytes(Paths.get(args[1]));
                OutputStream out = s.getOutputStream();
                out.write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
                out.write(page);
            }
        }
    }
}
