/*
 * Holds one frame from a transport: its type, two flag bits, a checked checksum, size and payload
 * bytes. The String constructor parses wire text: four Base64 characters decode to a three-byte
 * header, and the remainder is turned into bytes according to the type. The other constructor only
 * allocates an empty data buffer of the given size, with checksum -1 and flagged set.
 */
package dalbedor.Service;

import android.util.Base64;

import dalbedor.Service.ServiceState.Delimiters;
import dalbedor.Service.ServiceState.Transport;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import util.Checksum;

public class Packet {

    private final char type;
    private final boolean flagged;
    private final boolean extended;
    private final int checksum;
    private final int size;
    private final Transport source;

    public final ByteBuffer data;

    private final ByteBuffer header;
    private final String payload;

    public Packet(Transport source, char type, int size)
    {
        this.type = type;
        this.size = size;
        this.source = source;
        this.data = ByteBuffer.allocate(size);
        this.header = ByteBuffer.allocate(4);
        this.payload = "";
        this.extended = false;
        this.flagged = true;
        this.checksum = -1;
    }

    /**
     * input needs at least four characters, and they must decode to at least three bytes, or
     * substring or header.get(2) throws.
     */
    public Packet(Transport source, String input) {

        // The first 4 characters are a Base64 header: byte 0 holds the flags and type, bytes 1-2 the checksum
        this.header = ByteBuffer.wrap(Base64.decode(input.substring(0, 4), Base64.DEFAULT));

        this.payload = input.substring(4);

        // The low six bits of byte 0 give the type: a byte of 0xC5 gives type 0x05, and the same
        // byte also sets flagged (bit 7) and extended (bit 6).
        this.type = (char) (header.get(0) & 0b00111111);

        // A percent type carries Base64 data, an exclamation type carries raw UTF-8 text, and any
        // other type gets a fixed byte string.
        if(this.type == Delimiters.percent)
            this.data = ByteBuffer.wrap(Base64.decode(this.payload, Base64.DEFAULT));
        else if(this.type == Delimiters.exclamation)
        {
            byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
            this.data = ByteBuffer.wrap(bytes, 0, bytes.length);
        }
        else
        {
            byte[] bytes = "1 1 1".getBytes(StandardCharsets.UTF_8);
            this.data = ByteBuffer.wrap(bytes, 0, bytes.length);
        }

        // The checksum is read big-endian: header bytes 0x12 and 0x34 give 0x1234, which is 4660,
        // always within 0 to 65535.
        int sum = ((header.get(1) & 0xff) << 8) | (header.get(2) & 0xff);

        // On a mismatch the checksum is stored as -1, so a getChecksum() of -1 means either a
        // failed check or a packet built by the size constructor.
        if(sum != Checksum.calculate(data))
        {
            sum = -1;
        }
        this.checksum = sum;
        this.flagged = ((header.get(0) >> 7) & 1) == 1;
        this.extended = ((header.get(0) >> 6) & 1) == 1;
        // The size comes from the decoded data, not from the header.
        this.size = data.capacity();
        this.source = source;
    }

    public int getChecksum()
    {
        return checksum;
    }

    public byte[] getData()
    {
        // Returns the whole backing array, which the buffer shares, so changes by the caller show
        // in data.
        return this.data.array();
    }

    public Transport getSource()
    {
        return source;
    }

    public int getSize() {
        return size;
    }

    public boolean isFlagged()
    {
        return flagged;
    }

    public boolean isExtended()
    {
        return extended;
    }
}
