/*
 * Runs the opencamera: link end to end in MainActivity: the chooser, the pick or capture intent it
 * starts, the result coming back, and the multipart upload to a Host.Server stub. The stub's reply
 * path returns to the home page through uploadComplete. Images serves both the gallery's query
 * and, under the media store's authority, the scan call, and its static path is shared between
 * test and app. chooseFrom does the common start, photo writes the source image, and uploaded
 * checks the request that reached the stub.
 */
package com.sylebex.webapp.webview;

import static com.sylebex.eqx.Host.await;
import static com.sylebex.eqx.Host.home;
import static com.sylebex.eqx.Host.lastUrl;
import static com.sylebex.eqx.Host.mainUi;
import static com.sylebex.eqx.Host.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.sylebex.eqx.Host;
import com.sylebex.eqx.MainActivity;
import com.sylebex.webapp.utils.Global;

import androidx.test.platform.app.InstrumentationRegistry;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * opencamera: the choice of gallery or camera, then the compressed image's upload.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageUploadTest {
    /**
     * This authority reaches the Images provider registered in chooseFrom, whose query answers
     * with the row holding path.
     */
    private static final String PICKED = "content://com.sylebex.eqx.test.images/1";

    @Test
    public void aPickedImageIsCompressedAndUploaded() throws Exception {
        try (Host.Server server = new Host.Server(200, "/upload/a.jpg")) {
            MainActivity main = chooseFrom(server, 0);
            ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
            // Gallery item 0 starts a pick from the external images collection.
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());

            // Set before the result, so the provider's DATA column names the file just written.
            Images.path = photo(new File(main.getCacheDir(), "picked.jpg"));
            shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(PICKED)));
            uploaded(server);
        }
    }

    @Test
    public void aPhotoIsUploadedTheSameWay() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try (Host.Server server = new Host.Server(200, "/upload/a.jpg")) {
            MainActivity main = chooseFrom(server, 1);
            ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
            // The camera is told to write to the URI that the scan call returned.
            assertEquals(Images.SCANNED, capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

            // Images.path is now the file the app asked to scan, so the photo lands where the
            // camera would have written it.
            photo(new File(Images.path));
            shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null);
            uploaded(server);
        }
    }

    @Test
    public void aPhotoTakenWhileTheScreenWasMadeAgainIsUploaded() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try (Host.Server server = new Host.Server(200, "/upload/a.jpg")) {
            MainActivity main = chooseFrom(server, 1);
            ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
            Bundle state = new Bundle();
            // The result goes to a second activity built from the first one's saved state, so the
            // upload works only if the photo's location survives the rebuild.
            InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, state);
            MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(state).get();

            photo(new File(Images.path));
            // Delivered straight to onActivityResult with the first capture's request code, since
            // the new activity never started that capture.
            again.onActivityResult(capture.requestCode, Activity.RESULT_OK, null);
            uploaded(server);
        }
    }

    @Test
    public void aPickedPathThatIsGoneIsReportedAndAFailedUploadEnds() throws Exception {
        MainActivity main = chooseFrom(null, 0);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        Images.path = new File(main.getCacheDir(), "gone.jpg").getPath();
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(PICKED)));
        // A DATA path with no file behind it shows this toast.
        assertEquals("图片没有找到", ShadowToast.getTextOfLatestToast());

        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(PICKED + "/nopath")));
        // A row without a DATA column adds no toast: the count stays at one.
        assertEquals(1, ShadowToast.shownToastCount());

        Images.path = photo(new File(main.getCacheDir(), "picked.jpg"));
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(PICKED)));
        // No server URLs are set in this test, yet the progress dialog must show and then close
        // when the upload ends.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        await(() -> !progress.isShowing());
    }

    /** The main UI, after opencamera: and a click on the chooser's item. */
    private static MainActivity chooseFrom(Host.Server server, int item) throws Exception {
        MainActivity main = mainUi();
        // Registered under both the gallery's authority and the media store's, so both picks and
        // scans reach Images.
        Robolectric.setupContentProvider(Images.class, "com.sylebex.eqx.test.images");
        Robolectric.setupContentProvider(Images.class, MediaStore.AUTHORITY);
        if (server != null) {
            // SERVER_URL comes back as the first uploadComplete argument and the stub's reply as
            // the second.
            Global.SERVER_URL = server.url("");
            Global.uploadImageUrl = server.url("/upload.php");
        }
        open(home(), "opencamera:");
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 is the gallery and item 1 the camera.
        assertArrayEquals(new CharSequence[]{"相册", "拍照"}, shadowOf(chooser).getItems());
        shadowOf(chooser).clickOnItem(item);
        return main;
    }

    private static void uploaded(Host.Server server) throws Exception {
        await(() -> lastUrl(home()).startsWith("javascript:uploadComplete"));
        assertEquals("javascript:uploadComplete('" + Global.SERVER_URL + "','/upload/a.jpg');", lastUrl(home()));
        String request = server.requests.get(0);
        // The recorded text starts with the method and path, then the content type, which must be
        // a multipart form.
        assertTrue(request.startsWith("POST /upload.php\nmultipart/form-data; boundary="));
        // The form must carry a user_id field whose value is id.
        assertTrue(request.contains("name=\"user_id\"\r\n\r\nid\r\n"));
        String part = "name=\"file\"; filename=\"upload_";
        // The file part's body starts after the blank line (CRLF CRLF) that ends its headers,
        // hence the 4, and it ends at the CRLF before the next boundary. For example, a blank line
        // found at 1000 puts the body start at 1004.
        int image = request.indexOf("\r\n\r\n", request.indexOf(part)) + 4;
        int size = request.indexOf("\r\n--", image) - image;
        // The compressed upload must be non-empty and no larger than 200 KB.
        assertTrue("uploaded " + size + " bytes", size > 0 && size <= 200 * 1024);
        // The body must begin with FF D8, JPEG's start-of-image marker, read as one char per byte.
        // The source was written as PNG, so this shows the app re-encoded it.
        assertEquals("\u00ff\u00d8", request.substring(image, image + 2));
    }

    /** An 800 x 600 photo of noise, so that even at half its size its best JPEG passes 200 KB. */
    private static String photo(File file) throws Exception {
        BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        // A fixed seed keeps the noise, and so the compressed sizes, the same on every run.
        Random random = new Random(1);
        for (int y = 0; y < 600; y++) {
            for (int x = 0; x < 800; x++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        // Creates the parent folder, which may not exist yet for the path that the app gave the
        // scan.
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
        return file.getPath();
    }

    /**
     * The gallery's provider: the picked image's row holds its path in the DATA column, but for
     * a URI that ends in /nopath, which has no DATA column. As the
     * media store, it scans the file that the camera is to write, as Android does for a file: URI.
     */
    public static class Images extends ContentProvider {
        static final Uri SCANNED = Uri.parse("content://media/external/images/media/1");
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only a URI ending in /nopath gets the row without DATA; every other URI gets path,
            // whatever its ID.
            if (uri.getPath().endsWith("/nopath")) {
                MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID});
                cursor.addRow(new Object[]{1});
                return cursor;
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{1, path});
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The scan's argument is the path the app chose; storing it lets the test write the
            // photo there.
            path = arg;
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, SCANNED);
            return scanned;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
