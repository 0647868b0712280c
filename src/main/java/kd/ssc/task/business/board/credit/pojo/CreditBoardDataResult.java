/*
 * Carries the credit board's display data: integer counts, a BigDecimal deduction total, three
 * chart objects and two warning lists. No field has an initializer, so the lists and charts stay
 * null and the counts stay 0 until a setter runs. Only the setters write the fields, and nothing
 * here derives one value from another, such as the percentage from the two task counts.
 */
package kd.ssc.task.business.board.credit.pojo;

import java.math.BigDecimal;
import java.util.List;

/**
 * 信用看板展示数据
 */
public class CreditBoardDataResult {
    // 有权限的共享中心，仅在未选共享中心时填写
    private List<SscCombobox> sscid;
    // 已完成任务数
    private int completedTaskNum;
    // 信用扣分任务数
    private int creditSubScoreTaskNum;
    // 信用扣分明细数
    private int creditSubScoreDetail;
    // 信用扣分任务占比
    private int percentOfScoreTaskNum;
    // 扣分合计
    private BigDecimal totalSubScore;
    // 共享公司扣分TOP10
    private BarChart subScoreOrg;
    // 近12个月扣分趋势
    private MixedLineAndBar subScoreTendency;
    // 扣分原因分析
    private NestedPies creditSubCauseAnalyze;
    // 各单据类型扣分TOP10
    private NestedPies subScoreBillType;
    // 员工信用积分预警
    private List<EmpoyeeCreditSubScore> empoyeeScoreWarn;
    // 共享公司信用积分预警
    private List<OrgAvgCredit> companyScoreWarn;

    /**
     * Null when not set, which the field's own rule allows whenever an SSC was chosen.
     */
    public List<SscCombobox> getSscid() {
        return sscid;
    }

    public void setSscid(List<SscCombobox> sscid) {
        this.sscid = sscid;
    }

    public int getCompletedTaskNum() {
        return completedTaskNum;
    }

    public void setCompletedTaskNum(int completedTaskNum) {
        this.completedTaskNum = completedTaskNum;
    }

    public int getCreditSubScoreTaskNum() {
        return creditSubScoreTaskNum;
    }

    public void setCreditSubScoreTaskNum(int creditSubScoreTaskNum) {
        this.creditSubScoreTaskNum = creditSubScoreTaskNum;
    }

    public int getCreditSubScoreDetail() {
        return creditSubScoreDetail;
    }

    public void setCreditSubScoreDetail(int creditSubScoreDetail) {
        this.creditSubScoreDetail = creditSubScoreDetail;
    }

    /**
     * Held as an int, so whatever fills it cannot carry a fractional percentage.
     */
    public int getPercentOfScoreTaskNum() {
        return percentOfScoreTaskNum;
    }

    public void setPercentOfScoreTaskNum(int percentOfScoreTaskNum) {
        this.percentOfScoreTaskNum = percentOfScoreTaskNum;
    }

    /**
     * Unlike the integer counts, the total is a BigDecimal and is null, not zero, before it is
     * set.
     */
    public BigDecimal getTotalSubScore() {
        return totalSubScore;
    }

    public void setTotalSubScore(BigDecimal totalSubScore) {
        this.totalSubScore = totalSubScore;
    }

    /**
     * The bar chart, mixed chart and two pie charts keep the x-axis labels and their values in
     * separate lists of the chart objects.
     */
    public BarChart getSubScoreOrg() {
        return subScoreOrg;
    }

    public void setSubScoreOrg(BarChart subScoreOrg) {
        this.subScoreOrg = subScoreOrg;
    }

    public MixedLineAndBar getSubScoreTendency() {
        return subScoreTendency;
    }

    public void setSubScoreTendency(MixedLineAndBar subScoreTendency) {
        this.subScoreTendency = subScoreTendency;
    }

    public NestedPies getCreditSubCauseAnalyze() {
        return creditSubCauseAnalyze;
    }

    public void setCreditSubCauseAnalyze(NestedPies creditSubCauseAnalyze) {
        this.creditSubCauseAnalyze = creditSubCauseAnalyze;
    }

    public NestedPies getSubScoreBillType() {
        return subScoreBillType;
    }

    public void setSubScoreBillType(NestedPies subScoreBillType) {
        this.subScoreBillType = subScoreBillType;
    }

    /**
     * Both warning lists come back as the same list that was set, with no copy made here.
     */
    public List<EmpoyeeCreditSubScore> getEmpoyeeScoreWarn() {
        return empoyeeScoreWarn;
    }

    public void setEmpoyeeScoreWarn(List<EmpoyeeCreditSubScore> empoyeeScoreWarn) {
        this.empoyeeScoreWarn = empoyeeScoreWarn;
    }

    public List<OrgAvgCredit> getCompanyScoreWarn() {
        return companyScoreWarn;
    }

    public void setCompanyScoreWarn(List<OrgAvgCredit> companyScoreWarn) {
        this.companyScoreWarn = companyScoreWarn;
    }
}
