/*
 * Creates the cache database schema: a game table holding each game's data, list tables (rank,
 * category, subject, related and local games) that hold only ids, and views that join those ids
 * back to game rows. Further tables hold downloads, tabs, base cards, list time stamps, subject
 * lists and banners. One helper is shared through getInstance, and the schema stays at version 1
 * because onUpgrade changes nothing.
 */
package com.xiaomi.mibox.gamecenter.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The cache database behind GameCenterProvider. Every list table links ids to rows of the game
 * table, and its view joins in the game's columns in the order of DbColumns.gameColumns.
 */
public class GameCenterDbHelper extends SQLiteOpenHelper {
    /**
     * Shared helper; it is replaced when a caller passes a context whose application context
     * differs from the one it holds.
     */
    private static GameCenterDbHelper instance;
    private final Context context;

    private GameCenterDbHelper(Context context) {
        // Version 1; raising this number calls onUpgrade, which leaves every table as it is.
        super(context, "gamecenter.db", null, 1);
        this.context = context;
    }

    /**
     * One helper per application.
     */
    public static synchronized GameCenterDbHelper getInstance(Context context) {
        // Keyed by the application context, so activities that pass themselves still share one
        // helper and do not hold an activity.
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new GameCenterDbHelper(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // game_id is not unique here, so a game stored twice gives each joining view one row per
        // copy.
        db.execSQL("CREATE TABLE game (_id INTEGER PRIMARY KEY AUTOINCREMENT, game_id TEXT, package_name TEXT,"
                + " data TEXT)");
        db.execSQL("CREATE TABLE download (_id INTEGER PRIMARY KEY AUTOINCREMENT, app_id TEXT, game_id TEXT,"
                + " package_name TEXT, version_code INTEGER, status INTEGER, download_id INTEGER,"
                + " patch_download_id INTEGER, error_code INTEGER, queue_order INTEGER)");
        db.execSQL("CREATE TABLE subject (_id INTEGER PRIMARY KEY AUTOINCREMENT, subject_id TEXT, game_id TEXT,"
                + " subject_data TEXT)");
        db.execSQL("CREATE TABLE recommend (_id INTEGER PRIMARY KEY AUTOINCREMENT, game_id TEXT)");
        // list_type and type_id say which list a stamp belongs to; DbColumns.timeColumns reads
        // stamp_time, cdn_domain, type_id and sub_name in that order.
        db.execSQL("CREATE TABLE time (_id INTEGER PRIMARY KEY AUTOINCREMENT, list_type TEXT, type_id TEXT,"
                + " stamp_time INTEGER, cdn_domain TEXT, sub_name TEXT)");
        db.execSQL("CREATE TABLE rank (_id INTEGER PRIMARY KEY AUTOINCREMENT, rank_id TEXT, game_id TEXT)");
        db.execSQL("CREATE TABLE report (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        db.execSQL("CREATE TABLE local_games (_id INTEGER PRIMARY KEY AUTOINCREMENT, game_id TEXT,"
                + " package_name TEXT)");
        // The table is named releated_games and related_games_view reads from it, so a rename must
        // change both.
        db.execSQL("CREATE TABLE releated_games (_id INTEGER PRIMARY KEY AUTOINCREMENT, main_game_id TEXT,"
                + " related_game_id TEXT)");
        db.execSQL("CREATE TABLE category (_id INTEGER PRIMARY KEY AUTOINCREMENT, category_id TEXT, game_id TEXT)");
        db.execSQL("CREATE TABLE subject_list (_id INTEGER PRIMARY KEY AUTOINCREMENT, subject_id TEXT,"
                + " big_pic TEXT, fuzzy_pic TEXT, bg_pic TEXT, cdn_domain TEXT)");
        db.execSQL("CREATE TABLE tab (_id INTEGER PRIMARY KEY AUTOINCREMENT, tab_id TEXT, name TEXT, status TEXT,"
                + " update_time TEXT, sort TEXT, last_time INTEGER)");
        db.execSQL("CREATE TABLE basecard (_id INTEGER PRIMARY KEY AUTOINCREMENT, tab_id TEXT, stamp_time INTEGER,"
                + " data TEXT)");
        db.execSQL("CREATE TABLE banners (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, intent TEXT,"
                + " image BLOB)");
        db.execSQL("CREATE TABLE purchase (_id INTEGER PRIMARY KEY AUTOINCREMENT)");

        // The views keep the order in which the lists were stored.
        db.execSQL("CREATE VIEW subject_view AS SELECT g._id AS _id, g.game_id AS game_id, g.data AS data,"
                + " s.subject_data AS subject_data, s.subject_id AS subject_id"
                + " FROM subject s JOIN game g ON s.game_id = g.game_id ORDER BY s._id");
        // _id comes from the game row, not the list row; the first columns match
        // DbColumns.gameColumns and the list's own key comes last.
        db.execSQL("CREATE VIEW rank_view AS SELECT g._id AS _id, g.game_id AS game_id, g.data AS data,"
                + " g.package_name AS package_name, r.rank_id AS rank_id"
                + " FROM rank r JOIN game g ON r.game_id = g.game_id ORDER BY r._id");
        db.execSQL("CREATE VIEW local_games_view AS SELECT g._id AS _id, g.game_id AS game_id, g.data AS data,"
                + " g.package_name AS package_name"
                + " FROM local_games l JOIN game g ON l.game_id = g.game_id ORDER BY l._id");
        // Joins on related_game_id, so each row is a related game, and main_game_id names the game
        // it is listed under.
        db.execSQL("CREATE VIEW related_games_view AS SELECT g._id AS _id, g.game_id AS game_id, g.data AS data,"
                + " g.package_name AS package_name, r.main_game_id AS main_game_id"
                + " FROM releated_games r JOIN game g ON r.related_game_id = g.game_id ORDER BY r._id");
        // The category list's view is named view; it adds category_id after the game columns.
        db.execSQL("CREATE VIEW view AS SELECT g._id AS _id, g.game_id AS game_id, g.data AS data,"
                + " g.package_name AS package_name, c.category_id AS category_id"
                + " FROM category c JOIN game g ON c.game_id = g.game_id ORDER BY c._id");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
