// Stand-in for the Dalbedor audio device (the device itself is not rebuilt), for tests and the
// start run under Robolectric: it attaches the USB device (CDC communication interface at index 0,
// HID at index 1 with endpoint 0 IN and 1 OUT, CDC data at index 2) and bonds the Bluetooth device
// "Dalbedor HiRes Audio"; it reads what the app sends and feeds what the device would send.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StandInDevice {
    public static final String NAME = "Dalbedor HiRes Audio";
    public static final int HID_INTERFACE = 1;
    public static final int CDC_DATA_INTERFACE = 2;

    public final UsbDevice usb;
    public final BluetoothDevice bluetooth;

    private StandInDevice(UsbDevice usb, BluetoothDevice bluetooth) {
        this.usb = usb;
        this.bluetooth = bluetooth;
    }

    /** Attaches the USB device, with or without the app's permission, and bonds the Bluetooth one. */
    public static StandInDevice attach(boolean usbPermission) {
        Application app = RuntimeEnvironment.getApplication();
        Connections.claimed.clear();
        UsbInterface control = usbInterface(0, UsbConstants.USB_CLASS_COMM, new UsbEndpoint(0x83, 3, 16, 10));
        UsbInterface hid = usbInterface(HID_INTERFACE, UsbConstants.USB_CLASS_HID,
                new UsbEndpoint(0x81, 3, 64, 1), new UsbEndpoint(0x01, 3, 64, 1));
        UsbInterface data = usbInterface(CDC_DATA_INTERFACE, UsbConstants.USB_CLASS_CDC_DATA,
                new UsbEndpoint(0x82, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0));
        UsbConfiguration configuration = new UsbConfiguration(1, "audio", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{control, hid, data});
        UsbDevice usb = new UsbDevice.Builder("/dev/bus/usb/001/002", 0xF055, 6, 0, 0, 0, "Dalbedor", NAME, "1.0",
                new UsbConfiguration[]{configuration}, "1", true, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(usb, usbPermission);

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice bluetooth = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(bluetooth).setName(NAME);
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Set.of(bluetooth));
        return new StandInDevice(usb, bluetooth);
    }

    private static UsbInterface usbInterface(int id, int usbClass, UsbEndpoint... endpoints) {
        UsbInterface usbInterface = new UsbInterface(id, 0, null, usbClass, 0, 0);
        usbInterface.setEndpoints(endpoints);
        return usbInterface;
    }

    /** Unplugs the USB device: Android removes it and broadcasts its detach. */
    public void detach() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(UsbManager.class)).removeUsbDevice(usb);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usb));
    }

    /** The next HID report the app wrote: report id and 64 bytes. */
    public byte[] readHidReport() throws IOException {
        return read(HID_INTERFACE, 65);
    }

    /** The next length bytes the app wrote to the CDC data endpoint. */
    public byte[] readCdc(int length) throws IOException {
        return read(CDC_DATA_INTERFACE, length);
    }

    private static byte[] read(int usbInterface, int length) throws IOException {
        byte[] bytes = new byte[length];
        new DataInputStream(shadowOf(Connections.claimed.get(usbInterface)).getOutgoingDataStream()).readFully(bytes);
        return bytes;
    }

    /** Sends one 65-byte HID report: id 0, option, payload length, payload. */
    public void sendHidReport(char option, byte[] payload) {
        byte[] report = new byte[65];
        report[1] = (byte) option;
        report[2] = (byte) payload.length;
        System.arraycopy(payload, 0, report, 3, payload.length);
        shadowOf(Connections.claimed.get(HID_INTERFACE)).writeIncomingData(report);
    }

    /** Sends one 64-byte CDC transfer: length, type, payload, zero padding. */
    public void sendCdc(char type, byte[] payload) {
        byte[] transfer = new byte[64];
        transfer[0] = (byte) payload.length;
        transfer[1] = (byte) type;
        System.arraycopy(payload, 0, transfer, 2, payload.length);
        shadowOf(Connections.claimed.get(CDC_DATA_INTERFACE)).writeIncomingData(transfer);
    }

    /** The serial port profile socket the app opens to this device. */
    public BluetoothSocket sppSocket() throws IOException {
        return bluetooth.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /** Sends one text line over SPP. */
    public void sendSppLine(String line) throws IOException {
        shadowOf(sppSocket()).getInputStreamFeeder().write((line + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** The next length bytes the app wrote over SPP. */
    public byte[] readSpp(int length) throws IOException {
        byte[] bytes = new byte[length];
        new DataInputStream(shadowOf(sppSocket()).getOutputStreamSink()).readFully(bytes);
        return bytes;
    }

    /** Remembers which connection claimed which interface, so that the device talks to the right one. */
    @Implements(UsbDeviceConnection.class)
    public static class Connections extends ShadowUsbDeviceConnection {
        static final Map<Integer, UsbDeviceConnection> claimed = new ConcurrentHashMap<>();

        @RealObject
        private UsbDeviceConnection realConnection;

        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            claimed.put(usbInterface.getId(), realConnection);
            return super.claimInterface(usbInterface, force);
        }
    }
}
