// Stands in for the byte relay of a proxy: copies what each of two connections reads to the other.
package standin.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/** Joins two connected sockets: each one's input goes to the other's output until either side ends. */
final class Pipe {

    private Pipe() {
    }

    static void join(Socket a, Socket b) {
        copy(a, b);
        copy(b, a);
    }

    private static void copy(Socket from, Socket to) {
        Thread thread = new Thread(() -> {
            try (InputStream in = from.getInputStream()) {
                OutputStream out = to.getOutputStream();
                byte[] buffer = new byte[16384];
                for (int read; (read = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, read);
                    out.flush();
                }
            } catch (IOException e) {
                // the other direction or the peer ended the connection
            } finally {
                close(from);
                close(to);
            }
        }, "pipe " + from.getLocalPort() + ">" + to.getPort());
        thread.setDaemon(true);
        thread.start();
    }

    static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
