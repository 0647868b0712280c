/*
 * One row of the employee credit warning list: rank, number, name, company and the total
 * deduction.
 */
package kd.ssc.task.business.board.credit.pojo;

/**
 * 员工信用积分预警
 */
public class EmpoyeeCreditSubScore {
    /**
     * A primitive int, so an unset rank reads as 0.
     */
    private int rank;
    private String number;
    private String name;
    private String company;
    /**
     * An Integer, so it can be null, unlike rank; the board result's total deduction is a
     * BigDecimal.
     */
    private Integer totalSubScore;

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public Integer getTotalSubScore() {
        return totalSubScore;
    }

    public void setTotalSubScore(Integer totalSubScore) {
        this.totalSubScore = totalSubScore;
    }
}
