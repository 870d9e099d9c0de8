/*
 * A callback that delivers a long value tagged with an int type.
 */
package unnamed;

public interface LongValueListener {
    void onValueChanged(int type, long value);
}
