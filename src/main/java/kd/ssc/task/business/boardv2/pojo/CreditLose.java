/*
 * Running total of deducted score for one id, rounded to one decimal only when it is read.
 */
package kd.ssc.task.business.boardv2.pojo;

import java.math.BigDecimal;

/**
 * @description: 扣分累加模型
 */
public class CreditLose {
    private Object id;
    private BigDecimal totalSubScore;

    public CreditLose() {
    }

    public CreditLose(Object id, BigDecimal totalSubScore) {
        this.id = id;
        this.totalSubScore = totalSubScore;
    }

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public BigDecimal getTotalSubScore() {
        // Rounding applies on read only, and the stored total keeps full precision; 2.25 reads as
        // 2.3 and 2.24 reads as 2.2.
        return totalSubScore.setScale(1, BigDecimal.ROUND_HALF_UP);
    }

    public void setTotalSubScore(BigDecimal totalSubScore) {
        this.totalSubScore = totalSubScore;
    }

    /**
     * Needs a non-null total first, because the no-arg constructor leaves it null.
     */
    public void add(BigDecimal subScore) {
        this.totalSubScore = totalSubScore.add(subScore);
    }
}
