package com.velvevo.updater.downloader;

import com.velvevo.updater.downloader.ICallbackControl;

/** The queue of AppDownloadingService. */
interface IAppDownloader {
    List<Info> status();
    int download(in Info info, ICallbackControl control);
    int downloadWithNotification(in Info info, String notifyActivity, in Bundle notifyParams, ICallbackControl control);
    int downloadWithNotify(in Info info, ICallbackControl control, in Notification n);
    void setCallback(int id, ICallbackControl control);
    void removeCallback(int id, ICallbackControl control);
    void cancel(in Info info);
    void cancelById(int id);
    void setNotificationsParams(in Intent notifApp, int resIdIconNotification);
}
