/*
 * Declares one query that returns an app's daily stat rows for a month; the @Param names bind
 * appId and month inside the mapped SQL.
 */
package cn.com.talrevex.intersection.service.biz.dao.odps;

import cn.com.talrevex.intersection.service.biz.entity.odps.OdpsAppDailyStatEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OdpsAppDailyStatDao {
    /**
     *   查找分组的应用日数据
     * @param appId
     * @param month
     * @return
     */
    List<OdpsAppDailyStatEntity> findAppDailyStatByMonth(@Param("appId")Long appId, @Param("month")String month);
}
