/*
 * Declares the contract that turns one app's month of stored daily data into per-day report DTOs.
 */
package cn.com.talrevex.intersection.service.biz.service;

import cn.com.talrevex.intersection.serivce.api.remoteservice.dto.AppDailyReportDto;

import java.util.List;

public interface OdpsDataService {

    /**
     *   查找按月分组的应用odps日数据
     * @param appId
     * @param month
     * @return
     */
    List<AppDailyReportDto> getMonthAppDailyReportByDay(Long appId, String month);
}
