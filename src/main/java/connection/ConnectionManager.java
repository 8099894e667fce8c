/*
 * Keeps the Context passed to its constructor in a final field and has no methods of its own.
 */
package connection;

import android.content.Context;

/** The connection side of DataService; it holds only the context it is made for. */
public class ConnectionManager {
    private final Context context;

    public ConnectionManager(Context context) {
        this.context = context;
    }
}
