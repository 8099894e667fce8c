// Stand-in for the USB serial library's CDC ACM driver (shrunk name a_2): one port on the device's CDC interfaces.
package l1;

import android.hardware.usb.UsbDevice;

import java.util.List;

public class a_2 implements c_2 {
    private final UsbDevice device;
    private final d_2 port;

    public a_2(UsbDevice device) {
        this.device = device;
        this.port = new d_2(device);
    }

    @Override
    public UsbDevice b() {
        return device;
    }

    @Override
    public List<d_2> a() {
        return List.of(port);
    }
}
