package com.baidu.appx.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.baidu.appx.BDBannerAd;
import com.baidu.appx.BDInterstitialAd;
import com.baidu.appx.HostTestBase;
import com.baidu.appx.codec.ByteConverter;
import com.baidu.appx.codec.Md5;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import stubserver.StubAdServer;

public class ProtocolTest extends HostTestBase {
    private static final String SESSION = "0123456789abcdef0123456789abcdef";

    /** An answer as the server sends it: 32-byte head with the MD5 slice of the body. */
    private static byte[] answer(int type, byte[] body, int slice) {
        byte[] data = new byte[32 + body.length];
        data[0] = (byte) type;
        data[7] = (byte) slice;
        System.arraycopy(Md5.hexDigest(body).substring(slice, slice + 4).getBytes(StandardCharsets.UTF_8), 0, data, 8, 4);
        System.arraycopy(body, 0, data, 32, body.length);
        return data;
    }

    @Test
    public void requestHeadCarriesSessionVersionTypeActKeyAndBodyMd5() throws Exception {
        ProtocolParams.setAppKey("key-1");
        ProtocolParams.setSession(SESSION, "8bytekey");
        byte[] body = "{\"a\":1}".getBytes(StandardCharsets.UTF_8);
        byte[] data = new RequestBuilder(SessionManager.ACT_AD_LIST, Encrypters.getEncrypter(0),
                new JSONObject("{\"a\":1}")).build();

        assertEquals(74 + body.length, data.length);
        assertEquals(SESSION, new String(data, 0, 32, StandardCharsets.UTF_8));
        assertEquals(ProtocolParams.protocolVersion, data[32] | (data[33] << 8));
        assertEquals(0, data[34]);
        assertEquals(SessionManager.ACT_AD_LIST, data[35] | (data[36] << 8));
        int slice = data[37];
        assertEquals(Md5.hexDigest(body).substring(slice, slice + 4), new String(data, 38, 4, StandardCharsets.UTF_8));
        assertEquals("key-1", new String(data, 42, 5, StandardCharsets.UTF_8));
        assertEquals(0, data[47]);
        assertArrayEquals(body, Arrays.copyOfRange(data, 74, data.length));
    }

    @Test
    public void eachEncryptionTypeIsReadBackByItsDecrypter() throws Exception {
        ProtocolParams.setSession(SESSION, "8bytekey");
        byte[] plain = "{\"ResultCode\":\"0\",\"x\":\"\u4e2d\"}".getBytes(StandardCharsets.UTF_8);
        for (int type = 0; type <= 3; type++) {
            byte[] encoded = Encrypters.getEncrypter(type).encrypt(plain);
            assertEquals(type, Encrypters.getEncrypter(type).getType());
            assertTrue(type == 0 || !Arrays.equals(plain, encoded));
            ResponseParser parser = new ResponseParser();
            assertTrue("type " + type, parser.parse(answer(type, encoded, 5)));
            assertEquals("\u4e2d", parser.getBody().getString("x"));
        }
        // A DES answer cannot be read without the session key.
        byte[] des = Encrypters.getEncrypter(2).encrypt(plain);
        ProtocolParams.resetSession();
        ResponseParser parser = new ResponseParser();
        assertFalse(parser.parse(answer(2, des, 0)));
        assertEquals(ErrorDescriptions.describeError(6), parser.getError().description);
        assertEquals(null, Encrypters.getEncrypter(3).encrypt(plain));
    }

    @Test
    public void parserRefusesBadAnswers() throws Exception {
        byte[] ok = "{\"ResultCode\":\"0\"}".getBytes(StandardCharsets.UTF_8);
        ResponseParser parser = new ResponseParser();
        assertFalse(parser.parse(new byte[31]));
        assertEquals(ErrorDescriptions.describeError(1), parser.getError().description);

        byte[] head = new byte[32];
        System.arraycopy(ByteConverter.toBytes(2), 0, head, 3, 4);
        parser = new ResponseParser();
        assertFalse(parser.parse(head));
        assertEquals(2, parser.getError().code);

        byte[] badMd5 = answer(0, ok, 3);
        badMd5[8] = (byte) (badMd5[8] == 'x' ? 'y' : 'x');
        parser = new ResponseParser();
        assertFalse(parser.parse(badMd5));
        assertEquals(ErrorDescriptions.describeError(10), parser.getError().description);

        parser = new ResponseParser();
        assertFalse(parser.parse(answer(9, ok, 3)));
        assertEquals(ErrorDescriptions.describeError(12), parser.getError().description);

        parser = new ResponseParser();
        assertFalse(parser.parse(answer(0, "{}".getBytes(StandardCharsets.UTF_8), 3)));
        assertEquals(ErrorDescriptions.absentKeyMessage("ResultCode"), parser.getError().description);

        parser = new ResponseParser();
        assertFalse(parser.parse(answer(0, "{\"ResultCode\":\"7\",\"Result\":\"no ads\"}".getBytes(StandardCharsets.UTF_8), 3)));
        assertEquals(7, parser.getError().code);
        assertEquals("no ads", parser.getError().description);
    }

    @Test
    public void anUnknownSessionIsResetAndTheLoadRetried() throws Exception {
        BDBannerAd banner = new BDBannerAd(host, API_KEY, "banner-image");
        banner.setAdListener(listener);
        waitFor("a session from start-up", () -> ProtocolParams.getSession() != null);
        byte[] known = ProtocolParams.getSession();
        server.forgetSessions();
        host.setContentView(banner);

        waitFor("the retried load", () -> calls.contains("loaded"));
        assertEquals(List.of("failed", "loaded"), calls.subList(0, 2));
        assertNotNull(ProtocolParams.getSession());
        assertFalse(Arrays.equals(known, ProtocolParams.getSession()));
    }

    @Test
    public void anUnreachableServerIsALoadFailure() throws Exception {
        StubAdServer gone = StubAdServer.start();
        gone.stop();
        BDInterstitialAd ad = new BDInterstitialAd(host, API_KEY, "interstitial");
        ProtocolParams.serverUrl = gone.url();
        ad.setAdListener(listener);
        ad.loadAd();

        // Interstitial loads retry at once, three times.
        waitFor("the failures", () -> calls.size() == 4);
        assertEquals(List.of("failed", "failed", "failed", "failed"), calls);
        assertFalse(ad.isLoaded());
    }
}
