/*
 * Checks a Maven metadata file over HTTP for a newer plugin release and reports it to the console
 * and to admins. checkOnStartup runs the fetch off the calling thread, stores the result in the
 * volatile status field and logs it. notifyIfAvailable later reads that field and messages a
 * player who holds vhoppers.admin. fetchStatus downloads the XML, latestVersion picks a version
 * out of it, and compareVersions decides whether that version is newer than the running one. Until
 * the async check finishes, status stays notChecked, so no player is told anything, and both entry
 * points do nothing when update-checker.enabled is false.
 */
package hu.evviro.vhoppers.update;

import hu.evviro.vhoppers.VHoppersPlugin;
import hu.evviro.vhoppers.util.TextUtil;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilderFactory;

import lombok.Getter;
import lombok.experimental.Accessors;

import org.bukkit.entity.Player;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Lombok makes fluent accessors plugin() and httpClient(); the status getter is turned off on the
 * field and written by hand below.
 */
@Getter
@Accessors(fluent = true)
public final class UpdateChecker {
    private static final String METADATA_URL = "https://repo.plugins.example/releases/com/example/VHoppers/maven-metadata.xml";
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(8);

    private final VHoppersPlugin plugin;
    private final HttpClient httpClient;
    /**
     * Volatile because the async check writes it on one thread and notifyIfAvailable reads it from
     * another.
     */
    @Getter(lombok.AccessLevel.NONE) private volatile UpdateStatus status = UpdateStatus.notChecked();

    public UpdateChecker(VHoppersPlugin plugin) {
        this.plugin = plugin;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    public void checkOnStartup() {
        if (!enabled()) return;
        // The HTTP call blocks for up to the timeouts, so it runs on an async task, never on a
        // server or region thread.
        plugin.foliaLib().getScheduler().runAsync(ignored -> {
            UpdateStatus result = fetchStatus();
            this.status = result;
            logToConsole(result);
        });
    }

    public void notifyIfAvailable(Player player) {
        if (!enabled() || !player.hasPermission("vhoppers.admin")) return;
        // Read once into a local so both messages use the same snapshot even if the check finishes
        // in between.
        UpdateStatus current = this.status;
        if (!current.updateAvailable()) return;

        // Messaging is scheduled on the player's own entity scheduler, and the online check covers
        // a player who leaves before the task runs.
        plugin.foliaLib().getScheduler().runAtEntity(player, ignored -> {
            if (!player.isOnline()) return;
            player.sendMessage(TextUtil.color("&bVHoppers &8» &eNew update available: &f"
                    + current.currentVersion()
                    + " &7-> &a"
                    + current.latestVersion()));
            player.sendMessage(TextUtil.color("&bVHoppers &8» &7Download/update from: &f" + metadataUrl()));
        });
    }

    /**
     * Every outcome becomes an UpdateStatus: a non-2xx reply, metadata with no usable version and
     * any thrown exception (network, timeout, XML parse) all give a failed status carrying the
     * running version.
     */
    private UpdateStatus fetchStatus() {
        String current = plugin.getDescription().getVersion();
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(metadataUrl()))
                    .timeout(REQUEST_TIMEOUT)
                    .GET()
                    .build();
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                return UpdateStatus.failed(current, "HTTP " + response.statusCode());
            }
            Optional<String> latest = latestVersion(response.body());
            if (latest.isEmpty()) {
                return UpdateStatus.failed(current, "metadata has no release/version");
            }
            // compareVersions(latest, current) > 0 means the remote version is strictly newer; an
            // equal or older remote one counts as up to date.
            return UpdateStatus.checked(current, latest.get(), compareVersions(latest.get(), current) > 0);
        } catch (Exception ex) {
            // getMessage may be null; failed() turns that into "unknown error".
            return UpdateStatus.failed(current, ex.getMessage());
        }
    }

    // update-checker.url lets a run or a test point the check at a server on this machine.
    private String metadataUrl() {
        return plugin.getConfig().getString("update-checker.url", METADATA_URL);
    }

    private Optional<String> latestVersion(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // DOCTYPE declarations are refused and entity references are not expanded, so the
        // downloaded XML cannot pull in external or recursive entities.
        factory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setExpandEntityReferences(false);
        Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));

        // Preference order: the first release element, then the first latest element, then the
        // last version element in document order; blank or whitespace-only text is skipped.
        String release = text(document, "release");
        if (release != null && !release.isBlank()) return Optional.of(release.trim());

        String latest = text(document, "latest");
        if (latest != null && !latest.isBlank()) return Optional.of(latest.trim());

        var nodes = document.getElementsByTagName("version");
        if (nodes.getLength() == 0) return Optional.empty();
        return Optional.of(nodes.item(nodes.getLength() - 1).getTextContent().trim());
    }

    /**
     * Returns the text of the first matching element anywhere in the document, or null when there
     * is none.
     */
    private String text(Document document, String tag) {
        var nodes = document.getElementsByTagName(tag);
        if (nodes.getLength() == 0) return null;
        return nodes.item(0).getTextContent();
    }

    private void logToConsole(UpdateStatus result) {
        if (result.updateAvailable()) {
            plugin.getLogger().warning("New VHoppers update available: "
                    + result.currentVersion()
                    + " -> "
                    + result.latestVersion()
                    + " (" + metadataUrl() + ")");
        } else if (result.failed()) {
            plugin.getLogger().warning("Could not check VHoppers updates: " + result.error());
        } else {
            plugin.getLogger().info("VHoppers is up to date (" + result.currentVersion() + ").");
        }
    }

    private boolean enabled() {
        return plugin.getConfig().getBoolean("update-checker.enabled", true);
    }

    /**
     * Positive when left is newer. Missing trailing parts count as zero, so "1.2" equals "1.2.0",
     * and "1.10" beats "1.9" because parts are compared as numbers.
     */
    private int compareVersions(String left, String right) {
        List<VersionPart> leftParts = parts(left);
        List<VersionPart> rightParts = parts(right);
        int length = Math.max(leftParts.size(), rightParts.size());
        for (int i = 0; i < length; i++) {
            VersionPart leftPart = i < leftParts.size() ? leftParts.get(i) : VersionPart.zero();
            VersionPart rightPart = i < rightParts.size() ? rightParts.get(i) : VersionPart.zero();
            int compared = leftPart.compareTo(rightPart);
            if (compared != 0) return compared;
        }
        return 0;
    }

    /**
     * Leading characters that are not letters or digits are stripped, then the string is split on
     * '.', '-', '_' and '+'. An empty or null version becomes a single zero part.
     */
    private List<VersionPart> parts(String version) {
        String normalized = version == null ? "" : version.toLowerCase(Locale.ROOT)
                .replaceFirst("^[^0-9a-z]+", "");
        String[] rawParts = normalized.split("[.\\-_+]");
        List<VersionPart> parts = new ArrayList<>();
        for (String raw : rawParts) {
            if (raw.isBlank()) continue;
            parts.add(VersionPart.parse(raw));
        }
        return parts.isEmpty() ? List.of(VersionPart.zero()) : parts;
    }

    public UpdateStatus status() { return status; }

    public record UpdateStatus(String currentVersion, String latestVersion, boolean updateAvailable, boolean failed, String error) {
        private static UpdateStatus notChecked() {
            return new UpdateStatus("", "", false, false, "");
        }

        private static UpdateStatus checked(String currentVersion, String latestVersion, boolean updateAvailable) {
            return new UpdateStatus(currentVersion, latestVersion, updateAvailable, false, "");
        }

        private static UpdateStatus failed(String currentVersion, String error) {
            return new UpdateStatus(currentVersion, "", false, true, error == null ? "unknown error" : error);
        }
    }

    /**
     * A part is numeric or text. Since a number outranks text, "2.0" (2, 0, padded 0) beats
     * "2.0-snapshot" (2, 0, "snapshot").
     */
    private record VersionPart(Integer number, String text) implements Comparable<VersionPart> {
        private static VersionPart parse(String raw) {
            try {
                // Digits are kept up to the first non-digit, so "3rc1" reads as 3. A part that
                // starts with a letter leaves an empty string, which fails to parse and falls back
                // to a text part.
                return new VersionPart(Integer.parseInt(raw.replaceAll("[^0-9].*$", "")), "");
            } catch (NumberFormatException ignored) {
                return new VersionPart(null, raw);
            }
        }

        private static VersionPart zero() {
            return new VersionPart(0, "");
        }

        @Override
        public int compareTo(VersionPart other) {
            if (number != null && other.number != null) {
                return Integer.compare(number, other.number);
            }
            if (number != null) return 1;
            if (other.number != null) return -1;
            // Two text parts compare lexicographically, case already lowered by parts().
            return text.compareTo(other.text);
        }
    }
}
