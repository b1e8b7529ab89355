/*
 * Creates the SQLite schema that SshContentProvider serves. Every table is built by createTable,
 * which prefixes the shared id and sync columns, so models reading through SyncableModel can rely
 * on them in any table. TABLES is the one registry of served tables: onUpgrade drops exactly those
 * and rebuilds, and the provider refuses any name not in it. Table names pass through quote
 * wherever SQL is built.
 */
package com.server.auditor.ssh.client.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's one database. Every table has an autoincrement _id and the sync columns of
 * SyncableModel: id_on_server, updated_at and status (0 synced, 1 changed, 2 deleted).
 */
public class DbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "ssh_client.db";
    /**
     * Raising this runs onUpgrade, which drops every table in TABLES and loses all stored rows.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_LAST_CONNECTION = "last_connection";
    public static final String TABLE_HOSTS = "hosts";
    public static final String TABLE_GROUPS = "groups";
    public static final String TABLE_SSH_CONFIG = "ssh_config";
    public static final String TABLE_TELNET_CONFIG = "telnet_config";

    /**
     * The tables the content provider serves.
     */
    public static final List<String> TABLES = Collections.unmodifiableList(Arrays.asList(
            TABLE_LAST_CONNECTION, TABLE_HOSTS, TABLE_GROUPS, TABLE_SSH_CONFIG, TABLE_TELNET_CONFIG));

    /**
     * status defaults to 0, so a row inserted without it counts as synced; rows written through
     * SyncableModel always set it explicitly.
     */
    private static final String ID_AND_SYNC_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "id_on_server INTEGER, "
            + "updated_at TEXT, "
            + "status INTEGER NOT NULL DEFAULT 0";

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Apart from _id and status, created_at is the only column with a value when none is
        // written; every other column stays NULL.
        createTable(db, TABLE_LAST_CONNECTION, "title TEXT, "
                + "username TEXT, "
                + "host TEXT, "
                + "port INTEGER, "
                + "password TEXT, "
                + "passPhrase TEXT, "
                + "privateKey TEXT, "
                + "history_type TEXT, "
                + "start_up_snippet_expression TEXT, "
                + "font_size INTEGER, "
                + "color_schema TEXT, "
                + "charset TEXT, "
                + "local_shell_path TEXT, "
                + "local_shell_argc TEXT, "
                + "host_os TEXT, "
                + "connection_status INTEGER, "
                + "error_message TEXT, "
                + "mosh_server_command TEXT, "
                + "use_mosh INTEGER, "
                // Same UTC "yyyy-MM-dd HH:mm:ss" form as DateFormatter.
                + "created_at TEXT DEFAULT CURRENT_TIMESTAMP");
        // The three *_id columns hold local _id values of ssh_config, telnet_config and groups. No
        // foreign key is declared, so an id without a matching row reads as absent in
        // HostsDBAdapter.getHostList.
        createTable(db, TABLE_HOSTS, "label TEXT, "
                + "icon TEXT, "
                + "address TEXT, "
                + "os TEXT, "
                + "ssh_config_id INTEGER, "
                + "telnet_config_id INTEGER, "
                + "group_id INTEGER, "
                + "interaction_date TEXT");
        // A NULL parent_group_id marks a top-level group; the schema puts no limit on nesting
        // depth.
        createTable(db, TABLE_GROUPS, "title TEXT, "
                + "parent_group_id INTEGER");
        createTable(db, TABLE_SSH_CONFIG, "port INTEGER, "
                + "username TEXT, "
                + "password TEXT, "
                + "color_scheme TEXT, "
                + "charset TEXT");
        createTable(db, TABLE_TELNET_CONFIG, "port INTEGER, "
                + "username TEXT, "
                + "password TEXT, "
                + "color_scheme TEXT, "
                + "charset TEXT");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF EXISTS lets the drop run even for a table that was never created.
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + quote(table));
        }
        onCreate(db);
    }

    /**
     * Table names are quoted because "groups" is an SQL keyword.
     */
    public static String quote(String table) {
        // Callers pass only names from TABLES, so no name contains a double quote; for example,
        // groups becomes "groups" with the quotes included.
        return "\"" + table + "\"";
    }

    private static void createTable(SQLiteDatabase db, String table, String columns) {
        // For example, groups yields CREATE TABLE "groups" (_id INTEGER PRIMARY KEY AUTOINCREMENT,
        // id_on_server INTEGER, updated_at TEXT, status INTEGER NOT NULL DEFAULT 0, title TEXT,
        // parent_group_id INTEGER).
        db.execSQL("CREATE TABLE " + quote(table) + " (" + ID_AND_SYNC_COLUMNS + ", " + columns + ")");
    }
}
