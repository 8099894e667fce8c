// Stand-in for the Flutter engine cache (shrunk name b_2): engines by id.
package io.flutter.embedding.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class b_2 {
    private static final b_2 instance = new b_2();
    private final Map<String, a_2> engines = new ConcurrentHashMap<>();

    public static b_2 b() {
        return instance;
    }

    /** The engine under that id, or null. */
    public a_2 a(String id) {
        return engines.get(id);
    }

    /** Puts the engine under that id. */
    public void c(String id, a_2 engine) {
        engines.put(id, engine);
    }
}
