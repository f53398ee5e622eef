/*
 * Provides an activity base for picking an image from the gallery or the camera and for uploading
 * it. openCamera opens the chooser through BrowseAndCamera, and onActivityResult turns the result
 * into a file path that is passed to onSelectImage; the camera's target file is kept across
 * recreation through the saved state. makePost compresses and uploads an image on its own thread
 * and hands a successful result to onUploadComplete on the UI thread. The hook methods, such as
 * onSelectImage, onUploadComplete, the comment methods and the upgrade methods, have empty bodies
 * here.
 */
package com.sylebex.webapp.webview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.sylebex.http.DomainCross;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class UploadImageActivity extends AppCompatActivity {

    /**
     * Shown as a toast when a picked image cannot be resolved to an existing file.
     */
    private String PICTURE_NOT_FOUND = "图片没有找到";
    /**
     * Request codes passed to selectDialog and matched again in onActivityResult.
     */
    private int IMAGE_PHOTO_ACTIVITY = 18, IMAGE_CAMERA_ACTIVITY = 19;
    /**
     * Limits for ImageCompress.compressBitmap: 200 by 200, and a size limit of 200 * 1024 =
     * 204800.
     */
    private int logoWidth = 200, logoHeight = 200, logoMaxSize = 200 * 1024;
    /**
     * Stays null until openCamera runs or onCreate restores it from saved state.
     */
    private BrowseAndCamera browseAndCamera = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A screen made again while the camera app ran still knows where the photo goes.
        String[] cameraFile = savedInstanceState == null ? null : savedInstanceState.getStringArray("cameraFilename");
        if (cameraFile != null) {
            browseAndCamera = new BrowseAndCamera(cameraFile);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (browseAndCamera != null) {
            // Saves the camera target so that a recreated activity can find the photo after the
            // camera returns.
            outState.putStringArray("cameraFilename", browseAndCamera.getCameraFilename());
        }
    }




    /**
     * 选中图片后处理
     */
    public void onSelectImage(String imagePath) {
    }

    /**
     * 上传成功事件
     */
    public void onUploadComplete(String val) {
    }

    /**
     * 直接显示评论文字
     */
    public void showComment(String jsCallback) {
    }

    /**
     * 显示评论
     */
    public void showComment(String jsCallback, String placeholder) {
    }


    public void hideComment() {
    }

    /**
     * 获取当前版本
     */
    public String getVersion() {
        // Returns an empty string in this class.
        return "";
    }

    public void checkUpgrade(CheckUpgradeCallback cb) {
    }

    public void upgrade() {
    }



    public boolean openCamera() {
        // Reuses an existing helper, so a camera filename it already holds is kept. This method
        // always returns true.
        if (browseAndCamera == null) {
            browseAndCamera = new BrowseAndCamera();
        }
        browseAndCamera.selectDialog(this, IMAGE_PHOTO_ACTIVITY, IMAGE_CAMERA_ACTIVITY, 1);
        return true;
    }





    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not examined. Both branches instead depend on the returned data, the URI
        // or the file being present.
        if (requestCode == IMAGE_PHOTO_ACTIVITY) {

            if (data != null) {
                Uri selectedImg = data.getData();

                if (selectedImg != null) {
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    // Queries every column and looks up DATA by name afterwards.
                    Cursor cursor = getContentResolver().query(selectedImg, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        // getColumnIndex returns -1 if the provider has no DATA column, and then
                        // there is no path.
                        int column_index = cursor.getColumnIndex(filePathColumn[0]);
                        String uploadFilePath = column_index < 0 ? null : cursor.getString(column_index); // 照片绝对路径
                        cursor.close();

                        // A null path ends the handling silently, with no toast.
                        if (uploadFilePath != null) {
                            File file = new File(uploadFilePath);
                            if (!file.exists()) {
                                Toast.makeText(this, PICTURE_NOT_FOUND, Toast.LENGTH_SHORT).show();
                            } else {
                                Log.i("imagePath", uploadFilePath);
                                onSelectImage(uploadFilePath);
                            }
                        }

                    } else {
                        // A null or empty cursor is closed if present and reported with the toast.
                        if (cursor != null) {
                            cursor.close();
                        }
                        Toast.makeText(this, PICTURE_NOT_FOUND, Toast.LENGTH_SHORT).show();
                    }
                }
            }

        } else if (requestCode == IMAGE_CAMERA_ACTIVITY) { // 拍照
            // Relies on browseAndCamera, which is created in openCamera or kept across a
            // recreation by onSaveInstanceState, returning the save directory and file name of the
            // photo.
            String[] cameraFileProperty = browseAndCamera.getCameraFilename();
            // The path is built by direct concatenation, for example "/dir/" + "a.jpg". The
            // directory value therefore has to carry its own trailing separator.
            String saveDir = cameraFileProperty[0];
            String filename = cameraFileProperty[1];

            if (saveDir != null && filename != null) {
                String filePath = saveDir + filename;
                if (filePath != null) {
                    Log.i("image_path", filePath);
                    File file = new File (filePath);
                    // A missing photo file, for example after the camera was cancelled, is ignored
                    // without a message.
                    if (file != null && file.exists()) {
                        onSelectImage(filePath);
                    }
                }
            }
        }
    }

    /**
     * Shows a progress dialog and uploads on a new thread. A null params map is replaced by an
     * empty one. The dialog is dismissed on the UI thread after both success and failure, and the
     * context must be an Activity.
     */
    public void makePost(final Context context, final String imgPath, final String serverUrl, final Map<String, String> params) {
        final ProgressDialog dialog = ProgressDialog.show(context, "正在上传", "正在上传");

        final Map<String, String> m = params == null ? new HashMap<String, String>() : params;

        Thread thread = new Thread() {
            @Override
            public void run() {

                // Compression runs on the worker thread, and the upload sends the compressed file
                // rather than the original.
                String compressedPath = ImageCompress.compressBitmap(context, imgPath, logoWidth, logoHeight, logoMaxSize);

                final File f = new File(compressedPath);
                try {
                    final String result = DomainCross.uploadImg(serverUrl, m, f);
                    // A result containing a dot counts as success: "pic/a.jpg" passes, while "" or
                    // "error" does not.
                    if (result != null && result.contains(".")) {
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The hook runs before the dialog is dismissed, on the UI thread.
                                onUploadComplete(result);
                                dialog.dismiss();
                            }
                        });

                    } else {
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }
                        });
                    }
                } catch (Exception e) {
                    // An exception from the upload is printed and the dialog is still dismissed.
                    e.printStackTrace();
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    });
                }

            }
        };
        thread.start();
    }


}
