/*
 * One row of the company credit warning list: rank, company name and average score.
 */
package kd.ssc.task.business.board.credit.pojo;

/**
 * 共享公司平均信用积分
 */
public class OrgAvgCredit {
    private int rank;
    private String company;
    /**
     * An int, so the average carries no fraction; whoever fills it must round or cut the value
     * first.
     */
    private int avgScore;

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public int getAvgScore() {
        return avgScore;
    }

    public void setAvgScore(int avgScore) {
        this.avgScore = avgScore;
    }
}
