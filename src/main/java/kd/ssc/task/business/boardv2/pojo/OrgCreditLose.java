/*
 * CreditLose subtype that adds no fields or behaviour; its constructors only delegate to the
 * parent.
 */
package kd.ssc.task.business.boardv2.pojo;

import java.math.BigDecimal;

/**
 * @description: 扣分累加模型
 */
public class OrgCreditLose extends CreditLose {
    public OrgCreditLose() {
        super();
    }

    public OrgCreditLose(Object id, BigDecimal totalSubScore) {
        super(id, totalSubScore);
    }
}
