/*
 * Mutable record of one download task that crosses process boundaries as a Parcelable and is
 * persisted through TaskDatabase. The database stores urls as one tab-joined string through
 * joinUrls and parseUrls. Request headers are held either as a flat list or per url, and
 * serializeTaskParams and parseTaskParams pack whichever is set into one string column, with the
 * per-url map taking precedence when both are filled. The Parcel form writes all three collections
 * separately.
 */
package cn.uc.android.library.easydownload.storage;

import android.os.Parcel;
import android.os.Parcelable;

import cn.uc.android.library.easylog.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskInfo implements Parcelable {

    public String taskId; //任务id
    public String title; //文件标题
    public String iconUrl; //文件图标url
    public String mimeType; //文件mimetype
    public String tmpOutputFilePath; //临时文件输出路径
    public String finalOutputFilePath; //文件最终输出路径
    public int state; //任务状态
    public int priority; //任务优先级
    public long downloadedBytes; //已下载文件字节数
    public long fileLength; //文件总大小(Byte)
    public long customFlags; //自定义flag
    public String extendedData; //自由扩展数据
    public long createTime; //创建时间毫秒数
    private List<String> urls = new ArrayList<>(); //文件下载url列表
    /**
     * Flat header list, used only when no per-url headers are set.
     */
    private List<String> headers = new ArrayList<>();
    /**
     * Headers keyed by url. When non-empty, this map takes precedence over the flat list in both
     * serializeTaskParams and getTaskParams.
     */
    private Map<String, List<String>> headersByUrl = new HashMap<>();

    public TaskInfo() {
        // -1 marks the state as unset, which TaskDatabase.updateTask uses to skip the state
        // column.
        state = -1;
    }

    /**
     * Refills the current list in place. Null or empty input leaves it empty, and "a\tb" becomes
     * [a, b]. String.split drops trailing empty pieces.
     */
    void parseUrls(String urlString) {
        urls.clear();
        if (urlString != null && urlString.length() > 0) {
            urls.addAll(Arrays.asList(urlString.split("\t")));
        }
    }

    /**
     * Joins with tabs and no trailing separator, so [a, b, c] becomes "a\tb\tc"; an empty list
     * gives "". A url that itself contains a tab would come back from parseUrls as two entries.
     */
    String joinUrls() {
        if (!urls.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < this.urls.size() - 1; i++) {
                builder.append(this.urls.get(i)).append('\t');
            }
            builder.append(this.urls.get(this.urls.size() - 1));
            return builder.toString();
        }
        return "";
    }

    public void setUrls(List<String> urls) {
        if (urls != null) {
            // Keeps the caller's list object, so later changes on either side are shared. A null
            // argument is ignored and the previous list is kept.
            this.urls = urls;
        }
    }

    public List<String> getUrls() {
        return urls;
    }


    /**
     * Per-url headers, when present, are written as one entry per url joined by "`\n`", with each
     * entry's headers joined by "`\t`"; urls with an empty header list are skipped. Otherwise the
     * flat list is joined by "`\t`", so [h1, h2] gives "h1`\t`h2". With neither set, the result is
     * an empty string.
     */
    String serializeTaskParams() {
        if (!headersByUrl.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<String, List<String>> entry : headersByUrl.entrySet()) {
                List<String> value = entry.getValue();
                if (!value.isEmpty()) {
                    builder.append(entry.getKey()).append("");
                    for (String header : value) {
                        builder.append(header).append("`\t`");
                    }
                    // Removes the trailing three-character "`\t`" left after the last header of
                    // this entry.
                    builder.delete(builder.length() - 3, builder.length());
                    builder.append("`\n`");
                }
            }
            // 去掉最后一个条目分隔符
            if (builder.length() >= 3) {
                builder.delete(builder.length() - 3, builder.length());
            }
            return builder.toString();
        } else {
            if (!headers.isEmpty()) {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < this.headers.size() - 1; i++) {
                    builder.append(this.headers.get(i)).append("`\t`");
                }
                builder.append(this.headers.get(this.headers.size() - 1));
                return builder.toString();
            }
            return "";
        }
    }

    /**
     * Clears both header collections in place before refilling one of them from the stored string,
     * so null or empty input leaves both empty.
     */
    void parseTaskParams(String taskParams) {
        headers.clear();
        headersByUrl.clear();
        if (taskParams != null && !taskParams.isEmpty()) {
            if (taskParams.contains("")) {
                String[] kvString = taskParams.split("`\n`");
                for (String mapString : kvString) {
                    String[] item = mapString.split("");
                    // An entry that does not split into exactly a key and a value is logged and
                    // skipped; the rest of the parse continues.
                    if (item.length != 2) {
                        Logger.warn("mapString does not contain valid separator");
                    } else {
                        // Arrays.asList returns a fixed-size list, so these per-url lists cannot
                        // be appended to later.
                        headersByUrl.put(item[0], Arrays.asList(item[1].split("`\t`")));
                    }
                }
            } else {
                headers.addAll(Arrays.asList(taskParams.split("`\t`")));
            }
        }
    }

    public void setHeaders(List<String> headers) {
        if (headers != null) {
            this.headers = headers;
        }
    }

    public void setHeadersByUrl(Map<String, List<String>> headersByUrl) {
        if (headersByUrl != null) {
            this.headersByUrl = headersByUrl;
        }
    }

    /**
     * Returns the map if it has entries, otherwise the flat list if it has entries, otherwise
     * null. TaskDatabase.updateTask relies on the null to leave task_params unchanged.
     */
    public Object getTaskParams() {
        if (headersByUrl != null && !headersByUrl.isEmpty()) {
            return headersByUrl;
        } else if (headers != null && !headers.isEmpty()) {
            return headers;
        } else {
            return null;
        }
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.taskId);
        dest.writeString(this.title);
        dest.writeString(this.iconUrl);
        dest.writeString(this.mimeType);
        dest.writeString(this.tmpOutputFilePath);
        dest.writeString(this.finalOutputFilePath);
        dest.writeInt(this.state);
        dest.writeInt(this.priority);
        dest.writeLong(this.downloadedBytes);
        dest.writeLong(this.fileLength);
        dest.writeLong(this.customFlags);
        dest.writeString(this.extendedData);
        dest.writeLong(this.createTime);
        // Each list is written whole with writeStringList; the Parcel constructor reads it back
        // with createStringArrayList as a new ArrayList.
        dest.writeStringList(this.urls);
        dest.writeStringList(this.headers);
        // map里包含String
        dest.writeInt(this.headersByUrl.size());
        // The map is flattened as its size followed by key and list pairs, which the Parcel
        // constructor reads back in a loop of that size.
        for (Map.Entry<String, List<String>> entry : headersByUrl.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeStringList(entry.getValue());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them. Any new field has to go in
     * at the same position in both methods.
     */
    protected TaskInfo(Parcel in) {
        this.taskId = in.readString();
        this.title = in.readString();
        this.iconUrl = in.readString();
        this.mimeType = in.readString();
        this.tmpOutputFilePath = in.readString();
        this.finalOutputFilePath = in.readString();
        this.state = in.readInt();
        this.priority = in.readInt();
        this.downloadedBytes = in.readLong();
        this.fileLength = in.readLong();
        this.customFlags = in.readLong();
        this.extendedData = in.readString();
        this.createTime = in.readLong();
        this.urls = in.createStringArrayList();
        this.headers = in.createStringArrayList();
        // map操作
        int mapSize = in.readInt();
        this.headersByUrl = new HashMap<>(mapSize);
        for (int i = 0; i < mapSize; i++) {
            String key = in.readString();
            List<String> value = in.createStringArrayList();
            this.headersByUrl.put(key, value);
        }
    }

    public static final Creator<TaskInfo> CREATOR = new Creator<TaskInfo>() {
        @Override
        public TaskInfo[] newArray(int size) {
            return new TaskInfo[size];
        }

        @Override
        public TaskInfo createFromParcel(Parcel source) {
            return new TaskInfo(source);
        }
    };
}
