/*
 * Checks that initMJSDK installs the core resource plugin into the files directory, replacing an
 * unfinished apk left there, and that LoadPluginUtil then resolves names against that plugin.
 */
package com.wellatra.mjsdk;

import static com.wellatra.mjsdk.PlatformServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.wellatra.mjsdk.coreplugin.R;
import com.wellatra.mjsdk.plugin.LoadPluginUtil;
import com.wellatra.mjsdk.request.MJManager;
import com.wellatra.mjsdk.utils.SpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The core resource plugin installed at start-up. */
@RunWith(RobolectricTestRunner.class)
public class PluginInstallTest {

    @Test
    public void initInstallsThePluginFromTheAssets() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        try (PlatformServer server = new PlatformServer()) {
            PlatformServer.setUpPhone(host);
            // an apk left from an interrupted decrypt is decrypted again
            File apk = new File(host.getFilesDir(), "apk_plugin/mjsdk_core_plugin.apk");
            apk.getParentFile().mkdirs();
            // A hundred zero bytes at the apk path make an unfinished apk, which init must
            // overwrite with the full file.
            Files.write(apk.toPath(), new byte[100]);
            MJManager.getInstance().initMJSDK(host);

            // Init works in the background; it is done once the version preference reads 1 and the
            // apk has reached its full size.
            await(() -> SpUtil.getInt(host, "res_version_code") == 1 && apk.length() == 162621);
            // The .mjp file is 20 bytes longer than the finished apk.
            assertEquals(162641, new File(host.getFilesDir(), "apk_plugin/mjsdk_core_plugin.mjp").length());
            // Looking an id up by name in the plugin must give the same value as the generated R
            // id.
            assertEquals(R.id.mjsdk_app_close_id,
                    LoadPluginUtil.getIdByName(host, "mjsdk_app_close_id", LoadPluginUtil.getDefaultCorePlugin(host)));
            // An unknown drawable name gives null rather than an exception.
            assertNull(LoadPluginUtil.loadMipMapDrawableByName(host, "no_such_icon", LoadPluginUtil.getDefaultCorePlugin(host)));
        }
    }
}
