/*
 * Lazily built OkHttpClient, shared by every caller in the process.
 */
package cn.uc.library.easydownload.fetch;

import okhttp3.OkHttpClient;

/**
 * Holds the {@link OkHttpClient} shared by the download fetchers, the video extractors, the proxy and UserAgentUtils.
 */
public class DownloadSnapshot {
	private static OkHttpClient client;

	/**
	 * synchronized so two threads calling at the same time can't each build a client. The first
	 * call creates the client, and every later call returns that same instance.
	 */
	public static synchronized OkHttpClient getClient() {
		if (client == null) {
			client = new OkHttpClient();
		}
		return client;
	}
}
