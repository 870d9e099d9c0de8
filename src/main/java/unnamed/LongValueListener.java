package unnamed;

/**
 * Callback that reports a long value tagged with an int code.
 */
public interface LongValueListener {
    void onValueChanged(int what, long sizeByAppendingFile);
}
