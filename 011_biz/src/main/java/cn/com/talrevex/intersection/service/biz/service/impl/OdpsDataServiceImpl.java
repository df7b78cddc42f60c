/*
 * Builds the per-day report for one app and month by merging two query results. Report rows are
 * loaded first and indexed by day. Each stat row is then copied into a DTO, and its day is looked
 * up in that index to fill new users, viewers and per-credits. The output follows the order and
 * count of the stat rows, so days found only in report rows are dropped.
 */
package cn.com.talrevex.intersection.service.biz.service.impl;

import cn.com.talrevex.intersection.serivce.api.remoteservice.dto.AppDailyReportDto;
import cn.com.talrevex.intersection.service.biz.dao.odps.OdpsAppDailyReportDao;
import cn.com.talrevex.intersection.service.biz.dao.odps.OdpsAppDailyStatDao;
import cn.com.talrevex.intersection.service.biz.entity.odps.OdpsAppDailyReportEntity;
import cn.com.talrevex.intersection.service.biz.entity.odps.OdpsAppDailyStatEntity;
import cn.com.talrevex.intersection.service.biz.service.OdpsDataService;
import cn.com.talrevex.wolf.utils.DateUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OdpsDataServiceImpl implements OdpsDataService {
    @Autowired
    private OdpsAppDailyStatDao odpsAppDailyStatDao;
    @Autowired
    private OdpsAppDailyReportDao odpsAppDailyReportDao;
    /**
     *   查找按月分组的应用odps日数据
     * @param appId
     * @param month
     * @return
     */
    @Override
    public List<AppDailyReportDto> getMonthAppDailyReportByDay(Long appId, String month) {
        List<OdpsAppDailyReportEntity> queryList = odpsAppDailyReportDao.findAppDailyReportByMonth(appId, month);
        List<AppDailyReportDto> appStatList = new ArrayList<>();
        // A stat row matches only a report row with an equal Date key. If two report rows share a
        // day, the later one in query order wins.
        HashMap<Date, OdpsAppDailyReportEntity> map = new HashMap<>();
        for(OdpsAppDailyReportEntity temp : queryList){
            map.put(temp.getDay(),temp);
        }
        List<OdpsAppDailyStatEntity> odpsAppDailyList = odpsAppDailyStatDao.findAppDailyStatByMonth(appId, month);
        // Gives two fixed decimals, e.g. 0 formats as 0.00 and 25 as 25.00.
        DecimalFormat df = new DecimalFormat("#0.00");
        for(OdpsAppDailyStatEntity temp : odpsAppDailyList){
            AppDailyReportDto vo = new AppDailyReportDto();
            vo.setAppId(temp.getAppId());
            vo.setCredits(temp.getCredits());
            vo.setActualPrice(temp.getActualPrice());
            vo.setOrderCount(temp.getOrderCount());
            vo.setUv(temp.getUv());
            vo.setPv(temp.getPv());
            vo.setDay(DateUtils.getDayStr(temp.getDay()));
            // Days without a report row get 0 new users instead of null.
            vo.setNewUserNum(map.get(temp.getDay())!= null?map.get(temp.getDay()).getNewUserNum().longValue():0L);
            // Viewers are UV minus order UV, e.g. UV 120 and order UV 30 gives 90; with no report
            // row, all UV counts as viewers, and with no UV there is no viewer count.
            vo.setViewerNum(temp.getUv() == null ? null : map.get(temp.getDay())!= null?(temp.getUv().longValue() -map.get(temp.getDay()).getOrderUv().longValue()):temp.getUv().longValue());
            // Same fallback: a day with no report row gets 0 per-credits.
            vo.setPerCredits(map.get(temp.getDay())!= null?map.get(temp.getDay()).getPerCredits().longValue():0L);
            // A null or zero UV skips the division and reports 0.00.
            if(temp.getUv() == null || temp.getUv().longValue() == 0L){
                vo.setConversionRate( df.format(0L));
            }else{
                // Gives the percent of UV that ordered, e.g. 15 orders over 60 UV gives 1500 / 60
                // = 25.00.
                vo.setConversionRate(df.format((double)(100L * temp.getOrderCount().longValue()) / temp.getUv().longValue()));
            }
            // The created-order count is copied as is from the stat row, with no fallback.
            vo.setOrderCountByCreate(temp.getOrderCountByCreate());
            appStatList.add(vo);
        }
        return appStatList;
    }
}
