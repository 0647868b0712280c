// Stand-in for the host platform (kd.bos): an audit node of a workflow process with its custom parameters.
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.util.List;

public class WFAuditTask extends WFFlowElement {

    private final List<WFCustomParam> customParams;

    public WFAuditTask(String id, List<WFCustomParam> customParams) {
        super(id);
        this.customParams = customParams;
    }

    public List<WFCustomParam> getCustomParams() {
        return customParams;
    }
}
