/*
 * Adds the entity number of the counted record to the id and total deduction that it passes to
 * CreditLose's constructor. The number can only be set through the constructor.
 */
package kd.ssc.task.business.boardv2.pojo;

import java.math.BigDecimal;

/**
 * @description: 扣分累加模型，另记被统计资料的实体编码
 */
public class BillCreditLose extends CreditLose {
    private String entityNumber;

    public BillCreditLose(Object id, BigDecimal totalSubScore, String entityNumber) {
        super(id, totalSubScore);
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
