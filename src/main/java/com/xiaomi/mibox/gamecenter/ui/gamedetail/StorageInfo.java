/*
 * Static helpers. One reports the free bytes on the /data filesystem as block size times available
 * blocks. It uses the long-valued StatFs getters on SDK 18 and up and the int getters below that.
 * The other builds an ArrayList from varargs with some spare capacity.
 */
package com.xiaomi.mibox.gamecenter.ui.gamedetail;

import android.os.StatFs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;

import unnamed.AppConstants;

public class StorageInfo {
    public static long getAvailableStorageBytes() {
        long result = 0;
        StatFs fs = new StatFs("/data");
        // from API 18 on the long-valued getters are called through reflection
        if (AppConstants.sdkVersion >= 18) {
            result = invokeStatFsLong(fs, "getBlockSizeLong");
        } else {
            result = fs.getBlockSize();
        }
        if (AppConstants.sdkVersion >= 18) {
            // Each reflective call returns 0 on failure, so the result is 0 if either getter
            // fails.
            return result * invokeStatFsLong(fs, "getAvailableBlocksLong");
        }
        // Because result is a long, the int block count is widened before the multiply, so large
        // disks do not overflow int.
        return fs.getAvailableBlocks() * result;
    }

    /**
     * Looks up a public no-argument getter by name and unboxes its Long result. Any of the caught
     * reflection errors is printed and gives 0.
     */
    private static long invokeStatFsLong(StatFs fs, String methodName) {
        long result = 0;
        try {
            Method method = fs.getClass().getMethod(methodName, new Class[0]);
            method.setAccessible(true);
            return ((Long) method.invoke(fs, new Object[0])).longValue();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return result;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return result;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return result;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return result;
        }
    }

    public static <E> ArrayList<E> listOf(E... elements) {
        // Capacity is about 110% of the element count plus 5. For example, 10 elements give
        // 10*110/100 + 1 + 4 = 16.
        ArrayList<E> list = new ArrayList((((elements.length * 110) / 100) + 1) + 4);
        Collections.addAll(list, elements);
        return list;
    }
}
