package rendazo.ultraspace;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;

/**
 * Asks Modrinth for the newest published version of the plugin, once, off the main thread. Until
 * an answer arrives, or when the request fails, hasUpdate stays false.
 */
public class UpdateChecker {

    /**
     * Captures the string value of a "version_number" field straight from the raw JSON body. Group
     * 1 is the value without its quotes.
     */
    private static final Pattern VERSION_NUMBER = Pattern.compile("\"version_number\"\\s*:\\s*\"([^\"]*)\"");
    /**
     * Used as both the connect timeout and the whole-request timeout, so a request that hangs
     * gives up after about five seconds at each stage.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(5);

    private final UltraSpacePlugin plugin;
    private final String slug;

    // Written by the async task and read on the main thread.
    private volatile String latestVersion = null;

    public UpdateChecker(UltraSpacePlugin plugin, String slug) {
        this.plugin = plugin;
        this.slug = slug;
    }

    /**
     * Starts the request on an async task and returns at once. A failure logs one warning and leaves
     * the latest version unknown.
     */
    public void checkForUpdates() {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                String api = plugin.getConfig().getString("update_api_url", "https://api.modrinth.com/v2");
                if (api.endsWith("/"))
                    api = api.substring(0, api.length() - 1);

                HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
                HttpRequest request = HttpRequest.newBuilder(URI.create(api + "/project/" + slug + "/version"))
                        .timeout(TIMEOUT)
                        .header("User-Agent", "UltraSpace/" + plugin.getDescription().getVersion())
                        .GET()
                        .build();
                HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

                // HttpClient follows no redirects by default, so a 3xx reply also ends here with a
                // warning.
                if (response.statusCode() != 200) {
                    plugin.getLogger().warning("Could not check for updates: HTTP " + response.statusCode());
                    return;
                }

                // Modrinth lists versions newest first, so the first version_number is the latest.
                Matcher matcher = VERSION_NUMBER.matcher(response.body());
                if (!matcher.find()) {
                    plugin.getLogger().warning("Could not check for updates: no version_number in the response");
                    return;
                }
                // This single volatile write is what publishes the result to the main thread.
                // Every failure path above returns before reaching it.
                latestVersion = matcher.group(1);
            } catch (Exception e) {
                // Catching InterruptedException clears the thread's interrupt flag, so it is set
                // again here.
                if (e instanceof InterruptedException)
                    Thread.currentThread().interrupt();
                // Some exceptions carry no message. The class name then stands in, so the warning
                // is never "null".
                String reason = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                plugin.getLogger().warning("Could not check for updates: " + reason);
            }
        });
    }

    /** True once a latest version is known and it differs from the running one. */
    public boolean hasUpdate() {
        // The field is read once, so the null check and the comparison see the same value.
        String latest = latestVersion;
        // Any difference counts, including a running build that is newer than the published one.
        return latest != null && !latest.equals(plugin.getDescription().getVersion());
    }

    /** The newest version Modrinth reported, or null while unknown. */
    public String getLatestVersion() {
        return latestVersion;
    }
}
