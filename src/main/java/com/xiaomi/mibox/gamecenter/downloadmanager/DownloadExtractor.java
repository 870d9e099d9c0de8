/*
 * Extracts a downloaded game archive into the game's install directory. extractPackage gets the
 * archive path from the system DownloadManager and checks free external storage against 1.5 times
 * the game size. It then clears the old package folder, measures the archive's uncompressed size
 * and copies each zip entry, writing progress to the shared session as it goes. Every entry path
 * passes a canonical-path check, so an entry that resolves outside the install directory aborts
 * the extraction. The deletion, size and space helpers are public and also usable on their own.
 */
package com.xiaomi.mibox.gamecenter.downloadmanager;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.xiaomi.mibox.gamecenter.model.GameInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import unnamed.AppConstants;
import unnamed.CacheCleanupPolicy;

public class DownloadExtractor {

    /**
     * Returns 0 on success and 40009 when space is short, any step throws or the session is
     * removed while its archive is extracted.
     */
    static int extractPackage(Context context, OperationSession session) {
        GameInfo entity = GameInfo.load(context, session.getAppId());
        String pkgName = entity.getPackageName();
        String targetPath = entity.getInstallDir();
        // The game's declared size, not the archive's, drives the space check below.
        long volume = entity.getSize();
        // 从下载数据库中获取该应用对应的存放数据包的路径
        String sourcePath = queryDownloadedPath(context, session.getPatchDownloadId());
        // 确保有足够的空间进行拷贝
        if (!hasEnoughSpace(volume)) {
            // Hands the game to the cache policy before failing, so running out of space and a
            // copy error both return the same code.
            CacheCleanupPolicy.handleInsufficientSpace(entity);
            return 40009;
        }

        // 开始拷贝
        ZipFile zipFile = null;
        BufferedOutputStream dest = null;
        try {
            // Only this package folder is wiped and recreated; entries are resolved against
            // targetPath itself, so their own paths decide where files land under it.
            File target = new File(targetPath + "/" + pkgName);

            if (target.exists()) {
                deletePath(targetPath + "/" + pkgName);
            }

            //创建一个新的文件夹
            target.mkdirs();
            // A separate pass over the archive gives the byte total that the percentages are
            // computed against; it is 0 if that pass fails.
            long totalBytes = getZipUncompressedSize(sourcePath);
            long copiedBytes = 0;
            int progress = 0;
            int lastReportedProgress = 0;
            zipFile = new ZipFile(sourcePath);
            Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
            // Resets the session so observers see the unzip start from 0 before any bytes are
            // copied.
            session.setUnzipProgress(0);
            while (zipEntries.hasMoreElements()) {
                ZipEntry entry = zipEntries.nextElement();
                if (entry.isDirectory()) {
                    resolveEntry(targetPath, entry.getName()).mkdirs();
                    continue;
                }
                File file = resolveEntry(targetPath, entry.getName());

                BufferedInputStream is = new BufferedInputStream(zipFile
                        .getInputStream(entry));
                int count;
                byte data[] = new byte[2048];

                File fileParent = file.getParentFile();
                if (fileParent != null && !fileParent.exists()) {
                    fileParent.mkdirs();
                }

                FileOutputStream fos = new FileOutputStream(file);
                dest = new BufferedOutputStream(fos,
                        2048);
                while ((count = is.read(data, 0, 2048)) != -1) {
                    dest.write(data, 0, count);
                    copiedBytes += count;
                    if (totalBytes > 0 && copiedBytes > 0) {
                        // Integer percent of bytes copied over the measured total, e.g. 50,000 of
                        // 1,000,000 bytes gives 5.
                        progress = (int) (copiedBytes * 100 / totalBytes);
                    } else if (totalBytes == 0 && copiedBytes == 0) {
                        progress = 100;
                    }

                    //进度增加不小于5的时候,要记录.等于100的时候,要记录.
                    if ((progress - lastReportedProgress) >= 5 || progress == 100) {
                        // A removed session stops the extraction; the entries left are not copied.
                        if (session.getStatus() == OperationSession.SessionState.Remove) { // 被删除了
                            return 40009;

                        }
                        lastReportedProgress = progress;
                        session.setUnzipProgress(progress);
                    }

                }
                // Each entry's streams are closed before the next entry opens, so at most one
                // output file is open at a time.
                dest.flush();
                dest.close();
                is.close();
            }
            zipFile.close();

            return 0;
        } catch (Exception e) {
            // Covers I/O errors and an entry rejected by resolveEntry; the partly extracted files
            // stay on disk.
            return 40009;
        } finally {
            // The archive, which closes the entry's input stream, and the entry's output stream are
            // closed however the copy ends.
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
                if (dest != null) {
                    dest.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static File resolveEntry(String basePath, String entryName) throws IOException {
        // Both sides are canonicalised, so "..", "." and symlinks are resolved before comparing.
        // For base "/data/games" and entry "../x" the canonical path is "/data/x", which fails the
        // prefix test and throws. The trailing separator on the prefix keeps "/data/games2/a" from
        // matching "/data/games".
        String base = new File(basePath + "/").getCanonicalPath();
        File file = new File(basePath + "/" + entryName);
        String canonical = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!canonical.equals(base) && !canonical.startsWith(prefix)) {
            throw new IOException("Zip entry outside target directory: " + entryName);
        }
        return file;
    }

    /**
     * Returns null when the id matches no row or none of the tried columns exists; the caller then
     * passes that null path on to the zip code.
     */
    static String queryDownloadedPath(Context context, long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query downloadQuery = new DownloadManager.Query();
        downloadQuery.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(downloadQuery);
        String resourcePathString = null;
        if (cursor != null && cursor.moveToFirst()) {
            int downloadFileLocalUriIndex = -1;
            try {
                // Tries columns in order: the name chosen by AppConstants, then "_data", then
                // COLUMN_LOCAL_URI, taking the first one the cursor has.
                downloadFileLocalUriIndex = cursor
                        .getColumnIndex(AppConstants.useLocalFilenameColumn()? "local_filename" : "file_path");
                if (-1 == downloadFileLocalUriIndex) {
                    downloadFileLocalUriIndex = cursor
                            .getColumnIndex("_data");
                }
                if (-1 == downloadFileLocalUriIndex) {
                    downloadFileLocalUriIndex = cursor
                            .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (downloadFileLocalUriIndex != -1) {
                // COLUMN_LOCAL_URI holds a file: URI; a plain path parses to itself.
                resourcePathString = Uri.parse(cursor.getString(downloadFileLocalUriIndex)).getPath();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return resourcePathString;
    }

    /**
     * 删除指定的文件，判断是否是一个文件，如果是一个文件则直接删除如果是文件夹的话则执行递归删除
     *
     * @param filePath
     */
    public static void deletePath(final String filePath) {

        // For a plain file deleteChildren returns at once and delete removes the file; for a
        // directory its contents go first, because File.delete fails on a non-empty directory.
        try {
            // 删除缓存目录中的文件
            deleteChildren(filePath);
            // 删除文件夹
            File file = new File(filePath);
            file.delete();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 当存储空间小于需要的Volume的1.5倍的时候,返回false.
     *
     * @param needVolume
     */
    public static boolean hasEnoughSpace(long needVolume) {

        // Fails only when external storage is writable and its free bytes are below 1.5 times the
        // need, e.g. 200 MB needed means 300 MB must be free; unwritable storage reports true.
        if (Environment.getExternalStorageDirectory().canWrite() && CacheCleanupPolicy.getAvailableBytes(Environment
                .getExternalStorageDirectory().getAbsolutePath()) < (long) (needVolume * 1.5)) {
            return false;
        }
        return true;
    }

    /**
     * 获取Zip包中的文件总大小
     * @param zipFile
     */
    public static long getZipUncompressedSize(String zipFile) {
        // Sums the uncompressed sizes of file entries and skips directory entries; if the archive
        // can't be opened the sum stays 0.
        long rc = 0;
        ZipFile zf = null;
        try {
            zf = new ZipFile(zipFile);
            Enumeration<? extends ZipEntry> zipEntries = zf.entries();
            while (zipEntries.hasMoreElements()) {
                ZipEntry entry = zipEntries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                rc += entry.getSize();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (zf != null) {
                try {
                    zf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return rc;
    }

    /**
     * 删除指定目录下的所有文件
     *
     * @param path
     */
    private static boolean deleteChildren(final String path) {
        // Returns true only if at least one subdirectory was found; a missing path or a plain file
        // returns false without deleting anything.
        boolean result = false;
        File rootFile = new File(path);
        if (!rootFile.exists() || !rootFile.isDirectory()) {
            return result;
        }
        String[] filenames = rootFile.list();
        File f = null;
        int length = filenames.length;
        for (int i = 0; i < length; i++) {
            // Avoids a doubled separator when the caller's path already ends with one.
            if (path.endsWith(File.separator)) {
                f = new File(path + filenames[i]);
            } else {
                f = new File(path + File.separator + filenames[i]);
            }

            if (f.isFile()) {

                // 删除
                f.delete();
            }

            // 递归删除
            if (f.isDirectory()) {
                // Subdirectories are emptied recursively and then removed through deletePath,
                // which deletes the now empty directory itself.
                deleteChildren(path + "/" + filenames[i]);
                deletePath(path + "/" + filenames[i]);
                result = true;
            }
        }

        return result;
    }
}
