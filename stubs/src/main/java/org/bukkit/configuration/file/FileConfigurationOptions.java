// Stand-in for the Bukkit API class org.bukkit.configuration.file.FileConfigurationOptions.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.MemoryConfigurationOptions;

public class FileConfigurationOptions extends MemoryConfigurationOptions {
    /**
     * The header list here starts empty, can be changed in place and has no setter, unlike Bukkit,
     * whose header defaults to an unmodifiable empty list and is changed through setHeader.
     */
    private List<String> header = new ArrayList<>();

    protected FileConfigurationOptions(FileConfiguration configuration) {
        super(configuration);
    }

    @Override
    public FileConfiguration configuration() {
        return (FileConfiguration) super.configuration();
    }

    @Override
    public FileConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }

    @Override
    public FileConfigurationOptions pathSeparator(char value) {
        super.pathSeparator(value);
        return this;
    }

    public List<String> getHeader() {
        return header;
    }
}
