// Stand-in for the Flutter activity base (shrunk name d_2): a plain Activity; the Flutter UI is not rebuilt.
package io.flutter.embedding.android;

import android.app.Activity;

/**
 * Unlike FlutterActivity, creates no Flutter engine or view.
 */
public class d_2 extends Activity {
}
