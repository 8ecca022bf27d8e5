/*
 * Describes one available app update, built either from a server JSON object or from a plain Info
 * download record, and passed between Android components as a Parcelable. The JSON constructor
 * fills the inherited download fields plus the version name, critical flag and detail lines.
 * writeToParcel and the private Parcel constructor must handle fields in exactly the same order,
 * with the superclass's fields first.
 */
package com.velvevo.updater;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvevo.updater.downloader.Info;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class AppUpdaterInfo  extends Info implements Parcelable{
	
	private String mVersionName;
	private String mAppName;
	private String mAppDescription;
	private boolean mIsCritical;
	
	private String[] mDetails;
	

	
	/**
	 * Requires "url", "size_bytes" and "version_code", which throw JSONException when missing.
	 * "version_name" and "critical" are optional, so an absent critical value counts as false. The
	 * local file name is the package name plus ".apk", so "pkg" becomes "pkg.apk".
	 */
	public AppUpdaterInfo(JSONObject jobj, String packageName) throws JSONException{
		mUrl = jobj.getString("url");
		mPackageName = packageName;
		mFileName = packageName + ".apk";
		mFileSize = jobj.getInt("size_bytes");
		mVersionCode = jobj.getInt("version_code");
		
		mVersionName = jobj.optString("version_name");
		mIsCritical = jobj.optInt("critical") == 1;
		
		if (jobj.has("details")){
			JSONArray jarr = jobj.getJSONArray("details");
			if (jarr != null){
				mDetails = new String[jarr.length()];
				for (int i=0; i<jarr.length(); i++){
					mDetails[i] = jarr.getString(i); 
				}
			}
		}
	}

	/**
	 * Copies only the download fields: the update is non-critical with no details, and the version
	 * name, app name and description stay null.
	 */
	public AppUpdaterInfo(Info info){
		mUrl = info.getUrl();
		mPackageName = info.getPackageName();
		mFileName =info.getFileName();
		mFileSize =info.getSize();
		mVersionCode =info.getVersionCode();
		
		mIsCritical = false;
		
		mDetails = null;
	}

	public boolean isCritical(){
		return mIsCritical;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * setTextData and getTextData read and write the version name field.
	 */
	public void setTextData(String textData){
		mVersionName = textData;
	}
	
	public String getTextData(){
		return mVersionName;
	}
	public String getAppName(){
		return mAppName;
	}
	
	public String getAppDescription(){
		return mAppDescription;
	}
	public void setDetails(String[] details){
		mDetails = details;
	}
	
	/**
	 * Returns the held array itself, so changes the caller makes are seen by this object.
	 */
	public String[] getDetails() {
		return mDetails;
	}
	
	@Override
    public void writeToParcel(Parcel out, int flags) {
    	super.writeToParcel(out, flags);
    	
    	out.writeString(mVersionName);
    	
    	out.writeString(mAppName);
    	out.writeString(mAppDescription);
    	out.writeInt(mIsCritical? 1: 0);
    	out.writeInt(mPercent);
    	// The count is written even when it is zero, so the reader knows whether an array follows.
    	// A null or an empty details array both write 0 and are read back as null.
    	out.writeInt(mDetails != null? mDetails.length: 0);
    	if (mDetails != null && mDetails.length > 0){
    		out.writeArray(mDetails);
    	}
    	
    }
	
	  public static final Parcelable.Creator<AppUpdaterInfo> CREATOR = new Parcelable.Creator<AppUpdaterInfo>() {
	        public AppUpdaterInfo createFromParcel(Parcel in) {
	            return new AppUpdaterInfo(in);
	        }

	        public AppUpdaterInfo[] newArray(int size) {
	            return new AppUpdaterInfo[size];
	        }
	    };
	
    
    private AppUpdaterInfo(Parcel in) {
        super(in);
        mVersionName = in.readString();
        
        mAppName = in.readString();
        mAppDescription = in.readString();
        mIsCritical = in.readInt() == 1;
        
        mPercent = in.readInt();
        
        int detailsCount = in.readInt();
        if (detailsCount > 0){
        	// readArray always returns Object[], so copy into a String[]
        	Object[] details = in.readArray(AppUpdaterInfo.class.getClassLoader());
        	mDetails = Arrays.copyOf(details, details.length, String[].class);
        }
    }
}
