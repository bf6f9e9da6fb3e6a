// Stand-in for the tax base module's operation codes with their display names.
package kd.taxc.bdtaxr.common.enums;

/**
 * Stand-in for the tax base module's operation codes with their display names.
 */
public enum OperateCodeEnum {
    SAVE("save", "保存"),
    SUBMIT("submit", "提交"),
    UNSUBMIT("unsubmit", "撤销"),
    AUDIT("audit", "审核"),
    UNAUDIT("unaudit", "反审核"),
    DELETE("delete", "删除");

    private final String code;
    private final String name;

    OperateCodeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /** The display name of the code; the code itself when unknown. */
    public static String getByCode(String code) {
        for (OperateCodeEnum e : values()) {
            if (e.code.equals(code)) {
                return e.name;
            }
        }
        return code;
    }
}
