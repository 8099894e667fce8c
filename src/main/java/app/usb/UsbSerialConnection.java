/*
 * Drives a USB serial link. connect probes attached devices with a custom table for one vendor and
 * product id, opens the first driver's device and its first port, and starts an m1.a_2 built with
 * this object as its m1.a_2.a_3. Incoming bytes come back through a, which turns them into a
 * Packet for packetHandler, and sendBytes wraps outgoing data in a delimited frame. Status lives
 * in ServiceState.cdcChannel: sendBytes requires it to be connected, and disconnect checks it
 * first.
 */
package app.usb;

import android.app.Service;
import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.List;

import dalbedor.Service.BaseConnection;
import dalbedor.Service.Packet;
import dalbedor.Service.ServiceState;
import l1.e_2;

public class UsbSerialConnection extends BaseConnection implements m1.a_2.a_3 {

    private UsbDeviceConnection connection;
    private l1.d_2 serialPort;
    Context context;
    private final UsbManager usbManager;
    m1.a_2 ioManager;

    public UsbSerialConnection(Context context, Service service){
        super(context,service);
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     Callback with the data read from the serial port; the data is passed on as a packet.
     */
    @Override
    public void a(byte[] bytes) {
        // Input shorter than two bytes has no full header, so nothing is passed on. bytes[0] gives
        // the size and bytes[1] the option.
        if (bytes == null || bytes.length < 2) {
            return;
        }
        Packet frame = new Packet(ServiceState.Transport.usbCdc,(char)bytes[1],bytes[0]);
        // A header byte of 0x80 or above is negative as a Java byte. Sizes below zero, sizes
        // larger than the bytes after the header, and sizes with no room in frame.data are
        // dropped. For example, {3, opt, x, y, z} passes and copies x, y, z.
        if (frame.getSize() < 0 || frame.getSize() > bytes.length - 2
                || frame.getSize() > frame.data.remaining()) {
            return;
        }
        frame.data.put(bytes,2,frame.getSize());
        packetHandler.handle(frame);
    }

    /**
     * Does nothing with the exception it receives.
     */
    @Override
    public void c(Exception e) {

    }

    public ServiceState.Status connect() {
        if(ServiceState.cdcChannel.getStatus() != ServiceState.Status.connected) {
            // Status starts at error, so any path that sets nothing else reports error.
            ServiceState.cdcChannel.updateStatus(ServiceState.Status.error);

            l1.b_2 customTable = new l1.b_2();
            // Registers vendor 0xf055 and product 6 with l1.a_2 in the table the prober is built
            // from.
            customTable.a(0xf055, 0x6, l1.a_2.class);
            e_2 customProber =
                    new e_2(customTable);

            // Probe devices to find an available device from the list
            try {
                List<l1.c_2> availableDrivers = customProber
                        .a(usbManager);
                if (availableDrivers.size() > 0) {

                    // Only the first driver found, and below only its first port, are used.
                    l1.c_2 driver = availableDrivers.get(0);

                    connection = usbManager.openDevice(driver.b());
                    if (connection != null) {
                        serialPort = driver.a().get(0);
                        if (serialPort != null) {
                            try {
                                ServiceState.cdcChannel.updateStatus(ServiceState.Status.error);
                                serialPort.q(connection);
                                serialPort.k(115200, 8, 1, 0);
                                ioManager = new m1.a_2(serialPort, this);
                                ioManager.c();
                                // connected is set only after every step above returned without an
                                // exception.
                                ServiceState.cdcChannel.updateStatus(ServiceState.Status.connected);
                            } catch (Exception exception) {
                                ServiceState.cdcChannel.updateStatus(ServiceState.Status.error);
                                resetTransport(ServiceState.Transport.usbCdc, ServiceState.Status.enable);
                            }
                        } else {
                            ServiceState.cdcChannel.updateStatus(ServiceState.Status.error);
                        }
                    }else {
                        ServiceState.cdcChannel.updateStatus(ServiceState.Status.error);
                    }
                }else {
                    // No compatible device attached
                    ServiceState.cdcChannel.updateStatus(ServiceState.Status.notAvailable);
                }
            } catch (Exception e) {
                // Any exception while probing or opening reports notFound rather than error.
                ServiceState.cdcChannel.updateStatus(ServiceState.Status.notFound);
                e.printStackTrace();
            }
        }
        return ServiceState.cdcChannel.getStatus();
    }

    public ServiceState.Status disconnect() {
        // This also runs after a failed connect. If ioManager, connection or serialPort was never
        // set, the resulting exception leaves the status at error.
        if (ServiceState.cdcChannel.getStatus() != ServiceState.Status.disconnected) {
            try {
                ioManager.e();
                connection.close();
                serialPort.close();
                ServiceState.cdcChannel.updateStatus(ServiceState.Status.disconnected);
            } catch (Exception e) {
                ServiceState.cdcChannel.updateStatus(ServiceState.Status.error);
            }
        }
        return ServiceState.cdcChannel.getStatus();
    }

    public ServiceState.Status sendString(String message) {
        // getBytes encodes with the platform default charset.
        return sendBytes(message.getBytes());
    }

    public ServiceState.Status sendBytes(byte[] byteArrayMessage) {
        if (ServiceState.cdcChannel.getStatus()==ServiceState.Status.connected) {
            try {
             // The length must fit in the one-byte header, so a payload of 255 bytes or more
             // returns error and nothing is sent.
             if (byteArrayMessage.length < 255) {
                        // Frame: delimiter, length, payload, terminating zero
                        byte[] message = new byte[byteArrayMessage.length + 3];
                        message[0] = (byte) ServiceState.Delimiters.exclamation;
                        message[1] = (byte) byteArrayMessage.length;
                        message[byteArrayMessage.length + 2] = 0;
                        for (int i = 0; i < byteArrayMessage.length; i++) {
                            message[i + 2] = byteArrayMessage[i];
                        }
                        // The frame and 600 are passed to serialPort.h. Only success bumps a
                        // counter, and any exception falls through to error.
                        serialPort.h(message,600);
                        ServiceState.cdcChannel.incrementCounter(ServiceState.CounterKind.succesOut);
                        return ServiceState.Status.ok;
                }
            } catch (Exception ignore) {
            }
        } return ServiceState.Status.error;
    }
}
