/*
 * Owns one connection per transport and the DataService that every connection hands its packets
 * to, and picks which connected transport outgoing commands use. The connections, channels and
 * connectionSettings arrays share one order, and switchTransport maps channels[i] to
 * Transport.values()[i], so a single Transport ordinal indexes all three. connect and disconnect
 * change one link and then, unless switchMode is disable, call switchTransport, which rewrites
 * ServiceState.activeTransport and ServiceState.status and passes the status to
 * ConnectionNotifier.
 */
package dalbedor.Service;

import android.app.Service;
import android.content.Context;

import app.bluetooth.BluetoothSppConnection;
import app.usb.UsbHidConnection;
import app.usb.UsbSerialConnection;

import dalbedor.Service.ServiceState.Status;
import dalbedor.Service.ServiceState.Transport;

/**
 * One connection per transport, indexed by Transport ordinal; the active one carries what the
 * service sends.
 */
public class TransportManager {

    public final ConnectionNotifier notificationListener;
    public final Display display;
    final DataService dataService;

    private final BaseConnection[] connections;
    /**
     * Holds the channel objects present when the manager is built; a later reassignment of a
     * ServiceState channel field is not seen here.
     */
    private final DeviceChannel[] channels = {ServiceState.hidChannel, ServiceState.cdcChannel, ServiceState.sppChannel};
    private final ServiceState.SettingIndex[] connectionSettings = {ServiceState.SettingIndex.connectionUsbHid,
            ServiceState.SettingIndex.connectionUsbCdc, ServiceState.SettingIndex.connectionBluetoothSpp};

    public TransportManager(Context context, Service service) {
        dataService = new DataService(context);
        // The dispatch thread starts before any connection exists; ServiceRun stops it explicitly
        // after each test.
        dataService.start();
        notificationListener = new ConnectionNotifier(context, service);
        display = new Display(this);

        connections = new BaseConnection[]{new UsbHidConnection(context, service),
                new UsbSerialConnection(context, service), new BluetoothSppConnection(context, service)};
        for (BaseConnection connection : connections) {
            connection.packetHandler = dataService;
        }
    }

    /** Connects the transport unless its setting is disable and force is not enable. */
    public Status connect(Transport transport, Status switchMode, Status force) {
        int i = transport.ordinal();
        // Example: with connectionUsbHid set to disable and force not enable, usbHid is skipped
        // and hidChannel keeps notInitialized, as UsbTransportTest checks at service start.
        if (ServiceState.settings[connectionSettings[i].ordinal()] == Status.disable.ordinal() && force != Status.enable) {
            return Status.disable;
        }
        Status status = connections[i].connect();
        // switchTransport runs whatever connect answered, so a failed connect still lets another
        // connected transport become active.
        if (switchMode != Status.disable) switchTransport();
        return status;
    }

    public Status disconnect(Transport transport, Status switchMode) {
        Status status = connections[transport.ordinal()].disconnect();
        if (switchMode != Status.disable) switchTransport();
        return status;
    }

    /** Keeps the active transport while it is connected, else takes the first connected one. */
    public void switchTransport() {
        Transport active = ServiceState.activeTransport;
        // none, and any transport past the three channels, forces a new search; an active
        // transport that is still connected is kept even after a lower one reconnects.
        if (active.ordinal() >= channels.length || channels[active.ordinal()].getStatus() != Status.connected) {
            active = Transport.none;
            // Example: hid disconnected, cdc and spp connected gives usbCdc, the lowest connected
            // ordinal; with nothing connected the result stays none and status becomes
            // disconnected.
            for (int i = 0; i < channels.length && active == Transport.none; i++) {
                if (channels[i].getStatus() == Status.connected) active = Transport.values()[i];
            }
        }
        ServiceState.activeTransport = active;
        ServiceState.status = active == Transport.none ? Status.disconnected : Status.connected;
        notificationListener.notifyState(ServiceState.status);
    }

    public Status sendCommand(String command) {
        BaseConnection connection = activeConnection();
        return connection == null ? Status.error : connection.sendString(command);
    }

    public Status sendBytes(byte[] bytes) {
        BaseConnection connection = activeConnection();
        return connection == null ? Status.error : connection.sendBytes(bytes);
    }

    private BaseConnection activeConnection() {
        int i = ServiceState.activeTransport.ordinal();
        // none's ordinal lies past the array, so with no active transport both send methods answer
        // error without touching any channel.
        return i < connections.length ? connections[i] : null;
    }
}
