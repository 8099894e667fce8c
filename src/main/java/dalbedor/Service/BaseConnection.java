/*
 * Subclasses implement connect, disconnect and the two send methods, each answering a
 * ServiceState.Status, and call resetTransport when a link drops on its own. TransportManager
 * builds every subclass first and assigns packetHandler afterwards, so a connection must not
 * deliver packets before that assignment.
 */
package dalbedor.Service;

import android.app.Service;
import android.content.Context;

/**
 * A transport to the device. Its state lives in the transport's ServiceState channel; packets read
 * go to packetHandler, the DataService that TransportManager hands on.
 */
public abstract class BaseConnection {
    protected final Context context;
    protected final Service service;
    public DataService packetHandler;

    public BaseConnection(Context context, Service service) {
        this.context = context;
        this.service = service;
    }

    public abstract ServiceState.Status connect();

    public abstract ServiceState.Status disconnect();

    public abstract ServiceState.Status sendString(String message);

    public abstract ServiceState.Status sendBytes(byte[] message);

    /**
     * Drops a failed transport through the service's TransportManager and answers the status that
     * disconnect leaves; it never reconnects.
     */
    public ServiceState.Status resetTransport(ServiceState.Transport transport, ServiceState.Status switchMode) {
        // The cast requires the Service given to the constructor to be a DalbedorService; any
        // other Service throws ClassCastException here.
        return ((DalbedorService) service).channel.disconnect(transport, switchMode);
    }
}
