package com.sylebex.webapp.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Lets the user take an image from the gallery or the camera; the activity gets the result in
 * onActivityResult under the request code of the choice.
 */
public class BrowseAndCamera {
    /**
     * Both stay null until takePhoto runs or the restoring constructor sets them.
     */
    private String cameraFolder;
    private String cameraFilename;

    public BrowseAndCamera() {
    }

    /**
     * @param cameraFile what getCameraFilename gave before the activity was made again
     */
    public BrowseAndCamera(String[] cameraFile) {
        // Expects at least two entries, folder first and then name, in the form getCameraFilename
        // returns.
        cameraFolder = cameraFile[0];
        cameraFilename = cameraFile[1];
    }

    /**
     * @param maxCount how many images the gallery may return
     */
    public void selectDialog(final Activity activity, final int photoRequest, final int cameraRequest, final int maxCount) {
        new AlertDialog.Builder(activity)
                .setTitle("选择图片")
                .setItems(new String[]{"相册", "拍照"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 is the first entry of the list; any other choice opens the
                        // camera.
                        if (which == 0) {
                            pickImage(activity, photoRequest, maxCount);
                        } else {
                            takePhoto(activity, cameraRequest);
                        }
                    }
                })
                .show();
    }

    /**
     * The folder of the camera's photo, ending with a separator, and its file name.
     */
    public String[] getCameraFilename() {
        return new String[]{cameraFolder, cameraFilename};
    }

    private void pickImage(Activity activity, int requestCode, int maxCount) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // Multiple selection is requested only when maxCount is above 1; the count itself is not
        // passed on.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1);
        activity.startActivityForResult(intent, requestCode);
    }

    private void takePhoto(Activity activity, int requestCode) {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // Makes sure the folder exists before the camera is asked to write into it.
        folder.mkdirs();
        // Ends with a separator, so folder plus cameraFilename gives the full path.
        cameraFolder = folder.getPath() + File.separator;
        // Time to the second, as IMG_yyyyMMdd_HHmmss.jpg; two photos taken in the same second get
        // the same name. Locale.US keeps the digits ASCII.
        cameraFilename = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes to this file, so the result is found through the stored folder and
        // name, not the returned intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(folder, cameraFilename)));
        activity.startActivityForResult(intent, requestCode);
    }
}
