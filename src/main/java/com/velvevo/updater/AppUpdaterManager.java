/*
 * Static helpers that locate, check and install downloaded APK files under the external downloads
 * directory. The last path segment of a download URL becomes the file name in that directory.
 * installDownloadedApkByPath first checks the file's size, then compares the archive's version
 * code with the installed app's and the server's, and either launches the system installer or
 * deletes the file. A request factory builds update-check URLs from an "act" method name and a
 * signature.
 */
package com.velvevo.updater;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.velvevo.library.utils.connection.AbstractMethodFactory;

import java.io.File;
import java.util.HashMap;

public class AppUpdaterManager {
    private static final String TAG = "ThreadedUpdater";


    /**
     * Older platforms lack the Environment constant, so a literal folder name is used there.
     */
    public static String DIR_DOWNLOADS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? Environment.DIRECTORY_DOWNLOADS : "Downloads";

    static {
        File store = new File(Environment.getExternalStorageDirectory() + "/" + DIR_DOWNLOADS);
        if (store != null && !store.exists()){
            try {
                store.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
    public static void performInstall(Context context, Uri file) {
        Log.w(TAG, "performInstall " + file);

        Intent intentInstall = new Intent(Intent.ACTION_VIEW);
        // Needed because the context may not be an Activity, and starting an activity from a
        // non-Activity context requires a new task.
        intentInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intentInstall.setDataAndType(file,"application/vnd.android.package-archive");
        context.startActivity(intentInstall);
    }

    public static boolean installDownloadedApkByUrl(Context context, String url, int bytes, int serverVersionCode) {
        Log.w(TAG, "installDownloadedApkByUrl");

        String filePath = getFilePathFromUrl(url);
        return installDownloadedApkByPath(context, filePath, bytes, serverVersionCode);
    }

    public static boolean installDownloadedApkByPath(Context context, String filePath, int bytes, int serverVersionCode) {
        boolean result = false;
        if (AppUpdaterManager.checkDownloadedFile(filePath, bytes)) {
            Log.w(TAG, "installDownloadedApkByPath file already downloaded!");

            File downloadedApk = new File(filePath);
            PackageManager pm = context.getPackageManager();
            PackageInfo infoApk = pm.getPackageArchiveInfo(filePath, PackageManager.GET_CONFIGURATIONS);
            Log.w(TAG, "infoApk version code for " + filePath + " code=" + (infoApk != null ? infoApk.versionCode : -1));
            // An archive that reports version code 0 is treated as 1, so it can still pass the
            // newer-than-installed check.
            if(infoApk!=null && infoApk.versionCode==0) infoApk.versionCode=1;
            // With installed 5, archive 6 and server 6, the archive is installed. With archive 6
            // and server 7, it is deleted. An app that is not installed gives -1, so any readable
            // archive counts as newer.
            if (infoApk != null && getCurrentVersionCode(context, infoApk.packageName) < infoApk.versionCode && infoApk.versionCode >= serverVersionCode) {
                Log.w(TAG, "installDownloadedApkByPath already downloaded file has newer versionCode!");
                //install package
                performInstall(context, Uri.fromFile(downloadedApk));
                result = true;
            } else {
                Log.w(TAG, "installDownloadedApkByPath bad data, delete apk!");
                downloadedApk.delete();
            }
        }
        return result;
    }

    /**
     * Returns -1 when the package is not installed.
     */
    private static int getCurrentVersionCode(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        int versionCode = -1;
        try {
            PackageInfo current = pm.getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
            versionCode = current.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static Uri getFileNameUri(String url) {
        File file = new File(getFilePathFromUrl(url));
        Uri uriFile = Uri.fromFile(file);
        return uriFile;
    }

    public static String getFilePathFromUrl(String url) {
        Uri uriUrl = Uri.parse(url);
        String lastPathSegment = uriUrl.getLastPathSegment();

        return getFilePath(lastPathSegment);
    }

    public static final int ERROR_DOWNLOADING_FILE_SERVER = 101;
    public static final int DOWNLOAD_ERR_CONN = 6;
    public static final int DOWNLOAD_OK = 7;
    public static final int DOWNLOAD_ERR_FILE = 10;
    private static final int METHOD_CHECKVERSION = 0;
    /**
     * Rows are indexed by method id: each holds the method name, then the parameter names it
     * takes; row 0 matches METHOD_CHECKVERSION.
     */
    private static final String[][][] METHOD_PARAMS = {
            /*0*/{{"checkversion"}, {"package_name", "version_code", "model"}},
    };

    private static class AppsMethodFactory extends AbstractMethodFactory {
        private static final String URL_VIEW = "https://updates.example/updates/check_update.php?";

        public AppsMethodFactory() {
            super(null);
        }

        @Override
        protected HashMap<String, String> getRequestParameters(String method) {
            final HashMap<String, String> params = new HashMap<String, String>();
            // The method name travels as the "act" request parameter.
            params.put("act", method);
            return params;
        }

        @Override
        protected String createUrl(final String method, final String params, final String sig) {
            // The already built parameter string is appended to the fixed base URL, followed by
            // the signature as "sig".
            return URL_VIEW + params + "&sig=" + sig;
        }
    }

    /**
     * Returns null for a null or empty name. A bare name such as "app.apk" becomes external
     * storage + "/" + DIR_DOWNLOADS + "/app.apk". A name that already contains that directory path
     * is returned unchanged, so passing a full path back in does not double the prefix.
     */
    public static String getFilePath(String fileName) {
        Log.w(TAG, "getFilePath " + fileName);
        String filePath = null;
        if (!TextUtils.isEmpty(fileName)) {
            filePath = Environment.getExternalStorageDirectory() + "/" + DIR_DOWNLOADS + "/";
            File fs = new File(filePath);
            if (!fs.exists()) {
                try {
                    new File(filePath).mkdirs();
                } catch (Exception e) {
                }
            }
            if (!fileName.contains(filePath)) {
                filePath += fileName;
            } else {
                filePath = fileName;
            }
        }
        return filePath;
    }


    /**
     * This form always deletes a file whose length does not match.
     */
    public static boolean checkDownloadedFile(String filePath, int size) {
        Log.w(TAG, "checkDownloadedFile filePath=" + filePath + " fileSize=" + size);
        return checkDownloadedFile(filePath, size, true);
    }

    /**
     * Returns true only when the file exists and either its length equals size or size is zero or
     * negative, which accepts any length. A present file of the wrong length is deleted when
     * delete is true. A missing file just gives false.
     */
    public static boolean checkDownloadedFile(String filePath, int size, boolean delete) {
        boolean result = false;
        if (!delete) {
            Log.w(TAG, "checkDownloadedFile delete=" + delete);
        }
        File file = new File(filePath);
        if (file.exists()) {
            if (file.length() == size || size <= 0) {
                result = true;
            } else {
                if (delete) {
                    file.delete();
                }
            }
        }
        return result;
    }
}
