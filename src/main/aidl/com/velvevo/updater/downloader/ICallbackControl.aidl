package com.velvevo.updater.downloader;

/** Progress of one download, as bytes loaded so far. */
interface ICallbackControl {
    void onStart();
    void onProgress(int progress);
    void onFinish(boolean finish, int errorCode);
}
