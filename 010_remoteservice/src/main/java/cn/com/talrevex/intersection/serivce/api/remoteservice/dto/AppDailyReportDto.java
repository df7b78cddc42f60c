/*
 * Serializable carrier for one app's report figures on one day, returned in lists by the remote
 * report service; every field is a nullable Long or String, set and read through plain accessors
 * with no validation or derived values.
 */
package cn.com.talrevex.intersection.serivce.api.remoteservice.dto;

import java.io.Serializable;

public class AppDailyReportDto implements Serializable{

	/**
	 * Fixed serialization id: changing it makes data serialized under the old value fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 7369625502505852589L;
	// app
	private Long appId;
	// 有效活跃用户数
	private Long newUserNum;

	// 弹窗访问用户
	private Long viewerNum;

	// 人均积分
	private Long perCredits;

	// 实付价格
	private Long actualPrice;

	// 开发者积分
	private Long credits;

	// 核销订单数
	private Long orderCount;

	// uv
	private Long uv;

	// pv
	private Long pv;

	// 日期
	private String day;

	// 转化率
	private String conversionRate;
	
	/**
	 * 按照创建时间统计的订单数
	 */
	private Long orderCountByCreate;

	/**
	 * Conversion rate is held as ready-formatted text, so no arithmetic or rounding is done on it
	 * here.
	 */
	public String getConversionRate() {
		return conversionRate;
	}

	public void setConversionRate(String conversionRate) {
		this.conversionRate = conversionRate;
	}

	public Long getAppId() {
		return appId;
	}
	
	public void setAppId(Long appId) {
		this.appId = appId;
	}

	public Long getNewUserNum() {
		return newUserNum;
	}

	public void setNewUserNum(Long newUserNum) {
		this.newUserNum = newUserNum;
	}

	public Long getViewerNum() {
		return viewerNum;
	}

	public void setViewerNum(Long viewerNum) {
		this.viewerNum = viewerNum;
	}

	public Long getPerCredits() {
		return perCredits;
	}

	public void setPerCredits(Long perCredits) {
		this.perCredits = perCredits;
	}

	public Long getActualPrice() {
		return actualPrice;
	}

	public void setActualPrice(Long actualPrice) {
		this.actualPrice = actualPrice;
	}

	public Long getCredits() {
		return credits;
	}

	public void setCredits(Long credits) {
		this.credits = credits;
	}

	public Long getOrderCount() {
		return orderCount;
	}

	public void setOrderCount(Long orderCount) {
		this.orderCount = orderCount;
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

	/**
	 * The day is a plain string and its format is not checked, so callers must agree on one.
	 */
	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	/**
	 * Kept apart from orderCount, which counts redeemed orders, so the two numbers can differ for
	 * the same day.
	 */
	public Long getOrderCountByCreate() {
		return orderCountByCreate;
	}

	public void setOrderCountByCreate(Long orderCountByCreate) {
		this.orderCountByCreate = orderCountByCreate;
	}

}
