/*
 * Starting the Flutter UI registers a new a_2 of this activity under the key "dalbedor_engine_id"
 * and starts DalbedorService with a PendingIntent that opens MainActivity, carried under the
 * "pendingIntent" extra.
 */
package com.example.dixom;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import dalbedor.Service.DalbedorService;

import io.flutter.embedding.android.d_2;
import io.flutter.embedding.engine.a_2;
import io.flutter.embedding.engine.b_2;

public class MainActivity extends d_2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // движок Flutter в кэш, где его найдёт сервис
        b_2.b().c("dalbedor_engine_id", new a_2(this));

        // FLAG_IMMUTABLE is required for PendingIntents on newer Android releases.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Intent serviceIntent = new Intent(this, DalbedorService.class);
        serviceIntent.putExtra("pendingIntent", pIntent);
        startService(serviceIntent);
    }
}
