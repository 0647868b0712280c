// Stand-in for the host platform (kd.bos): a built filter, holding the fields it uses.
package kd.bos.entity.filter;

import java.util.LinkedHashMap;
import java.util.Map;

public class FilterObject {

    private final Map<String, FilterField> allFilterFields = new LinkedHashMap<>();

    /** The fields used, keyed by the field name as the condition writes it. */
    public Map<String, FilterField> getAllFilterFields() {
        return allFilterFields;
    }
}
