/*
 * Stores each custom hopper as one row of a SQL table, keyed by its location key, with the encoded
 * hopper held as JSON text, through a HikariCP connection pool. The constructor builds the pool
 * from DatabaseConfig and creates the table if it is absent, so load and save can run right after.
 * Loading reads every row and decodes it with JsonHopperCodec. Saving applies a batch in one
 * transaction, first removing rows missing from the snapshot when the batch is full, then running
 * deletes and upserts. The table name comes from the configured prefix, and the upsert syntax from
 * the database type.
 */
package hu.evviro.vhoppers.data;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import hu.evviro.vhoppers.VHoppersPlugin;
import hu.evviro.vhoppers.hopper.CustomHopper;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/** MySQL/MariaDB/H2 hopper storage. */
public final class SqlHopperStorage implements HopperStorage {
    /**
     * Compact Gson, so stored JSON carries no extra whitespace.
     */
    private static final Gson GSON = new Gson();

    private final VHoppersPlugin plugin;
    private final DatabaseConfig config;
    private final HikariDataSource dataSource;
    private final String table;

    public SqlHopperStorage(VHoppersPlugin plugin, DatabaseConfig config) {
        this.plugin = plugin;
        this.config = config;
        // The table name is the sanitized prefix plus "hoppers": prefix "vh-1." becomes "vh1" and
        // the table "vh1hoppers", and a null prefix gives "vhoppers_hoppers".
        this.table = sanitize(config.prefix()) + "hoppers";
        // The pool must exist before createTable, which borrows a connection from it.
        this.dataSource = new HikariDataSource(hikariConfig());
        // Table creation failures are logged, not thrown, so construction completes even when the
        // database cannot be reached.
        createTable();
    }

    /**
     * On a connection or query failure, the rows decoded so far are returned and the error is only
     * logged.
     */
    @Override
    public Map<String, CustomHopper> load() {
        Map<String, CustomHopper> hoppers = new HashMap<>();
        // table is derived from a sanitized config prefix and contains only [A-Za-z0-9_].
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT location_key, data_json FROM " + table);
             ResultSet result = statement.executeQuery()) {
            while (result.next()) {
                final String key = result.getString("location_key");
                try {
                    // Each row has its own try, so malformed JSON or a codec exception skips only
                    // that row.
                    JsonObject json = JsonParser.parseString(result.getString("data_json")).getAsJsonObject();
                    CustomHopper hopper = JsonHopperCodec.decode(plugin, key, json);
                    if (hopper != null) {
                        hoppers.put(key, hopper);
                    }
                } catch (Exception ex) {
                    plugin.getLogger().warning("Skipped corrupt SQL hopper entry '" + key + "': " + ex.getMessage());
                }
            }
        } catch (Exception ex) {
            plugin.getLogger().severe("Failed to load SQL hopper storage: " + ex.getMessage());
        }
        return hoppers;
    }

    @Override
    public boolean save(HopperSaveBatch batch) {
        // Depends only on the database type, so it is built before a connection is taken.
        final String upsertSql = upsertSql();
        Connection connection = null;
        try {
            connection = dataSource.getConnection();
            // With autocommit off, the snapshot cleanup, deletes and upserts form one transaction
            // that is committed together or rolled back.
            connection.setAutoCommit(false);

            if (batch.full()) {
                // For a full batch, rows whose keys are absent from the snapshot's key set are
                // removed before the explicit deletes and upserts run.
                deleteMissing(connection, batch.fullSnapshot().keySet());
            }

            // Empty delete and upsert lists skip preparing their statements.
            if (!batch.deletes().isEmpty()) {
                try (PreparedStatement delete = connection.prepareStatement("DELETE FROM " + table + " WHERE location_key = ?")) {
                    for (String key : batch.deletes()) {
                        delete.setString(1, key);
                        delete.addBatch();
                    }
                    delete.executeBatch();
                }
            }

            if (!batch.upserts().isEmpty()) {
                try (PreparedStatement upsert = connection.prepareStatement(upsertSql)) {
                    // Each value is serialized to compact JSON text for data_json, and all rows go
                    // to the database as one JDBC batch.
                    for (Map.Entry<String, JsonObject> entry : batch.upserts().entrySet()) {
                        upsert.setString(1, entry.getKey());
                        upsert.setString(2, GSON.toJson(entry.getValue()));
                        upsert.addBatch();
                    }
                    upsert.executeBatch();
                }
            }

            connection.commit();
            return true;
        } catch (Exception ex) {
            // The connection is null when getConnection itself threw, and then there is nothing to
            // roll back.
            if (connection != null) {
                try {
                    connection.rollback();
                } catch (Exception rollbackEx) {
                    plugin.getLogger().severe("Failed to rollback SQL hopper storage save: " + rollbackEx.getMessage());
                }
            }
            plugin.getLogger().severe("Failed to save SQL hopper storage: " + ex.getMessage());
            return false;
        } finally {
            // Closing in finally returns the connection to the pool on every path, success or
            // failure.
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ex) {
                    plugin.getLogger().severe("Failed to close SQL connection after save: " + ex.getMessage());
                }
            }
        }
    }

    @Override
    public void close() {
        // Shuts down the pool, after which getConnection can no longer hand out connections.
        dataSource.close();
    }

    private void createTable() {
        // table is derived from a sanitized config prefix and contains only [A-Za-z0-9_].
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            // IF NOT EXISTS lets this run on every startup without touching an existing table.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + table + " (location_key VARCHAR(191) PRIMARY KEY, data_json " + dataColumnType() + " NOT NULL)");
        } catch (Exception ex) {
            plugin.getLogger().severe("Failed to initialize SQL hopper table: " + ex.getMessage());
        }
    }

    private HikariConfig hikariConfig() {
        HikariConfig hikari = new HikariConfig();
        // The pool name includes the storage type, for example VHoppers-MYSQL.
        hikari.setPoolName("VHoppers-" + config.type().name());
        hikari.setMaximumPoolSize(config.poolSize());
        hikari.setJdbcUrl(jdbcUrl());
        // A blank username leaves Hikari's username unset, while the password is always passed
        // through.
        if (!config.username().isBlank()) {
            hikari.setUsername(config.username());
        }
        hikari.setPassword(config.password());
        // An explicit driver class wins; otherwise the default driver for the type is set, and
        // LOCAL gets none.
        if (!config.driverClass().isBlank()) {
            hikari.setDriverClassName(config.driverClass());
        } else if (config.type() == StorageType.H2) {
            hikari.setDriverClassName("org.h2.Driver");
        } else if (config.type() == StorageType.MYSQL) {
            hikari.setDriverClassName("com.mysql.cj.jdbc.Driver");
        } else if (config.type() == StorageType.MARIADB) {
            hikari.setDriverClassName("org.mariadb.jdbc.Driver");
        }
        return hikari;
    }

    private String jdbcUrl() {
        // A non-blank configured URL overrides the host, port, database and SSL settings.
        if (!config.jdbcUrl().isBlank()) {
            return config.jdbcUrl();
        }
        return switch (config.type()) {
            case MYSQL -> "jdbc:mysql://" + config.hostname() + ":" + config.port() + "/" + config.database() + "?useSSL=" + config.useSsl() + "&characterEncoding=utf8";
            case MARIADB -> "jdbc:mariadb://" + config.hostname() + ":" + config.port() + "/" + config.database() + "?useSsl=" + config.useSsl();
            // H2 runs embedded in a file under the data folder, in MySQL compatibility mode.
            case H2 -> "jdbc:h2:" + h2File().getAbsolutePath() + ";MODE=MySQL";
            // This throws from inside the constructor, so a LOCAL config cannot build this
            // storage.
            case LOCAL -> throw new IllegalStateException("LOCAL does not use SQL storage");
        };
    }

    private String dataColumnType() {
        // H2 gets CLOB; MySQL and MariaDB get LONGTEXT.
        return config.type() == StorageType.H2 ? "CLOB" : "LONGTEXT";
    }

    private String upsertSql() {
        // H2 uses MERGE with KEY(location_key) and the other types use INSERT with ON DUPLICATE
        // KEY UPDATE; both replace data_json when the key exists and insert otherwise.
        if (config.type() == StorageType.H2) {
            // table is derived from a sanitized config prefix and contains only [A-Za-z0-9_].
            return "MERGE INTO " + table + " (location_key, data_json) KEY(location_key) VALUES (?, ?)";
        }
        return "INSERT INTO " + table + " (location_key, data_json) VALUES (?, ?) ON DUPLICATE KEY UPDATE data_json = VALUES(data_json)";
    }

    /**
     * Deletes every row whose key is not in liveKeys, inside the caller's transaction, without
     * committing. The keys go into a map used only for membership checks: live keys {a, b} against
     * rows {a, b, c} queue one delete, for c. An empty snapshot queues a delete for every row.
     */
    private void deleteMissing(Connection connection, Iterable<String> liveKeys) throws Exception {
        Map<String, Boolean> live = new HashMap<>();
        for (String key : liveKeys) {
            live.put(key, true);
        }
        // table is derived from a sanitized config prefix and contains only [A-Za-z0-9_].
        try (PreparedStatement select = connection.prepareStatement("SELECT location_key FROM " + table);
             ResultSet result = select.executeQuery();
             PreparedStatement delete = connection.prepareStatement("DELETE FROM " + table + " WHERE location_key = ?")) {
            while (result.next()) {
                String key = result.getString("location_key");
                if (!live.containsKey(key)) {
                    delete.setString(1, key);
                    delete.addBatch();
                }
            }
            delete.executeBatch();
        }
    }

    /**
     * Makes sure the storage folder exists before H2 creates its database files there; the path
     * has no extension because H2 appends its own.
     */
    private File h2File() {
        File file = new File(plugin.getDataFolder(), "storage/vhoppers");
        File parent = file.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }
        return file;
    }

    /**
     * Strips every character outside letters, digits and underscore, which is what allows the
     * table name to be joined into SQL text.
     */
    private String sanitize(String prefix) {
        String value = prefix == null ? "vhoppers_" : prefix;
        return value.replaceAll("[^A-Za-z0-9_]", "");
    }
}
