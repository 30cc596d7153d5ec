package cn.uc.library.easydownload.fetch;

import okhttp3.OkHttpClient;

/**
 * Holds the one {@link OkHttpClient} shared by the download fetchers and the rest of the app.
 */
public class DownloadSnapshot {
	private static OkHttpClient client;

	public static synchronized OkHttpClient getClient() {
		if (client == null) {
			client = new OkHttpClient();
		}
		return client;
	}
}
