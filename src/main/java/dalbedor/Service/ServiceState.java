/*
 * Process-wide static state shared by the service, the transport code and the device channels. It
 * holds the service and app status, one DeviceChannel per transport, the two Flutter channels and
 * a settings byte array persisted in SharedPreferences. The static initializer starts with no
 * transport selected and the app deatached. loadSettings must run before setSetting or
 * resetSettings, because both write through prefs, which only loadSettings assigns. Enum ordinals
 * are the numbers exchanged with Flutter, so reordering any enum changes the protocol.
 */
package dalbedor.Service;

import a2.j_2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

public class ServiceState {
    public static class Delimiters{
        public static char exclamation = '!';
        public static char percent = '%';
        public static char closeParen = ')';
        public static char asterisk = '*';
        public static char plus = '+';
        public static char comma = ',';
    }

    public static ConnectionNotifier connectionNotifier;

    //текущий статус сервиса
    public static Status status = Status.notInitialized;
    public static Status dispatchStatus = Status.disable;

    //состояние каналов
    public static DeviceChannel hidChannel;
    public static DeviceChannel cdcChannel;
    public static DeviceChannel sppChannel;

    //текущий и ожидаемый транспорт
    public static Transport activeTransport;
    public static Transport pendingTransport;

    public static AppState appState;

    static {
        hidChannel = new DeviceChannel(Transport.usbHid, Status.notInitialized, Status.notInitialized, Status.notInitialized, 0, 0 ,0, 0);
        cdcChannel = new DeviceChannel(Transport.usbCdc, Status.notInitialized, Status.notInitialized, Status.notInitialized, 0, 0, 0, 0);
        sppChannel = new DeviceChannel(Transport.bluetoothSpp, Status.notInitialized, Status.notInitialized, Status.notInitialized, 0, 0, 0, 0);

        activeTransport = pendingTransport = Transport.none;
        appState = AppState.deatached;
    }

    public static PendingIntent pendingIntent;
//каналы взаимодействия Flutter
    public static j_2 dartChannel;
    public static j_2 androidChannel;

//settings, индексы по SettingIndex
    public static byte[] settings = new byte[10];

    private static String settingsJson;
    private static SharedPreferences prefs;

    /**
     * On a fresh install the stored string is null, so resetSettings writes the defaults; a stored
     * array whose version byte is not 3 is also reset.
     */
    public static void loadSettings(Context context) {
        prefs = context.getSharedPreferences("dalbedorServiceSettings", Context.MODE_PRIVATE);
        settingsJson = prefs.getString("dalbedorServiceSettings", null);
        if (settingsJson != null) {
            settings = Base64.decode(settingsJson, Base64.DEFAULT);
        }

        // Если настроек нет или версия настроек не актуальна
        if (settingsJson == null || settings[SettingIndex.settingsVersion.ordinal()] != 0x03) {
           resetSettings();
        }
    }

    /**
     * Only the version byte and the six known settings are set, and the rest keep their values.
     * Every default is enable (10) except btTechnology, which is spp (1).
     */
    public static  void resetSettings (){
        // Инициализация настроек интерфейсов настройками по умолчанию
        settings[SettingIndex.settingsVersion.ordinal()] = 0x03;

        settings[SettingIndex.connectionUsbHid.ordinal()] = (byte) Status.enable.ordinal();
        settings[SettingIndex.connectionUsbCdc.ordinal()] = (byte) Status.enable.ordinal(); // (byte) USB cdc
        settings[SettingIndex.connectionBluetoothSpp.ordinal()] = (byte)Status.enable.ordinal(); // (byte) bluetooth spp
        settings[SettingIndex.hud.ordinal()] = (byte) Status.enable.ordinal(); // (byte) hud
        settings[SettingIndex.notification.ordinal()] = (byte) Status.enable.ordinal(); // (byte) statusbar
        settings[SettingIndex.btTechnology.ordinal()]  = (byte) BtTechnology.spp.ordinal();

        // Сохранить настройки
        SharedPreferences.Editor editor = prefs.edit();
        settingsJson = Base64.encodeToString(settings, Base64.DEFAULT);
        editor.putString("dalbedorServiceSettings", settingsJson);
        // apply saves in the background, while the in-memory array is already current.
        editor.apply();
    }

    /**
     * Indexes at or past the array length and values of 255 or more are ignored; an accepted value
     * is stored as a byte and saved at once.
     */
    public static void setSetting(int index, int value) {
       if (index < settings.length && value < 255)
       {
           settings[index] = (byte)value;
           SharedPreferences.Editor editor = prefs.edit();
           settingsJson = Base64.encodeToString(settings, Base64.DEFAULT);
           editor.putString("dalbedorServiceSettings", settingsJson);
           editor.apply();
       }
    }

    /**
     * These ordinals go to Flutter as numbers: for example connected is 1, ok 8, error 9, enable
     * 10 and disable 11.
     */
    public enum Status{
        notInitialized,
        connected,
        connecting,
        disconnected,
        disconnecting,
        notFound,
        available,
        notAvailable,
        ok,
        error,
        enable,
        disable,
        changed,
        noPermission,
        notSupported,
    }
    /**
     * Ordinals 0 to 2 are the three transports that commands address by number; none marks that no
     * transport is selected.
     */
    public enum Transport{
        usbHid,
        usbCdc,
        bluetoothSpp,
        reserved1,
        reserved2,
        reserved3,
        none,
    }
    //индексы в массиве настроек
    public enum SettingIndex{
        settingsVersion,
        connectionUsbHid,
        connectionUsbCdc,
        connectionBluetoothSpp,
        hud,
        notification,
        btTechnology,
    }

    //радиомодуль bluetooth
    public enum BtTechnology{
        gatt,
        spp,
    }
    //типы счетчиков которые используются при отправке состояния интерфейса в Flutter
    public enum CounterKind{
        status,
        statusIn,
        statusOut,
        succesIn,
        succesOut,
        errorIn,
        errorOut
    }

    //состояние приложения Flutter
    public enum AppState{
        resume,
        inactive,
        paused,
        deatached,
        notAllowed,
    }

}
