package util;

/**
 * Monitor object guarding the installation id store.
 */
public final class StoreLock {
}
