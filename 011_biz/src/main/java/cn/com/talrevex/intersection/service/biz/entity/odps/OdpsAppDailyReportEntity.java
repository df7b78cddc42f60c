/*
 * Mutable bean for one report row; every figure is a boxed Long, so a null column stays null
 * instead of turning into 0.
 */
package cn.com.talrevex.intersection.service.biz.entity.odps;

import java.util.Date;

/**
 * One row of the daily report table: an app's user figures for one day.
 */
public class OdpsAppDailyReportEntity {
    /**
     * Unlike the stat row, this bean has no app id field, so it holds one day's figures only.
     */
    private Date day;
    private Long newUserNum;
    private Long orderUv;
    private Long perCredits;

    public Date getDay() {
        return day;
    }

    public void setDay(Date day) {
        this.day = day;
    }

    public Long getNewUserNum() {
        return newUserNum;
    }

    public void setNewUserNum(Long newUserNum) {
        this.newUserNum = newUserNum;
    }

    public Long getOrderUv() {
        return orderUv;
    }

    public void setOrderUv(Long orderUv) {
        this.orderUv = orderUv;
    }

    public Long getPerCredits() {
        return perCredits;
    }

    public void setPerCredits(Long perCredits) {
        this.perCredits = perCredits;
    }
}
