/*
 * Adds a ByteBuffer's bytes into a 16-bit checksum without moving its position.
 */
package util;

import java.nio.ByteBuffer;

public class Checksum {
    /** The 16-bit sum of the buffer's unsigned bytes up to its limit; the position stays as it is. */
    public static int calculate(ByteBuffer data) {
        int sum = 0;
        // Absolute get from index 0 to the limit counts bytes before the position too and leaves
        // the position untouched; SppTest sets position 5 and still sums all 300 bytes.
        for (int i = 0; i < data.limit(); i++) {
            // & 0xff counts a 0xff byte as 255, not -1; 300 such bytes sum to 76500, which the
            // final mask cuts to 10964.
            sum += data.get(i) & 0xff;
        }
        return sum & 0xffff;
    }
}
