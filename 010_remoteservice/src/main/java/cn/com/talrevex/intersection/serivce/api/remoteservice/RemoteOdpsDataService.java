/*
 * Remote service contract that takes an app id and a month string and returns per-day report
 * records wrapped in a DubboResult.
 */
package cn.com.talrevex.intersection.serivce.api.remoteservice;

import cn.com.talrevex.intersection.serivce.api.remoteservice.dto.AppDailyReportDto;
import cn.com.talrevex.wolf.dubbo.DubboResult;

import java.util.List;

public interface RemoteOdpsDataService{

    /**
     * app表每日数据
     */
    DubboResult<List<AppDailyReportDto>> getMonthAppDailyReportByDay(Long appId, String month );
}
