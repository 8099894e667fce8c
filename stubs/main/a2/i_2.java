// Stand-in for Flutter's method call (shrunk name i_2): field a is the method, a(key) an argument.
package a2;

import java.util.Map;

public class i_2 {
    public final String a;
    private final Object arguments;

    public i_2(String method, Object arguments) {
        this.a = method;
        this.arguments = arguments;
    }

    /** The argument under that key when the arguments are a map, else null. */
    @SuppressWarnings("unchecked")
    public <T> T a(String key) {
        return arguments instanceof Map ? (T) ((Map<?, ?>) arguments).get(key) : null;
    }
}
