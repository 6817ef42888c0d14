/*
 * Checks three SDK jobs that need no ad screen, using the host and server that HostTest provides.
 * A connectivity broadcast makes the SDK send its stored errors to the error endpoint and empty
 * the error table. The content provider's three tables take rows, keep a repeated error but not a
 * repeated exposure or share, and report how many rows they deleted. The debug-log switch, set
 * through either manager, decides whether logError writes under the MJSDK tag.
 */
package com.wellatra.mjsdk;

import static com.wellatra.mjsdk.PlatformServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.content.Intent;
import android.net.Uri;

import com.wellatra.mjsdk.db.AdRecordUtils;
import com.wellatra.mjsdk.db.DBContentProvider;
import com.wellatra.mjsdk.db.DBErrorDao;
import com.wellatra.mjsdk.request.MJManager;
import com.wellatra.mjsdk.request.MJWallManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The SDK's receiver, provider and debug-log switch. */
@RunWith(RobolectricTestRunner.class)
public class MiscJobsTest extends HostTest {

    @Test
    public void connectivityBroadcastUploadsAndClearsTheStoredErrors() throws Exception {
        MJManager.getInstance().initMJSDK(host);
        // Waiting for the config request means init has got that far before the error table is
        // touched.
        await(() -> server.last("r.adsdk.example/conf") != null);
        // Emptying the table first means the upload below carries just the one error logged here.
        new DBErrorDao(host).delete(null);
        AdRecordUtils.logError(host, "banner_1", 1000, "response is null", null, null);

        host.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The table becoming empty is the sign that the upload ran; the recorded request body must
        // then hold the logged message.
        await(() -> new DBErrorDao(host).query(null).isEmpty());
        assertTrue(server.last("e.adsdk.example/err").body.contains("response is null"));
    }

    @Test
    public void providerAnswersQueriesInsertsAndDeletesOnItsTables() {
        ContentResolver resolver = host.getContentResolver();
        Uri[] tables = {DBContentProvider.ERROR_URI, DBContentProvider.EXPOSURE_URI, DBContentProvider.SHARE_URI};
        String[] columns = {"error_msg", "exp_info", "ad_id"};
        for (int i = 0; i < tables.length; i++) {
            resolver.delete(tables[i], null, null);
            ContentValues row = new ContentValues();
            row.put("app_key", "test_app_key");
            row.put(columns[i], "value" + i);
            Uri inserted = resolver.insert(tables[i], row);
            // The returned row uri is the table uri plus one last path segment, so cutting it at
            // the last slash gives the table uri back.
            assertEquals(tables[i].toString(), inserted.toString().substring(0, inserted.toString().lastIndexOf('/')));
            // a second equal exposure or share is not stored again
            resolver.insert(tables[i], row);
            try (Cursor cursor = resolver.query(tables[i], null, null, null, null)) {
                // Two equal inserts leave two rows in the error table (i == 0) but only one in the
                // exposure and share tables.
                assertEquals(i == 0 ? 2 : 1, cursor.getCount());
                cursor.moveToFirst();
                assertEquals("value" + i, cursor.getString(cursor.getColumnIndex(columns[i])));
            }
            // Deleting with no selection removes every row and returns the same count, 2 or 1.
            assertEquals(i == 0 ? 2 : 1, resolver.delete(tables[i], null, null));
        }
    }

    @Test
    public void debugLogIsSwitchedOnAndOff() {
        MJManager.getInstance().showDebugLog(true);
        AdRecordUtils.logError(host, "banner_1", 1002, "bad template", null, null);
        assertFalse(ShadowLog.getLogsForTag("MJSDK").isEmpty());

        // Turning logging off through MJWallManager silences what MJManager turned on, so both
        // managers drive one switch; ShadowLog is reset so that only logs written after the switch
        // are counted.
        MJWallManager.getInstance().showDebugLog(false);
        ShadowLog.reset();
        AdRecordUtils.logError(host, "banner_1", 1002, "bad template", null, null);
        assertTrue(ShadowLog.getLogsForTag("MJSDK").isEmpty());
    }
}
