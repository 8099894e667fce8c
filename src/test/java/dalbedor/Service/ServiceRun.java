/*
 * Base for the Robolectric service tests: resetState rebuilds the static ServiceState and empties
 * the engines map before each test, start launches the service and records every call it makes
 * toward Dart, and dart plays a call from Dart and returns its reply. Helpers send broadcasts,
 * read the last rx_data broadcast and poll the main looper until a result appears. stop destroys
 * the service and halts its dispatch thread so the next test begins from fresh state.
 */
package dalbedor.Service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import a2.j_2;
import device.StandInDevice;
import device.StartApp;
import io.flutter.embedding.engine.b_2;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/** Starts the service as the program does and plays the Dart side of its channels. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceRun {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected StandInDevice device;
    protected ServiceController<DalbedorService> service;
    /** What the service invoked on Dart: method, then arguments. */
    protected final List<Object[]> toDart = new CopyOnWriteArrayList<>();

    @Before
    public void resetState() {
        // the Robolectric sandbox keeps static state from test to test
        ServiceState.hidChannel = new DeviceChannel(ServiceState.Transport.usbHid, ServiceState.Status.notInitialized, null, null, 0, 0, 0, 0);
        ServiceState.cdcChannel = new DeviceChannel(ServiceState.Transport.usbCdc, ServiceState.Status.notInitialized, null, null, 0, 0, 0, 0);
        ServiceState.sppChannel = new DeviceChannel(ServiceState.Transport.bluetoothSpp, ServiceState.Status.notInitialized, null, null, 0, 0, 0, 0);
        ServiceState.activeTransport = ServiceState.Transport.none;
        ServiceState.status = ServiceState.Status.notInitialized;
        ServiceState.appState = ServiceState.AppState.deatached;
        ServiceState.androidChannel = null;
        try {
            Field engines = b_2.class.getDeclaredField("engines");
            engines.setAccessible(true);
            ((Map<?, ?>) engines.get(b_2.b())).clear();
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test at once instead of letting engine entries carry over.
            throw new AssertionError(e);
        }
    }

    /** Stops the service, and its dispatch thread, which the next service of this process would reuse. */
    @After
    public void stop() {
        if (service != null && ServiceState.appState != ServiceState.AppState.notAllowed) service.destroy();
        // dataService.stop runs even when destroy was skipped, so no dispatch thread survives into
        // the next test; aDispatchErrorEndsTheWorker counts these threads.
        if (service != null) service.get().channel.dataService.stop();
    }

    protected void start() {
        // launch must come first, since the lookup below fails unless an entry exists under
        // dalbedor_engine_id.
        service = StartApp.launch();
        new j_2(b_2.b().a("dalbedor_engine_id").i().j(), "com.dalbedor.exchange.android.dart")
                .e((call, result) -> toDart.add(new Object[]{call.a, call.b}));
    }

    /** Calls the service's method as Dart does and answers the result, or "notImplemented". */
    protected Object dart(String method, Object data) {
        // A one-element array lets the anonymous callback store the reply; it stays null if no
        // callback runs before d returns.
        Object[] answer = new Object[1];
        new j_2(b_2.b().a("dalbedor_engine_id").i().j(), "com.dalbedor.exchange.dart.android")
                .d(method, Collections.singletonMap("data", data), new j_2.d_2() {
                    // c gives the result, b the error code, a the notImplemented case, so callers
                    // compare against that string.
                    public void c(Object result) { answer[0] = result; }
                    public void b(String code, String message, Object details) { answer[0] = code; }
                    public void a() { answer[0] = "notImplemented"; }
                });
        return answer[0];
    }

    protected Object service(String command) {
        return dart("service", command);
    }

    protected void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast to the service's receivers before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The bytes the last rx_data broadcast carried under that transport's key. */
    protected byte[] lastRxData(String transport) {
        // reduce keeps the last matching intent; orElseThrow fails when none was sent, and
        // getByteArrayExtra answers null when that last one lacks the key, which the cdc test
        // relies on.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> "com.example.dalbedor_bs.rx_data".equals(i.getAction()))
                .reduce((a, b) -> b).orElseThrow().getByteArrayExtra(transport);
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    protected <T> T await(Supplier<T> found) throws InterruptedException {
        // 500 rounds of 10 ms give the five seconds; the supplier signals not yet by returning
        // null, so boolean checks return true or null.
        for (int i = 0; i < 500; i++) {
            // Each round idles first so work posted to the main looper, such as notifications,
            // runs before the check.
            shadowOf(Looper.getMainLooper()).idle();
            T value = found.get();
            if (value != null) return value;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
