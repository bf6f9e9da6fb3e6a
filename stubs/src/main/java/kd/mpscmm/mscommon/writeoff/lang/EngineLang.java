// Stand-in for the write-off engine's message texts.
package kd.mpscmm.mscommon.writeoff.lang;

/**
 * Messages of the write-off engine.
 */
public class EngineLang {

    public static String overQueryBillSize(String entityNumber, int maxSize) {
        return String.format("Bills of %s exceed the %d rows shown; narrow the filter.", entityNumber, maxSize);
    }
}
