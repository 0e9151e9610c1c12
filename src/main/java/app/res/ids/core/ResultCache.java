package app.res.ids.core;

import androidx.core.util.Pair;

import com.dortatix.framework.services.device.Result;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The device service's cache. Device facts that cannot change while the app runs are kept for
 * good; a setting is kept with the time it was read and served again only while it is fresh.
 * Settings and execute codes are separate key spaces: no execute result is cached.
 */
public class ResultCache {
    public static ResultCache instance;

    /** How long a cached setting is served. */
    public static final long SETTING_MAX_AGE_MS = 5000;

    /** The keys whose successful answers may be cached: make, model, OS, software version,
     * sub-model, OS level, device capabilities, RAM total, security patch, unique id. */
    public Collection<Integer> infoKeys;
    public Map<Integer, Result> infoCache;
    public Map<Integer, Pair<Long, Result>> settingsCache;

    public void init() {
        infoKeys = Arrays.asList(2, 3, 4, 5, 6, 7, 30, 33, 36, 37);
        infoCache = new ConcurrentHashMap<>();
        settingsCache = new ConcurrentHashMap<>();
    }

    public boolean hasInfo(int key) {
        return infoCache.containsKey(key);
    }

    public Result getInfo(int key) {
        return infoCache.get(key);
    }

    public void putInfo(int key, Result result) {
        infoCache.put(key, result);
    }

    public boolean hasSetting(int key) {
        Pair<Long, Result> entry = settingsCache.get(key);
        return entry != null && System.currentTimeMillis() - entry.first < SETTING_MAX_AGE_MS;
    }

    /** The cached setting of key. */
    public Result getCached(int key) {
        Pair<Long, Result> entry = settingsCache.get(key);
        return entry == null ? null : entry.second;
    }

    /** Execute codes are commands: their answers are never cached. */
    public boolean hasCached(int code) {
        return false;
    }
}
