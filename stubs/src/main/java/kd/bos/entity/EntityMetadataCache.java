// Stand-in for the platform's metadata cache: reads metadata/<number>.json from the class path once.
package kd.bos.entity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.exception.KDException;

/**
 * Stand-in for the platform's metadata cache: reads metadata/&lt;number&gt;.json from the class path once.
 */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = CACHE.get(number);
        if (type == null) {
            type = new MainEntityType(readMeta(number));
            CACHE.put(number, type);
        }
        return type;
    }

    /** Whether a metadata file exists for the number. */
    public static boolean exists(String number) {
        return CACHE.containsKey(number) || loader().getResource("metadata/" + number + ".json") != null;
    }

    private static JSONObject readMeta(String number) {
        try (InputStream in = loader().getResourceAsStream("metadata/" + number + ".json")) {
            if (in == null) {
                throw new KDException("No metadata for entity " + number);
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (java.io.IOException e) {
            throw new KDException("Cannot read metadata of " + number + ": " + e);
        }
    }

    private static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : EntityMetadataCache.class.getClassLoader();
    }
}
