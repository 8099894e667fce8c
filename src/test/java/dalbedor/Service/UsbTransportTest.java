/*
 * Covers both USB transports: the HID report and CDC frame layouts on the way out, how HID reports
 * and CDC reads reach Dart and the rx_data broadcast, restarting a failed dispatch thread,
 * choosing the active transport with set_connection and set_interface, detach, and starting
 * without a device, without permission or with a transport's setting disabled.
 */
package dalbedor.Service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import device.StandInDevice;

import org.junit.Test;
import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class UsbTransportTest extends ServiceRun {

    /**
     * Waits until at least index + 1 data calls have reached Dart and returns that one, so
     * nextData(1) also waits out a slow second packet.
     */
    private byte[] nextData(int index) throws InterruptedException {
        return await(() -> {
            List<Object[]> data = toDart.stream().filter(call -> call[0].equals("data")).toList();
            return data.size() > index ? (byte[]) data.get(index)[1] : null;
        });
    }

    @Test
    public void textGoesAsHidReportThenAsCdcFrameAfterSetInterface() throws Exception {
        device = StandInDevice.attach(true);
        start();

        assertEquals(ServiceState.Status.ok.ordinal(), dart("str", "vol 5"));
        // A short command fills one report: byte 0 is 1, the text sits in bytes 1 to 5 and byte 6
        // is 0.
        byte[] report = device.readHidReport();
        assertEquals(1, report[0]);
        assertEquals("vol 5", new String(report, 1, 5, StandardCharsets.UTF_8));
        assertEquals(0, report[6]);

        assertEquals(ServiceState.Status.ok.ordinal(), service("set_interface 1"));
        assertEquals(ServiceState.Transport.usbCdc, ServiceState.activeTransport);
        assertEquals(ServiceState.Status.ok.ordinal(), dart("byte", new byte[]{7, 8}));
        // After set_interface 1 the CDC frame for 7, 8 is the byte '!', the payload length 2, the
        // payload and a trailing 0, five bytes in all.
        assertArrayEquals(new byte[]{'!', 2, 7, 8, 0}, device.readCdc(5));
    }

    @Test
    public void hidReportsReachDartWithExactlyTheirPayload() throws Exception {
        device = StandInDevice.attach(true);
        start();

        // The report is marked ')' and carries three bytes; Dart gets exactly those three, not the
        // rest of the report.
        device.sendHidReport(')', new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{1, 2, 3}, nextData(0));

        // 62 bytes fill the first report; reports marked '+' and ',' then add 2 and 1 bytes, and
        // Dart gets one joined packet of 62 + 2 + 1 = 65 bytes.
        byte[] first = new byte[62];
        Arrays.fill(first, (byte) 9);
        device.sendHidReport('*', first);
        device.sendHidReport('+', new byte[]{4, 5});
        device.sendHidReport(',', new byte[]{6});
        byte[] whole = Arrays.copyOf(first, 65);
        whole[62] = 4;
        whole[63] = 5;
        whole[64] = 6;
        assertArrayEquals(whole, nextData(1));
        assertArrayEquals(whole, lastRxData("hid"));
        // succesIn is 2, one for the three-byte packet and one for the joined 65-byte one, though
        // four reports arrived.
        assertEquals(2, ServiceState.hidChannel.getCounter(ServiceState.CounterKind.succesIn));
    }

    @Test
    public void cdcReadReachesDartAndTheNextBroadcastCarriesNoneOfIt() throws Exception {
        device = StandInDevice.attach(true);
        start();

        device.sendCdc('!', new byte[]{10, 20, 30});
        assertArrayEquals(new byte[]{10, 20, 30}, nextData(0));
        assertArrayEquals(new byte[]{10, 20, 30}, lastRxData("cdc"));
        // A later HID packet triggers a new rx_data broadcast without a cdc extra, so the CDC
        // bytes are not repeated.
        device.sendHidReport(')', new byte[]{1});
        nextData(1);
        assertNull(lastRxData("cdc"));
    }

    @Test
    public void aDispatchErrorEndsTheWorkerSoTheNextStartRunsOnlyOne() throws Exception {
        device = StandInDevice.attach(true);
        start();
        DataService dataService = service.get().channel.dataService;

        // A null packet makes dispatch fail; the worker ends and sets dispatchStatus to disable.
        dataService.handle(null);
        await(() -> ServiceState.dispatchStatus == ServiceState.Status.disable ? true : null);
        dataService.start();
        // After a second start exactly one thread of class DispatchThread runs, so the failed one
        // is gone and start added no duplicate.
        await(() -> Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getSimpleName().equals("DispatchThread")).count() == 1 ? true : null);
        device.sendHidReport(')', new byte[]{1});
        // The restarted worker still delivers packets.
        assertArrayEquals(new byte[]{1}, nextData(0));
    }

    @Test
    public void setConnectionAndSetInterfaceChooseAmongConnected() {
        device = StandInDevice.attach(true);
        start();

        // Mode 3 disconnects usbHid and answers disconnected; switchTransport moves to usbCdc, and
        // set_interface 0 answers ok but keeps usbCdc while usbHid is down.
        assertEquals(ServiceState.Status.disconnected.ordinal(), service("set_connection 0 3"));
        assertEquals(ServiceState.Transport.usbCdc, ServiceState.activeTransport);
        assertEquals(ServiceState.Status.ok.ordinal(), service("set_interface 0"));
        assertEquals(ServiceState.Transport.usbCdc, ServiceState.activeTransport);
        // Once usbHid reconnects, set_interface 0 selects it.
        assertEquals(ServiceState.Status.connected.ordinal(), service("set_connection 0 1"));
        assertEquals(ServiceState.Status.ok.ordinal(), service("set_interface 0"));
        assertEquals(ServiceState.Transport.usbHid, ServiceState.activeTransport);
    }

    @Test
    public void detachDisconnectsBothUsbTransports() {
        device = StandInDevice.attach(true);
        start();
        // SPP is disconnected first so that after the USB detach no transport is connected and the
        // active one becomes none.
        service("set_connection 2 3");

        device.detach();
        // Idling runs the detach handling posted to the main looper.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(ServiceState.Status.disconnected, ServiceState.hidChannel.getStatus());
        assertEquals(ServiceState.Status.disconnected, ServiceState.cdcChannel.getStatus());
        assertEquals(ServiceState.Status.disconnected, ServiceState.status);
        assertEquals(ServiceState.Transport.none, ServiceState.activeTransport);
    }

    @Test
    public void withoutDeviceNothingConnectsAndCommandsFail() {
        start();

        // Without a device HID ends error and CDC notAvailable, and with no active transport str
        // answers error.
        assertEquals(ServiceState.Status.error, ServiceState.hidChannel.getStatus());
        assertEquals(ServiceState.Status.notAvailable, ServiceState.cdcChannel.getStatus());
        assertEquals(ServiceState.Status.error.ordinal(), dart("str", "vol 5"));
    }

    @Test
    public void withoutPermissionHidReportsNoPermission() {
        StandInDevice.attach(false);
        start();

        assertEquals(ServiceState.Status.noPermission, ServiceState.hidChannel.getStatus());
    }

    @Test
    public void transportWhoseSettingIsDisableIsLeftAloneAtStart() {
        device = StandInDevice.attach(true);
        // Settings are loaded before the change so the disabled connectionUsbHid value is in place
        // when the service starts.
        ServiceState.loadSettings(app);
        ServiceState.setSetting(ServiceState.SettingIndex.connectionUsbHid.ordinal(), ServiceState.Status.disable.ordinal());
        start();

        // connect skipped usbHid, so its channel was never touched and keeps the notInitialized
        // that resetState gave it.
        assertEquals(ServiceState.Status.notInitialized, ServiceState.hidChannel.getStatus());
        assertEquals(ServiceState.Status.connected, ServiceState.cdcChannel.getStatus());
        // An explicit set_connection 0 1 still connects usbHid despite the disabled setting.
        assertEquals(ServiceState.Status.connected.ordinal(), service("set_connection 0 1"));
    }
}
