package cn.uc.library.easydownload.fetch;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import cn.uc.android.library.easylog.Logger;
import cn.uc.library.easydownload.DownloadTask.FileInfoFetcher;
import cn.uc.library.easydownload.a.ResponseCodeException;
import cn.uc.library.easydownload.a.StreamException;
import cn.uc.library.easydownload.throttle.Backoff;
import cn.uc.library.easydownload.throttle.DownloadUtils;

import lombok.SneakyThrows;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 基于 OkHttp 的 {@link FileInfoFetcher} 实现
 * 
 */
public class HttpInfoFetcher extends AbstractHttpFetcher implements
		FileInfoFetcher {

	private List<String> contentTypes = new ArrayList<String>();
	private static final Pattern FILENAME_PATTERN = Pattern.compile(
			"filename\\s*=\\s*([\"']*)([^\u0001;]+)?\\1", Pattern.CASE_INSENSITIVE);

	private Call call;
	private Response response;
	private URL url;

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
	public HttpInfoFetcher(OkHttpClient client, OkHttpClient fallbackClient,
			int maxRetries) {
		super(client, fallbackClient, maxRetries);
	}

	/**
	 * 允许的内容类型列表
	 * 
	 * @param contentTypes
	 *            内容类型列表
	 * @return 当前下载器
	 */
	public HttpInfoFetcher withContentTypes(String[] contentTypes) {
		if (contentTypes != null && contentTypes.length > 0)
			this.contentTypes.addAll(Arrays.asList(contentTypes));
		return this;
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
	public void sendRequest(URL url, Object httpHeader) {

		// 解析 HTTP Header
		List<String> headers = DownloadUtils.asListOf(httpHeader, String.class);
		if ((headers.size() % 2) != 0) {
			Logger.warn("count of header names and values is not multiple of two, which will be ignored");
			headers = Collections.emptyList();
		}
		this.url = url;

		// 建立HTTP请求
		Request.Builder request = new Request.Builder().url(url)
				.header("Range", "bytes=0-1").get();
		for (int i = 0; i < headers.size(); i += 2) {
			request.addHeader(headers.get(i), headers.get(i + 1));
		}
		Request req = request.build();

		// 进行基于OkHttp的资源访问
		boolean success = false;
		int code = 0;
		int retries = getMaxRetries();
		Backoff backoff = new Backoff(100, 3000, retries);
		IOException error = null;
		OkHttpClient client = getClient();
		while (retries >= 0) {
			try {
				call = client.newCall(req);
				response = call.execute();
				code = response.code();
				if (code == 200 || code == 206) {
					if (contentTypes != null && !contentTypes.isEmpty()) {
						String ct = response.header("Content-Type");
						if (!contentTypes.contains(ct))
							throw new StreamException(
									"unsupported Content-Type: " + ct);
					}
					success = true;
					break;
				} else if (code == 416) { // 请求区间无法满足，去掉 Range 后重新请求
					req = req.newBuilder().removeHeader("Range")
							.build();
				} else if (code < 500) {
					throw new ResponseCodeException(
							"Failed for having received response code: " + code);
				}
				error = null;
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
				call = null;
			}
			retries--;
			closeQuietly(response);
			if (isCancelled())
				break;
			try {
				backoff.backoff();
			} catch (InterruptedException e) {
				break;
			}
		}

		if (!success) {
			if (error != null)
				throw error;
			else
				throw new ResponseCodeException(
						"Failed to fetch file info with response code: " + code);
		}
	}

	private String nameFromUrl(HttpUrl url) {
		List<String> segments = url.pathSegments();
		if (!segments.isEmpty()) {
			String name = segments.get(segments.size() - 1);
			if (name != null && !name.trim().isEmpty())
				return name.trim();
		}
		String name = "", p = url.query();
		if (p != null)
			name = "_" + p;
		p = url.fragment();
		if (p != null)
			name += "_" + p;
		return name;
	}

	@Override
	public String getSuggestedName() {
		if (response == null)
			return null;

		String contentDisposition = response.header("Content-Disposition", null);
		if (contentDisposition != null) {
			final Matcher m = FILENAME_PATTERN.matcher(contentDisposition);
			if (m.find() && m.group(2) != null) {
				final String name = truncateName(m.group(2), 140);
				Logger.info("found suggested filename [%s] for url: %s", name, response.request().url());
				return name;
			}
		}

		String name = nameFromUrl(response.request().url());
		if (name == null || name.isEmpty())
			name = truncateName(nameFromUrl(HttpUrl.parse(this.url.toString())), 140);

		if (name.isEmpty())
			return UUID.randomUUID().toString();
		return name;
	}

	private String truncateName(String name, int maxBytes) {
		int length = name.getBytes().length;
		if (length > maxBytes) {
			float bpc = ((float) length) / name.length(); // bytes per char
			int ld = name.lastIndexOf('.');
			int point = ld - (int) ((length - maxBytes) / bpc);
			if (point <= 0) {
				point = (int) (maxBytes / bpc);
			}
			if (ld != -1)
				name = name.substring(0, point) + name.substring(ld);
			else
				name = name.substring(0, point);
		}
		return name;
	}

	@Override
	public URL getUrl() {
		return response != null ? response.request().url().url() : null;
	}

	@Override
	public long getContentLength() {
		return contentLengthOf(response);
	}

	@Override
	public String getContentType() {
		return response != null ? response.header("Content-Type", "") : "";
	}

	@Override
	public boolean supportsRange() {
		return response != null
				&& ("bytes".equals(response.header("Accept-Ranges", "")) || response
						.header("Content-Range", "").length() > 0);
	}
}
