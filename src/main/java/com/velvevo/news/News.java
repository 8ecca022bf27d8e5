/*
 * Holds one news item built from a JSON object: id, title, date, and the path of an HTML file that
 * the constructor writes from the item's data_html field. Parceling carries only those four
 * fields. The HTML therefore lives solely in that file, and a parceled copy points at the same
 * path.
 */
package com.velvevo.news;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parcelable class for hold information about news item.<p>
 * To create instance used files directory and JSON information about the news.
 *
 */
public class News implements Parcelable {

    private long mId;
    private String mTitle;
    private long mTimestamp;
    private String mFilePath;


    public News(String contextFilesDir, JSONObject jsonObject) throws JSONException, IOException {
        mId = jsonObject.getLong("id");
        mTitle = jsonObject.getString("title");
        // The JSON date is in seconds and is stored in milliseconds, e.g. 1400000000 becomes
        // 1400000000000.
        mTimestamp = jsonObject.getLong("date") * 1000;
        // The directory is concatenated directly, so it must end with a separator; "/files/" and
        // id 42 give "/files/data_html_42.html".
        mFilePath = contextFilesDir + "data_html_" + mId + ".html";

        String htmlData = jsonObject.getString("data_html");

        FileOutputStream fos = null;
        try {
            File file = new File(contextFilesDir + "data_html_" + mId + ".html");

            fos = new FileOutputStream(file);
            // getBytes uses the platform default charset; a write failure throws IOException out
            // of the constructor after the stream is closed.
            fos.write(htmlData.getBytes());
            fos.flush();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }

    }

    public long getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public String getFileUri() {
        return new StringBuffer("file://").append(mFilePath).toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Write order must match the reads in the private Parcel constructor.
        parcel.writeLong(mId);
        parcel.writeString(mTitle);
        parcel.writeLong(mTimestamp);
        parcel.writeString(mFilePath);
    }

    private News(Parcel parcel) {
        mId = parcel.readLong();
        mTitle = parcel.readString();
        mTimestamp = parcel.readLong();
        mFilePath = parcel.readString();
    }

    public static final Parcelable.Creator<News> CREATOR = new Parcelable.Creator<News>() {
        public News createFromParcel(Parcel in) {
            return new News(in);
        }

        public News[] newArray(int size) {
            return new News[size];
        }
    };
}
