/*
 * Exercises the service's outward surface: Dart queries, service commands, the command and
 * app-state broadcasts, the hud setting, persisted settings, the foreground notification and the
 * status and counter updates sent back to Dart. Each test starts the service through ServiceRun
 * and, where a device is attached, checks what reached it by reading its next HID report.
 */
package dalbedor.Service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import device.StandInDevice;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class ServiceSurfaceTest extends ServiceRun {
    /**
     * Settings are stored and answered as Status ordinals, so the tests compare ints.
     */
    private static final int ENABLE = ServiceState.Status.enable.ordinal();
    private static final int DISABLE = ServiceState.Status.disable.ordinal();

    private String hidText() throws Exception {
        // Report byte 0 is skipped and the 64 bytes after it are decoded; replace removes the zero
        // padding, so "eq 3" comes back without trailing NULs.
        return new String(device.readHidReport(), 1, 64, StandardCharsets.UTF_8).replace("\0", "");
    }

    @Test
    public void queriesAnswerAsTheServiceKnows() {
        device = StandInDevice.attach(true);
        start();

        // Queries answer strings, so the connected ordinal is compared as text.
        assertEquals(String.valueOf(ServiceState.Status.connected.ordinal()), dart("get_conn_status", null));
        assertEquals("10 10 10 10 10", dart("get_settings", null));
        assertEquals("1 1 1 0 0 0 0", dart("get_connection", "0"));
        // A method the service does not handle answers notImplemented through the a callback.
        assertEquals("notImplemented", dart("firmware", null));
    }

    @Test
    public void serviceCommandsSetAppStateAndBadOnesAnswerError() {
        // No device is attached; the app_state commands need none.
        start();

        assertEquals(ServiceState.Status.ok.ordinal(), service("app_state inactive"));
        assertEquals(ServiceState.AppState.inactive, ServiceState.appState);
        service("app_state paused");
        assertEquals(ServiceState.AppState.paused, ServiceState.appState);
        service("app_state resumed");
        assertEquals(ServiceState.AppState.resume, ServiceState.appState);

        int error = ServiceState.Status.error.ordinal();
        // reboot and set_interface x are not accepted, and set_connection 0 5 and 4 1 carry values
        // the service rejects, all answering error.
        assertEquals(error, service("reboot"));
        assertEquals(error, service("set_interface x"));
        assertEquals(error, service("set_connection 0 5"));
        assertEquals(error, service("set_connection 4 1"));
    }

    @Test
    public void broadcastsSendCommandsAndTrackTheApp() throws Exception {
        device = StandInDevice.attach(true);
        start();

        // usbHid is active after start, so the command goes out as the next HID report.
        broadcast(new Intent("ru.dalbedor.service.command_send").putExtra("data", "eq 3"));
        assertEquals("eq 3", hidText());
        broadcast(new Intent("ru.dalbedor.service.command_send_bytes").putExtra("data", new byte[]{'o', 'k'}));
        assertEquals("ok", hidText());

        broadcast(new Intent("ru.dalbedor.service.flutter_app_state").putExtra("state", "app close"));
        assertEquals(ServiceState.AppState.deatached, ServiceState.appState);
        broadcast(new Intent("ru.dalbedor.service.flutter_app_state").putExtra("state", "app start"));
        assertEquals(ServiceState.AppState.resume, ServiceState.appState);
    }

    @Test
    public void hudSendsTestMessageOnlyWhileEnabled() throws Exception {
        device = StandInDevice.attach(true);
        start();

        assertEquals(ENABLE, service("set_settings 4 " + ENABLE));
        // The message still reaches the HID report although the call answers notImplemented, so no
        // result comes back to Dart for it.
        assertEquals("notImplemented", dart("hud_test_msg", "Track 1"));
        assertEquals("Track 1", hidText());

        assertEquals(DISABLE, service("set_settings 4 " + DISABLE));
        dart("hud_test_msg", "Track 2");
        // The counter stays at 1: only Track 1 went out, and the send while disabled never wrote.
        assertEquals(1, ServiceState.hidChannel.getCounter(ServiceState.CounterKind.succesOut));

        // Mode 3 disconnects each transport, so with nothing connected enabling the hud answers
        // notAvailable.
        service("set_connection 0 3");
        service("set_connection 1 3");
        service("set_connection 2 3");
        assertEquals(ServiceState.Status.notAvailable.ordinal(), service("set_settings 4 " + ENABLE));
    }

    @Test
    public void settingsPersistAcrossServiceRestart() {
        device = StandInDevice.attach(true);
        start();
        // Index 1 is changed, then stop destroys the service and start builds a new one, which
        // must read the value back.
        assertEquals(ServiceState.Status.ok.ordinal(), service("set_settings 1 " + DISABLE));
        stop();

        start();
        assertEquals(DISABLE + " 10 10 10 10", dart("get_settings", null));
    }

    @Test
    public void notificationFollowsTheSettingAndTheConnection() throws Exception {
        // Loading before setSetting puts the disabled notification setting in place before the
        // service starts.
        ServiceState.loadSettings(app);
        ServiceState.setSetting(ServiceState.SettingIndex.notification.ordinal(), DISABLE);
        device = StandInDevice.attach(true);
        start();
        // With the notification setting disabled the service never calls startForeground.
        assertNull(shadowOf(service.get()).getLastForegroundNotification());

        service("set_settings 5 " + ENABLE);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The notification update arrives after the connection event, so await polls until the
        // title matches.
        Notification shown = await(() -> {
            Notification last = shadowOf(manager).getNotification(225732);
            return "Подключение устновлено".equals(last.extras.getString(Notification.EXTRA_TITLE)) ? last : null;
        });
        // The text names usbHid, the transport active after start.
        assertEquals(app.getString(com.example.dixom.R.string.ActiveInterfaceUsbHid), shown.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void statusAndCounterChangesReachDart() throws Exception {
        device = StandInDevice.attach(true);
        start();
        service("set_connection 1 3");
        dart("str", "x");

        // substring(0, 18) covers "get_connection 1 " plus one status digit, so the rest of the
        // message is ignored; this relies on disconnected having a single-digit ordinal.
        assertTrue(toDart.stream().anyMatch(c -> c[0].equals("service") && ("get_connection 1 " + ServiceState.Status.disconnected.ordinal()).equals(((String) c[1]).substring(0, 18))));
        // Only the prefix of the interface_info message is compared.
        assertTrue(toDart.stream().anyMatch(c -> c[0].equals("service") && ((String) c[1]).startsWith("interface_info 0 1 1 1 0 1 0 0")));
    }
}
