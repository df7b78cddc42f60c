/*
 * Mutable bean for one stat row: an app id, a day and six counters, all boxed so a null column
 * stays null rather than becoming 0.
 */
package cn.com.talrevex.intersection.service.biz.entity.odps;

import java.util.Date;

/**
 * One row of the daily stat table: an app's figures for one day.
 */
public class OdpsAppDailyStatEntity {
    private Long appId;
    private Date day;
    private Long credits;
    private Long actualPrice;
    /**
     * Kept apart from orderCountByCreate; both are carried, and neither is derived from the other
     * here.
     */
    private Long orderCount;
    private Long orderCountByCreate;
    /**
     * The test inserts a row whose uv is null and expects a null viewer count for that day, so the
     * null must survive in this field.
     */
    private Long uv;
    private Long pv;

    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public Date getDay() {
        return day;
    }

    public void setDay(Date day) {
        this.day = day;
    }

    public Long getCredits() {
        return credits;
    }

    public void setCredits(Long credits) {
        this.credits = credits;
    }

    public Long getActualPrice() {
        return actualPrice;
    }

    public void setActualPrice(Long actualPrice) {
        this.actualPrice = actualPrice;
    }

    public Long getOrderCount() {
        return orderCount;
    }

    public void setOrderCount(Long orderCount) {
        this.orderCount = orderCount;
    }

    public Long getOrderCountByCreate() {
        return orderCountByCreate;
    }

    public void setOrderCountByCreate(Long orderCountByCreate) {
        this.orderCountByCreate = orderCountByCreate;
    }

    public Long getUv() {
        return uv;
    }

    public void setUv(Long uv) {
        this.uv = uv;
    }

    public Long getPv() {
        return pv;
    }

    public void setPv(Long pv) {
        this.pv = pv;
    }
}
