/*
 * Tests the image jobs that scripts call on CommonUtils: resize, pick from storage, camera
 * capture, crop and save to the gallery. Each test writes small red JPEGs into the activity's
 * files folder with image(), starts a job, then plays the outside screen by answering the intent
 * the job started, through started() and reply(). Results are checked in two ways: answer() reads
 * the callback arguments back from the xlua log, and size() reads the pixel size of the files
 * written.
 */
package org.brisarex.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;


import com.unity3d.player.ActivityTest;
import com.yalantis.ucrop.UCropActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Image jobs of the script bridge: resize, gallery pick, camera, crop, save to the gallery. */
public class ImagesTest extends ActivityTest {
    /**
     * Writes a solid red JPEG of w by h pixels at quality 90 and returns the file, so size checks
     * start from known dimensions.
     */
    private File image(String name, int w, int h) throws IOException {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        File f = new File(activity.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    private static String size(File f) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Decodes only the header, so width and height are read without loading the pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        return o.outWidth + "x" + o.outHeight;
    }

    /** The arguments that script callback id got, or null. */
    private static JSONArray answer(int id) throws Exception {
        List<String> all = logs("xlua");
        // Scans from the newest line, so an id used again returns its latest answer; the prefix
        // ends in a space, so id 1 never matches a "local 12" line.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).startsWith("local " + id + " ")) return new JSONArray(all.get(i).substring(("local " + id + " ").length()));
        }
        return null;
    }

    @Test
    public void resizeWritesContainAndFillSizesOnlyWhenSmaller() throws Exception {
        String src = image("src.jpg", 40, 20).getPath();
        File dir = activity.getFilesDir(), contain = new File(dir, "c.jpg"), fill = new File(dir, "f.jpg"), big = new File(dir, "b.jpg");
        // From the 40x20 source, contain mode (true) fits the image inside 20x20 and keeps its
        // ratio, giving 20x10, while fill mode gives exactly 20x20.
        CommonUtils.resizeAndSaveImage(src, 20, 20, contain.getPath(), true);
        CommonUtils.resizeAndSaveImage(src, 20, 20, fill.getPath(), false);
        // The 80x40 target is larger than the source, so nothing is written.
        CommonUtils.resizeAndSaveImage(src, 80, 40, big.getPath(), true);
        assertEquals("20x10", size(contain));
        assertEquals("20x20", size(fill));
        assertFalse(big.exists());

        File async = new File(dir, "a.jpg");
        CommonUtils.resizeAndSaveImageAsync(src, 10, 10, async.getPath(), false, 3);
        // Polls the log every 20 ms for up to five seconds, because the async resize answers from
        // another thread.
        for (long end = System.currentTimeMillis() + 5000; answer(3) == null && System.currentTimeMillis() < end; ) Thread.sleep(20);
        assertEquals("[]", answer(3).toString());
        assertEquals("10x10", size(async));
        // A missing input writes nothing and still answers.
        CommonUtils.resizeAndSaveImageAsync(src + ".none", 10, 10, async.getPath() + ".none", false, 4);
        for (long end = System.currentTimeMillis() + 5000; answer(4) == null && System.currentTimeMillis() < end; ) Thread.sleep(20);
        assertEquals("[]", answer(4).toString());
        assertFalse(new File(async.getPath() + ".none").exists());
    }

    @Test
    public void pickCopiesOneOrSeveralImagesAndCancelGivesFalse() throws Exception {
        byte[] jpg = Files.readAllBytes(image("g.jpg", 4, 4).toPath());
        Uri a = Uri.parse("content://media/external/images/media/1"), b = Uri.parse("content://media/external/images/media/2");
        // Uri a serves real JPEG bytes and uri b serves the single byte b, which is copied
        // unchanged, so picks are copied byte for byte without decoding.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(a, () -> new ByteArrayInputStream(jpg));
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(b, () -> new ByteArrayInputStream("b".getBytes()));
        // Picked files are named capture_image_<index>.jpg, with the index counting from 0 on each
        // pick, so the later multi-pick overwrites 0.jpg.
        String p = activity.getFilesDir().getPath() + "/capture_image_";
        CommonUtils.getImageFromStorage(false, 1);
        // A single pick answers true and the one path as a string.
        reply(started(), Activity.RESULT_OK, new Intent().setData(a));
        assertEquals(new JSONArray().put(true).put(p + "0.jpg").toString(), answer(1).toString());
        assertArrayEquals(jpg, Files.readAllBytes(new File(p + "0.jpg").toPath()));

        CommonUtils.getImageFromStorage(true, 2);
        ShadowActivity.IntentForResult r = started();
        // A multi-pick asks with EXTRA_ALLOW_MULTIPLE, reads the ClipData items in order (b, then
        // a) and answers a JSON array of paths.
        assertTrue(r.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ClipData clip = new ClipData("", new String[] {"image/*"}, new ClipData.Item(b));
        clip.addItem(new ClipData.Item(a));
        Intent data = new Intent();
        data.setClipData(clip);
        reply(r, Activity.RESULT_OK, data);
        assertEquals(new JSONArray().put(true).put(new JSONArray().put(p + "0.jpg").put(p + "1.jpg")).toString(), answer(2).toString());
        assertEquals("b", new String(Files.readAllBytes(new File(p + "0.jpg").toPath())));
        assertArrayEquals(jpg, Files.readAllBytes(new File(p + "1.jpg").toPath()));

        CommonUtils.getImageFromStorage(false, 3);
        // A cancelled pick answers false alone, with no path.
        reply(started(), Activity.RESULT_CANCELED, null);
        assertEquals("[false]", answer(3).toString());
    }

    @Test
    public void cameraSavesRotatedCaptureUprightAndCancelGivesFalse() throws Exception {
        File photo = new File(activity.getFilesDir(), "photo.jpg");
        CommonUtils.getImageByCamera(photo.getPath(), 4);
        ShadowActivity.IntentForResult r = started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, r.intent.getAction());
        File shot = image("shot.jpg", 40, 20);
        ExifInterface exif = new ExifInterface(shot.getPath());
        // Marking the 40x20 shot as rotated 90 degrees means the saved photo must come out upright
        // at 20x40.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();
        // The capture is written where the camera intent's EXTRA_OUTPUT uri points, as a camera
        // app would write it.
        try (OutputStream out = activity.getContentResolver().openOutputStream(r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(Files.readAllBytes(shot.toPath()));
        }
        reply(r, Activity.RESULT_OK, null);
        assertEquals("[true]", answer(4).toString());
        assertEquals("20x40", size(photo));

        CommonUtils.getImageByCamera(new File(activity.getFilesDir(), "none.jpg").getPath(), 5);
        reply(started(), Activity.RESULT_CANCELED, null);
        assertEquals("[false]", answer(5).toString());
    }

    /** Plays the crop screen from the Intent that the code started, and hands its answer back. */
    private void crop() {
        ShadowActivity.IntentForResult r = started();
        // Runs the crop activity from the started intent, then passes its result code and data
        // back to the activity that asked for the crop.
        ShadowActivity screen = shadowOf(Robolectric.buildActivity(UCropActivity.class, r.intent).setup().get());
        reply(r, screen.getResultCode(), screen.getResultIntent());
    }

    @Test
    public void cropGivesAskedRatioAndSizeOrFalseWithTheError() throws Exception {
        String src = image("src.jpg", 40, 20).getPath();
        File dest = new File(activity.getFilesDir(), "crop.jpg");
        // A 3:2 aspect on the 40x20 source, capped at 15x15, gives 15x10.
        CommonUtils.tryCropImage(src, dest.getPath(), "{\"aspectX\":3,\"aspectY\":2,\"sizeW\":15,\"sizeH\":15}", 6);
        crop();
        assertEquals("[true]", answer(6).toString());
        assertEquals("15x10", size(dest));

        // The crop screen answers RESULT_ERROR with the Throwable when it cannot read the source.
        CommonUtils.tryCropImage(src + ".none", dest.getPath(), "{}", 7);
        crop();
        // An error answers false followed by the exception text.
        assertFalse(answer(7).getBoolean(0));
        assertTrue(answer(7).getString(1).contains("FileNotFoundException"));

        // Options that cannot be parsed fail before any screen starts and answer false with the
        // JSONException text.
        CommonUtils.tryCropImage(src, dest.getPath(), "{", 8);
        assertNull(started());
        assertFalse(answer(8).getBoolean(0));
        assertTrue(answer(8).getString(1).contains("JSONException"));
    }

    @Test
    public void saveToGalleryInsertsThroughMediaStoreOrFalseForMissingFile() throws Exception {
        String src = image("src.jpg", 4, 4).getPath();
        // The image is added through MediaStore; the row found by display name must no longer be
        // pending, and its DATA path must hold a 4x4 image.
        assertTrue(CommonUtils.saveImageToGallery(src, "album", "shot.jpg"));
        try (Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                new String[] {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.IS_PENDING},
                MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[] {"shot.jpg"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(1));
            assertEquals("4x4", size(new File(c.getString(0))));
        }
        // A missing source file gives false.
        assertFalse(CommonUtils.saveImageToGallery(src + ".none", "album", "x.jpg"));
    }
}
