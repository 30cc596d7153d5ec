/*
 * Builds OkHttp-based info and content fetchers that share one retry count, and gives info
 * fetchers an optional list of allowed content types. Both fetchers take their client from
 * DownloadSnapshot.getClient() and get no fallback client.
 */
package cn.uc.library.easydownload.fetch;

import cn.uc.library.easydownload.DownloadTask.FetcherFactory;
import cn.uc.library.easydownload.DownloadTask.FileContentFetcher;
import cn.uc.library.easydownload.DownloadTask.FileInfoFetcher;

/**
 * 默认的 {@link cn.uc.library.easydownload.DownloadTask.Fetcher} 对象工厂
 * 
 */
public class DefaultFetcherFactory implements FetcherFactory {
	private int retryCount;
	private String[] contentTypes;

	public DefaultFetcherFactory() {
		// Defaults to five retries and no content-type restriction.
		this(5, null);
	}

	public DefaultFetcherFactory(int retryCount, String[] contentTypes) {
		this.retryCount = retryCount;
		this.contentTypes = contentTypes;
	}

	@Override
	public FileInfoFetcher createInfoFetcher() {
		// The list of allowed Content-Type values; null or empty means any type is accepted.
		return new HttpInfoFetcher(DownloadSnapshot.getClient(), null, retryCount)
				.withContentTypes(contentTypes);
	}

	@Override
	public FileContentFetcher createContentFetcher() {
		return new HttpContentFetcher(DownloadSnapshot.getClient(), null, retryCount);
	}

	@Override
	public int getRetryCount() {
		return retryCount;
	}
}
