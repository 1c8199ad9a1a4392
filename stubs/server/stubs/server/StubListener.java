/*
 * Starts the stub server (StubServer) once, outside Robolectric's sandbox, before any test runs
 * (surefire's listener property in pom.xml), so that the app under test reaches its servers.
 */
package stubs.server;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StubListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        StubServer.start();
    }
}
