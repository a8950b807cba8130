/*
 * Tests the update notice against a local HTTP server started through ModrinthStandIn. The server
 * is started before the plug-in loads and stopped after each test, and it serves a version chosen
 * from the test's name. The plug-in's update API is pointed at that server. The tests wait until
 * the checker records a latest version, then join players and inspect the messages they receive.
 */
package rendazo.ultraspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;

import com.sun.net.httpserver.HttpServer;

import standin.ModrinthStandIn;
import standin.StandInPlayer;

class UpdateCheckTest extends PluginTest {

    final String served;
    HttpServer modrinth;

    UpdateCheckTest(TestInfo test) {
        // Tests whose names start with "running" are served 1.0.0, the version the tests treat as
        // the one running; all other tests are served 9.9.9.
        served = test.getTestMethod().get().getName().startsWith("running") ? "1.0.0" : "9.9.9";
    }

    @Override
    void beforeLoad() throws Exception {
        modrinth = ModrinthStandIn.start(0, served, "0.9.0");
    }

    @Override
    String updateApi() {
        // Builds the URL from the port the server reports, so the port need not be fixed in
        // advance.
        return "http://127.0.0.1:" + modrinth.getAddress().getPort() + "/";
    }

    @AfterEach
    void stopModrinth() {
        modrinth.stop(0);
    }

    StandInPlayer joinAfterCheck(String name) throws InterruptedException {
        // The checker fills in the latest version later, so this waits at most 100 × 50 ms = 5 s
        // before the assert fails.
        for (int i = 0; i < 100 && plugin.getUpdateChecker().getLatestVersion() == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(plugin.getUpdateChecker().getLatestVersion());
        return join(name, "world");
    }

    @Test
    void newerVersionIsToldToAdminsOnly() throws Exception {
        server.op("Admin");
        StandInPlayer admin = joinAfterCheck("Admin");
        assertEquals(3, admin.messages.size());
        assertTrue(admin.messages.get(1).contains("1.0.0") && admin.messages.get(1).contains("9.9.9"), admin.messages.get(1));
        assertTrue(join("Steve", "world").messages.isEmpty());
    }

    @Test
    void runningVersionIsNotTold() throws Exception {
        server.op("Admin");
        assertTrue(joinAfterCheck("Admin").messages.isEmpty());
    }
}
