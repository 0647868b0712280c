// Stand-in for the host platform (kd.bos): deletes rows from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.Store;

public class DeleteServiceHelper {

    /** Removes the entity's rows that pass every filter (all of them when filters is null); returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        return Store.delete(entity, filters);
    }
}
