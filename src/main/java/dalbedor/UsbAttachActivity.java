/*
 * Each time it resumes, starts DalbedorService with a PendingIntent that opens MainActivity, then
 * finishes itself.
 */
package dalbedor;

import android.app.PendingIntent;
import android.content.Intent;

import com.example.dixom.MainActivity;

import dalbedor.Service.DalbedorService;

import io.flutter.embedding.android.d_2;

public class UsbAttachActivity extends d_2 {

    @Override
    protected void onResume() {
        super.onResume();

        // FLAG_IMMUTABLE lets the PendingIntent be created on Android 12 and later, which require
        // a mutability flag.
        PendingIntent pIntent = PendingIntent.getActivity(this,0, new Intent(this, MainActivity.class),PendingIntent.FLAG_IMMUTABLE);
        Intent serviceIntent = new Intent(this, DalbedorService.class);
        serviceIntent.putExtra("pendingIntent", pIntent);
        startService(serviceIntent);
        finish();
    }
}
