/*
 * Persists a single CacheData object with Java serialization in one fixed-name file under the
 * app's private files directory. loadCache reads it back and returns null when the file is missing
 * or unreadable, or when it holds another type. saveCache overwrites the file and ignores null,
 * and clearCache deletes it. All three build the same path, so they share that one file.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectFileCache {
    public static CacheData loadCache(final Context context) {
        CacheData cacheData = null;
        ObjectInputStream in = null;
        FileInputStream fileIn = null;
        try {
            // The file name must match the one in saveCache and clearCache; changing it in one
            // place leaves the stored cache unreachable.
            File file = new File(context.getFilesDir().getAbsoluteFile() + File.separator + "c1ff0063fa8bd4575797a915df0d69a6");
            fileIn = new FileInputStream(file);
            in = new ObjectInputStream(fileIn);
            // readObject throws when the stored class no longer matches CacheData's current form;
            // the catch below turns that into a null result.
            Object obj = in.readObject();
            if (obj instanceof CacheData) {
                cacheData = (CacheData) obj;
            } else {
                cacheData = null;
            }
        } catch (final Exception ex) {
            // Every failure, including FileNotFoundException before anything was saved, ends in a
            // null result instead of an exception.
            ex.printStackTrace();
            cacheData = null;
        } finally {
            // the file is closed even when its stream header could not be read
            if (fileIn != null) {
                try {
                    fileIn.close();
                } catch (final IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return cacheData;
    }

    public static void saveCache(final Context context, final CacheData cacheData) {
        // A null object leaves the existing file as it is.
        if (cacheData != null) {
            ObjectOutputStream out = null;
            try {
                // FileOutputStream truncates the file, so the previous cache is replaced, not
                // appended to.
                out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir().getAbsoluteFile() + File.separator + "c1ff0063fa8bd4575797a915df0d69a6")));
                out.writeObject(cacheData);
            } catch (final FileNotFoundException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                // Closing the ObjectOutputStream flushes it and also closes the FileOutputStream
                // it wraps.
                if (out != null) {
                    try {
                        out.close();
                    } catch (final IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    public static void clearCache(final Context context) {
        try {
            File file = new File(context.getFilesDir().getAbsoluteFile() + File.separator + "c1ff0063fa8bd4575797a915df0d69a6");
            // A missing file is skipped, so clearing twice is harmless.
            if (file != null && file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
