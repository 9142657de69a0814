package cn.jiguang.ads.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

public class CryptoUtilTest {

    @Test
    public void reportBodyRoundTripsWithTheReporterKey() throws Exception {
        // as UnionReporter.postReport builds an upload: gzip, then AES/CBC with key = iv = "AES_KEY_16_BYTES"
        byte[] json = "{\"content\":[{\"result\":1210}]}".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = CryptoUtil.aesEncrypt(CryptoUtil.gzip(json), "AES_KEY_16_BYTES", "AES_KEY_16_BYTES");
        byte[] decrypted = CryptoUtil.aesCipher(encrypted, "AES_KEY_16_BYTES", "AES_KEY_16_BYTES", false);
        assertArrayEquals(json, IoUtils.readStream(new GZIPInputStream(new ByteArrayInputStream(decrypted))));
    }

    @Test
    public void emptyKeysGiveEmptyConfigBodies() {
        // the hidden config keys are empty, so the config requests go out empty and their answers can't be read
        assertEquals("", CryptoUtil.aesEncryptString("{}", RemoteConfigKeys.key1));
        assertEquals("", CryptoUtil.aesDecryptString("AAAA", RemoteConfigKeys.key1));
    }
}
