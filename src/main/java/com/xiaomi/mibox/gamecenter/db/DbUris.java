/*
 * Content uris under the com.xiaomi.mibox.gamecenter.dbcache authority, one nested holder per path
 * that GameCenterProvider matches. A path must match a pattern registered in the provider's
 * UriMatcher, or every provider call on it throws IllegalArgumentException.
 */
package com.xiaomi.mibox.gamecenter.db;

import android.net.Uri;

public final class DbUris {

  public interface TimeTable {
    public static final Uri uri = Uri.parse("content://com.xiaomi.mibox.gamecenter.dbcache/time");
  }

  /**
   * The provider accepts this uri only for query. Update needs game/<gameId>, which GameDao builds
   * by appending the id.
   */
  public static final class GameTable {
    public static final Uri uri = Uri.parse("content://com.xiaomi.mibox.gamecenter.dbcache/game");
  }

  /**
   * The path and table keep the spelling releated, but queries on it read related_games_view.
   */
  public static final class ReleatedGamesTable {
    public static final Uri uri = Uri.parse("content://com.xiaomi.mibox.gamecenter.dbcache/releated_games");
  }

  public static final class SubjectTable {
    public static final Uri uri = Uri.parse("content://com.xiaomi.mibox.gamecenter.dbcache/subject");
  }

  public static final class SubjectListTable {
    public static final Uri uri = Uri.parse("content://com.xiaomi.mibox.gamecenter.dbcache/subject_list");
  }

  public static final class RankTable {
    public static final Uri uri = Uri.parse("content://com.xiaomi.mibox.gamecenter.dbcache/rank");
  }

  public static final class DownloadTable {
    public static final Uri uri = Uri.parse("content://com.xiaomi.mibox.gamecenter.dbcache/download");
  }

  public static final class ReportTable {
    public static final Uri uri = Uri.parse("content://com.xiaomi.mibox.gamecenter.dbcache/report");
  }

  /**
   * Queries on this uri read local_games_view, while insert and delete act on the local_games
   * table.
   */
  public static final class LocalGamesTable {
    public static final Uri uri = Uri.parse("content://com.xiaomi.mibox.gamecenter.dbcache/local_games");
  }

  public static final class CategoryTable {
    public static final Uri uri = Uri.parse("content://com.xiaomi.mibox.gamecenter.dbcache/category");
  }

  public static final class TabTable {
    public static final Uri uri = Uri.parse("content://com.xiaomi.mibox.gamecenter.dbcache/tab");
  }

  public static final class BasecardTable {
    public static final Uri uri = Uri.parse("content://com.xiaomi.mibox.gamecenter.dbcache/basecard");
  }

  public static final class BannersTable {
    public static final Uri uri = Uri.parse("content://com.xiaomi.mibox.gamecenter.dbcache/banners");
  }
}
