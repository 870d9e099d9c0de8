/*
 * Reads and writes the local games list through the app's content provider. A local_games row
 * stores only game_id and package_name, while the full game record sits in the game table.
 * listAllGames reaches that record as column 2 of the local_games query, which the provider
 * answers from local_games_view. Stored game data goes through CacheCleanupPolicy.decode and is
 * parsed as JSON, and only objects with a gameId become GameInfo. Errors are printed and
 * swallowed, so callers see null or no change instead of exceptions.
 */
package com.xiaomi.mibox.gamecenter.data;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.CacheCleanupPolicy;

import com.xiaomi.mibox.gamecenter.db.DbColumns;
import com.xiaomi.mibox.gamecenter.db.DbUris;
import com.xiaomi.mibox.gamecenter.model.GameInfo;

/**
 * 游戏信息数据访问类</br>
 * 提供对数据库中本地游戏信息的增删查。
 */
public class GameDao {
  /**
   * Returns null for a null context, an empty result or any failure. Otherwise it returns a list,
   * which is empty when no row holds data with a gameId.
   */
  public static ArrayList<GameInfo> listAllGames(Context context) {
    if (context != null) {
      ArrayList<GameInfo> gameList = null;
      Cursor c = null;
      try {
        c = context.getContentResolver().query(DbUris.LocalGamesTable.uri, DbColumns.gameColumns, null, null, null);
        if (c != null && c.getCount() != 0) {
          gameList = new ArrayList<GameInfo>();
          while(c.moveToNext()){
            // Column 2 of DbColumns.gameColumns carries the encoded game JSON.
            String gameData = c.getString(2);
            if(!TextUtils.isEmpty(gameData)){
              JSONObject jGame = new JSONObject(CacheCleanupPolicy.decode(gameData));
              if(jGame.has("gameId")){
                GameInfo game = new GameInfo(jGame);
                gameList.add(game);
              }
            }
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
        // A failure part way through discards the rows already read, so callers get the whole list
        // or null.
        gameList = null;
      } finally {
        if (c != null) {
          c.close();
        }
      }
      return gameList;
    }

    return null;
  }
  
  /**
   * 根据游戏的包名读取游戏数据
   */
  public static GameInfo getGameByPackage(Context context,String pkgName){
    GameInfo ret = null;
    if(context != null && !TextUtils.isEmpty(pkgName)){
      Cursor c = null;
      try{
        // Queries the game table rather than local_games, so a game is found even when it is not
        // in the local list. Only the first matching row is read.
        c = context.getContentResolver().query(DbUris.GameTable.uri, DbColumns.gameColumns, "package_name=?", new String[] { pkgName }, null);
        if(c != null && c.getCount() > 0){
          if(c.moveToFirst()){
            String data = c.getString(2);
            if(!TextUtils.isEmpty(data)){
              JSONObject jGame = new JSONObject(CacheCleanupPolicy.decode(data));
              if(jGame.has("gameId")){
                ret = new GameInfo(jGame);
              }
            }
          }
        }
      }catch(Exception e){
        // Any query, decode or JSON error leaves ret null.
        e.printStackTrace();
      }finally{
        if(c != null){
          c.close();
        }
      }
    }
    return ret;
  }
  
  /**
   * Builds one batch. When keepOld is false, it starts with a delete of every local_games row.
   * Then, for each game, it adds an insert into local_games and an update of game/<gameId>, which
   * the provider turns into an insert-or-update of the game record.
   */
  public static void saveGames(Context context, ArrayList<GameInfo> games,
      boolean keepOld) {
    if(CacheCleanupPolicy.isEmpty(games) || context == null){
      return;
    }
    ContentValues values = new ContentValues();
    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
    if (!keepOld) {
      ContentProviderOperation.Builder builder = ContentProviderOperation
          .newDelete(DbUris.LocalGamesTable.uri);
      ContentProviderOperation operation = builder.build();
      operations.add(operation);
    }
    
    
    for (GameInfo game : games) {
      // The shared ContentValues is cleared so the previous game's columns are not carried into
      // the next insert.
      values.clear();
      values.put("game_id", game.getGameId());
      values.put("package_name", game.getPackageName());
      ContentProviderOperation.Builder builder = ContentProviderOperation
          .newInsert(DbUris.LocalGamesTable.uri);
      builder.withValues(values);
      ContentProviderOperation operation = builder.build();
      operations.add(operation);
      // the game record itself, which local_games_view joins on
      operations.add(ContentProviderOperation.newUpdate(
          Uri.withAppendedPath(DbUris.GameTable.uri, game.getGameId())).withValues(game.toContentValues()).build());
    }
    
    // Running the batch under the LocalAppManager singleton's monitor keeps it from overlapping
    // with other code that synchronizes on the same object.
    LocalAppManager manager = LocalAppManager.getInstance();
    synchronized (manager) {
      try {
        // The provider does not override applyBatch, so the platform default runs the operations
        // in order. An exception stops the remaining ones without undoing those already applied.
        context.getContentResolver().applyBatch(
            "com.xiaomi.mibox.gamecenter.dbcache", operations);
      } catch (RemoteException e) {
        e.printStackTrace();
      } catch (OperationApplicationException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * 插入一条新的游戏数据
   */
  public static void insertGame(final Context ctx, final GameInfo game) {
    // Adds one local_games row without touching the game table and without checking for an
    // existing row with the same package.
    if (ctx == null || game == null) 
      return;
    try {
      ContentValues cv = new ContentValues();
      cv.put("game_id", game.getGameId());
      cv.put("package_name", game.getPackageName());
      ctx.getContentResolver().insert(DbUris.LocalGamesTable.uri, cv);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * 根据包名删除本地游戏数据
   */
  public static void deleteGameByPackage(final Context ctx, final String pkgName) {
    if (ctx == null || TextUtils.isEmpty(pkgName))
      return;

    try {
      String where = "package_name=?";
      // Only local_games rows go; the game table record for that package is kept.
      ctx.getContentResolver().delete(DbUris.LocalGamesTable.uri, where, new String[] { pkgName });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
}
