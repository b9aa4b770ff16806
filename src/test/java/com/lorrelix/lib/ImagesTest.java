/*
 * Each PhotoHelper call starts an activity for result; the test finds it with started(), answers
 * it with reply(), and reads the outcome from the newest engine log line, a JSON with the tag and
 * a status of 1 for success or -1 for failure. Picked photos come from a content URI registered on
 * the shadow resolver; a captured one is written by the test to the EXTRA_OUTPUT URI of the
 * capture intent, as a camera app would.
 */
package com.lorrelix.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;


import com.unity3d.player.ActivityTest;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Image jobs of the engine bridge: compress a picked or captured photo, scale. */
public class ImagesTest extends ActivityTest {
    /** A small JPEG of noise, so that it is some KB large. */
    private static byte[] jpeg(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Random r = new Random(1);
        // A fixed seed gives the same noise each run, and noise compresses poorly, so even a small
        // image is a few KB; the 0xff000000 mask keeps each pixel opaque.
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) b.setPixel(x, y, 0xff000000 | r.nextInt());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    private File file(String name, byte[] bytes) throws IOException {
        File f = new File(activity.getFilesDir(), name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    private static JSONObject engine() throws Exception {
        String m = lastLog("Unity");
        return new JSONObject(m.substring(m.indexOf('{')));
    }

    @Test
    public void compressPickedOrCapturedPhotoUnderMaxSize() throws Exception {
        // A smooth gradient: its shrunk copy fits at quality 99 but not at 100, the quality that is saved.
        Bitmap gradient = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        // Red rises with x and green with y; at x = 300, for example, red is 300 * 255 / 600 =
        // 127.
        for (int x = 0; x < 600; x++) for (int y = 0; y < 400; y++) gradient.setPixel(x, y, 0xff000000 | (x * 255 / 600) << 16 | (y * 255 / 400) << 8);
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        gradient.compress(Bitmap.CompressFormat.JPEG, 100, photo);
        Uri picked = Uri.parse("content://media/external/images/media/5");
        // The supplier makes a new stream on each open, so the helper may read the photo more than
        // once.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(photo.toByteArray()));
        File target = new File(activity.getFilesDir(), "out/small.jpg");
        // The size limit is in thousands of bytes, as the asserts show: 10 allows at most 10000.
        PhotoHelper.GenerateCompressImage("pick", PhotoHelper.IMAGE_FROM_STORAGE, 10, target.getPath());
        reply(started(), Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("pick", engine().getString("tag"));
        assertEquals(1, engine().getInt("status"));
        // Above 5000 shows the result was not shrunk much further than the limit needs.
        assertTrue(target.length() > 5000 && target.length() <= 10000);
        assertNotNull(BitmapFactory.decodeFile(target.getPath()));

        PhotoHelper.GenerateCompressImageV2("camera", PhotoHelper.IMAGE_BY_CAMERA, 3, target.getPath());
        ShadowActivity.IntentForResult r = started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, r.intent.getAction());
        // A 64 by 32 landscape shot tagged to turn 90 degrees; a taller-than-wide result shows the
        // helper applied the EXIF orientation.
        File shot = file("shot.jpg", jpeg(64, 32));
        ExifInterface exif = new ExifInterface(shot.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();
        try (OutputStream out = activity.getContentResolver().openOutputStream(r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(Files.readAllBytes(shot.toPath()));
        }
        // Nothing is written before the capture result arrives.
        assertFalse(target.exists());
        // The camera result has no data; the helper reads the URI it passed in EXTRA_OUTPUT.
        reply(r, Activity.RESULT_OK, null);
        assertEquals("camera", engine().getString("tag"));
        assertEquals(1, engine().getInt("status"));
        assertTrue(target.length() > 0 && target.length() <= 3000);
        Bitmap upright = BitmapFactory.decodeFile(target.getPath());
        assertTrue(upright.getHeight() > upright.getWidth());
    }

    @Test
    public void cancelledPickOrCaptureGivesFailure() throws Exception {
        File target = new File(activity.getFilesDir(), "small.jpg");
        PhotoHelper.GenerateCompressImageV2("pick", PhotoHelper.IMAGE_FROM_STORAGE, 3, target.getPath());
        reply(started(), Activity.RESULT_CANCELED, null);
        assertEquals(-1, engine().getInt("status"));
        assertEquals("pick", engine().getString("tag"));
        PhotoHelper.GenerateCompressImage("camera", PhotoHelper.IMAGE_BY_CAMERA, 3, target.getPath());
        reply(started(), Activity.RESULT_CANCELED, null);
        assertEquals(-1, engine().getInt("status"));
        assertEquals("camera", engine().getString("tag"));
        // Neither cancelled request creates the target.
        assertFalse(target.exists());

        // A photo that can't be written, and a camera that no app answers, give a failure too.
        Uri picked = Uri.parse("content://media/external/images/media/6");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(jpeg(8, 8)));
        // A plain file named blocker, so blocker/small.jpg has a file as its parent and cannot be
        // created.
        file("blocker", new byte[0]);
        PhotoHelper.GenerateCompressImage("unwritable", PhotoHelper.IMAGE_FROM_STORAGE, 3, new File(activity.getFilesDir(), "blocker/small.jpg").getPath());
        reply(started(), Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("unwritable", engine().getString("tag"));
        assertEquals(-1, engine().getInt("status"));
        // With activity checks on, starting an intent that no activity resolves throws, so the
        // capture request fails at once.
        shadowOf(activity.getApplication()).checkActivities(true);
        PhotoHelper.GenerateCompressImageV2("nocamera", PhotoHelper.IMAGE_BY_CAMERA, 3, target.getPath());
        // The failure is reported straight away, with no result to answer.
        assertEquals("nocamera", engine().getString("tag"));
        assertEquals(-1, engine().getInt("status"));
    }

    @Test
    public void scaleWritesScaledJpegOrMinusOneForMissingFile() throws Exception {
        File src = file("src.jpg", jpeg(40, 20)), out = new File(activity.getFilesDir(), "scaled.jpg");
        // 40 by 20 fitted into a 20 by 20 box keeps its 2:1 ratio and becomes 20 by 10.
        assertEquals(1, PhotoHelper.ScaleImageFromPath(src.getPath(), 20, 20, out.getPath()));
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Reads only the size, without decoding pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(out.getPath(), o);
        assertEquals("20x10", o.outWidth + "x" + o.outHeight);
        assertEquals(-1, PhotoHelper.ScaleImageFromPath(src.getPath() + ".none", 20, 20, out.getPath()));
    }
}
