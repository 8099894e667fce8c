/*
 * Runs as a started background service that connects the Flutter UI to the transport layer.
 * onCreate loads the persisted settings and builds the TransportManager. It then registers one
 * receiver that turns the app's own broadcasts and Bluetooth and USB system events into send,
 * connect and disconnect calls. onStartCommand starts or reuses the Flutter engine, creates the
 * two named channels kept in ServiceState and resets every transport to its starting state. Calls
 * arriving from Dart go to b, which dispatches by name and replies with a Status ordinal or a
 * space-separated string from parseCommand or one of the describe methods. All shared state lives
 * in ServiceState's static fields.
 */
package dalbedor.Service;

import a2.i_2;
import a2.j_2;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import java.util.Objects;

/**
 * Implements the handler interface of j_2 so that startFlutterEngine can hand this instance to
 * dartChannel, which makes b the entry point for calls from Dart.
 */
public class DalbedorService extends Service implements j_2.c_2{

    /**
     * Assigned only in startFlutterEngine, either to the engine cached under the fixed id or to
     * one this service creates; onDestroy calls f on it.
     */
    private io.flutter.embedding.engine.a_2 flutterEngine;
    /**
     * Built in onCreate before the receiver is registered, so no broadcast branch ever sees it
     * null.
     */
    public TransportManager channel;
    private BroadcastReceiver commandReceiver;
    private final Intent commandIntent = new Intent("ru.dalbedor.service.command__send_to_interface");

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means nothing can bind; the service is only started with startService and
        // talks to Flutter over the channels.
        return null;
    }

    @Override
    public void onCreate() {
        // Settings load first because setSetting, reached later through applySetting, writes
        // through the preferences handle that only loadSettings assigns.
        super.onCreate();

        // загрузка настроек
        ServiceState.loadSettings(this);

        //инициализация каналов
        channel = new TransportManager(this, this);

        //настройка BroadcastReceiver
        //регистрация фильтров
        IntentFilter intentFilter = new IntentFilter("ru.dalbedor.service.command_send");
        // One filter covers both the app's own command actions and the system Bluetooth and USB
        // events, so a single receiver handles all of them.
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        intentFilter.addAction("ru.dalbedor.service.stm_check");
        intentFilter.addAction("ru.dalbedor.service.command_send_bytes");
        intentFilter.addAction("ru.dalbedor.service.flutter_app_state");

        // Runs on the main thread for each matching broadcast; every branch maps one action to a
        // TransportManager call, and the Status those calls return is dropped here.
        commandReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // Putting the literal first in Objects.equals means a broadcast with a null action
                // simply matches no branch.
                if (Objects.equals("ru.dalbedor.service.command_send", action)) {
                    //отправка команды интерфейса в транспортном слое
                    channel.sendCommand(intent.getStringExtra("data"));
                }
                else if (Objects.equals("ru.dalbedor.service.command_send_bytes", action)) {
                    //отправка данных интерфейса в транспортном слое
                    channel.sendBytes(intent.getByteArrayExtra("data"));
                }
                else if (Objects.equals("ru.dalbedor.service.flutter_app_state", action)) {
                    // A repeated "app start" changes nothing, because it moves deatached to resume
                    // only; "app close" shows its toast only on the first switch to deatached.
                    String state = intent.getStringExtra("state");
                    //app start - приложение стартовало и можно переключиться на него, возможно случайное повторное событие
                    if (state.equals("app start")) {
                        if (ServiceState.appState == ServiceState.AppState.deatached){
                            ServiceState.appState = ServiceState.AppState.resume;
                        }
                    }
                    //app close приложение закрыто
                    if (state.equals("app close")) {
                        if (ServiceState.appState != ServiceState.AppState.deatached){
                            ServiceState.appState = ServiceState.AppState.deatached;
                        Toast.makeText(getApplicationContext(), "Прииложение закрыто", Toast.LENGTH_SHORT).show();}
                    }
                }
                else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // A missing extra defaults to ERROR, which never equals STATE_OFF, so only the
                    // adapter being switched off drops the SPP transport.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (state == BluetoothAdapter.STATE_OFF) {
                        channel.disconnect(ServiceState.Transport.bluetoothSpp, ServiceState.Status.enable);
                    }
                }
                else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    // On newer Android getName needs the Bluetooth connect permission and throws
                    // SecurityException without it; the catch makes a missing permission just skip
                    // the event.
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    try {
                        if ("Dalbedor HiRes Audio".equals(device.getName())) {
                            // Only the one device with the expected name triggers a connect, and
                            // only while SPP is not already connected, so duplicate ACL events do
                            // not start a second connection.
                            if (ServiceState.sppChannel.getStatus() != ServiceState.Status.connected) {
                                channel.connect(ServiceState.Transport.bluetoothSpp, ServiceState.Status.enable, ServiceState.Status.disable);
                            }
                        }

                    } catch (SecurityException e) {
                        // игнорируется
                    }
                }
                else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    // A finished disconnect and a requested disconnect of the named device both
                    // drop SPP with the same arguments.
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    try {
                        if ("Dalbedor HiRes Audio".equals(device.getName())) {
                            channel.disconnect(ServiceState.Transport.bluetoothSpp, ServiceState.Status.enable);
                        }
                    } catch (SecurityException e) {
                        // игнорируется
                    }
                }
                else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    try {
                        if ("Dalbedor HiRes Audio".equals(device.getName())) {
                            channel.disconnect(ServiceState.Transport.bluetoothSpp, ServiceState.Status.enable);
                        }
                    } catch (SecurityException e) {
                            // игнорируется
                    }
                }
                else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    // Only a device with this vendor id and one of the three product ids tears the
                    // USB side down; for it both HID and CDC are disconnected, each with its own
                    // second argument.
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // Проверяем, отвечает ли устройство критериям
                    if (device != null && device.getVendorId() == 0xF055 && (device.getProductId() == 0x006 || device.getProductId() == 0x007 || device.getProductId() == 0x008) )
                    {
                        channel.disconnect(ServiceState.Transport.usbHid, ServiceState.Status.disable);
                        channel.disconnect(ServiceState.Transport.usbCdc, ServiceState.Status.enable);
                    }
                }
            }

        };

        //регистрация броадкаст рецейвера
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 a runtime receiver must declare whether it is exported;
            // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
            registerReceiver(commandReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // before Android 13 only holders of the app's signature permission may send to it
            registerReceiver(commandReceiver, intentFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on every startService call, not just the first, so the engine lookup, the channel
        // creation and the transport reset repeat each time.
        super.onStartCommand(intent, flags, startId);

        //запуск движка Flutter
        startFlutterEngine();

        // getParcelableExtra returns null when the extra is absent; the value is kept in
        // ServiceState for use outside this class.
        ServiceState.pendingIntent = intent.getParcelableExtra("pendingIntent");

        //сброс до начального состояния
        channel.connect(ServiceState.Transport.bluetoothSpp, ServiceState.Status.disable, ServiceState.Status.disable);
        channel.connect(ServiceState.Transport.usbCdc, ServiceState.Status.disable, ServiceState.Status.disable);
        // HID gets changed as its second argument where SPP and CDC get disable;
        // TransportManager.connect decides what each pair of statuses does.
        channel.connect(ServiceState.Transport.usbHid, ServiceState.Status.changed, ServiceState.Status.disable);

        // START_REDELIVER_INTENT makes the system restart the service after it is killed and
        // deliver the last intent again, so the pendingIntent extra comes back.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {

        // Shutdown runs in a fixed order: disconnect all three transports, mark the app
        // notAllowed, call f on the engine, then unregister the receiver so no broadcast reaches
        // the destroyed service.
        Toast.makeText(this, "Сервис остановлен", Toast.LENGTH_SHORT).show();
        channel.disconnect(ServiceState.Transport.bluetoothSpp, ServiceState.Status.disable);
        channel.disconnect(ServiceState.Transport.usbCdc, ServiceState.Status.disable);
        channel.disconnect(ServiceState.Transport.usbHid, ServiceState.Status.enable);
        ServiceState.appState = ServiceState.AppState.notAllowed;
        flutterEngine.f();
        if (commandReceiver != null) {
            unregisterReceiver(commandReceiver);
        }
    }

    /**
     * Splits a space-separated command and dispatches on its first word. For example,
     * "set_connection 2 1" reaches setConnection with transport 2, bluetoothSpp, and status 1,
     * connected. Any exception, such as a missing word, a non-number or an index past an enum, is
     * caught and reported as error, so the caller always gets a Status.
     */
    public ServiceState.Status parseCommand(String command)
    {

        String[] commandArray = command.split(" ");

        ServiceState.Status responseStatus;
        try {
            switch (commandArray[0]) {
                case "set_connection":
                    responseStatus = setConnection(commandArray);
                    break;

                case "app_state":
                    responseStatus = setAppState(commandArray);
                    break;

                case "set_interface":
                    // "set_interface 1" selects usbCdc; switchTransport is called only after
                    // activeTransport has been updated.
                    ServiceState.activeTransport = ServiceState.Transport.values()[Integer.parseInt(commandArray[1])];
                    channel.switchTransport();
                    responseStatus = ServiceState.Status.ok;
                    break;

                case "set_settings":
                    responseStatus = applySetting(commandArray);
                    break;

                default:
                    // Unknown first words are rejected without any change to state.
                    responseStatus = ServiceState.Status.error;
            }

        } catch (Exception e) {
            responseStatus = ServiceState.Status.error;
        }


        return responseStatus;
    }

    /**
     * Maps Flutter's lifecycle word to AppState. An unknown word leaves appState as it is but
     * still returns ok. A missing word throws, and parseCommand reports it as error.
     */
    ServiceState.Status setAppState (String[] commandArray){

        switch (commandArray[1]) {
            case "resumed":
                ServiceState.appState = ServiceState.AppState.resume;
                Toast.makeText(this, "Приложение открыто", Toast.LENGTH_SHORT).show();
                break;

            case "inactive":
                ServiceState.appState = ServiceState.AppState.inactive;
                Toast.makeText(this, "Приложение приостановлено", Toast.LENGTH_SHORT).show();
                break;

            case "paused":
                ServiceState.appState = ServiceState.AppState.paused;
                break;
        }

    return ServiceState.Status.ok;}

    String describeTransport(String target) {
        // The argument is a Transport ordinal: 0 for HID, 1 for CDC, 2 for SPP.
        ServiceState.Transport transport = ServiceState.Transport.values()[Integer.parseInt(target)];
        DeviceChannel deviceChannel = null;
        if(transport == ServiceState.Transport.usbHid){
            deviceChannel = ServiceState.hidChannel;
        }
        else if(transport == ServiceState.Transport.usbCdc){
            deviceChannel = ServiceState.cdcChannel;
        }
        else if(transport == ServiceState.Transport.bluetoothSpp){
            deviceChannel = ServiceState.sppChannel;
        }

        // Reply for get_connection: the status ordinal three times, then the in, out, error-in and
        // error-out counters. For example, a connected channel with 5 in and 3 out gives "1 1 1 5
        // 3 0 0".
        return  deviceChannel.getStatus().ordinal() + " " +
                deviceChannel.getStatus().ordinal() + " " +
                deviceChannel.getStatus().ordinal() + " " +
                deviceChannel.getCounter(ServiceState.CounterKind.succesIn) + " " +
                deviceChannel.getCounter(ServiceState.CounterKind.succesOut) + " " +
                deviceChannel.getCounter(ServiceState.CounterKind.errorIn) + " " +
                deviceChannel.getCounter(ServiceState.CounterKind.errorOut) ;

     }

    String describeConnections() {
        // Reply for get_settings: five stored setting bytes in the fixed order HID, CDC, SPP, hud,
        // notification; with the defaults each is enable's ordinal 10, giving "10 10 10 10 10".
        return ServiceState.settings[ServiceState.SettingIndex.connectionUsbHid.ordinal()] + " " +
                ServiceState.settings[ServiceState.SettingIndex.connectionUsbCdc.ordinal()] + " " +
                ServiceState.settings[ServiceState.SettingIndex.connectionBluetoothSpp.ordinal()] + " " +
                ServiceState.settings[ServiceState.SettingIndex.hud.ordinal()] + " " +
                ServiceState.settings[ServiceState.SettingIndex.notification.ordinal()];
    }

    /**
     * Only connected (1) and disconnected (3) are accepted as targets; any other valid ordinal
     * returns error without touching the transport. For example, "set_connection 0 3" disconnects
     * usbHid.
     */
    ServiceState.Status setConnection(String[] commandArray) {
        ServiceState.Transport transport = ServiceState.Transport.values()[Integer.parseInt(commandArray[1])];
        ServiceState.Status targetStatus = ServiceState.Status.values()[Integer.parseInt(commandArray[2])];
        if (targetStatus == ServiceState.Status.connected) {
          return channel.connect(transport, ServiceState.Status.enable, ServiceState.Status.enable);
        } else if (targetStatus == ServiceState.Status.disconnected) {
          return channel.disconnect(transport, ServiceState.Status.enable);
        } else {
            return ServiceState.Status.error;
        }
    }

    ServiceState.Status applySetting(String[] commandArray) {

        ServiceState.Status result = ServiceState.Status.ok;

        int index = Integer.parseInt(commandArray[1]);
        int value  = Integer.parseInt(commandArray[2]);

        // The value is saved before any side effect runs. For example, "set_settings 5 10" stores
        // enable for notification and then starts the listener, while disabling notification only
        // stores the byte.
        ServiceState.setSetting(index, value);

        // запуск уведомлений или отображения на hud
        if (index == ServiceState.SettingIndex.notification.ordinal()) {
            if(value == ServiceState.Status.enable.ordinal() ){
                channel.notificationListener.start();
            }
        }
        else if (index == ServiceState.SettingIndex.hud.ordinal()) {
            // For hud the value is read as a Status ordinal; enabling returns whatever hud.enable
            // reports, and any other value returns disable.
            if(ServiceState.Status.values()[value] == ServiceState.Status.enable ){
                result = channel.display.hud.enable();
            }
            else {
                result = ServiceState.Status.disable;
            }
        }
        return result;
    }

    public void startFlutterEngine() {
        try {
            //--------инициализация Flutter Engine для сервиса----------------------------
           // the app's cached engine, else one of the service's own
           flutterEngine =  io.flutter.embedding.engine.b_2.b().a("dalbedor_engine_id");
           if (flutterEngine == null) flutterEngine = new io.flutter.embedding.engine.a_2(this);

            //----------- создание MethodChannel в Service------------
            ServiceState.dartChannel = new j_2(flutterEngine.i().j(), "com.dalbedor.exchange.dart.android");
            // This service, whose b handles incoming calls, is passed only to dartChannel;
            // androidChannel is the one DeviceChannel.sendStatus uses for outgoing status.
            ServiceState.dartChannel.e(this);

            //создание MethodChannel для использования в main
            ServiceState.androidChannel = new j_2(flutterEngine.i().j(), "com.dalbedor.exchange.android.dart");

            // appState becomes resume only after both channels exist; any exception leaves it
            // deatached, which keeps DeviceChannel.sendStatus from sending.
            ServiceState.appState = ServiceState.AppState.resume;

        } catch (Exception e) {
            ServiceState.appState = ServiceState.AppState.deatached;

        }
    }

    @Override
    public void b(i_2 call, j_2.d_2 result) {
        // Replies are Status ordinals except for get_conn_status, which sends the ordinal as a
        // string, and get_settings and get_connection, which send space-separated strings;
        // hud_test_msg and unknown names answer through result.a.
        switch (call.a){
            case "str":
                // str and byte pass the data argument to TransportManager and reply with the
                // ordinal of the Status it returns.
                result.c(channel.sendCommand(call.a("data")).ordinal());
                break;
            case "byte":
                result.c(channel.sendBytes(call.a("data")).ordinal());
                break;
            case "check":
                // check always answers 6, Status.available, without touching any transport.
                result.c(ServiceState.Status.available.ordinal());
                break;
            case "service":
                result.c(parseCommand(call.a("data")).ordinal());
                break;
            case "get_conn_status":
                // Reports the service-wide ServiceState.status, not the status of any one channel.
                result.c(String.valueOf(ServiceState.status.ordinal()));
                break;
            case "hud_test_msg":
                //тестовое уведомление на hud
                channel.display.hud.sendTestMessage(call.a("data"));
                result.a();
                break;
            case "get_settings":
                result.c(describeConnections());
                break;
            case "get_connection":
                result.c(describeTransport(call.a("data")));
                break;
            default:
                result.a();
                break;
        }
    }

}
