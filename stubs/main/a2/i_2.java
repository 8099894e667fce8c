// Stand-in for Flutter's method call (shrunk name i_2): field a is the method, b the arguments, a(key) one of them.
package a2;

import java.util.Map;

public class i_2 {
    public final String a;
    /** The arguments, as the caller gave them. */
    public final Object b;

    public i_2(String method, Object arguments) {
        this.a = method;
        this.b = arguments;
    }

    /** The argument under that key when the arguments are a map, else null. */
    @SuppressWarnings("unchecked")
    public <T> T a(String key) {
        // List arguments give null here; Flutter's MethodCall throws ClassCastException.
        return b instanceof Map ? (T) ((Map<?, ?>) b).get(key) : null;
    }
}
