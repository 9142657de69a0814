/*
 * Decodes packets built by AdProtocol with a big-endian ByteBuffer and checks their layout. Each
 * string is a short byte count followed by its UTF-8 bytes. Detail packets open with six
 * single-byte fields and basic packets with one, and the header is a short, a byte and a long.
 */
package cn.jiguang.ads.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class AdProtocolTest {

    static String readString(ByteBuffer buffer) {
        // The length counts UTF-8 bytes, not characters, which the Chinese text in the detail
        // packet puts to the test.
        byte[] bytes = new byte[buffer.getShort()];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Test
    public void detailPacketHasSixFlagBytesThenFourLengthPrefixedStrings() {
        byte[] packet = AdProtocol.getInstance().buildDetailPacket(null, 1, 1, 0, 0, "3|7|", "dev", "$$page$$ $$seq$$2", "{\"广告\":1}");
        ByteBuffer buffer = ByteBuffer.wrap(packet);
        byte[] flags = new byte[6];
        buffer.get(flags);
        assertArrayEquals(new byte[]{1, 1, 1, 1, 0, 0}, flags);
        assertEquals("3|7|", readString(buffer));
        assertEquals("dev", readString(buffer));
        assertEquals("$$page$$ $$seq$$2", readString(buffer));
        assertEquals("{\"广告\":1}", readString(buffer));
        // Nothing follows the fourth string.
        assertEquals(0, buffer.remaining());
    }

    @Test
    public void basicPacketAndAckHeader() {
        ByteBuffer basic = ByteBuffer.wrap(AdProtocol.getInstance().buildBasicPacket(null, 7, "key", "dev", "{}"));
        assertEquals(7, basic.get());
        assertEquals("key", readString(basic));
        assertEquals("dev", readString(basic));
        assertEquals("{}", readString(basic));

        ByteBuffer ack = ByteBuffer.wrap(AdProtocol.getInstance().buildHeader(0, (byte) 105, 0x0102030405060708L));
        assertEquals(0, ack.getShort());
        assertEquals(105, ack.get());
        assertEquals(0x0102030405060708L, ack.getLong());
    }
}
