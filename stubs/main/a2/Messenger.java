// Stand-in for Flutter's binary messenger: hands a channel's invocation to the handler set for
// that channel's name, in the caller's thread.
package a2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Messenger {
    public final Map<String, j_2.c_2> handlers = new ConcurrentHashMap<>();
}
