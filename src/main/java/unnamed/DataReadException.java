/*
 * An IOException subtype that carries only a message string.
 */
package unnamed;

import java.io.IOException;

public final class DataReadException extends IOException {
    public DataReadException(String message) {
        super(message);
    }
}
