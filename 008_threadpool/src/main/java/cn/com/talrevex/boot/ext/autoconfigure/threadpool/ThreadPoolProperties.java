package cn.com.talrevex.boot.ext.autoconfigure.threadpool;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 默认线程池配置
 */
@ConfigurationProperties(prefix = "talrevex.threadpool")
public class ThreadPoolProperties {

	/**
	 * 是否启用配置
	 */
	private boolean enabled;

	/**
	 * 核心线程池大小
	 */
	private int coreSize = 2;
	/**
	 * 最大线程池大小
	 */
	private int maxSize = 20;
	/**
	 * 线程池缓存队列大小
	 */
	private int queueSize = 500;
	
	/**
	 * 关闭等待超时时间
	 */
	private long shutdownTimeout = 3000;

	/**
	 * 定时任务线程池
	 */
	private ScheduledThreadPoolProperties scheduled;

	public int getCoreSize() {
		return coreSize;
	}

	/**
	 * Stored as given with no range check, including against maxSize.
	 */
	public void setCoreSize(int coreSize) {
		this.coreSize = coreSize;
	}

	public int getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	public int getQueueSize() {
		return queueSize;
	}

	public void setQueueSize(int queueSize) {
		this.queueSize = queueSize;
	}

	/**
	 * Returns null when no talrevex.threadpool.scheduled keys are bound, since this field has no
	 * default, so callers must check before reading it.
	 */
	public ScheduledThreadPoolProperties getScheduled() {
		return scheduled;
	}

	public void setScheduled(ScheduledThreadPoolProperties scheduled) {
		this.scheduled = scheduled;
	}

	/**
	 * Defaults to false, so the pool stays off unless talrevex.threadpool.enabled is set.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public long getShutdownTimeout() {
		return shutdownTimeout;
	}

	public void setShutdownTimeout(long shutdownTimeout) {
		this.shutdownTimeout = shutdownTimeout;
	}

	/**
	 * Bound under talrevex.threadpool.scheduled, with its own enabled flag and shutdown timeout
	 * separate from the outer pool's.
	 */
	public static class ScheduledThreadPoolProperties {
		/**
		 * 核心线程池大小
		 */
		private int coreSize = 1;
		
		/**
		 * 是否启用
		 */
		private boolean enabled;
		
		/**
		 * 关闭等待超时时间
		 */
		private long shutdownTimeout = 3000;

		public int getCoreSize() {
			return coreSize;
		}

		public void setCoreSize(int coreSize) {
			this.coreSize = coreSize;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public long getShutdownTimeout() {
			return shutdownTimeout;
		}

		public void setShutdownTimeout(long shutdownTimeout) {
			this.shutdownTimeout = shutdownTimeout;
		}

	}
}
