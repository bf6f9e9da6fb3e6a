// Stand-in for the platform's OpenStyle: show type and target container of an opened page.
package kd.bos.form;

/**
 * How and where a page opens.
 */
public class OpenStyle {

    private ShowType showType = ShowType.MainNewTabPage;

    private String targetKey;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }
}
