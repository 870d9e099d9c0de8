/*
 * An immutable pair of strings that, within this class, is created only by parse, which splits
 * comma-separated text into exactly two parts. equals and hashCode both compare the two parts and
 * treat null consistently, so equal pairs hash alike.
 */
package miui.cloud;

import android.text.TextUtils;

public final class StringPair {
    public final String first;
    public final String second;

    private StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public static StringPair parse(String str) {
        // Null or empty input returns null. "a,b" gives ("a","b"), ",b" gives ("","b"), and
        // "a,b,c" gives null. "a," also gives null, because split drops trailing empty strings and
        // leaves a length of 1.
        if (!TextUtils.isEmpty(str)) {
            String[] splits = str.split(",");
            if (splits.length == 2) {
                return new StringPair(splits[0], splits[1]);
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (this == o) {
            result = true;
        } else if (o != null && getClass() == o.getClass()) {
            StringPair that = (StringPair) o;
            // A mismatch in first returns false at once, without checking second.
            if (this.first != null) {
                if (!this.first.equals(that.first)) {
                    return result;
                }
            } else if (that.first != null) {
                return result;
            }
            if (this.second != null) {
                result = this.second.equals(that.second);
            } else {
                result = that.second == null;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Computes 31 times the hash of first plus the hash of second, with null counting as 0,
        // which matches the null handling in equals.
        return (((this.first != null ? this.first.hashCode() : 0) * 31) + (this.second != null ? this.second.hashCode() : 0));
    }
}
