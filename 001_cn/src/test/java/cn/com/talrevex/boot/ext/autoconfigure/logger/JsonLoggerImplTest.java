/*
 * Redirects System.out into a buffer around each test. It checks that JsonLoggerImpl and
 * TalrevexLogger print one JSON object per enabled log call, carrying level, logger, message and
 * exception fields, and print nothing for a disabled level. jsonLines keeps only lines starting
 * with "{" and then clears the buffer, so each check sees just the output of the call before it.
 */
package cn.com.talrevex.boot.ext.autoconfigure.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.hamcrest.Matchers.containsString;

import ch.qos.logback.classic.Level;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.LoggerFactory;

public class JsonLoggerImplTest {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream originalOut;

    @Before
    public void captureOut() {
        // Kept so restoreOut can put it back; otherwise later tests would write into this buffer.
        originalOut = System.out;
        // Autoflush makes each printed line reach the buffer at once.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void restoreOut() {
        System.setOut(originalOut);
    }

    /**
     * The JSON lines printed since the last call; the console appender's lines are left out.
     */
    private List<String> jsonLines() {
        List<String> lines = new ArrayList<>();
        for (String line : out.toString().split("\n")) {
            if (line.startsWith("{")) {
                lines.add(line);
            }
        }
        // Clearing the buffer makes the next call see only output produced after this one.
        out.reset();
        return lines;
    }

    private JSONObject onlyLine() {
        List<String> lines = jsonLines();
        // Requiring exactly one line fails a call that prints twice or not at all.
        assertEquals(1, lines.size());
        return JSON.parseObject(lines.get(0));
    }

    @Test
    public void enabledLevelsPrintOneJsonLine() {
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(JsonLoggerImplTest.class)).setLevel(Level.INFO);

        new JsonLoggerImpl(JsonLoggerImplTest.class).error("order failed", new IllegalStateException("no stock"));
        JSONObject line = onlyLine();
        assertEquals("ERROR", line.getString("level"));
        assertEquals(JsonLoggerImplTest.class.getName(), line.getString("logger"));
        assertEquals("order failed", line.getString("message"));
        assertEquals(IllegalStateException.class.getName(), line.getString("exceptionClass"));
        // The stack trace names the test method in which the exception was created.
        assertThat(line.getString("stackTrace"), containsString("enabledLevelsPrintOneJsonLine"));

        // SLF4J's idiom: the trailing exception after the placeholders' arguments
        new JsonLoggerImpl(JsonLoggerImplTest.class).error("order {} of {} failed", 7, "ann", new IllegalStateException("no stock"));
        line = onlyLine();
        assertEquals("order 7 of ann failed", line.getString("message"));
        assertEquals(IllegalStateException.class.getName(), line.getString("exceptionClass"));

        // The first argument after the pattern becomes the keyword, not a placeholder value: "paid
        // {}" with "orders" and 3 gives the message "paid 3" and the keyword "orders". The logger
        // field names the calling class even though none is passed.
        TalrevexLogger.warn("paid {}", "orders", 3);
        line = onlyLine();
        assertEquals("paid 3", line.getString("message"));
        assertEquals("orders", line.getString("keyword"));
        assertEquals(JsonLoggerImplTest.class.getName(), line.getString("logger"));

        // DEBUG is below the INFO level set above, so no line is printed.
        TalrevexLogger.debug("hidden");
        assertTrue(jsonLines().isEmpty());
    }
}
