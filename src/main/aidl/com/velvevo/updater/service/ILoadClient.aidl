package com.velvevo.updater.service;

/** File loads of LoadService; each call gives the load's index for registerCallback and stopLoading. */
interface ILoadClient {
    int doLoadContentProgress(String url, String filename, int size);
    int doLoadContent(String url, String filename);
    int doLoadWithManager(String url, String filename, int size);
    void registerCallback(IRemoteCallback cb, int index);
    void stopLoading(int index);
}
