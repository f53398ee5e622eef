/*
 * Callbacks that UpgradeCore uses to report the start, progress and outcome of a download.
 */
package com.sylebex.upgrade;

interface UpgradeView {

    void beforeDownload();
    // 下载进度
    void onDownloadProgress(int progress, int total);
    // 下载成功回调
    void onDownloadSuccess();
    // 下载失败回调
    void onDownloadFail();
    // 超时回调
    void onNetTimeout();
}
