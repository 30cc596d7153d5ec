package cn.uc.library.easydownload.throttle;

/**
 * 下载速度跟踪器<br/>
 * <br/>
 * 根据设定的跟踪时间窗口，逐步追踪从上次调用
 * {@link #mark(long)} 起不断增长的下载字节数，<br/>
 * 并根据该字节数计算每秒下载速率。
 * 
 */
public class SpeedTracker {
	/**
	 * 默认为最近3秒内速度
	 */
	private final int windowMillis;

	private long bytesPerSecond;
	private long lastTime;
	private long lastBytes;

	/**
	 * 创建一个默认的速度跟踪器，窗口时间为3秒
	 */
	public SpeedTracker() {
		this(3000);
	}

	/**
	 * 创建一个特定的速度跟踪器，每 windowMillis 记录一次现在下载字节数，并计算平均网络速度
	 * 
	 * @param windowMillis
	 *            窗口时间
	 */
	public SpeedTracker(int windowMillis) {
		if (windowMillis <= 0)
			this.windowMillis = 3000;
		else
			this.windowMillis = windowMillis;
	}

	/**
	 * 记录当前时间点和当前下载字节数
	 * 
	 * @param bytes
	 *            当前下载字节数
	 */
	public void mark(long bytes) {
		// Must be called before computeSpeed; otherwise lastTime is 0 and the speed is near zero.
		lastTime = System.currentTimeMillis();
		lastBytes = bytes;
	}

	/**
	 * 根据输入的当前下载字节数，计算自 {@link #mark(long)} 标记以来的下载速度
	 * 
	 * @param bytes
	 *            当前下载字节数
	 * @return 返回网络速度(字节/秒)
	 */
	public long computeSpeed(long bytes) {
		final long now = System.currentTimeMillis();
		// Adding 1 ms avoids dividing by zero when called in the same millisecond as mark.
		final long deltaTime = now - lastTime + 1;
		final long deltaBytes = bytes - lastBytes;
		bytesPerSecond = (1000 * deltaBytes / deltaTime);

		/**
		 * 记录下新的上一次时间点和下载量
		 */
		if (deltaTime > windowMillis) {
			// Past the window, the reference point moves halfway forward. For example, 4000 ms
			// with a 3000 ms window advances lastTime by 2000, which weights recent bytes.
			lastTime += deltaTime / 2;
			lastBytes += deltaBytes / 2;
		}
		return bytesPerSecond;
	}
}
