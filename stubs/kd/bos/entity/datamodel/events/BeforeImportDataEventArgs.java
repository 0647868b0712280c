// Stand-in for the host platform (kd.bos): the event of one import row; a check cancels it with messages.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BeforeImportDataEventArgs {

    private final Object sourceData;
    private boolean cancel;
    private final Map<Integer, List<String>> cancelMessages = new LinkedHashMap<>();

    public BeforeImportDataEventArgs(Object sourceData) {
        this.sourceData = sourceData;
    }

    public Object getSourceData() {
        return sourceData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** Messages by row index (the entry row, or 0 for the bill). */
    public Map<Integer, List<String>> getCancelMessages() {
        return cancelMessages;
    }

    public void addCancelMessage(int rowIndex, int columnIndex, String message) {
        cancelMessages.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(message);
    }
}
