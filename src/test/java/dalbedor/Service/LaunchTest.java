/*
 * Checks the two ways the app starts the service and what starting and destroying it do.
 * UsbAttachActivity and MainActivity must each start DalbedorService with the expected intent; a
 * started service with an attached device must connect all three transports, make usbHid active
 * and answer check; destroy must undo that, leaving the channels disconnected, Dart calls
 * unanswered and the command_send receiver gone.
 */
package dalbedor.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.example.dixom.MainActivity;

import dalbedor.UsbAttachActivity;
import device.StandInDevice;
import io.flutter.embedding.engine.b_2;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends ServiceRun {

    @Test
    public void usbAttachStartsServiceWithPendingIntentAndFinishes() {
        Activity activity = Robolectric.buildActivity(UsbAttachActivity.class).setup().get();

        // getNextStartedService removes the intent from the recorded queue, so each call sees the
        // next startService in order.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DalbedorService.class.getName(), started.getComponent().getClassName());
        assertNotNull(started.getParcelableExtra("pendingIntent"));
        // The activity finishes itself right after starting the service.
        assertTrue(activity.isFinishing());

        // with no Flutter UI yet, the service opens its channels on an engine of its own
        service = Robolectric.buildService(DalbedorService.class, started).create().startCommand(0, 1);
        assertNotNull(ServiceState.androidChannel);
    }

    @Test
    public void mainActivityCachesItsEngineAndStartsService() {
        Robolectric.buildActivity(MainActivity.class).setup();

        // Reads back the entry MainActivity.onCreate stored under this key; resetState clears
        // these entries before each test, so it cannot come from an earlier one.
        assertNotNull(b_2.b().a("dalbedor_engine_id"));
        assertEquals(DalbedorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void serviceStartConnectsEveryTransportAndOpensTheChannels() {
        StandInDevice.attach(true);
        start();

        assertEquals(ServiceState.Status.connected, ServiceState.hidChannel.getStatus());
        assertEquals(ServiceState.Status.connected, ServiceState.cdcChannel.getStatus());
        assertEquals(ServiceState.Status.connected, ServiceState.sppChannel.getStatus());
        // usbHid wins because switchTransport takes the first connected transport in channel
        // order.
        assertEquals(ServiceState.Transport.usbHid, ServiceState.activeTransport);
        assertEquals(ServiceState.AppState.resume, ServiceState.appState);
        assertEquals(ServiceState.Status.available.ordinal(), dart("check", null));
    }

    @Test
    public void serviceStopDisconnectsAllDestroysEngineAndUnregisters() {
        StandInDevice.attach(true);
        start();
        service.destroy();

        assertEquals(ServiceState.Status.disconnected, ServiceState.hidChannel.getStatus());
        assertEquals(ServiceState.Status.disconnected, ServiceState.cdcChannel.getStatus());
        assertEquals(ServiceState.Status.disconnected, ServiceState.sppChannel.getStatus());
        assertEquals(ServiceState.Status.disconnected, ServiceState.status);
        // After destroy nothing answers the Dart-to-Android channel, so dart reports
        // notImplemented.
        assertEquals("notImplemented", dart("check", null));
        // An empty receiver list for the command_send action shows the service unregistered its
        // broadcast receiver.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("ru.dalbedor.service.command_send")).isEmpty());
    }
}
