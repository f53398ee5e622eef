/*
 * Drives an app self-update from an Activity: set the check URL, download URL and apk name with
 * the chained setters, then call autoUpgrade, check or upgrade. A version check posts an empty
 * parameter list to the check URL on a background thread and hands the response text to a caller
 * callback; autoUpgrade shows a confirm dialog on the UI thread when that callback approves.
 * Downloads are handed to UpgradeCore, which reports back through the UpgradeView methods here to
 * drive a progress dialog and toasts.
 */
package com.sylebex.upgrade;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.sylebex.customviews.CustomDialog;
import com.sylebex.customviews.ProgressbarDialog;
import com.sylebex.http.DomainCross;
import com.sylebex.http.NameValuePair;

import java.util.ArrayList;
import java.util.List;

public class SylebexUpgrade  implements UpgradeView {

    private Activity activity = null;

    private String checkUrl = "";

    private String downloadUrl = "";

    private String apkFilename = null;

    private CustomDialog customDialog;

    private ProgressbarDialog progressbar;

    /**
     * Becomes true on the first progress report and stays true for the life of this object.
     */
    private boolean isSet = false;

    public SylebexUpgrade(Activity activity) {
        this.activity = activity;
    }

    public SylebexUpgrade setCheckUrl(String url) {
        this.checkUrl = url;
        return this;
    }

    public SylebexUpgrade setDownloadUrl(String url) {
        this.downloadUrl = url;
        return this;
    }

    public SylebexUpgrade setFilename(String apkFilename) {
        this.apkFilename = apkFilename;
        return this;
    }

    /**
     * Both dialogs are built on the calling thread before the worker starts, so customDialog
     * exists when the worker posts show() to the UI thread. canUpgrade itself runs on the worker
     * thread.
     */
    public void autoUpgrade(final UpgradeCallback callback) {
        initCustomDialog();
        initProgress();
        new Thread(){
            @Override
            public void run() {
                List<NameValuePair> postData  = new ArrayList<>();
                String json = DomainCross.send(checkUrl, postData);
                if (callback.canUpgrade(json)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            customDialog.show();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Unlike autoUpgrade, callback.run is called on the background thread, so it has to post to
     * the UI thread itself before touching views.
     */
    public void check(final CheckCallback callback) {
        new Thread() {
            @Override
            public void run() {
                List<NameValuePair> postData  = new ArrayList<>();
                String json = DomainCross.send(checkUrl, postData);
                callback.run(json);
            }
        }.start();
    }

    /**
     * Skips the confirm dialog; initProgress must come first because downloadApk calls
     * beforeDownload synchronously, and that shows progressbar.
     */
    public void upgrade() {
        initProgress();
        UpgradeCore upgradeManager = new UpgradeCore(activity, SylebexUpgrade.this);
        upgradeManager.downloadApk(downloadUrl, apkFilename);
    }

    private void initCustomDialog() {
        customDialog = new CustomDialog(activity);
        customDialog.setTitle("发现新版本，是否更新？");
        customDialog.setPositiveButton("现在更新", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UpgradeCore upgradeManager = new UpgradeCore(activity, SylebexUpgrade.this);
                customDialog.dismiss();
                upgradeManager.downloadApk(downloadUrl, apkFilename);
            }
        });
        customDialog.setNegativeButton("稍后更新", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declining dismisses and clears both dialogs, so autoUpgrade or upgrade has to
                // run again before this instance can download.
                SylebexUpgrade.this.onDestroy();
            }
        });
    }

    private void initProgress() {
        progressbar = new ProgressbarDialog(activity);
        progressbar.setTitle("文件下载中，请稍候...");
    }

    public void onDestroy() {
        // Either may not be made yet (upgrade() makes no prompt), or already cleared.
        if (customDialog != null) {
            customDialog.dismiss();
        }
        if (progressbar != null) {
            progressbar.dismiss();
        }
        customDialog = null;
        progressbar = null;
    }

    @Override
    public void beforeDownload() {
        progressbar.show();
    }

    @Override
    public void onDownloadProgress(int progress, int maxProgress) {
        // UpgradeCore passes the content length as maxProgress with every report; only the first
        // one is applied.
        if (false == this.isSet) {
            progressbar.setMaxProgress(maxProgress);
            this.isSet = true;
        }
        progressbar.setProgress(progress);
    }

    @Override
    public void onDownloadSuccess() {
        progressbar.dismiss();
    }

    /**
     * Reached when the download yields no file or the file's signatures differ from the running
     * app's.
     */
    @Override
    public void onDownloadFail() {
        Toast.makeText(activity, "下载失败，请重试", Toast.LENGTH_LONG).show();
        progressbar.dismiss();
    }

    /**
     * UpgradeCore calls this for any exception in its download thread, not only for timeouts.
     */
    @Override
    public void onNetTimeout() {
        progressbar.dismiss();
        Toast.makeText(activity, "网络超时，请重试", Toast.LENGTH_LONG).show();
    }

    public interface UpgradeCallback {

        boolean canUpgrade(String json);
    }

    public interface CheckCallback {
        void run(String json);
    }
}
