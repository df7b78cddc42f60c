/*
 * Declares one lookup that returns an app's daily report rows for a given month, used to enrich
 * daily stats.
 */
package cn.com.talrevex.intersection.service.biz.dao.odps;

import cn.com.talrevex.intersection.service.biz.entity.odps.OdpsAppDailyReportEntity;

import java.util.List;

public interface OdpsAppDailyReportDao {
    /**
     *   查找按月分组的应用report日数据
     * @param appId
     * @param month
     * @return
     */
    List<OdpsAppDailyReportEntity> findAppDailyReportByMonth(Long appId, String month);
}
