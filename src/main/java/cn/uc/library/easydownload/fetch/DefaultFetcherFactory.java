package cn.uc.library.easydownload.fetch;

import cn.uc.library.easydownload.DownloadTask.FetcherFactory;
import cn.uc.library.easydownload.DownloadTask.FileContentFetcher;
import cn.uc.library.easydownload.DownloadTask.FileInfoFetcher;

/**
 * 默认的 {@link cn.uc.library.easydownload.Fetcher} 对象工厂
 * 
 */
public class DefaultFetcherFactory implements FetcherFactory {
	private int retryCount;
	private String[] headers;

	/**
	 * Defaults to 5 retries and no Content-Type filter.
	 */
	public DefaultFetcherFactory() {
		this(5, null);
	}

	public DefaultFetcherFactory(int retryCount, String[] headers) {
		this.retryCount = retryCount;
		this.headers = headers;
	}

	@Override
	public FileInfoFetcher createInfoFetcher() {
		// The headers array is used as the list of allowed Content-Type values, not as request
		// headers; null or empty means any type is accepted.
		return new HttpInfoFetcher(DownloadSnapshot.getClient(), null, retryCount)
				.withContentTypes(headers);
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
