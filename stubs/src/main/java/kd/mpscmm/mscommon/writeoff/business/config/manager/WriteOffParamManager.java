// Stand-in for the write-off engine's parameter manager: the most bills a manual page reads.
package kd.mpscmm.mscommon.writeoff.business.config.manager;

/**
 * Write-off parameters.
 */
public class WriteOffParamManager {

    private static final int MAX_QUERY_SIZE = 2000;

    public static WriteOffParamManager create() {
        return new WriteOffParamManager();
    }

    public int getMaxQuerySize() {
        return MAX_QUERY_SIZE;
    }
}
