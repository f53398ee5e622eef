/*
 * Downloads an apk over HTTP into the app's private files folder, checks that its signing
 * certificates match the running app's, and hands it to the system installer. Progress travels
 * from the download thread to a static Handler as a running byte count, and the Handler forwards
 * it with the content length to the UpgradeView. The view, file name and size are static, so every
 * instance shares them and the last constructor or call that sets them wins. Results reach the
 * view on the UI thread through the activity.
 */
package com.sylebex.upgrade;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

class UpgradeCore {

    /**
     * Content length of the current download, set in getFileFromServer and read by the handler as
     * the progress maximum; it is -1 when the server sends no length.
     */
    private static int apkSize = 0;

    private static int HANDLER_PROGRESS = 3;

    private static String apkFilename = "SylebexUpgrade.apk";

    private static UpgradeView mUpgradeView = null;

    private Activity activity = null;

    /**
     * Handler() binds to the looper of the thread that first loads this class, and messages posted
     * from the download thread are handled there.
     */
    private static Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HANDLER_PROGRESS && mUpgradeView != null) {
                mUpgradeView.onDownloadProgress((Integer)msg.obj, apkSize);
            }
            super.handleMessage(msg);
        }
    };

    UpgradeCore(Activity activity) {
        this.activity = activity;
    }

    UpgradeCore(Activity activity, UpgradeView upgradeView) {
        this.activity = activity;
        this.mUpgradeView = upgradeView;
    }

    /**
     * beforeDownload runs on the caller's thread before the worker starts. A non-null file with
     * matching signatures is installed and then reported as success; a null or mismatched file
     * gives onDownloadFail; any exception, including I/O errors and an interrupted sleep, gives
     * onNetTimeout.
     */
    public void downloadApk(final String url) {
        if (mUpgradeView != null) {
            mUpgradeView.beforeDownload();
        }
        new Thread(){
            @Override
            public void run() {
                try {
                    File file = getFileFromServer(url);
                    if (file != null && isSignedLikeCurrentApp(file)) {
                        sleep(1000);
                        installApk(file);
                        if (mUpgradeView != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mUpgradeView.onDownloadSuccess();
                                }
                            });
                        }
                    } else {
                        if (mUpgradeView != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mUpgradeView.onDownloadFail();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    if (mUpgradeView != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mUpgradeView.onNetTimeout();
                            }
                        });
                    }
                }
            }
        }.start();
    }

    /**
     * A null filename keeps the static name set earlier, which starts as SylebexUpgrade.apk.
     */
    public void downloadApk(String url, @Nullable String filename) {
        if (filename != null) {
            this.apkFilename = filename;
        }
        downloadApk(url);
    }

    /**
     * Compares the apk's certificates with the installed app's as sets, so order and duplicates do
     * not matter; an unreadable archive, an empty signature list on either side, or the app's own
     * package not being found all give false.
     */
    private boolean isSignedLikeCurrentApp(File file) {
        PackageManager pm = activity.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo current = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            if (current.signatures == null || current.signatures.length == 0) {
                return false;
            }
            return new HashSet<>(Arrays.asList(current.signatures))
                    .equals(new HashSet<>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * startActivity only queues the installer; killProcess then ends this app's own process.
     */
    private void installApk(File file) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        activity.startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private File getFileFromServer(String path) throws IOException {
        //如果相等的话表示当前的sdcard挂载在手机上并且是可用的
        File file = null;
        // Downloads only while external storage reports MEDIA_MOUNTED; otherwise null is returned,
        // and downloadApk reports that as a failure.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            URL url = new URL(path);
            HttpURLConnection conn =  (HttpURLConnection) url.openConnection();
            // Connect and read each time out after 8000 ms, and the resulting exception propagates
            // to the catch in downloadApk.
            conn .setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            //获取文件输入流
            InputStream is = conn.getInputStream();
            // The app's own folder, where no other app can replace the apk between the signature
            // check and the install.
            file = new File(activity.getFilesDir(), apkFilename);
            apkSize = conn.getContentLength();
            // Without a positive Content-Length nothing is written and null is returned, which the
            // caller also treats as a failed download.
            if (apkSize > 0) {
                byte[] buffer = new byte[1024];
                int len = 0;

                int loaded = 0;
                FileOutputStream fos = new FileOutputStream(file);
                BufferedInputStream bis = new BufferedInputStream(is);
                while((len =bis.read(buffer))!=-1){
                    fos.write(buffer, 0, len);
                    loaded += len;
                    // Each read of up to 1024 bytes posts the running total; for example, two full
                    // reads of a 2048-byte file post 1024 and then 2048.
                    Message msg = Message.obtain();
                    msg.what = HANDLER_PROGRESS;
                    msg.obj = loaded;
                    mHandler.sendMessage(msg);
                }
                fos.close();
                bis.close();
                is.close();
                // Readable by the installer; only this app can write it.
                file.setReadable(true, false);
            } else {
                file = null;
            }
        }
        return file;
    }
}
