/*
 * Carries received Packets, in arrival order, to other app components and to the main thread.
 * handle() appends to a static synchronized list. A single DispatchThread started by start() polls
 * that list every 10 ms, takes the head and passes it to dispatch(). dispatch() broadcasts the
 * bytes under an extra named for the source transport and, unless the app is detached, posts the
 * packet to mainHandler. mainHandler counts successful input per channel and forwards the bytes to
 * ServiceState.androidChannel. ServiceState.dispatchStatus records whether a worker runs, which
 * start() and stop() check. The constructor also registers a non-exported receiver for two command
 * actions.
 */
package dalbedor.Service;

import a2.j_2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import connection.ConnectionManager;

import dalbedor.Service.ServiceState.Transport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataService {

    Context context;
    public final ConnectionManager connectionManager;
    private final Intent typeSetIntent = new Intent("ru.dalbedor.service.command_type_set");
    /**
     * Replaced on every dispatch; only the worker thread writes it.
     */
    Intent rxDataIntent = new Intent("com.example.dalbedor_bs.rx_data");
    private DispatchThread worker;

    /**
     * Static and reassigned by every constructor, so all instances use the list made last.
     */
    private static List<Packet> queue;
    public DataService(Context _context)
    {
        context = _context;
        this.connectionManager = new ConnectionManager(_context);

        // handle may run on transport threads while the worker reads, so each single list call is
        // synchronized.
        queue = Collections.synchronizedList(new ArrayList<Packet>());

        IntentFilter intentFilter = new IntentFilter("ru.dalbedor.service.command_type_get");
        intentFilter.addAction("ru.dalbedor.service.command_send_to_service");

        BroadcastReceiver mDataReceiver = new BroadcastReceiver() {

            private static void typeGet() {
            }

            private static void sendToService() {

            }

            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                if ("ru.dalbedor.service.command_type_get".equals(action)) {
                    intent.getStringExtra("key");
                    new Thread(() -> typeGet()).start();
                } else if ("ru.dalbedor.service.command_send_to_service".equals(action)) {
                    try {
                        new Thread(() -> sendToService()).start();
                    } catch (Exception ex) {

                    }
                }
            }
        };

        // From API 33 a runtime receiver must say whether it is exported. Earlier versions instead
        // require senders to hold the package-named permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mDataReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mDataReceiver, intentFilter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }
    private void dispatch(Packet data)
    {
        // a new intent each time, so no extras of an earlier packet go along
        rxDataIntent = new Intent(rxDataIntent.getAction());
        // The extra key follows the source: usbCdc gives "cdc", bluetoothSpp gives "bt", usbHid
        // gives "hid". A packet from any other source is broadcast with no data extra.
        if (data.getSource() == Transport.usbCdc) {
            rxDataIntent.putExtra("cdc", data.getData());
        } else if (data.getSource() == Transport.bluetoothSpp) {
            rxDataIntent.putExtra("bt", data.getData());
        } else if (data.getSource() == Transport.usbHid) {
            rxDataIntent.putExtra("hid", data.getData());
        }

        context.sendBroadcast(rxDataIntent);

        // The broadcast is always sent; only delivery to the main thread is skipped while
        // detached.
        if(ServiceState.appState != ServiceState.AppState.deatached) {
            Message msg = mainHandler.obtainMessage();
            msg.obj = data;
            mainHandler.sendMessage(msg);
        }
    }

    /**
     * Bound to the main looper, so the counters and androidChannel are touched only on the main
     * thread.
     */
    Handler mainHandler =
            new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message inputMessage) {

                    Packet packet = (Packet) inputMessage.obj;
                    // Exactly one channel's succesIn counter rises per packet, chosen by its
                    // source.
                    if(packet.getSource() == Transport.usbHid)
                        ServiceState.hidChannel.incrementCounter(ServiceState.CounterKind.succesIn);
                    else if(packet.getSource() == Transport.usbCdc)
                        ServiceState.cdcChannel.incrementCounter(ServiceState.CounterKind.succesIn);
                    else if(packet.getSource() == Transport.bluetoothSpp)
                        ServiceState.sppChannel.incrementCounter(ServiceState.CounterKind.succesIn);

                    // The callback's methods are empty, so nothing here depends on the result of
                    // this call.
                    ServiceState.androidChannel.d("data", packet.getData(),new j_2.d_2 () {
                        @Override
                        public void a() {
                        }

                        @Override
                        public void b(String s, String s1, Object o) {

                        }

                        @Override
                        public void c(Object o) {

                        }
                    });
                }
            };

    public void handle(Packet packet)
    {
        // Only enqueues; packets added while no worker runs wait in the list until start().
        queue.add(packet);
    }

    public void start()
    {
        // Starts a worker only from the disable state, so a second start() while one runs does
        // nothing.
        if(ServiceState.dispatchStatus == ServiceState.Status.disable)
        {
            ServiceState.dispatchStatus = ServiceState.Status.enable;

            worker = new DispatchThread();
            worker.start();
        }
    }

    public void stop()
    {
        if(worker != null)
        {
            // Only sets the flag, so the worker leaves after its current sleep or dispatch
            // finishes, up to about 10 ms later; it is not joined.
            worker.requestStop();
            ServiceState.dispatchStatus = ServiceState.Status.disable;
        }
    }

    private class DispatchThread extends Thread
    {
        private volatile boolean stopRequested;
        Packet current;

        public void requestStop()
        {
            this.stopRequested = true;
        }
        @Override
        public void run() {
            while(!this.stopRequested) {
                try {
                    if (queue.size() == 0)
                        Thread.sleep(10);
                    else {
                        // Reading and then removing the head is two separate calls; only this
                        // thread removes, so the head cannot change between them.
                        current = queue.get(0);
                        queue.remove(0);

                        dispatch(current);
                    }
                } catch (Exception ex) {
                    stopRequested = true;
                    ServiceState.dispatchStatus = ServiceState.Status.disable;
                }
            }
        }
    }
}
