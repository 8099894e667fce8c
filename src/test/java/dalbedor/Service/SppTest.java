/*
 * Covers the Bluetooth SPP transport end to end: connecting when the bonded device's ACL link
 * comes up, dropping on ACL disconnect or adapter off, sending str after set_interface 2, and
 * sorting incoming lines into packets for Dart or errorIn counts. It also checks
 * Checksum.calculate directly.
 */
package dalbedor.Service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;

import device.StandInDevice;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import util.Checksum;

public class SppTest extends ServiceRun {

    /** A packet line: Base64 header of type and checksum, then the payload. */
    private static String line(char type, int checksum, String payload) {
        // Three header bytes encode to exactly four Base64 characters with no padding, so the
        // payload starts at character 4; checksum 209 gives header bytes '!', 0, 209.
        return Base64.getEncoder().encodeToString(new byte[]{(byte) type, (byte) (checksum >> 8), (byte) checksum}) + payload;
    }

    private BluetoothAdapter adapter() {
        return app.getSystemService(BluetoothManager.class).getAdapter();
    }

    private void acl(String action, BluetoothDevice bluetooth) {
        broadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, bluetooth));
    }

    @Test
    public void aclConnectedOfTheDeviceConnectsSpp() {
        device = StandInDevice.attach(true);
        // No bonded devices at start, so connect ends notFound.
        shadowOf(adapter()).setBondedDevices(Set.of());
        start();
        assertEquals(ServiceState.Status.notFound, ServiceState.sppChannel.getStatus());

        // Adding the bond alone reconnects nothing; only an ACL_CONNECTED broadcast for the device
        // itself retries.
        shadowOf(adapter()).setBondedDevices(Set.of(device.bluetooth));
        BluetoothDevice other = adapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(other).setName("Headphones");
        // ACL events for a device with another name, or with no name set, leave SPP at notFound.
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, other);
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, adapter().getRemoteDevice("00:11:22:33:44:77"));
        assertEquals(ServiceState.Status.notFound, ServiceState.sppChannel.getStatus());

        acl(BluetoothDevice.ACTION_ACL_CONNECTED, device.bluetooth);
        assertEquals(ServiceState.Status.connected, ServiceState.sppChannel.getStatus());
    }

    @Test
    public void linesWithRightChecksumReachDartAndOthersCountErrorIn() throws Exception {
        device = StandInDevice.attach(true);
        start();

        // 'h' + 'i' is 104 + 105 = 209, so this header's 210 is one too high; the later lines are
        // a bare "@", "hi" with the right 209, and "AQL6", the Base64 of bytes 1, 2, 250 whose sum
        // is 253.
        device.sendSppLine(line('!', 'h' + 'i' + 1, "hi"));
        device.sendSppLine("@");
        device.sendSppLine(line('!', 'h' + 'i', "hi"));
        device.sendSppLine(line('%', 1 + 2 + 250, "AQL6"));
        // The reader thread delivers asynchronously, so await polls until exactly two data calls
        // have arrived.
        List<byte[]> data = await(() -> {
            List<byte[]> found = toDart.stream().filter(c -> c[0].equals("data")).map(c -> (byte[]) c[1]).toList();
            return found.size() == 2 ? found : null;
        });

        assertArrayEquals(new byte[]{'h', 'i'}, data.get(0));
        assertArrayEquals(new byte[]{1, 2, (byte) 250}, data.get(1));
        // The rx_data broadcast for SPP carries its bytes under the key bt.
        assertArrayEquals(data.get(1), lastRxData("bt"));
        assertEquals(2, ServiceState.sppChannel.getCounter(ServiceState.CounterKind.errorIn));
    }

    @Test
    public void strGoesOverSppAfterSetInterface2() throws Exception {
        device = StandInDevice.attach(true);
        start();

        // Interface 2 makes bluetoothSpp the active transport, so str writes its bytes to the SPP
        // socket.
        service("set_interface 2");
        assertEquals(ServiceState.Status.ok.ordinal(), dart("str", "mute"));
        assertArrayEquals("mute".getBytes(), device.readSpp(4));
        assertEquals(1, ServiceState.sppChannel.getCounter(ServiceState.CounterKind.succesOut));
    }

    @Test
    public void aclDisconnectedDisconnectsSpp() {
        device = StandInDevice.attach(true);
        start();

        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, device.bluetooth);
        assertEquals(ServiceState.Status.disconnected, ServiceState.sppChannel.getStatus());
    }

    @Test
    public void adapterOffDisconnectsSppAndLeavesItNotAvailable() {
        device = StandInDevice.attach(true);
        start();

        shadowOf(adapter()).setEnabled(false);
        // Disabling the shadow adapter before the broadcast makes the later connect see an adapter
        // that is off.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertEquals(ServiceState.Status.disconnected, ServiceState.sppChannel.getStatus());
        // set_connection 2 1 reaches BluetoothSppConnection.connect, which answers notAvailable
        // for a disabled adapter.
        assertEquals(ServiceState.Status.notAvailable.ordinal(), service("set_connection 2 1"));
    }

    @Test
    public void checksumIsSixteenBitSumOfUnsignedBytesAndKeepsPosition() {
        byte[] bytes = new byte[300];
        Arrays.fill(bytes, (byte) 0xff);
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.position(5);

        // 300 bytes of 0xff sum to 76500; masked to 16 bits that is 10964, and position 5 shows
        // the sum ignores the position.
        assertEquals((300 * 255) & 0xffff, Checksum.calculate(buffer));
        assertEquals(5, buffer.position());
    }
}
