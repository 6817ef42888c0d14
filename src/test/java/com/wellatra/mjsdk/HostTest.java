/*
 * Base for tests that need a live host activity: before each test the server starts and sets the
 * proxy, then the activity is built and set up as a phone; after each test the server closes.
 */
package com.wellatra.mjsdk;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/** A host activity on a phone set up as PlatformServer says, with the platform server running. */
public abstract class HostTest {
    protected Activity host;
    protected PlatformServer server;

    @Before
    public void startHostAndServer() throws Exception {
        server = new PlatformServer();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        PlatformServer.setUpPhone(host);
    }

    @After
    public void stopServer() {
        server.close();
    }
}
