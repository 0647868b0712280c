/*
 * CreditLose whose id holds a user id, with the id of that user's company added.
 */
package kd.ssc.task.business.boardv2.pojo;

import java.math.BigDecimal;

/**
 * @description: 扣分累加模型
 */
public class UserCreditLose extends CreditLose {
    private Object companyId;

    public UserCreditLose() {
    }

    /**
     * Passes userId to the parent as the id and stores companyId unchanged.
     */
    public UserCreditLose(Object userId, BigDecimal totalSubScore, Object companyId) {
        super(userId, totalSubScore);
        this.companyId = companyId;
    }

    public Object getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Object companyId) {
        this.companyId = companyId;
    }
}
