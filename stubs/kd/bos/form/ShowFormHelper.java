// Stand-in for the host platform (kd.bos): builds the parameter that shows an entity's list.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String entityNumber, boolean isMultiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entityNumber);
        parameter.setFormId(entityNumber);
        parameter.setMultiSelect(isMultiSelect);
        return parameter;
    }
}
