/*
 * Exercises the SDK's file cache, its two cipher helpers and an encrypted ad request, each test on
 * its own under Robolectric's application. The cache test writes and reads through CacheFiles,
 * then damages the file behind a key to show that a bad file reads back as null. The cipher tests
 * round-trip data and check the failure cases of the byte form. Only the last test starts a
 * PlatformServer; it decrypts what the server received with AdServer.decrypt and compares the JSON
 * fields with the request that was built.
 */
package com.wellatra.mjsdk;

import static com.wellatra.mjsdk.PlatformServer.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Environment;

import com.wellatra.mjsdk.request.ApiUrls;
import com.wellatra.mjsdk.request.CacheFiles;
import com.wellatra.mjsdk.request.ImageCacheKey;
import com.wellatra.mjsdk.request.StorageFiles;
import com.wellatra.mjsdk.request.dispatch.RequestManager;
import com.wellatra.mjsdk.request.requestBean.RequestBean;
import com.wellatra.mjsdk.utils.AesHexUtil;
import com.wellatra.mjsdk.utils.EncryptionUtil;
import com.wellatra.mjsdk.view.EAdsType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.atomic.AtomicReference;

import adserver.AdServer;

/** libmjsdk_core under the SDK's caches and ad requests. */
@RunWith(RobolectricTestRunner.class)
public class NativeCoreTest {

    @Test
    public void cacheGivesTheTextBackAndADamagedFileReadsAsNull() throws Exception {
        // The cache lives under StorageFiles.BASE_DIR on external storage, so storage is marked
        // mounted and the parent directory is created before any write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(StorageFiles.BASE_DIR).getParentFile().mkdirs();
        // Non-ASCII characters and a newline check that the text comes back exactly, not just
        // plain ASCII.
        String text = "{\"goods\": [\"一\", \"二\"],\n\"line\": 2}";
        CacheFiles.writeCache("goods", text);
        assertEquals(text, CacheFiles.readCache("goods"));
        assertEquals(text, CacheFiles.readFresh("goods"));

        // The cache file's name is the key passed through ImageCacheKey.encode; overwriting it
        // with plain text must make the read return null rather than throw.
        try (FileWriter damaged = new FileWriter(StorageFiles.BASE_DIR + ImageCacheKey.encode("goods"))) {
            damaged.write("not a cache file");
        }
        assertNull(CacheFiles.readCache("goods"));
    }

    @Test
    public void byteFormIsTwentyBytesLongerAndKeepsItsType() throws Exception {
        byte[] data = {1, 2, 3, 4, 5};
        byte[] sealed = EncryptionUtil.rtbEncryptData(data, true);
        // Here 5 data bytes become a 25-byte sealed block.
        assertEquals(data.length + 20, sealed.length);
        assertArrayEquals(data, EncryptionUtil.rtbDecryptData(sealed, true));
        try {
            // The boolean given when sealing is kept in the block, so opening it with the other
            // value throws IllegalArgumentException.
            EncryptionUtil.rtbDecryptData(sealed, false);
            fail("a block of type 0 opened as type 1");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Ten zero bytes, fewer than the 20 that sealing added above, are refused with
            // IllegalArgumentException.
            EncryptionUtil.rtbDecryptData(new byte[10], true);
            fail("a short block opened");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void aesHexOpensWhatItSealedWithTheSameSeed() throws Exception {
        // The same seed string seals and opens, and non-ASCII text survives the round trip.
        String sealed = AesHexUtil.encryptAesHex("seed-1", "优惠券 MJ2026");
        assertEquals("优惠券 MJ2026", AesHexUtil.decryptAesHex("seed-1", sealed));
    }

    @Test
    public void adRequestGoesOutEncryptedWithTheRequestKey() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // This test opens its own server; closing it at the end of the try clears the proxy
        // properties again.
        try (PlatformServer server = new PlatformServer()) {
            PlatformServer.setUpPhone(app);
            // An answer with code 0 and no ads still counts as a success, so the callback gets a
            // parsed Sdk.Response and not an exception.
            server.answers.put("r.adsdk.example/sdk", "{\"code\": 0, \"imp_ads\": []}");
            RequestBean request = new RequestBean.DataBuilder(app).addImpression("banner_1", 2).build();
            AtomicReference<Object> result = new AtomicReference<>();
            RequestManager.getInstance().request(app, ApiUrls.SDK_URL, request, EAdsType.BANNER.getValue(),
                    PlatformServer.resultInto(result));
            await(() -> result.get() != null);
            assertTrue(result.get() instanceof Sdk.Response);

            // The body is encrypted when sent; after decryption its impression location code, ad
            // count and event id must match what the builder was given.
            JSONObject sent = new JSONObject(AdServer.decrypt(server.last("r.adsdk.example/sdk").body));
            assertEquals("banner_1", sent.getJSONObject("impression").getString("adloc_code"));
            assertEquals(2, sent.getJSONObject("impression").getInt("ad_count"));
            assertEquals(request.getRequest().getEventId(), sent.getString("event_id"));
        }
    }
}
