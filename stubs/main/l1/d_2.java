// Stand-in for the USB serial library's port (shrunk name d_2), as a CDC ACM port: claims the
// communication and data interfaces, sets the line coding by control transfer, writes by bulk
// transfer on the data OUT endpoint and reads through a UsbRequest on the data IN endpoint.
package l1;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;

public class d_2 {
    private static final int SET_LINE_CODING = 0x20;
    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;

    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface control;
    private UsbInterface data;
    private UsbEndpoint in;
    private UsbEndpoint out;
    private UsbRequest request;

    d_2(UsbDevice device) {
        this.device = device;
    }

    /** Opens the port on that connection. */
    public void q(UsbDeviceConnection connection) throws IOException {
        // A second open is not refused and a failed one keeps what it claimed, unlike the library.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) control = usbInterface;
            else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) data = usbInterface;
        }
        if (control == null || data == null) throw new IOException("No CDC interfaces");
        if (!connection.claimInterface(control, true) || !connection.claimInterface(data, true))
            throw new IOException("Could not claim the CDC interfaces");
        for (int i = 0; i < data.getEndpointCount(); i++) {
            UsbEndpoint endpoint = data.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
            else out = endpoint;
        }
        if (in == null || out == null) throw new IOException("No bulk endpoints");
        request = new UsbRequest();
        if (!request.initialize(connection, in)) throw new IOException("Could not queue reads");
        this.connection = connection;
    }

    /** Sets baud rate, data bits, stop bits (1, 1.5 as 3, 2) and parity (0 none .. 4 space). */
    public void k(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        // Stop bits other than 1 or 3 become code 2 unchecked; the library throws
        // IllegalArgumentException.
        byte stopBitsCode = (byte) (stopBits == 1 ? 0 : stopBits == 3 ? 1 : 2);
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                stopBitsCode, (byte) parity, (byte) dataBits};
        if (connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0, control.getId(),
                lineCoding, lineCoding.length, 5000) < 0)
            throw new IOException("SET_LINE_CODING failed");
    }

    /** Writes the bytes. */
    public void h(byte[] bytes, int timeout) throws IOException {
        // One bulk transfer without chunking or a short-write check, unlike the library.
        if (connection.bulkTransfer(out, bytes, bytes.length, timeout) < 0) throw new IOException("Write failed");
    }

    /** Reads one transfer into dest and answers its length. */
    public int read(byte[] dest) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(dest);
        if (request == null || !request.queue(buffer) || connection.requestWait() != request)
            throw new IOException("Read failed");
        return buffer.position();
    }

    public void close() throws IOException {
        if (connection == null) throw new IOException("Not open");
        request.close();
        connection.releaseInterface(data);
        connection.releaseInterface(control);
        connection.close();
        connection = null;
    }
}
