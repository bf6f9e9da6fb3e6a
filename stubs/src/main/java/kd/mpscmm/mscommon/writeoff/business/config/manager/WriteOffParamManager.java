// Stand-in for the write-off engine's parameter manager: the most bills a manual page reads.
package kd.mpscmm.mscommon.writeoff.business.config.manager;

/**
 * Write-off parameters; maxQuerySize can be changed by tests.
 */
public class WriteOffParamManager {

    public static int maxQuerySize = 2000;

    public static WriteOffParamManager create() {
        return new WriteOffParamManager();
    }

    public int getMaxQuerySize() {
        return maxQuerySize;
    }
}
