// Stand-in for Flutter's method channel (shrunk name j_2), over the stand-in Messenger.
package a2;

public class j_2 {
    private final Messenger messenger;
    private final String name;

    public j_2(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the handler of this channel's calls. */
    public void e(c_2 handler) {
        messenger.handlers.put(name, handler);
    }

    /** Invokes a method on the other side; with no handler there, the result is not implemented. */
    public void d(String method, Object arguments, d_2 result) {
        c_2 handler = messenger.handlers.get(name);
        if (handler == null) {
            result.a();
        } else {
            // Calls this channel's own handler synchronously; Flutter's invokeMethod goes to Dart
            // and answers asynchronously.
            handler.b(new i_2(method, arguments), result);
        }
    }

    /** The method call handler. */
    public interface c_2 {
        void b(i_2 call, d_2 result);
    }

    /** The result: c success, b error, a not implemented. */
    public interface d_2 {
        void c(Object result);

        void b(String code, String message, Object details);

        void a();
    }
}
