package cn.com.talrevex.boot.ext.autoconfigure.logger.logback;

import ch.qos.logback.classic.encoder.PatternLayoutEncoder;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class TimingLayoutEncoder extends PatternLayoutEncoder {

  /**
   * A single static timer thread flushes every encoder instance; a daemon, so it keeps no JVM
   * alive.
   */
  private static Timer timer = new Timer(true);
  private final static int intevalPeriod = 5 * 1000;// 5s写一次
  private final static int timeDelay = 5 * 1000;// 5s延迟
  @Override
  public void start() {
    // Timer accepts each task only once, so calling start() twice on one encoder, or again after
    // stop(), throws IllegalStateException.
    timer.schedule(timerTask, timeDelay, intevalPeriod);
    super.start();
  }

  @Override
  public void stop() {
    timerTask.cancel();
    super.stop();
  }

  private TimerTask timerTask = new TimerTask() {
    @Override
    public void run() {
      if (outputStream != null) {
        try {
          outputStream.flush();
        } catch (IOException e) {
          // thrown on, it would end the timer thread that every encoder shares
          addError("Failed to flush the log", e);
        }
      }
    }
  };
}
