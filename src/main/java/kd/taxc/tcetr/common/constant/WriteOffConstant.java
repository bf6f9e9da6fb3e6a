/*
 * Fixed scheme identifiers kept as boxed Long, so compare them with equals, because == tests
 * object identity.
 */
package kd.taxc.tcetr.common.constant;

public class WriteOffConstant {

    // 外贸方案唯一标识
    public static final Long WRITEOFF_WMQY = 1509999024072177664L;
    // 外贸方案唯一标识(ELC)
    public static final Long WRITEOFF_WMQY_ELC = 1910107959640217600L;
    // 生产方案唯一标识
    public static final Long WRITEOFF_SCQY = 1510001457808808960L;
}
