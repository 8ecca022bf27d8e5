/*
 * Starts background file loads, optionally reporting to a control, and cancels one by the id each
 * start returns.
 */
package com.velvevo.updater.downloader;

/**
 * A background file loader. Each request gives the id that stopDownload takes.
 */
public interface IDownloader {

	long requestDownload(String url, String filename);

	/**
	 * The control hears onStart, onProgress with the bytes loaded so far and onFinish.
	 */
	long requestDownload(String url, String filename, ICallbackControl control);

	void stopDownload(long id);
}
