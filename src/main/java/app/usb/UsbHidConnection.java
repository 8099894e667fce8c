/*
 * Drives a USB HID link to a device picked by vendor and product id. connect finds, opens and
 * claims the device, then starts a ReadThread that waits on one UsbRequest bound to the IN
 * endpoint. sendBytes writes fixed 65-byte reports to the OUT endpoint. The reader parses incoming
 * reports and either hands each one straight to packetHandler or assembles several reports into
 * one packet first. Every state change goes through ServiceState.hidChannel, and sending and
 * reading act only while its status is connected, which connect sets once the read request is
 * bound.
 */
package app.usb;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Map;

import dalbedor.Service.BaseConnection;
import dalbedor.Service.Packet;
import dalbedor.Service.ServiceState;

/**
 * Holds the open connection, the claimed interface, both endpoints and the read request. connect
 * fills them in, and disconnect clears the connection, the device and the endpoints.
 */
public class UsbHidConnection extends BaseConnection {
    public UsbDevice usbDevice;
    public UsbInterface usbInterface;
    private UsbDeviceConnection deviceConnection;
    private ReadThread reader;
    private UsbEndpoint outEndpoint;
    private UsbEndpoint inEndpoint;
    Context context;
    /**
     * This single request is bound to inEndpoint. The reader queues it again for each report and
     * compares it with what requestWait returns.
     */
    private UsbRequest request;

    public UsbHidConnection(Context context, Service service) {
        super(context, service);
        this.context = context;
    }

    public ServiceState.Status connect() {

        final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        // When the channel is already connected, nothing is scanned and connected is returned.
        if (ServiceState.hidChannel.getStatus() != ServiceState.Status.connected) {

            // Status starts at error, so an empty device list or a missing UsbManager ends with
            // error.
            ServiceState.hidChannel.updateStatus(ServiceState.Status.error);
            usbDevice = null;

            try {
                if (usbManager != null) {

                    // Each device that doesn't match sets notFound, but the loop goes on, so a
                    // later match overrides it. For example, the list [other, match] ends with the
                    // match's result.
                    for (Map.Entry<String, UsbDevice> entry : usbManager.getDeviceList().entrySet()) {

                        usbDevice = entry == null ? null : entry.getValue();

                        // Only vendor id 0xF055 with product id 6, 7 or 8 is accepted.
                        if (usbDevice != null
                            && usbDevice.getVendorId() == 0xF055
                            &&
                                (
                                usbDevice.getProductId() == 6 ||
                                usbDevice.getProductId() == 7 ||
                                usbDevice.getProductId() == 8)) {
                            try {
                                // Without permission the device isn't opened. A permission request
                                // is sent instead, connect returns noPermission, and nothing here
                                // retries.
                                if (usbManager.hasPermission(usbDevice)) {
                                    ServiceState.hidChannel.updateStatus(ServiceState.Status.connecting);
                                    deviceConnection = usbManager.openDevice(usbDevice);
                                    // Interface index 1 is used. Below, its endpoint 1 must be OUT
                                    // and its endpoint 0 must be IN; otherwise the status becomes
                                    // notFound.
                                    usbInterface = usbDevice.getInterface(1);
                                    if (deviceConnection != null) {
                                        try {
                                            // Passing true to claimInterface detaches a kernel
                                            // driver from the interface if one holds it.
                                            deviceConnection.claimInterface(usbInterface, true);
                                            if (usbInterface.getEndpoint(1).getDirection() == UsbConstants.USB_DIR_OUT) {
                                                outEndpoint = usbInterface.getEndpoint(1);
                                                if (UsbConstants.USB_DIR_IN == usbInterface.getEndpoint(0).getDirection()) {
                                                    inEndpoint = usbInterface.getEndpoint(0);
                                                    try {
                                                        request = new UsbRequest();
                                                        // If the request can't be bound to the IN endpoint,
                                                        // the status becomes whatever resetTransport returns
                                                        // for usbHid.
                                                        if(request.initialize(deviceConnection,inEndpoint)) {
                                                            // connected first: the reader runs only while connected
                                                            ServiceState.hidChannel.updateStatus(ServiceState.Status.connected);
                                                            reader = new ReadThread();
                                                            reader.start();
                                                        } else {
                                                            ServiceState.hidChannel.updateStatus(resetTransport(ServiceState.Transport.usbHid, ServiceState.Status.enable));
                                                        }
                                                    } catch (final Exception e) {
                                                        ServiceState.hidChannel.updateStatus(ServiceState.Status.error);
                                                    }
                                                } else ServiceState.hidChannel.updateStatus(ServiceState.Status.notFound);
                                            } else ServiceState.hidChannel.updateStatus(ServiceState.Status.notFound);
                                        } catch (final Exception e) {
                                            ServiceState.hidChannel.updateStatus(ServiceState.Status.error);
                                        }
                                    } else ServiceState.hidChannel.updateStatus(ServiceState.Status.error);
                                } else {
                                    PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                                            new Intent("com.google.android.HID.action.USB_PERMISSION"), 0);
                                    usbManager.requestPermission(usbDevice, pi);
                                    ServiceState.hidChannel.updateStatus(ServiceState.Status.noPermission);
                                }
                            } catch (Exception e) {
                                // Exceptions from the permission check, openDevice,
                                // getInterface(1) or the permission request end up here as
                                // noPermission.
                                ServiceState.hidChannel.updateStatus(ServiceState.Status.noPermission);
                            }
                            // Only the first matching device is tried, whatever its outcome.
                            break;
                        } else ServiceState.hidChannel.updateStatus(ServiceState.Status.notFound);
                    }
                }
            } catch (Exception e) {
                ServiceState.hidChannel.updateStatus(ServiceState.Status.error);
            }
        }
        // Returns the status as last written, so the caller sees the outcome of the last device
        // examined, or connected if nothing was scanned.
        return ServiceState.hidChannel.getStatus();
    }

    /**
     * Stops the reader, releases the interface and closes the connection. With no open connection
     * it sets and returns error instead.
     */
    public ServiceState.Status disconnect() {

        ServiceState.Status status = ServiceState.Status.disconnected;

        // When already disconnected, it returns at once and changes nothing.
        if(ServiceState.hidChannel.getStatus() == status)
            return ServiceState.hidChannel.getStatus();

        if (deviceConnection != null) {
            // cancel only sets a flag, so the reader leaves its loop after its current requestWait
            // returns.
            if(reader != null)
                reader.cancel();
            deviceConnection.releaseInterface(usbInterface);
            deviceConnection.close();
            deviceConnection = null;
            usbDevice = null;
            outEndpoint = null;
            inEndpoint = null;
        } else {
            status = ServiceState.Status.error;
        }
        ServiceState.hidChannel.updateStatus(status);

        return status;
    }

    public ServiceState.Status sendString(String message) {
        return sendBytes(message.getBytes());
    }

    /**
     * Returns error without sending for an empty payload or when the channel isn't connected.
     */
    public  ServiceState.Status sendBytes(byte[] byteArrayMessage) {
        if (byteArrayMessage.length != 0 && ServiceState.hidChannel.getStatus() == ServiceState.Status.connected) {
            // 65-byte report: report id 1 followed by up to 64 payload bytes
            byte[] message = new byte[65];
            message[0] = 1;
            int insertionPointIndex = 0;
            // Payloads longer than 64 bytes are cut. A 70-byte array sends bytes 0..63 and drops
            // the last 6, while a 3-byte array fills message[1..3] and leaves the rest zero.
            while (insertionPointIndex < byteArrayMessage.length && insertionPointIndex < 64) {
                message[insertionPointIndex + 1] = byteArrayMessage[insertionPointIndex];
                insertionPointIndex++;
            }
            try {
                // Any result other than -1 counts as success. The full 65-byte report is always
                // written, with a 1000 ms timeout.
                if (deviceConnection.bulkTransfer(outEndpoint, message, 65, 1000) != -1) {
                    ServiceState.hidChannel.incrementCounter(ServiceState.CounterKind.succesOut);
                    return ServiceState.Status.ok;
                }
                ServiceState.hidChannel.incrementCounter(ServiceState.CounterKind.errorOut);
                return ServiceState.Status.error;
            } catch (Exception e) {
                // An exception resets the transport, and the channel's new status is returned.
                ServiceState.hidChannel.updateStatus(resetTransport(ServiceState.Transport.usbHid,ServiceState.Status.enable));
                return ServiceState.hidChannel.getStatus();
            }
        }
        return ServiceState.Status.error;
    }

    /**
     * Reads input reports until cancelled. Byte 1 of each report is the option, byte 2 the payload
     * length, and the payload starts at byte 3. A closeParen report is a whole packet; asterisk
     * starts a multi-report frame, plus adds to it, and comma adds the last piece and delivers it.
     */
    private class ReadThread extends Thread {
        // A multi-report packet holds at most this many bytes.
        static final int MAX_FRAME = 4096;
        /**
         * One buffer is reused for every report. Its 65 bytes match the report size sendBytes
         * writes.
         */
        ByteBuffer bytebuffer = ByteBuffer.allocate(65);
        private volatile boolean stopped;
        /**
         * Running byte total of the frame being assembled. It carries over between reports until
         * the next asterisk resets it.
         */
        int count = 0;

        /**
         * The frame being filled. It stays across reports until the next closeParen or asterisk
         * replaces it.
         */
        Packet frame;

        public void cancel() {
            stopped = true;
        }

        /**
         * True only when a frame exists and its buffer still has room for length more bytes.
         * Callers skip the report otherwise.
         */
        private boolean fitsFrame(int length) {
            return frame != null && length <= frame.data.remaining();
        }

        @Override
        public void run() {
            // Any exception ends the thread and calls resetTransport for usbHid; the status it
            // returns isn't stored here.
            try {
                // This is checked once: if the channel isn't connected when the thread starts, run
                // returns without reading.
                if (ServiceState.hidChannel.getStatus() == ServiceState.Status.connected && inEndpoint != null) {
                    while (!stopped) {
                        // queue(ByteBuffer) exists from API 26, and older versions need the
                        // explicit length. Each report is read into the whole cleared buffer.
                        ((Buffer) bytebuffer).clear();
                        if (android.os.Build.VERSION.SDK_INT >= 26)
                            request.queue(bytebuffer);
                        else
                            request.queue(bytebuffer, 65);

                        // Only a completion of this request is parsed. Any other returned request
                        // is ignored and the loop queues again.
                        if (deviceConnection.requestWait() == request) {
                            // A byte cast to char is sign-extended first, so a header byte of 0xFF
                            // becomes 65535.
                            char option = (char) bytebuffer.get(1);
                            char length = (char) bytebuffer.get(2);

                            // The payload fits in bytes 3..64, which is 62 bytes at most. Longer
                            // lengths, including sign-extended ones such as 65535, drop the
                            // report.
                            if (length > bytebuffer.capacity() - 3) continue;

                            // A single-report packet: the frame is built with length as its size,
                            // filled, and handed over at once. count isn't touched.
                            if (option == ServiceState.Delimiters.closeParen) { frame = new Packet(ServiceState.Transport.usbHid, option, length);
                                if (!fitsFrame(length)) continue;
                                for (int i = 0; i < length;) {
                                    frame.data.put(bytebuffer.get(i + 3));
                                    i++;
                                }
                                packetHandler.handle(frame);
                            }
                            else if (option == ServiceState.Delimiters.asterisk) { frame = new Packet(ServiceState.Transport.usbHid, option, MAX_FRAME);
                                // A new asterisk report replaces any unfinished frame and restarts
                                // count, which is the length of the packet delivered by comma.
                                count = 0;
                                if (!fitsFrame(length)) continue;

                                for (int i = 0; i < length;) {
                                    frame.data.put(bytebuffer.get(i + 3));
                                    i++; count++;
                                }
                            }
                            else if (option == ServiceState.Delimiters.plus) {
                                // A continuation adds to the current frame. With no frame or too
                                // little room the report is dropped, and count keeps its value.
                                if (!fitsFrame(length)) continue;
                                for (int i = 0; i < length;) {
                                    frame.data.put(bytebuffer.get(i + 3));
                                    i++; count++;
                                }
                            }
                            else if (option == ServiceState.Delimiters.comma) {
                                if (!fitsFrame(length)) continue;
                                for (int i = 0; i < length; i++) {
                                    frame.data.put(bytebuffer.get(i + 3));
                                    count++;
                                }
                                // Delivers only the count bytes assembled. For example, asterisk
                                // with 62 bytes, plus with 62 and comma with 10 give a 134-byte
                                // packet tagged with the comma option.
                                Packet packet = new Packet(ServiceState.Transport.usbHid, option, count);
                                // Copies the first count bytes of the frame's backing array into
                                // the new packet.
                                packet.data.put(frame.data.array(), 0, count);
                                packetHandler.handle(packet);
                            }
                        }
                    }
                }
            } catch (final Exception e) { resetTransport(ServiceState.Transport.usbHid,ServiceState.Status.enable); }
        }
    }
}
