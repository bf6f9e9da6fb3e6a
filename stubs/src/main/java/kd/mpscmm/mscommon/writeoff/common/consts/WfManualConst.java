// Stand-in for the write-off engine's manual page constants.
package kd.mpscmm.mscommon.writeoff.common.consts;

/**
 * The first entry suffix of a manual write-off page: entries are entry_a, entry_b, ...
 */
public class WfManualConst {

    public static final char MIN_SUFFIX = 'a';
}
