// Stand-in for the tax base module's declaration numbering.
package kd.taxc.bdtaxr.common.declare.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the tax base module's declaration numbering: "SBB-MONTH-nnnn" per entity; callers
 * replace the MONTH token by the period.
 */
public class DeclareServiceHelper {

    private static final Map<String, AtomicLong> SEQ = new ConcurrentHashMap<>();

    public static String generateSBBNo(String entity) {
        long n = SEQ.computeIfAbsent(entity, k -> new AtomicLong()).incrementAndGet();
        return String.format("SBB-MONTH-%04d", n);
    }
}
