// Stand-in for the host platform (kd.bos): saves rows into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.Store;

public class SaveServiceHelper {

    /** A row without an id gets a new one (written into it, as are its entry rows'); returns the rows given. */
    public static DynamicObject[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            Store.save(row);
        }
        return rows;
    }
}
