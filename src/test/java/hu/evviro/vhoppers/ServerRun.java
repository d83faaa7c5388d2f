package hu.evviro.vhoppers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import dev.triumphteam.gui.TriumphGui;
import dev.triumphteam.gui.guis.BaseGui;
import dev.triumphteam.gui.guis.GuiListener;
import dev.triumphteam.gui.guis.InteractionModifierListener;

import standin.Console;

/**
 * Starts the plug-in from target/classes on the stand-in server through the same start class as the
 * README's command, with the update check pointed at this machine unless configYml sets it. Extra
 * lines go into config.yml or database.yml before the start; the plug-in merges its defaults into
 * them.
 */
public final class ServerRun implements AutoCloseable {
    public final Path dir;
    public Console console;

    public ServerRun(Path dir, String configYml, String databaseYml, String... withPlugins) throws IOException {
        this.dir = dir;
        Path data = Files.createDirectories(dir.resolve("plugins/VHoppers"));
        String checker = configYml.contains("update-checker:") ? "" : "update-checker:\n  url: http://127.0.0.1:9/metadata.xml\n";
        Files.writeString(data.resolve("config.yml"), checker + configYml);
        if (!databaseYml.isEmpty()) {
            Files.writeString(data.resolve("database.yml"), databaseYml);
        }
        start(withPlugins);
    }

    public ServerRun(Path dir, String... withPlugins) throws IOException {
        this(dir, "", "", withPlugins);
    }

    /** Runs each line and returns everything they printed. */
    public String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            out.append(console.run(line)).append('\n');
        }
        return out.toString();
    }

    /** Stops and starts again on the same folder. */
    public void restart(String... withPlugins) {
        console.stop();
        start(withPlugins);
    }

    private void start(String... withPlugins) {
        console = Console.start(dir.toFile(), List.of(withPlugins), new File("target/classes"));
        // triumph-gui registers its menu listeners from a static block, once per JVM; the tests share
        // one JVM, so a later server gets them again here.
        try {
            Class.forName(BaseGui.class.getName(), true, BaseGui.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (TriumphGui.getPlugin() != console.plugin()) {
            console.server().getPluginManager().registerEvents(new GuiListener(), console.plugin());
            console.server().getPluginManager().registerEvents(new InteractionModifierListener(), console.plugin());
        }
    }

    @Override
    public void close() {
        console.stop();
    }
}
