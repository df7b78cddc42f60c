/*
 * Exposes the monthly per-day app report as a remote service by passing each call straight to
 * OdpsDataService and wrapping the list in a success result.
 */
package cn.com.talrevex.intersection.service.biz.remoteservice.impl;

import cn.com.talrevex.intersection.serivce.api.remoteservice.RemoteOdpsDataService;
import cn.com.talrevex.intersection.serivce.api.remoteservice.dto.AppDailyReportDto;
import cn.com.talrevex.intersection.service.biz.service.OdpsDataService;
import cn.com.talrevex.wolf.dubbo.DubboResult;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RemoteOdpsDataServiceImpl implements RemoteOdpsDataService {

    @Autowired
    private OdpsDataService odpsDataService;
    /**
     *   查找按月分组的应用odps日数据
     * @param appId
     * @param month
     * @return
     */
    @Override
    public DubboResult<List<AppDailyReportDto>> getMonthAppDailyReportByDay(Long appId, String month){
        // Any returned list, an empty one included, is wrapped as success; an exception from the
        // service is not caught here.
        return DubboResult.successResult(odpsDataService.getMonthAppDailyReportByDay(appId, month));
    }
}
