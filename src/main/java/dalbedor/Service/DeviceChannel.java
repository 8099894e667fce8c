/*
 * Holds the status and four traffic counters of one transport and pushes them to Flutter whenever
 * they change. ServiceState creates one instance per transport, starting notInitialized with
 * zeroed counters. updateStatus and incrementCounter change the fields and then call sendStatus,
 * which does nothing while the app is deatached or androidChannel is unset.
 */
package dalbedor.Service;

import a2.j_2;

public class DeviceChannel {

    private ServiceState.Status status;
    private ServiceState.Status lastStatus;
    private ServiceState.Status pendingStatus;
    private ServiceState.Transport transport;

    private int succeededIn = 0;
    private int succeededOut = 0;
    private int failedIn = 0;
    private int failedOut = 0;

    public DeviceChannel(ServiceState.Transport transport,
                         ServiceState.Status status,
                         ServiceState.Status lastStatus,
                         ServiceState.Status pendingStatus,
                         int succeededIn,
                         int succeededOut,
                         int failedIn,
                         int failedOut)
    {
        this.transport = transport;
        this.status = status;
        this.lastStatus = lastStatus;
        this.pendingStatus = pendingStatus;
        this.succeededIn = succeededIn;
        this.succeededOut = succeededOut;
        this.failedIn = failedIn;
        this.failedOut = failedOut;
    }

    /**
     * Kinds with no counter here, namely status, statusIn and statusOut, return 0.
     */
    public int getCounter(ServiceState.CounterKind kind){
        if (kind == ServiceState.CounterKind.succesIn)
        {
            return succeededIn;
        }
        if (kind == ServiceState.CounterKind.succesOut)
        {
            return succeededOut;
        }
        if (kind == ServiceState.CounterKind.errorIn)
        {
            return failedIn;
        }
        if (kind == ServiceState.CounterKind.errorOut)
        {
            return failedOut;
        }

        return 0;
    }

    public ServiceState.Status getStatus(){
        return status;
    }

    public void sendStatus(String commandContext){
        //не отправлять статус во flutter если приложение закрыто или не инициализировано
        if(ServiceState.appState == ServiceState.AppState.deatached || ServiceState.androidChannel == null) return;

        // Message layout: the context word, the transport ordinal, the status ordinal three times,
        // then the in, out, error-in and error-out counts. For example, SPP connected with 2 sent
        // gives "get_connection 2 1 1 1 0 2 0 0".
        String data = commandContext + " " +
                transport.ordinal() + " " +
                status.ordinal() + " " +
                status.ordinal() + " " +
                status.ordinal() + " " +
                succeededIn + " " +
                succeededOut + " " +
                failedIn + " " +
                failedOut;
        // The reply callbacks are empty, so Flutter's results and errors for these messages are
        // ignored.
        ServiceState.androidChannel.d("service",  data, new j_2.d_2() {
            @Override
            public void c(Object o) {

            }

            @Override
            public void b(String s, String s1, Object o) {

            }

            @Override
            public void a() {

            }
        });
    }

    /**
     * All three status fields get the same value, and the change is announced under the context
     * word get_connection.
     */
    public void updateStatus(ServiceState.Status status){
        this.status = status;
        this.lastStatus = status;
        this.pendingStatus = status;

        sendStatus("get_connection");
    }

    /**
     * Every call sends a full interface_info update, even for a kind that changes no counter.
     */
    public void incrementCounter(ServiceState.CounterKind kind){
        if (kind == ServiceState.CounterKind.succesIn)
        {
            succeededIn = succeededIn + 1;
        }
        else if (kind == ServiceState.CounterKind.succesOut)
        {
            succeededOut = succeededOut + 1;
        }
        else if (kind == ServiceState.CounterKind.errorIn)
        {
            failedIn = failedIn + 1;
        }
        else if (kind == ServiceState.CounterKind.errorOut)
        {
            failedOut = failedOut + 1;
        }
        sendStatus("interface_info");
    }
}
