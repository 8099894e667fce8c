// Stand-in for the USB serial library's reader (shrunk name a_2): reads the port on its own
// thread and hands each read to the listener, or the error that ended it.
package m1;

import java.io.IOException;
import java.util.Arrays;

import l1.d_2;

public class a_2 implements Runnable {
    private final d_2 port;
    private final a_3 listener;
    private volatile boolean running;

    public a_2(d_2 port, a_3 listener) {
        this.port = port;
        this.listener = listener;
    }

    /** Starts reading. */
    public void c() {
        // Calling it twice starts a second thread; the library refuses a second start.
        running = true;
        new Thread(this, "usb-serial-reader").start();
    }

    /** Stops reading; closing the port ends a read under way. */
    public void e() {
        running = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[64];
        try {
            while (running) {
                int length = port.read(buffer);
                if (running && length > 0) listener.a(Arrays.copyOf(buffer, length));
            }
        } catch (IOException e) {
            if (running) listener.c(e);
        }
    }

    /** The listener: a the bytes read, c the error that ended reading. */
    public interface a_3 {
        void a(byte[] bytes);

        void c(Exception e);
    }
}
