// Stand-in for the host platform (kd.bos): a field that a filter can use, by full name and caption.
package kd.bos.entity.filter;

public class FilterField {

    private final String fullFieldName;
    private final String fullFieldCaption;

    public FilterField(String fullFieldName, String fullFieldCaption) {
        this.fullFieldName = fullFieldName;
        this.fullFieldCaption = fullFieldCaption;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    public String getFullFieldCaption() {
        return fullFieldCaption;
    }
}
