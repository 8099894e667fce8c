// Stand-in for the Flutter engine (shrunk name a_2): no Dart runs; its executor's messenger
// joins method channels by name, so that a run can play the Dart side.
package io.flutter.embedding.engine;

import android.content.Context;

import a2.Messenger;

public class a_2 {
    private final DartExecutor executor = new DartExecutor();

    /**
     * The context is ignored; FlutterEngine loads Flutter's native library here.
     */
    public a_2(Context context) {
    }

    /** The Dart executor. */
    public DartExecutor i() {
        return executor;
    }

    /** Destroys the engine: no channel of it answers any more. */
    public void f() {
        executor.messenger.handlers.clear();
    }

    public static class DartExecutor {
        private final Messenger messenger = new Messenger();

        /** The binary messenger. */
        public Messenger j() {
            return messenger;
        }
    }
}
