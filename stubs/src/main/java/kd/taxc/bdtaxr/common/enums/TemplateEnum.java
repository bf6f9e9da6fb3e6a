// Stand-in for the tax base module's declaration types with their declare, show and draft pages.
package kd.taxc.bdtaxr.common.enums;

/**
 * Stand-in for the tax base module's declaration types with their declare, show and draft pages.
 */
public enum TemplateEnum {
    DRAWBACK("drawback", "tcetr_wmqy_declare_query", "tcetr_declare_show", "tcetr_ckts_dgdj"),
    ETRSCSUM("etrscsum", "tcetr_declare_edit", "tcetr_declare_show", "tcetr_manufacturer_draft");

    private final String declareType;
    private final String declarePage;
    private final String declareShowPage;
    private final String draftPage;

    TemplateEnum(String declareType, String declarePage, String declareShowPage, String draftPage) {
        this.declareType = declareType;
        this.declarePage = declarePage;
        this.declareShowPage = declareShowPage;
        this.draftPage = draftPage;
    }

    /** The entry of the type, or null for an unknown type. */
    public static TemplateEnum getEnumByDeclareType(String declareType) {
        for (TemplateEnum e : values()) {
            if (e.declareType.equals(declareType)) {
                return e;
            }
        }
        return null;
    }

    public String getDeclarePage() {
        return declarePage;
    }

    public String getDeclareShowPage() {
        return declareShowPage;
    }

    public String getDraftPage() {
        return draftPage;
    }
}
