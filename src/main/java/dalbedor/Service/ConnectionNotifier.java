/*
 * Keeps the foreground service's status notification in step with the connection state held in
 * ServiceState. When the stored notification setting is enabled, construction calls showForeground
 * at once; otherwise start() must be called, which does the same and then posts the current state.
 * showNotification does nothing until showForeground has set active. After that it reads the
 * shared status and active transport on a new thread and posts under the id given to
 * startForeground, so the foreground notification is replaced rather than joined by a second one.
 */
package dalbedor.Service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.p_2;

import com.example.dixom.R;

import dalbedor.Service.ServiceState.Status;

public class ConnectionNotifier {
    Context context;
    /**
     * Stays false until showForeground runs, so no update is posted before the channel exists and
     * the service is in the foreground.
     */
    private boolean active = false;
    private final Service service;
    public ConnectionNotifier(Context _context, Service _service)
    {
        this.context = _context;
        this.service = _service;

        // settings holds ordinals, indexed by SettingIndex ordinal, so the stored value is
        // compared with the ordinal of Status.enable.
        if(ServiceState.settings[ServiceState.SettingIndex.notification.ordinal()] == Status.enable.ordinal())
            showForeground();
    }

    public void notifyState(Status status)
    {
        showNotification(status, Status.disconnected, "");
    }
    public void showNotification(Status status, Status old, String errorMsg)
    {
        if(!active)
            return;

        // Each call posts from its own new thread, so the caller does not wait on resource lookups
        // or the notification service.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // The header follows the shared ServiceState.status when the thread runs, while
                // the status argument picks the icon and colour.
                String currenHeader = (ServiceState.status == Status.connected) ?
                        "Подключение устновлено" : "Нет связи с Velmora";
                // This text is kept when activeTransport matches none of the three transports
                // below.
                String currentMessage = context.getResources().getString(R.string.conectUsbDeviceForNoty);
                if(ServiceState.activeTransport == ServiceState.Transport.usbHid)
                    currentMessage = context.getResources().getString(R.string.ActiveInterfaceUsbHid);
                else if (ServiceState.activeTransport == ServiceState.Transport.usbCdc)
                    currentMessage = context.getResources().getString(R.string.ActiveInterfaceUsbCdc);
                else if(ServiceState.activeTransport == ServiceState.Transport.bluetoothSpp)
                    currentMessage = context.getResources().getString(R.string.ActiveInterfaceUsbBluetoothSpp);

                // Status.disconnected gives the bad icon in blue; any other status, such as
                // Status.connected, gives ic_connection_ok in Color.GREEN.
                Notification notification = (status == Status.disconnected) ?
                            new p_2(context, "Dalbedor notification")
                                    .g(currenHeader)
                                    .j(R.drawable.ic_connection_bad)
                                    .f(currentMessage)
                                    .d(Color.BLUE)
                                    .e(ServiceState.pendingIntent)
                                    .i(true).a()
                            : new p_2(context, "Dalbedor notification")
                                    .g(currenHeader)
                                    .j(R.drawable.ic_connection_ok)
                                    .f(currentMessage)
                                    .d(Color.GREEN)
                                    .e(ServiceState.pendingIntent)
                                    .i(true).a();

                ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(225732, notification);
            }
        }).start();
    }

    public void showForeground()
    {
        this.active = true;
        // Channels exist only from API 26; creating a channel with an id that already exists does
        // not make a second channel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the id passed to every builder in this class, or the
            // notifications have no channel on API 26 and later.
            NotificationChannel channel = new NotificationChannel("Dalbedor notification", "Статус подключения платформы",
                    NotificationManager.IMPORTANCE_DEFAULT);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        // Always starts from the not-connected text whatever the real state is; start() follows
        // with notifyState to show the actual state.
        String currenHeader = context.getResources().getString(R.string.usbNotConnectedForNoty);
        String currentMessage = context.getResources().getString(R.string.conectUsbDeviceForNoty);

        Notification notification = new p_2(context, "Dalbedor notification")
                .g(currenHeader)
                .f(currentMessage)
                .d(Color.BLUE)
                .k(System.currentTimeMillis())
                .j(R.drawable.ic_connection_bad)
                .e(ServiceState.pendingIntent)
                .a();

                // The same id is passed to notify in showNotification, so those updates replace
                // this notification.
                service.startForeground(225732, notification);
    }

    public void start()
    {
        // Must run first: it sets active, without which notifyState returns at once.
        showForeground();
        notifyState(ServiceState.status);
    }
}
