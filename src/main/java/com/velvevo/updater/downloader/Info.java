/*
 * Carries one downloadable file between components through Parcel, and orders files by URL, then
 * package. writeToParcel and the Parcel constructor must keep the same field order. The load
 * percent is outside both, so a copy made through CREATOR has it at 0.
 */
package com.velvevo.updater.downloader;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file to download: where from, for which package, under which name, its size in bytes and
 * version code, and how much of it has loaded in percent (-1 before it starts).
 */
public class Info implements Parcelable, Comparable<Info> {

	protected String mUrl;
	protected String mPackageName;
	protected String mFileName;
	protected int mFileSize;
	protected int mVersionCode;
	/**
	 * Java's default makes this 0 for new Info() too, until setPercentDownload sets it.
	 */
	protected int mPercent;

	public Info() {
	}

	/**
	 * Reads what writeToParcel writes; mPercent is left to subclasses, as AppUpdaterInfo parcels
	 * it after its own fields.
	 */
	protected Info(Parcel in) {
		mUrl = in.readString();
		mPackageName = in.readString();
		mFileName = in.readString();
		mFileSize = in.readInt();
		mVersionCode = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mUrl);
		out.writeString(mPackageName);
		out.writeString(mFileName);
		out.writeInt(mFileSize);
		out.writeInt(mVersionCode);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public String getFileName() {
		return mFileName;
	}

	public int getSize() {
		return mFileSize;
	}

	public int getVersionCode() {
		return mVersionCode;
	}

	public int getPercentDownload() {
		return mPercent;
	}

	public void setPercentDownload(int percent) {
		mPercent = percent;
	}

	/**
	 * 0 for the same file: the same URL for the same package.
	 */
	@Override
	public int compareTo(Info another) {
		// String.valueOf turns a null field into the text "null", so nulls compare without
		// throwing; file name, size and version never affect the result, e.g. two entries that
		// differ only in version compare 0.
		int result = String.valueOf(mUrl).compareTo(String.valueOf(another.mUrl));
		return result != 0 ? result : String.valueOf(mPackageName).compareTo(String.valueOf(another.mPackageName));
	}

	public static final Parcelable.Creator<Info> CREATOR = new Parcelable.Creator<Info>() {
		public Info createFromParcel(Parcel in) {
			return new Info(in);
		}

		public Info[] newArray(int size) {
			return new Info[size];
		}
	};
}
