// Stand-in for the USB serial library's probe table (shrunk name b_2): driver classes by vendor and product.
package l1;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class b_2 {
    final Map<List<Integer>, Class<? extends c_2>> drivers = new HashMap<>();

    public b_2 a(int vendorId, int productId, Class<? extends c_2> driverClass) {
        drivers.put(List.of(vendorId, productId), driverClass);
        return this;
    }
}
