// Stand-in for the host platform (kd.bos): an element (node) of a workflow process.
package kd.bos.workflow.engine.dynprocess.freeflow;

public class WFFlowElement {

    private final String id;

    public WFFlowElement(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
