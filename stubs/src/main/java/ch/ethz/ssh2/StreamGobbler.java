// Stand-in for the maker's variant of the SSH library's StreamGobbler, which can tell whether its source is drained.
package ch.ethz.ssh2;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads its source on a background thread into a growing buffer, so that the remote side never
 * blocks on a full channel window; readers take the buffered bytes.
 */
public class StreamGobbler extends InputStream {
    private final InputStream source;
    private final Object lock = new Object();
    private byte[] buffer = new byte[2048];
    private int readPos;
    private int writePos;
    private boolean sourceEnded;
    private boolean closed;
    private IOException failure;

    public StreamGobbler(InputStream source) {
        this.source = source;
        Thread thread = new Thread(this::gobble, "StreamGobbler");
        thread.setDaemon(true);
        thread.start();
    }

    private void gobble() {
        byte[] chunk = new byte[8192];
        try {
            while (true) {
                int n = source.read(chunk);
                synchronized (lock) {
                    if (n < 0) {
                        break;
                    }
                    if (closed) {
                        continue;
                    }
                    if (buffer.length - writePos < n) {
                        int used = writePos - readPos;
                        byte[] next = buffer.length - used < n ? new byte[Math.max(buffer.length * 2, used + n)] : buffer;
                        System.arraycopy(buffer, readPos, next, 0, used);
                        buffer = next;
                        readPos = 0;
                        writePos = used;
                    }
                    System.arraycopy(chunk, 0, buffer, writePos, n);
                    writePos += n;
                    lock.notifyAll();
                }
            }
        } catch (IOException e) {
            synchronized (lock) {
                failure = e;
            }
        } finally {
            synchronized (lock) {
                sourceEnded = true;
                lock.notifyAll();
            }
        }
    }

    /**
     * Whether the source has ended, so that reading gives the remaining buffered bytes and then the
     * end of the stream without waiting.
     */
    public boolean isDrained() {
        synchronized (lock) {
            return sourceEnded;
        }
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int n = read(one, 0, 1);
        return n < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        synchronized (lock) {
            if (closed) {
                throw new IOException("This StreamGobbler is closed.");
            }
            while (readPos == writePos) {
                if (null != failure) {
                    throw failure;
                }
                if (sourceEnded) {
                    return -1;
                }
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted while waiting for data", e);
                }
            }
            int n = Math.min(len, writePos - readPos);
            System.arraycopy(buffer, readPos, b, off, n);
            readPos += n;
            return n;
        }
    }

    @Override
    public int available() throws IOException {
        synchronized (lock) {
            if (closed) {
                throw new IOException("This StreamGobbler is closed.");
            }
            return writePos - readPos;
        }
    }

    @Override
    public void close() throws IOException {
        synchronized (lock) {
            closed = true;
            lock.notifyAll();
        }
        source.close();
    }
}
