/*
 * Holds the candidate addresses for one download and hands them out in rotation, dropping failed
 * ones as long as one remains. next, add, retainFirst, replace and markFailed all run under one
 * lock.
 */
package cn.uc.library.easydownload.b;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UrlList {
    //下载地址列表
    private List<DownloadUrl> urls = new ArrayList<DownloadUrl>();
    //轮询计数
    private int index = 0;
    //线程锁
    private final Object lock = new Object();

    //获取下一个要下载的地址
    public DownloadUrl next() {
        synchronized (lock) {
            if (urls.isEmpty()) {
                throw new IllegalArgumentException("urlList cannot be empty");
            }
            int size = urls.size();
            //当前计数 如果=MAX_VALUE 则从头开始 否则+1
            int idx = index;
            // Wrapping to 0 keeps the counter from overflowing into a negative index; for example,
            // counter 4 with 3 URLs returns the second URL.
            if (index == Integer.MAX_VALUE) {
                index = 0;
            } else {
                index++;
            }
            return urls.get(idx % size);
        }
    }

    //添加新的Url
    public void add(DownloadUrl url) {
        synchronized (lock) {
            urls.add(url);
        }
    }

    //只保留第一个Url
    public void retainFirst() {
        synchronized (lock) {
            while (urls.size() > 1) {
                urls.remove(urls.size() - 1);
            }
        }
    }

    //替换
    public void replace(DownloadUrl url) {
        synchronized (lock) {
            urls.clear();
            urls.add(url);
        }
    }

    //移除
    public boolean markFailed(DownloadUrl url) {
        synchronized (lock) {
            // Matching uses only the original URL, and an address already removed counts as
            // handled; the last address is never removed, so false means the failed URL is the
            // only one left.
            if (!urls.contains(url)) {
                return true;
            }
            if (urls.size() > 1) {
                urls.remove(url);
                return true;
            }
            return false;
        }
    }

    //urlsize
    public int size() {
        return urls.size();
    }

    @Override
    public String toString() {
        return "DownloadUrls = " + Arrays.toString(urls.toArray());
    }
}
