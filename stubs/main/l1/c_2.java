// Stand-in for the USB serial library's driver (shrunk name c_2): b() its device, a() its ports.
package l1;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface c_2 {
    UsbDevice b();

    List<d_2> a();
}
