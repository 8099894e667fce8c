// The start run, under Robolectric with the stand-in device attached: Android launches
// UsbAttachActivity for the device, then the user opens MainActivity; each starts DalbedorService.
// Run it with: mvn -q test -Dtest=StartApp
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.example.dixom.MainActivity;

import dalbedor.Service.DalbedorService;
import dalbedor.Service.ServiceState;
import dalbedor.UsbAttachActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Launches both activities and runs each service start they ask for, as Android would. */
    public static ServiceController<DalbedorService> launch() {
        ServiceController<DalbedorService> service = null;
        int startId = 0;
        for (Class<? extends Activity> activity : List.of(UsbAttachActivity.class, MainActivity.class)) {
            Robolectric.buildActivity(activity).setup();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service == null) service = Robolectric.buildService(DalbedorService.class, intent).create();
            service.get().onStartCommand(intent, 0, ++startId);
        }
        return service;
    }

    @Test
    public void start() {
        StandInDevice.attach(true);
        launch();
        System.out.println("service: " + ServiceState.status + ", active transport " + ServiceState.activeTransport
                + ", Flutter app " + ServiceState.appState);
        System.out.println("USB HID: " + ServiceState.hidChannel.getStatus());
        System.out.println("USB CDC: " + ServiceState.cdcChannel.getStatus());
        System.out.println("Bluetooth SPP: " + ServiceState.sppChannel.getStatus());
    }
}
