// Stand-in for the host platform (kd.bos): the workflow service, answering from registered process elements and set variables.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;

public class WorkflowServiceHelper {

    private static final Map<String, List<WFFlowElement>> PROCESSES = new HashMap<>();
    private static final Map<Long, Map<String, Object>> VARIABLES = new HashMap<>();

    /** The host part registers the elements of a process under its definition key. */
    public static synchronized void registerProcessElements(String processDefinitionKey, List<WFFlowElement> elements) {
        PROCESSES.put(processDefinitionKey, new ArrayList<>(elements));
    }

    /** The elements of the process registered under the key (none when unknown); the version is not kept. */
    public static synchronized List<WFFlowElement> getProcessElements(String processDefinitionKey, Long version) {
        return new ArrayList<>(PROCESSES.getOrDefault(processDefinitionKey, new ArrayList<>()));
    }

    public static synchronized void setProcessInstanceVariable(Long procInstId, String name, Object value) {
        VARIABLES.computeIfAbsent(procInstId, k -> new HashMap<>()).put(name, value);
    }

    /** The asked variables the instance holds. */
    public static synchronized Map<String, Object> getVariablesByProcInstId(Long procInstId, String[] names) {
        Map<String, Object> held = VARIABLES.getOrDefault(procInstId, new HashMap<>());
        Map<String, Object> result = new HashMap<>();
        for (String name : names) {
            if (held.containsKey(name)) {
                result.put(name, held.get(name));
            }
        }
        return result;
    }
}
