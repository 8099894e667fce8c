// Stand-in for the USB serial library's prober (shrunk name e_2): a driver for each attached device in its table.
package l1;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class e_2 {
    private final b_2 table;

    public e_2(b_2 table) {
        this.table = table;
    }

    public List<c_2> a(UsbManager usbManager) throws ReflectiveOperationException {
        List<c_2> found = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            Class<? extends c_2> driverClass = table.drivers.get(List.of(device.getVendorId(), device.getProductId()));
            if (driverClass != null) {
                // Reflection errors reach the caller checked; the library's prober wraps them in
                // RuntimeException.
                found.add(driverClass.getConstructor(UsbDevice.class).newInstance(device));
            }
        }
        return found;
    }
}
