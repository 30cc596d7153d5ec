package cn.uc.library.easydownload.throttle;

/**
 * 线性递增的等待时间控制
 * 
 */
public class Backoff {
	private int delay;
	private int deltaDelay;

	public Backoff(int initialDelay, int maxDelay,
			int step) {
		delay = initialDelay;
		if (step > 0) {
			// Integer division: (100, 3000, 5000) gives 0.
			deltaDelay = (maxDelay - initialDelay) / step;
		} else {
			deltaDelay = 0;
		}
	}

	/**
	 * 当调用时，使当前线程开始或继续等待一段时间<br/>
	 * 等待时间从 initialDelay 开始，每次调用后增加 (maxDelay - initialDelay) / step
	 * 
	 * @throws InterruptedException
	 */
	public void backoff() throws InterruptedException {
		// A zero step disables waiting entirely, including the initial delay.
		if (deltaDelay > 0) {
			Thread.sleep(delay);
			delay += deltaDelay;
		}
	}
}
