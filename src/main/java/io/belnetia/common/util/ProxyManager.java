/*
 * Runs a small HTTP proxy on a free loopback port. init restores the used bytes and the quota,
 * installs HostSelector as the process-wide ProxySelector and loads the stored hosts; start opens
 * the server socket and an accept loop on a thread pool, and stop closes every tracked socket.
 * HostSelector routes only http and https requests for accelerated hosts to that port, and only
 * while the server runs; serve forwards them, and meter adds their bytes to usedBytes, which is
 * saved when a metered connection ends and on stop. Every start and stop reloads the registered
 * WebViews on the main thread.
 */
package io.belnetia.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.StringDecoder;

import org.greenrobot.eventbus.EventBus;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import cn.uc.library.easydownload.fetch.DownloadSnapshot;
import io.belnetia.db.AppDatabase;
import io.belnetia.db.entity.HistoryRecord;
import io.belnetia.event.FlagHolder;
import io.belnetia.pojo.ProxyConfig;
import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The network acceleration: while it runs, the app's requests to the accelerated hosts go through a proxy on this
 * device, which forwards them to the relay named by the setting {@link #KEY_RELAY} ("host:port"), or directly
 * without one, and meters their bytes against a free-data quota kept in the preferences. Each start and stop is
 * posted on EventBus as a {@link FlagHolder}.
 */
public class ProxyManager {
    private static final String TAG = "ProxyManager";
    /** The free data of one period; the first period is given, sharing the app gives more. */
    static final long PERIOD_QUOTA = 10L * 1024 * 1024;
    private static final String KEY_RELAY = "proxy_relay";
    static final String KEY_USED_BYTES = "proxy_used_bytes";
    private static final String KEY_QUOTA = "proxy_quota";
    // the user's on/off choice, as StorageViewModel saves it
    private static final String KEY_ENABLED = StringDecoder.decode(new byte[]{}, "");
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;

    private static final ProxyManager instance = new ProxyManager();

    /**
     * Lowercased hosts in a concurrent set, read by HostSelector and the proxy threads while hosts
     * are added from the database thread.
     */
    private final Set<String> proxyHosts = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Every open client and upstream socket, so stop can close them and end the reads their
     * threads are blocked in.
     */
    private final Set<Socket> sockets = Collections.newSetFromMap(new ConcurrentHashMap<Socket, Boolean>());
    /**
     * Walked by reloadWebViews on the main thread.
     */
    private final Set<WebView> webViews = new LinkedHashSet<>();
    private final AtomicLong usedBytes = new AtomicLong();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Bytes allowed before isOverQuota turns true; only setQuotaByPeriod raises it.
     */
    private volatile long trafficQuota = PERIOD_QUOTA;
    /**
     * When set, start refuses to run over quota and meter stops the proxy once the quota is
     * reached.
     */
    private volatile boolean stopWhenOverLimit;
    /**
     * Non-null exactly while the proxy runs; HostSelector reads it from other threads both to
     * decide and to get the port.
     */
    private volatile ServerSocket server;
    /**
     * Read at start, so a changed relay setting takes effect only at the next start.
     */
    private volatile ProxyConfig relay;
    private ExecutorService executor;
    private Context context;

    public static ProxyManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        usedBytes.set(PreferenceStore.getLongOrDefault(this.context, KEY_USED_BYTES, 0L));
        trafficQuota = PreferenceStore.getLongOrDefault(this.context, KEY_QUOTA, PERIOD_QUOTA);
        // The check keeps a second init from wrapping the selector around itself; the previous
        // selector still answers all other requests.
        if (!(ProxySelector.getDefault() instanceof HostSelector)) {
            ProxySelector.setDefault(new HostSelector(ProxySelector.getDefault()));
        }
        loadStoredHosts();
    }

    // the accelerated websites the user stored
    private void loadStoredHosts() {
        // Only the first emission of the record list is taken, so later database changes don't
        // reach the set from here; each record's url is added as a host.
        Flowable.defer(() -> AppDatabase.getInstance(context).recordDao().observeAll())
                .firstElement()
                .subscribeOn(Schedulers.io())
                .subscribe(records -> {
                    for (HistoryRecord record : records) {
                        addProxyHost(record.url);
                    }
                }, e -> Log.e(TAG, "stored hosts", e));
    }

    public void setStopWhenOverLimit(boolean stopWhenOverLimit) {
        this.stopWhenOverLimit = stopWhenOverLimit;
    }

    /** @return whether the user turned the acceleration on */
    public boolean isEnabled() {
        // False before init, since there is no context to read the setting from.
        return context != null && PreferenceStore.getBoolean(context, KEY_ENABLED);
    }

    public boolean isServerRunning() {
        return server != null;
    }

    public synchronized boolean start() {
        // Already running counts as success; start and stop share the lock, so the server and
        // executor are set and cleared together.
        if (server != null) {
            return true;
        }
        if (stopWhenOverLimit && isOverQuota()) {
            return false;
        }
        try {
            // Port 0 lets the system pick a free port, with a backlog of 50, bound to loopback so
            // only this device can connect.
            server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            Log.e(TAG, "start", e);
            return false;
        }
        relay = readRelay();
        executor = Executors.newCachedThreadPool();
        // The accept loop gets this socket itself rather than the field, which stop sets to null
        // while the loop may still be waiting in accept.
        final ServerSocket serverSocket = server;
        executor.execute(() -> acceptConnections(serverSocket));
        onStateChanged(true);
        return true;
    }

    public synchronized void stop() {
        if (server == null) {
            return;
        }
        // Closing the server socket makes the waiting accept throw, which ends acceptConnections;
        // closing the tracked sockets ends their pumps.
        MiscUtils.closeQuietly(server);
        server = null;
        for (Socket socket : sockets) {
            MiscUtils.closeQuietly(socket);
        }
        // Interrupts the pool threads once their sockets are already closed.
        executor.shutdownNow();
        saveUsedBytes();
        onStateChanged(false);
    }

    private void onStateChanged(boolean enabled) {
        // WebView calls must run on the main thread; reloading makes the pages load again with or
        // without the proxy, following the new state.
        mainHandler.post(this::reloadWebViews);
        EventBus.getDefault().post(new FlagHolder(enabled));
    }

    private void reloadWebViews() {
        for (WebView webView : webViews) {
            webView.reload();
        }
    }

    public long getUsedTraffic() {
        return usedBytes.get();
    }

    public long getTrafficQuota() {
        return trafficQuota;
    }

    public boolean isOverQuota() {
        return usedBytes.get() >= trafficQuota;
    }

    /** Gives the quota of that many more periods. */
    public void setQuotaByPeriod(int periods) {
        // int times long is computed as long: 3 periods add 3 × 10,485,760 = 31,457,280 bytes. The
        // new total is saved so it survives a restart.
        trafficQuota += periods * PERIOD_QUOTA;
        if (context != null) {
            PreferenceStore.putLong(context, KEY_QUOTA, trafficQuota);
        }
    }

    public void addProxyHost(String host) {
        if (!TextUtils.isEmpty(host)) {
            proxyHosts.add(host.toLowerCase(Locale.ROOT));
        }
    }

    public void removeProxyHost(String host) {
        if (!TextUtils.isEmpty(host)) {
            proxyHosts.remove(host.toLowerCase(Locale.ROOT));
        }
    }

    private boolean isProxyHost(String host) {
        host = host.toLowerCase(Locale.ROOT);
        for (String proxyHost : proxyHosts) {
            // Suffix match on a dot boundary: with a.b stored, a.b and x.a.b match but xa.b does
            // not.
            if (host.equals(proxyHost) || host.endsWith("." + proxyHost)) {
                return true;
            }
        }
        return false;
    }

    /** Tells the relay, when there is one, the message {@code key} about the host; call it off the main thread. */
    public void sendRelayMessage(String key, String host) {
        // Reads the setting anew rather than taking the running proxy's relay, so it also works
        // while the proxy is stopped.
        ProxyConfig relay = readRelay();
        if (relay == null) {
            return;
        }
        Request request = new Request.Builder()
                .url(new HttpUrl.Builder().scheme("http").host(relay.host).port(relay.port).build())
                .post(new FormBody.Builder().add(key, host).build())
                .build();
        try (Response response = DownloadSnapshot.getClient().newCall(request).execute()) {
            Log.i(TAG, "relay message: " + response.code());
        } catch (IOException e) {
            Log.e(TAG, "relay message", e);
        }
    }

    public void addWebView(WebView webView) {
        webViews.add(webView);
    }

    public void removeWebView(WebView webView) {
        webViews.remove(webView);
    }

    private ProxyConfig readRelay() {
        String relay = context == null ? null : PreferenceStore.getStringOrDefault(context, KEY_RELAY, null);
        // The last colon splits host and port: h:8080 gives host h and port 8080. No colon, a
        // colon at the start as in :8080, or a port that is not a number gives no relay.
        int colon = relay == null ? -1 : relay.lastIndexOf(':');
        if (colon <= 0) {
            return null;
        }
        try {
            return new ProxyConfig(relay.substring(0, colon), Integer.parseInt(relay.substring(colon + 1)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void saveUsedBytes() {
        if (context != null) {
            PreferenceStore.putLong(context, KEY_USED_BYTES, usedBytes.get());
        }
    }

    private void acceptConnections(ServerSocket serverSocket) {
        try {
            // Runs until the server socket closes; each client is tracked before its serve task
            // starts, so stop can reach it.
            while (true) {
                final Socket client = serverSocket.accept();
                sockets.add(client);
                executor.execute(() -> serve(client));
            }
        } catch (Exception e) {
            // closed by stop()
        }
    }

    // One request (or one CONNECT tunnel) a connection: its head is read here, the rest flows both ways.
    private void serve(Socket client) {
        Socket upstream = null;
        boolean metered = false;
        try {
            InputStream in = new BufferedInputStream(client.getInputStream());
            // The head is read through the buffered stream, and the same stream is pumped later,
            // so body bytes it has already buffered are still forwarded.
            String head = readHead(in);
            if (head == null) {
                return;
            }
            String[] lines = head.split("\r\n");
            String[] requestLine = lines[0].split(" ");
            // The request line must be method, target and version split by single spaces; anything
            // else closes the connection without an answer.
            if (requestLine.length != 3) {
                return;
            }
            boolean tunnel = "CONNECT".equalsIgnoreCase(requestLine[0]);
            // A CONNECT target is host:port, so it gets a scheme to be parsed; a plain proxy
            // request already carries an absolute URL.
            HttpUrl url = HttpUrl.parse(tunnel ? "https://" + requestLine[1] : requestLine[1]);
            if (url == null) {
                client.getOutputStream().write("HTTP/1.1 400 Bad Request\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
                return;
            }
            metered = isProxyHost(url.host());
            // Only accelerated hosts are metered and go through the relay; every other request
            // connects straight to its target.
            ProxyConfig relay = metered ? this.relay : null;
            // NO_PROXY makes this socket connect directly, without asking any proxy selector.
            upstream = new Socket(Proxy.NO_PROXY);
            sockets.add(upstream);
            upstream.connect(relay != null
                    ? new InetSocketAddress(relay.host, relay.port)
                    : new InetSocketAddress(url.host(), url.port()), CONNECT_TIMEOUT_MILLIS);

            byte[] request;
            // Without a relay the tunnel is answered here and nothing is sent upstream before the
            // raw bytes flow both ways; with a relay the CONNECT head is passed on, and the
            // relay's own answer reaches the client through the pump.
            if (tunnel && relay == null) {
                request = new byte[0];
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
            } else if (tunnel) {
                request = (head + "\r\n\r\n").getBytes("ISO-8859-1");
            } else {
                StringBuilder sb = new StringBuilder(requestLine[0]).append(' ');
                if (relay != null) {
                    sb.append(requestLine[1]);
                } else {
                    sb.append(url.encodedPath());
                    if (url.encodedQuery() != null) {
                        sb.append('?').append(url.encodedQuery());
                    }
                }
                sb.append(' ').append(requestLine[2]).append("\r\n");
                for (int i = 1; i < lines.length; i++) {
                    // A header line without a colon gives an empty name and is kept as it is.
                    String name = lines[i].substring(0, Math.max(0, lines[i].indexOf(':'))).trim();
                    if (!name.equalsIgnoreCase("Connection") && !name.equalsIgnoreCase("Proxy-Connection")
                            && !name.equalsIgnoreCase("Keep-Alive")) {
                        sb.append(lines[i]).append("\r\n");
                    }
                }
                // Connection: close replaces the dropped headers, so each connection carries one
                // request, as serve expects.
                request = sb.append("Connection: close\r\n\r\n").toString().getBytes("ISO-8859-1");
            }
            OutputStream upstreamOut = upstream.getOutputStream();
            // The head's bytes count before they are written, so reaching the quota can stop the
            // proxy before anything is sent.
            meter(metered, request.length);
            upstreamOut.write(request);

            final Socket to = upstream;
            final boolean count = metered;
            // Client-to-upstream bytes are copied on a pool thread while this thread copies the
            // answer back; half-closing the upstream output passes the client's end of stream on
            // without cutting off the answer still arriving.
            executor.execute(() -> {
                try {
                    pump(in, to.getOutputStream(), count);
                    to.shutdownOutput();
                } catch (IOException e) {
                    MiscUtils.closeQuietly(to);
                }
            });
            pump(upstream.getInputStream(), client.getOutputStream(), metered);
        } catch (Exception e) {
            Log.w(TAG, "connection: " + e);
        } finally {
            // Both sockets are closed and untracked whatever happened, and the used bytes are
            // saved after every metered connection.
            MiscUtils.closeQuietly(client);
            MiscUtils.closeQuietly(upstream);
            sockets.remove(client);
            sockets.remove(upstream);
            if (metered) {
                saveUsedBytes();
            }
        }
    }

    private void pump(InputStream in, OutputStream out, boolean metered) throws IOException {
        // Flushes after each chunk so streamed answers reach the other side at once.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            meter(metered, n);
            out.write(buffer, 0, n);
            out.flush();
        }
    }

    private void meter(boolean metered, long bytes) {
        // Adds the bytes first, then, once the total reaches the quota and stopping is wanted,
        // stops the proxy from this connection's own thread, which closes this connection's
        // sockets too.
        if (metered && usedBytes.addAndGet(bytes) >= trafficQuota && stopWhenOverLimit) {
            stop();
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int last4 = 0;
        int b;
        // Reads at most 65,536 bytes; returns null at end of stream or when no blank line came
        // within that limit.
        while ((b = in.read()) != -1 && head.size() < 65536) {
            head.write(b);
            // The int keeps the last four bytes read as older ones shift out; 0x0d0a0d0a is CR LF
            // CR LF, the end of the head.
            last4 = (last4 << 8) | b;
            if (last4 == 0x0d0a0d0a) {
                String text = head.toString("ISO-8859-1");
                // ISO-8859-1 maps each byte to one char, so cutting four chars removes exactly the
                // four terminator bytes.
                return text.substring(0, text.length() - 4);
            }
        }
        return null;
    }

    /** While the proxy runs, sends the requests of the app to the accelerated hosts through it, the others on as before. */
    private class HostSelector extends ProxySelector {
        private final ProxySelector previous;

        HostSelector(ProxySelector previous) {
            this.previous = previous;
        }

        @Override
        public List<Proxy> select(URI uri) {
            // One read of the volatile field, so the check and the returned port refer to the same
            // server.
            ServerSocket live = server;
            String scheme = uri.getScheme();
            if (live != null && uri.getHost() != null && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && isProxyHost(uri.getHost())) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, live.getLocalSocketAddress()));
            }
            // Everything else goes where the previous selector sends it.
            return previous.select(uri);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
            previous.connectFailed(uri, address, e);
        }
    }
}
