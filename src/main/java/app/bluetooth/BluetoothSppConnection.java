/*
 * Looks up the bonded Bluetooth device by name, opens an RFCOMM socket to it and starts a
 * ReadThread that turns each received text line into a Packet for packetHandler, while sendBytes
 * writes raw bytes to the same socket. connect must succeed before anything is sent, since
 * sendBytes checks sppChannel for connected. The connection, its reader thread and
 * ServiceState.sppChannel share the socket and the disconnecting flag, and a reader that ends
 * without a disconnect call passes the drop to the service through resetTransport.
 */
package app.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import dalbedor.Service.BaseConnection;
import dalbedor.Service.Packet;
import dalbedor.Service.ServiceState;

/**
 * Serial port profile link to the bonded device "Dalbedor HiRes Audio": each text line read is one
 * packet. State lives in ServiceState.sppChannel.
 */
public class BluetoothSppConnection extends BaseConnection {
    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord; if the device does not
     * offer it, socket.connect throws IOException and the channel becomes error.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothSocket socket;
    /**
     * Set by disconnect on the caller's thread and read by ReadThread after its loop ends, hence
     * volatile; it tells a deliberate close from a lost link.
     */
    private volatile boolean disconnecting;

    public BluetoothSppConnection(Context context, Service service) {
        super(context, service);
    }

    public ServiceState.Status connect() {
        // A call while already connected does nothing and just answers connected, so the socket
        // and the reader are never doubled.
        if (ServiceState.sppChannel.getStatus() != ServiceState.Status.connected) {
            BluetoothManager manager = context.getSystemService(BluetoothManager.class);
            // A missing BluetoothManager is treated like a missing adapter and ends as
            // notAvailable below.
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            try {
                if (adapter == null || !adapter.isEnabled()) {
                    ServiceState.sppChannel.updateStatus(ServiceState.Status.notAvailable);
                    return ServiceState.sppChannel.getStatus();
                }
                BluetoothDevice device = null;
                // Scans every bonded device and keeps the last one whose name matches exactly; a
                // device that is in range but not bonded is never found.
                for (BluetoothDevice bonded : adapter.getBondedDevices()) {
                    if ("Dalbedor HiRes Audio".equals(bonded.getName())) device = bonded;
                }
                if (device == null) {
                    ServiceState.sppChannel.updateStatus(ServiceState.Status.notFound);
                    return ServiceState.sppChannel.getStatus();
                }
                // connecting is published before socket.connect, which blocks until the link is up
                // or fails.
                ServiceState.sppChannel.updateStatus(ServiceState.Status.connecting);
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
                // Cleared before the reader starts, so a stream that ends at once is reported as a
                // drop rather than taken for a disconnect left over from an earlier session.
                disconnecting = false;
                new ReadThread(socket).start();
                // The status turns connected only after the reader runs; sendBytes refuses to
                // write until then.
                ServiceState.sppChannel.updateStatus(ServiceState.Status.connected);
            } catch (SecurityException e) {
                // A SecurityException here means the Bluetooth permission is missing; the channel
                // reports noPermission and nothing is connected.
                ServiceState.sppChannel.updateStatus(ServiceState.Status.noPermission);
            } catch (IOException e) {
                ServiceState.sppChannel.updateStatus(ServiceState.Status.error);
            }
        }
        return ServiceState.sppChannel.getStatus();
    }

    public ServiceState.Status disconnect() {
        // The flag is set before the socket closes, because closing makes the reader's readLine
        // throw and end, and the reader must then see a deliberate stop and not call
        // resetTransport again.
        disconnecting = true;
        try {
            // With no earlier connect the socket is null and only the status changes; a close
            // error is ignored since the status becomes disconnected either way.
            if (socket != null) socket.close();
        } catch (IOException ignore) {
        }
        ServiceState.sppChannel.updateStatus(ServiceState.Status.disconnected);
        return ServiceState.sppChannel.getStatus();
    }

    public ServiceState.Status sendString(String message) {
        return sendBytes(message.getBytes());
    }

    public ServiceState.Status sendBytes(byte[] message) {
        // Only sppChannel's status is checked, so this answers error whenever SPP is not
        // connected, without touching the counters.
        if (ServiceState.sppChannel.getStatus() != ServiceState.Status.connected) return ServiceState.Status.error;
        try {
            // Each successful write adds one to succesOut and each IOException one to errorOut;
            // SppTest expects succesOut 1 after one str call.
            socket.getOutputStream().write(message);
            ServiceState.sppChannel.incrementCounter(ServiceState.CounterKind.succesOut);
            return ServiceState.Status.ok;
        } catch (IOException e) {
            ServiceState.sppChannel.incrementCounter(ServiceState.CounterKind.errorOut);
            return ServiceState.Status.error;
        }
    }

    private class ReadThread extends Thread {
        /**
         * The thread keeps the socket it was started with, so a later connect that replaces the
         * outer field does not change which stream it reads.
         */
        private final BluetoothSocket socket;

        ReadThread(BluetoothSocket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                // Lines are decoded as UTF-8; readLine strips the line ending before the text
                // reaches Packet.
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                // readLine answers null when the remote side closes the stream and throws
                // IOException when disconnect closes the socket; both leave the loop.
                while ((line = reader.readLine()) != null) {
                    Packet packet = null;
                    try {
                        packet = new Packet(ServiceState.Transport.bluetoothSpp, line);
                    } catch (RuntimeException ignore) {
                        // строка не разбирается
                    }
                    // A line that fails to parse and a parsed packet whose getChecksum is -1 both
                    // count as errorIn and are dropped; in SppTest the bare "@" line and the line
                    // whose header checksum is one too high give errorIn 2.
                    if (packet == null || packet.getChecksum() == -1) {
                        ServiceState.sppChannel.incrementCounter(ServiceState.CounterKind.errorIn);
                    } else {
                        packetHandler.handle(packet);
                    }
                }
            } catch (IOException ignore) {
            }
            // On a drop the chain is resetTransport, then TransportManager.disconnect with
            // switchMode enable, then this class's disconnect, then switchTransport, so the
            // channel ends disconnected and another connected transport may take over.
            if (!disconnecting) resetTransport(ServiceState.Transport.bluetoothSpp, ServiceState.Status.enable);
        }
    }
}
