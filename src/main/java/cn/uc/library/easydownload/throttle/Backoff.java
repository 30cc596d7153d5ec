package cn.uc.library.easydownload.throttle;

/**
 * 线性递增的等待时间控制
 * 
 */
public class Backoff {
	private int delay;
	private int deltaDelay;
	private int maxDelay;

	public Backoff(int initialDelay, int maxDelay,
			int step) {
		delay = initialDelay;
		this.maxDelay = maxDelay;
		if (step > 0) {
			// Integer division: (100, 3000, 5000) gives 0, so the wait stays at 100.
			deltaDelay = (maxDelay - initialDelay) / step;
		} else {
			// Without steps there is no waiting.
			delay = 0;
			deltaDelay = 0;
		}
	}

	/**
	 * 当调用时，使当前线程开始或继续等待一段时间<br/>
	 * 等待时间从 initialDelay 开始，每次调用后增加 (maxDelay - initialDelay) / step，最多到 maxDelay
	 * 
	 * @throws InterruptedException
	 */
	public void backoff() throws InterruptedException {
		if (delay > 0) {
			Thread.sleep(delay);
			delay = Math.min(delay + deltaDelay, maxDelay);
		}
	}
}
