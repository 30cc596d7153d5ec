/*
 * Holds the shared setup for OkHttp-based fetchers: a required primary client, an optional
 * fallback client, a retry limit and a cancellation flag. Subclasses read these through the
 * getters inside their retry loops. They call cancelCall to abort a request and stop further
 * retries, and contentLengthOf to read the full resource size from a response.
 */
package cn.uc.library.easydownload.fetch;

import cn.uc.library.easydownload.DownloadTask.Fetcher;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * 基于 OkHttp 的资源获取抽象对象
 * 
 */
public abstract class AbstractHttpFetcher implements Fetcher {
	private OkHttpClient client;
	private OkHttpClient fallbackClient;
	private int maxRetries;
	/**
	 * Set by cancelCall and never reset, so a fetcher instance stays cancelled once disconnected.
	 */
	private boolean cancelled;

	public AbstractHttpFetcher(OkHttpClient client,
			OkHttpClient fallbackClient, int maxRetries) {
		this.client = client;
		this.fallbackClient = fallbackClient;
		this.maxRetries = maxRetries;
		// Only the primary client is required; fallbackClient may be null.
		if (this.client == null)
			throw new IllegalArgumentException(
					"defaultHttpClient cannot be null");
	}

	protected void closeQuietly(Response resp) {
		try {
			if (resp != null)
				resp.close();
		} catch (Exception e) {
			// ignore exceptions
		}
	}

	protected void cancelCall(Call call) {
		cancelled = true;
		try {
			if (call != null)
				call.cancel();
		} catch (Exception e) {
			// ignore exceptions
		}
	}

	protected long contentLengthOf(Response resp) {
		// A missing response reports 0, while a response with neither header reports -1.
		if (resp == null)
			return 0;
		// Content-Range is checked first because a ranged reply such as "bytes 0-1/5000" carries
		// the full size, 5000, after the slash, while its Content-Length would be 2.
		String range = resp.header("Content-Range", "");
		int index = range.indexOf("/");
		if (index != -1)
			return Long.parseLong(range.substring(index + 1));
		else
			return Long.parseLong(resp.header("Content-Length", "-1"));
	}

	protected int getMaxRetries() {
		return maxRetries;
	}

	protected boolean isCancelled() {
		return cancelled;
	}

	public OkHttpClient getClient() {
		return client;
	}

	public OkHttpClient getFallbackClient() {
		return fallbackClient;
	}
}
