package com.xiaomi.mibox.gamecenter.db;

/**
 * Projections of the cache database; callers read the columns by position, in this order.
 */
public final class DbColumns {

    /** The game table and the views over it (category, rank, related and local games). */
    public static final String[] gameColumns = { "_id", "game_id", "data", "package_name" };

    public static final String[] timeColumns = { "stamp_time", "cdn_domain", "type_id", "sub_name" };

    public static final String[] gameSubjectColumns = { "_id", "game_id", "data", "subject_data" };

    public static final String[] subjectListColumns = { "_id", "subject_id", "big_pic", "fuzzy_pic", "bg_pic",
            "cdn_domain" };

    public static final String[] tabColumns = { "_id", "tab_id", "name", "status", "update_time", "sort",
            "last_time" };

    public static final String[] basecardColumns = { "_id", "tab_id", "stamp_time", "data" };

    public static final String[] downloadColumns = { "_id", "app_id", "game_id", "package_name", "version_code",
            "status", "download_id", "patch_download_id", "error_code", "queue_order" };
}
