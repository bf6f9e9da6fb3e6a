// Stand-in for the platform's cache factory: only the common factory's temp file cache.
package kd.bos.cache;

/**
 * Gives the one temp file cache of the process.
 */
public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();
    private static final TempFileCache TEMP_FILE_CACHE = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return TEMP_FILE_CACHE;
    }
}
