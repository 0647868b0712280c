/*
 * Counts hits for one rule group. count grows only through add() and has no setter, while ratio is
 * set by the caller as a percentage.
 */
package kd.ssc.task.business.boardv2.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * 规则分组统计：分组ID、命中次数、占比（百分数）及分组下各规则的命中
 */
public class RuleGroupData {
    private long groupId;
    /**
     * Starts at 0; each add() call adds exactly one.
     */
    private int count;
    private double ratio;
    /**
     * Created empty, and the getter returns the same list, so callers add RuleData to it directly.
     */
    private List<RuleData> ruleDataList = new ArrayList<>();

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public int getCount() {
        return count;
    }

    /**
     * Adds one hit to the group.
     */
    public void add() {
        count++;
    }

    public double getRatio() {
        return ratio;
    }

    public void setRatio(double ratio) {
        this.ratio = ratio;
    }

    public List<RuleData> getRuleDataList() {
        return ruleDataList;
    }
}
