// Stand-in for the host platform (kd.bos): a custom parameter (number and value) set on a workflow node.
package kd.bos.workflow.engine.dynprocess.freeflow;

public class WFCustomParam {

    private final String number;
    private final String value;

    public WFCustomParam(String number, String value) {
        this.number = number;
        this.value = value;
    }

    public String getNumber() {
        return number;
    }

    public String getValue() {
        return value;
    }
}
