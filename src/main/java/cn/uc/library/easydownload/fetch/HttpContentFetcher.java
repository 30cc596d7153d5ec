/*
 * Sends a GET for a whole file or a byte range, retrying with a linearly growing wait, then
 * exposes the body stream through read. openRange must succeed before read is used. It keeps the
 * call, response and stream in fields so that disconnect can cancel and closeResponse can release
 * the connection. After an SSL failure, later attempts use the fallback client when one is set.
 */
package cn.uc.library.easydownload.fetch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLException;

import cn.uc.android.library.easylog.Logger;
import cn.uc.library.easydownload.DownloadTask.FileContentFetcher;
import cn.uc.library.easydownload.a.ResponseCodeException;
import cn.uc.library.easydownload.a.SegmentException;
import cn.uc.library.easydownload.a.UrlException;
import cn.uc.library.easydownload.throttle.Backoff;
import cn.uc.library.easydownload.throttle.DownloadUtils;

import lombok.SneakyThrows;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 基于 OkHttp 的 {@link FileContentFetcher} 实现
 * 
 */
public class HttpContentFetcher extends AbstractHttpFetcher implements
		FileContentFetcher {

	private Call call;
	private Response response;
	private InputStream stream;
	private long contentLength;

	/**
	 * 建立 http/https 资源下载器
	 * 
	 * @param client
	 *            连接对象
	 * @param fallbackClient
	 *            当发生https错误时，可以选择接一个降级连接对象
	 * @param maxRetries
	 *            最大重试次数
	 */
	public HttpContentFetcher(OkHttpClient client,
			OkHttpClient fallbackClient, int maxRetries) {
		super(client, fallbackClient, maxRetries);
	}

	@Override
	public void closeResponse() {
		closeQuietly(response);
	}

	@Override
	public void disconnect() {
		cancelCall(call);
	}

	@SneakyThrows
	@SuppressWarnings("resource")
	@Override
	public void openRange(URL url, boolean range, long offset, long endOffset,
			Object httpHeader) {

		// 解析 HTTP Header
		List<String> headerList = DownloadUtils.asListOf(httpHeader, String.class);
		// Headers arrive as a flat name, value list; an odd count drops all of them.
		if ((headerList.size() % 2) != 0) {
			Logger.warn("count of header names and values is not multiple of two, which will be ignored");
			headerList = Collections.emptyList();
		}

		// 建立HTTP请求
		Request.Builder reqBuilder = new Request.Builder().url(url)
				.get();
		// endOffset is an exclusive end, so offset 100 and endOffset 200 request
		// "bytes=100-199".
		if (range)
			reqBuilder.header("Range", "bytes=" + offset + "-"
					+ (endOffset - 1));
		for (int i = 0; i < headerList.size(); i += 2) {
			reqBuilder.addHeader(headerList.get(i), headerList.get(i + 1));
		}

		// 进行基于OkHttp的资源访问
		boolean success = false;
		int code = 0;
		// retries counts down to 0, so up to maxRetries + 1 attempts run; with 5, the waits start
		// at 100 ms and grow by (3000 - 100) / 5 = 580 ms each time.
		int retries = getMaxRetries();
		Backoff backoff = new Backoff(100, 3000, retries);
		IOException error = null;
		OkHttpClient client = getClient();
		while (retries >= 0) {
			try {
				call = client.newCall(reqBuilder.build());
				response = call.execute();
				code = response.code();
				if (code == 404) {
					throw new UrlException(
							"fetching file content failed with response code: "
									+ code);
				}
				// With a range, 200 or any other code below 500 except 206 means the range was not
				// honoured; codes of 500 and above reach the last branch instead.
				if (range && code != 206 && code < 500) { // 期望下载区间但是返回结果不明
					throw new SegmentException(
							"range download not supported, response code: "
									+ code);
				} else if (code == 206 || code == 200) { // 根据返回状态码
					// This is the size of this reply's body, a single segment for 206;
					// getContentLength reports the total through contentLengthOf.
					contentLength = Long
							.parseLong(response.header("Content-Length", "-1"));
					stream = response.body().byteStream();
					success = true;
					break;
				} else if (range) { // 非分片成功
					throw new ResponseCodeException(
							"Failed for having received response code: " + code);
				}
			} catch (SSLException e) {
				error = e;
				client = getFallbackClient();
				if (client == null)
					client = getClient();
				response = null;
			} catch (IOException e) {
				error = e;
				response = null;
			} finally {
				// After each attempt, disconnect can only set the cancelled flag.
				call = null;
			}
			retries--;
			// Only non-success responses reach this point, because success breaks out earlier and
			// leaves the response open for read.
			closeQuietly(response);
			// A disconnect ends the loop without waiting for the next attempt.
			if (isCancelled())
				break;
			try {
				backoff.backoff();
			} catch (InterruptedException e) {
				break;
			}
		}

		// The last caught IOException is rethrown; otherwise the last code is reported, which is 0
		// if no response ever arrived.
		if (!success) {
			if (error != null)
				throw error;
			else
				throw new ResponseCodeException(
						"Failed to fetch file content with response code: "
								+ code);
		}
	}

	@Override
	public URL getUrl() {
		return response != null ? response.request().url().url() : null;
	}

	@Override
	public int read(byte[] buffer, int offset, int size) throws IOException {
		return stream.read(buffer, offset, size);
	}

	@Override
	public long getContentLength() {
		return contentLengthOf(response);
	}
}
