/*
 * Mutable occurrence counter for a single rule id.
 */
package kd.ssc.task.business.boardv2.pojo;

public class RuleData {
    private long ruleId;
    private int count;

    public RuleData() {

    }

    public RuleData(long ruleId, int count) {
        this.ruleId = ruleId;
        this.count = count;
    }

    public long getRuleId() {
        return ruleId;
    }

    public int getCount() {
        return count;
    }

    /**
     * Increments the count by one; with the no-arg constructor the count starts at zero.
     */
    public void add() {
        count++;
    }

    public void setRuleId(long ruleId) {
        this.ruleId = ruleId;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
