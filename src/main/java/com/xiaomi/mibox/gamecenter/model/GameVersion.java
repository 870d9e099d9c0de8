/*
 * Plain holder of one installed app's package facts; fromPackageName sets only the package name,
 * leaving versionCode 0 and the other fields null or false.
 */
package com.xiaomi.mibox.gamecenter.model;

/**
 * What the package manager says about one installed app.
 */
public class GameVersion {
    public String packageName;
    public String label;
    public int versionCode;
    public String versionName;
    public String signature;
    public boolean isSystem;
    public String sourceDir;

    public static GameVersion fromPackageName(String packageName) {
        GameVersion version = new GameVersion();
        version.packageName = packageName;
        return version;
    }
}
