/*
 * Starts the real application once for the class on an in-memory H2 database and a free Dubbo
 * port, and fills the stat and report tables. It then calls the service through a Dubbo reference
 * pointed straight at that port. The tests check that the month's days come back sorted and that
 * other months and other apps are left out. They also check that a missing report row, or a UV
 * that is zero or null, is handled without failing.
 */
package cn.com.talrevex.intersection.service.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.talrevex.intersection.serivce.api.remoteservice.RemoteOdpsDataService;
import cn.com.talrevex.intersection.serivce.api.remoteservice.dto.AppDailyReportDto;
import cn.com.talrevex.wolf.dubbo.DubboResult;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ReferenceConfig;

import java.net.ServerSocket;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

public class IntersectionApplicationTest {

    private static ConfigurableApplicationContext context;
    private static RemoteOdpsDataService service;

    @BeforeClass
    public static void startService() throws Exception {
        int port;
        // Port 0 finds a free port; the socket is closed again before Dubbo binds to it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open.
        context = SpringApplication.run(IntersectionApplication.class,
                "--spring.datasource.url=jdbc:h2:mem:odps;DB_CLOSE_DELAY=-1", "--intersection.dubbo.port=" + port);
        JdbcTemplate jdbc = context.getBean(JdbcTemplate.class);
        // Rows go in out of day order, so the sorted result must come from the service.
        jdbc.update("insert into app_daily_stat values (7, '2026-11-02', 10, 20, 0, 1, 0, 3)");
        jdbc.update("insert into app_daily_stat values (7, '2026-11-01', 100, 900, 7, 8, 200, 400)");
        jdbc.update("insert into app_daily_stat values (7, '2026-11-03', 1, 1, 1, 1, null, 1)");
        // A row of another month and a row of another app, both expected to be left out.
        jdbc.update("insert into app_daily_stat values (7, '2026-12-01', 1, 1, 1, 1, 1, 1)");
        jdbc.update("insert into app_daily_stat values (8, '2026-11-01', 1, 1, 1, 1, 1, 1)");
        jdbc.update("insert into app_daily_report values (7, '2026-11-01', 5, 30, 12)");

        ReferenceConfig<RemoteOdpsDataService> reference = new ReferenceConfig<>();
        reference.setApplication(new ApplicationConfig("intersection-test"));
        reference.setInterface(RemoteOdpsDataService.class);
        reference.setUrl("dubbo://127.0.0.1:" + port);
        service = reference.get();
    }

    @AfterClass
    public static void stopService() {
        context.close();
    }

    @Test
    public void monthIsReportedDayByDay() {
        DubboResult<List<AppDailyReportDto>> result = service.getMonthAppDailyReportByDay(7L, "2026-11");
        assertTrue(result.isSuccess());
        List<AppDailyReportDto> days = result.getResult();
        assertEquals(3, days.size());

        AppDailyReportDto first = days.get(0);
        assertEquals("2026-11-01", first.getDay());
        assertEquals(Long.valueOf(900), first.getActualPrice());
        assertEquals(Long.valueOf(5), first.getNewUserNum());
        // 170 and 3.50 match the inserted 200 less 30, and 7 out of 200 as a percentage with two
        // decimals.
        assertEquals(Long.valueOf(170), first.getViewerNum());
        assertEquals(Long.valueOf(12), first.getPerCredits());
        assertEquals("3.50", first.getConversionRate());

        AppDailyReportDto second = days.get(1);
        assertEquals("2026-11-02", second.getDay());
        // No report row exists for this day and its UV is 0, yet no field here is null and the
        // rate is 0.00.
        assertEquals(Long.valueOf(0), second.getNewUserNum());
        assertEquals(Long.valueOf(0), second.getViewerNum());
        assertEquals(Long.valueOf(0), second.getPerCredits());
        assertEquals("0.00", second.getConversionRate());

        // a day without UV
        assertNull(days.get(2).getViewerNum());
        assertEquals("0.00", days.get(2).getConversionRate());
    }

    @Test
    public void monthWithoutRowsIsEmpty() {
        assertTrue(service.getMonthAppDailyReportByDay(7L, "2026-10").getResult().isEmpty());
    }
}
