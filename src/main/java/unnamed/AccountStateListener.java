/*
 * Receives account state changes; AccountLoginManager forwards each one to its registered
 * listeners.
 */
package unnamed;

public interface AccountStateListener {
    void onAccountStateChanged(int reason, CacheData cacheData);
}
