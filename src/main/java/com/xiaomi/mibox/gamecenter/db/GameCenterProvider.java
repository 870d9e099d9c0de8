/*
 * Serves the game-center SQLite cache through content uris. A static UriMatcher maps each path
 * under the dbcache authority to an int code, and insert, query, update and delete each switch on
 * that code to pick a table. Queries for subject, rank, local_games, releated_games and category
 * read views rather than the tables that insert writes. Update on game/<id> and on time performs
 * an insert-or-update instead of a plain update. The database helper is taken in onCreate, which
 * the platform calls before any other operation.
 */
package com.xiaomi.mibox.gamecenter.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

public class GameCenterProvider extends ContentProvider {
  /**
   * Only _id is needed to choose between insert and update in the upsert helpers.
   */
  private static final String[] idProjection = { "_id" };
  /**
   * NO_MATCH is -1, so an unregistered path reaches each switch's default branch or the throw at
   * the end of insert.
   */
  private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
  private GameCenterDbHelper dbHelper;
  static {
    // The codes are plain ints shared by all four switches, and 7 is never registered. The *
    // matches one path segment, so game/42 gives code 0 while game alone gives 10.
    uriMatcher.addURI("com.xiaomi.mibox.gamecenter.dbcache", "game/" + "*",
        0);
    uriMatcher.addURI("com.xiaomi.mibox.gamecenter.dbcache", "download",
        1);
    uriMatcher.addURI("com.xiaomi.mibox.gamecenter.dbcache", "download/"
        + "*", 2);
    uriMatcher.addURI("com.xiaomi.mibox.gamecenter.dbcache", "subject",
        3);
    uriMatcher.addURI("com.xiaomi.mibox.gamecenter.dbcache", "recommend",
        4);
    uriMatcher.addURI("com.xiaomi.mibox.gamecenter.dbcache", "time",
        5);
    uriMatcher.addURI("com.xiaomi.mibox.gamecenter.dbcache", "rank",
        6);
    uriMatcher.addURI("com.xiaomi.mibox.gamecenter.dbcache", "report",
        9);
    uriMatcher.addURI("com.xiaomi.mibox.gamecenter.dbcache", "game",
        10);
    uriMatcher.addURI("com.xiaomi.mibox.gamecenter.dbcache", "local_games",
        11);
    uriMatcher.addURI("com.xiaomi.mibox.gamecenter.dbcache", "releated_games",
        12);
    uriMatcher.addURI("com.xiaomi.mibox.gamecenter.dbcache", "category",
        8);
    uriMatcher.addURI("com.xiaomi.mibox.gamecenter.dbcache", "subject_list",
        13);
    uriMatcher.addURI("com.xiaomi.mibox.gamecenter.dbcache", "tab",
        14);
    uriMatcher.addURI("com.xiaomi.mibox.gamecenter.dbcache", "basecard",
        15);
    uriMatcher.addURI("com.xiaomi.mibox.gamecenter.dbcache", "banners",
        16);
    uriMatcher.addURI("com.xiaomi.mibox.gamecenter.dbcache", "purchase",
        17);
  }


  /**
   * 游戏分类时间戳表更新或插入
   * 
   * @return list_type 不为空时返回1，否则返回0
   */
  private int upsertTime(ContentValues values) {
    int success = 0;
    StringBuilder where = new StringBuilder();
    where.append("list_type");
    where.append(" = ? ");
    String list_type = values
        .getAsString("list_type");
    // With an empty list_type nothing is written and 0 is returned, which update passes back as
    // its count.
    if (!TextUtils.isEmpty(list_type)) {
      String type_id = values
          .getAsString("type_id");
      String[] whereArgs = null;
      // For example, list_type=rank with no type_id builds "list_type = ?" with one arg. With
      // type_id=5 it builds "list_type = ? and type_id = ?" with the args rank and 5. Without
      // type_id, rows that differ only in type_id all match.
      if (TextUtils.isEmpty(type_id)) {
        whereArgs = new String[1];
        whereArgs[0] = list_type;
      } else {
        where.append(" and ");
        where.append("type_id");
        where.append(" = ?");
        whereArgs = new String[2];
        whereArgs[0] = list_type;
        whereArgs[1] = type_id;
      }
      Cursor cursor = null;
      try {
        long id = -1;
        cursor = dbHelper.getReadableDatabase().query(
            "time", idProjection, where.toString(),
            whereArgs, null, null, null);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // With no match, all of values is inserted as a new row. Otherwise only the first matching
        // row is updated, by its _id.
        if (cursor.getCount() == 0) {
          id = db.insert("time", null, values);
          success = 1;
        } else {
          cursor.moveToFirst();
          id = cursor.getLong(cursor
              .getColumnIndexOrThrow("_id"));
          db.update(
              "time",
              values,
              "_id" + " = ? ",
              new String[] { String.valueOf(id) });
          success = 1;
        }

      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    }
    return success;
  }

  /**
   * Keys the game table by game_id. The id from the uri is put into values so the stored row
   * carries it. The first row with that game_id is then updated by _id, or a new row is inserted.
   * Returns that _id, or -1 when the insert fails.
   */
  private long upsertGame(String id, ContentValues values) {
    long rowId = -1;
    Cursor cursor = null;
    try {
      cursor = dbHelper.getReadableDatabase().query("game",
          idProjection,
          "game_id" + " = ?", new String[] { id },
          null, null, null);
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      values.put("game_id", id);
      if (cursor.getCount() == 0) {
        rowId = db.insert("game", null, values);
      } else {
        cursor.moveToFirst();
        rowId = cursor.getLong(cursor
            .getColumnIndexOrThrow("_id"));
        db.update("game", values,
            "_id" + " = ? ",
            new String[] { String.valueOf(rowId) });
      }

    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return rowId;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    int count = 0;
    // game and game/<id> have no case here and throw, so game records can only be written, never
    // deleted, through this provider.
    switch (uriMatcher.match(uri)) {
      case 1:
        count = db.delete("download",
            selection, selectionArgs);
        break;
      case 2:
        // download/<x> deletes rows whose app_id equals the last segment and ignores selection and
        // selectionArgs.
        String id = uri.getLastPathSegment();
        if (TextUtils.isEmpty(id)) {
          break;
        }
        count = db.delete("download",
            "app_id" + " = ? ",
            new String[] { String.valueOf(id) });

        break;
      case 5:
        count = db.delete("time", selection,
            selectionArgs);
        break;
      case 6:
        count = db.delete("rank", selection, selectionArgs);
        break;
      case 3:
        count = db.delete("subject", selection, selectionArgs);
        break;
      case 4:
        count = db.delete("recommend", selection, selectionArgs);
        break;
      case 9:
        count = db.delete("report", selection, selectionArgs);
        break;
      case 11:
        count = db.delete("local_games", selection, selectionArgs);
        break;
      case 12:
        count = db.delete("releated_games", selection, selectionArgs);
        break;
      case 8:
        count = db.delete("category", selection, selectionArgs);
        break;
      case 13:
        count = db.delete("subject_list", selection, selectionArgs);
        break;
      case 14:
        count = db.delete("tab", selection, selectionArgs);
        break;
      case 15:
        count = db.delete("basecard", selection, selectionArgs);
        break;
      case 16:
        count = db.delete("banners", selection, selectionArgs);
        break;
      case 17:
        count = db.delete("purchase", selection, selectionArgs);
        break;
      default:
        throw new IllegalArgumentException("Unknown URL " + uri);
    }
    
    return count;
  }

  @Override
  public String getType(Uri uri) {
    // Any request for a MIME type throws.
    throw new UnsupportedOperationException();
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    long rowId = 0;
    // game, game/<id> and download/<id> have no insert case and reach the throw below. Game
    // records are written only through update on game/<id>.
    switch (uriMatcher.match(uri)) {
      case 1:
        rowId = db.insert("download", null, values);
        return Uri.parse("content://download/" + rowId);
      case 3:
        rowId = db.insert("subject", null, values);
        return Uri.parse("content://subject/" + rowId);
      case 4:
        rowId = db.insert("recommend", null, values);
        return Uri.parse("content://recommend/" + rowId);
      case 5:
        rowId = db.insert("time", null, values);
        return Uri.parse("content://time/" + rowId);
      case 6:
        rowId = db.insert("rank", null, values);
        return Uri.parse("content://rank/" + rowId);
      case 9:
        rowId = db.insert("report", null, values);
        return Uri.parse("content://report/" + rowId);
      case 11:
        rowId = db.insert("local_games", null, values);
        return Uri.parse("content://local_games/" + rowId);
      case 12:
        rowId = db.insert("releated_games", null, values);
        return Uri.parse("content://releated_games/" + rowId);
      case 8:
        rowId = db.insert("category", null, values);
        return Uri.parse("content://category/" + rowId);
      case 13:
        rowId = db.insert("subject_list", null, values);
        return Uri.parse("content://subject_list/" + rowId);
      case 14:
        rowId = db.insert("tab", null, values);
        return Uri.parse("content://tab/" + rowId);
      case 15:
        rowId = db.insert("basecard", null, values);
        return Uri.parse("content://basecard/" + rowId);
      case 16:
        rowId = db.insert("banners", null, values);
        return Uri.parse("content://banners/" + rowId);
      case 17:
        rowId = db.insert("purchase", null, values);
        return Uri.parse("content://purchase/" + rowId);
    }

    throw new IllegalArgumentException("Unknown URL " + uri);
  }

  @Override
  public boolean onCreate() {
    // Returning true reports that the provider loaded.
    dbHelper = GameCenterDbHelper.getInstance(getContext());
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
                      String[] selectionArgs, String sortOrder) {
    Cursor cursor = null;
    // Every case passes null as orderBy, so sortOrder is ignored. The returned cursor stays open
    // for the caller to close.
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    switch (uriMatcher.match(uri)) {
      case 10:
        cursor = db.query("game", projection, selection,
            selectionArgs, null, null, null);
        break;
      case 0:
        // game/<id> selects by game_id and ignores selection and selectionArgs.
        String id = uri.getLastPathSegment();
        if (TextUtils.isEmpty(id)) {
          break;
        }
        cursor = db.query("game", projection,
            "game_id" + "=?", new String[] { id },
            null, null, null);

        break;
      case 1:
        cursor = db.query("download", projection, selection, selectionArgs,
            null, null, null);
        break;
      case 3:
        // subject reads subject_view, not the subject table that insert and delete use.
        cursor = db.query("subject_view", projection, selection, selectionArgs,
            null, null, null);
        break;
      case 4:
        cursor = db.query("recommend", projection, selection, selectionArgs, null, null,
            null);
        break;
      case 5:
        cursor = db.query("time", projection, selection,
            selectionArgs, null, null, null);
        break;
      case 6:
        cursor = db.query("rank_view", projection, selection,
            selectionArgs, null, null, null);
        break;
      case 9:
        cursor = db.query("report", projection, selection,
            selectionArgs, null, null, null);
        break;
      case 11:
        // local_games_view is what GameDao.listAllGames reads, so local games come back with their
        // joined game record.
        cursor = db.query("local_games_view", projection, selection,
            selectionArgs, null, null, null);
        break;
      case 12:
          cursor = db.query("related_games_view", projection, selection,
              selectionArgs, null, null, null);
        break;
      case 8:
        // category reads a view named view, while insert and delete use the category table.
        cursor = db.query("view", projection, selection,
            selectionArgs, null, null, null);
        break;
      case 13:
        cursor = db.query("subject_list", projection, selection,
            selectionArgs, null, null, null);
        break;
      case 14:
        cursor = db.query("tab", projection, selection,
            selectionArgs, null, null, null);
        break;
      case 15:
        cursor = db.query("basecard", projection, selection,
            selectionArgs, null, null, null);
        break;
      case 16:
        cursor = db.query("banners", projection, selection,
            selectionArgs, null, null, null);
        break;
      case 17:
        cursor = db.query("purchase", projection, selection,
            selectionArgs, null, null, null);
        break;

      default:
        throw new IllegalArgumentException("Unknown URL " + uri);
    }
    return cursor;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection,
                    String[] selectionArgs) {
    // count starts at 1, so game/<id> and download/<id> report 1 whatever the database changed.
    // The other cases return the real row count, or upsertTime's 0 or 1.
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    int count = 1;
    switch (uriMatcher.match(uri)) {
      case 0:
        String id = uri.getLastPathSegment();
        if (TextUtils.isEmpty(id)) {
          count = 0;
          break;
        }
        // The row id from upsertGame is not used.
        upsertGame(id, values);
        break;
      case 1:
        count = db.update("download", values, selection,
            selectionArgs);
        break;
      case 2:
        String appId = uri.getLastPathSegment();
        if (TextUtils.isEmpty(appId)) {
          count = 0;
          break;
        }
        // Matches rows by app_id from the last segment and ignores selection. Its row count is not
        // used, so count stays 1.
        db.update("download", values,
            "app_id" + " = ? ",
            new String[] { String.valueOf(appId) });

        break;

      case 5:
        // time is upserted whatever the selection, keyed by list_type and type_id inside values.
        count = upsertTime(values);
        break;
      case 9:
        count = db.update("report", values, selection, selectionArgs);
        break;
      case 14:
        count = db.update("tab", values, selection, selectionArgs);
        break;
      case 15:
        count = db.update("basecard", values, selection, selectionArgs);
        break;
      case 16:
        count = db.update("banners", values, selection, selectionArgs);
        break;
      case 17:
        count = db.update("purchase", values, selection, selectionArgs);
        break;
      // subject, recommend, rank, category, game, local_games, releated_games and subject_list
      // throw here, so those tables change only through insert and delete.
      default:
        throw new IllegalArgumentException("Unknown URL " + uri);
    }

    return count;
  }

}
