/*
 * Sums bytes and nanoseconds in atomic counters and reports the average rate in bytes per second.
 */
package cn.uc.library.easydownload.throttle;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 跟踪下载速度
 * 
 */
public class TransferStats {
	private AtomicLong bytes = new AtomicLong(0);
	private AtomicLong nanos = new AtomicLong(1);

	public void add(long count, long time) {
		bytes.addAndGet(count);
		nanos.addAndGet(time);
	}

	public long getBytesPerSecond() {
		// Converts nanoseconds to milliseconds; adding 1 avoids dividing by zero.
		return (1000 * bytes.get()) / (nanos.get() / 1000000 + 1);
	}
}
