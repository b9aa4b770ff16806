/*
 * Lets the app get a photo from the camera or an image picker and save a size-limited JPEG copy.
 * It can also scale an image file to fit a bounding box. A GenerateCompressImage call stores the
 * tag, target path and size limit in static fields, then starts the camera or picker with
 * startActivityForResult. The host activity must pass its result to onActivityResult, which
 * decodes, shrinks and writes the image and reports success or failure through
 * CommonInterface.SendMessageToLua. Every decode goes through getAdjustedBitmapFromStream, which
 * downsamples to about screen size and applies the EXIF rotation. init must run first, and because
 * the request state is static only one request can be pending at a time.
 */
package com.lorrelix.lib;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class PhotoHelper {

    public static final String TAG = "PhotoHelper";
    /**
     * Request codes are this base plus an offset, so the two compress requests use 0x2105 and
     * 0x2106. onActivityResult does nothing for any other code.
     */
    public static final int BASE_REQUEST_CODE = 0x2100;
    /**
     * Values for the from argument of the GenerateCompressImage methods. Any other value makes
     * them return without starting an activity and without reporting anything.
     */
    public static final int IMAGE_BY_CAMERA = 1;
    public static final int IMAGE_FROM_STORAGE = 2;
    private static final int REQUEST_CODE_GETIMAGE_BYSDCARD = BASE_REQUEST_CODE + 0x0000;
    private static final int REQUEST_CODE_GETIMAGE_BYCAMERA = BASE_REQUEST_CODE + 0x0001;
    private static final int REQUEST_CODE_GET_AND_SOLVE_IMAGE = BASE_REQUEST_CODE + 0x0002;
    private static final int REQUEST_CODE_CROP_AND_SOLVE_IMAGE = BASE_REQUEST_CODE + 0x0003;
    private static final int REQUEST_CODE_GET_AND_SCALE_IMAGE = BASE_REQUEST_CODE + 0x0004;
    private static final int REQUEST_CODE_GET_AND_COMPRESS_IMAGE_STORAGE = BASE_REQUEST_CODE + 0x0005;
    private static final int REQUEST_CODE_GET_AND_COMPRESS_IMAGE_CAMERA = BASE_REQUEST_CODE + 0x0006;
    private static final int IMAGE_COMPRESS_QUALITY = 75; // compress quality
    /**
     * Tag of the pending compress request, sent with every message to
     * CommonInterface.SendMessageToLua. Each new request overwrites it, so an earlier pending
     * request would report under the newer tag.
     */
    private static String GET_AND_COMPRESS_IMAGE_TAG = "";
    /**
     * Package that the V2 picker steers away from when it chooses an explicit handler for its pick
     * intent.
     */
    private static final String GOOGLE_PHOTOS_PACKAGE_NAME = "com.google.android.apps.photos";

    /**
     * Set by init and used for every activity launch, content resolver access and display query
     * here, so init must be called before any other method.
     */
    private static Activity mActivity;

    public static void init(Activity activity) {
        mActivity = activity;
    }

    /**
     * Same flow as GenerateCompressImage, except in the storage branch. When that package is
     * installed, it resolves the pick intent and pins the first non-null activity from any other
     * package. If no such activity resolves, the intent stays implicit.
     */
    public static void GenerateCompressImageV2(String tag, int from, int maxsize, String targetPath){
        try {
            GET_AND_COMPRESS_IMAGE_TAG = tag;
            Intent intent;
            int requestCode;
            // The old target is deleted before the activity starts, so after a failed request no
            // earlier file is left at targetPath.
            File target = new File(targetPath);
            File parent = new File(target.getParent());
            if (!parent.exists()) {
                parent.mkdirs();
            }
            if (target.exists()) {
                target.delete();
            }
            // The capture Uri must exist before the camera intent and the permission grant below
            // use it. It is granted even when the picker is launched.
            tryInitUri();
            System.out.println("====GenerateCompressImage======  "+from+"  "+maxsize+"  "+targetPath);
            if (from == IMAGE_FROM_STORAGE) {
                requestCode = REQUEST_CODE_GET_AND_COMPRESS_IMAGE_STORAGE;
                intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                if (isGooglePhotosInstalled(mActivity)) {
                    PackageManager pm = mActivity.getPackageManager();
                    List<ResolveInfo> apps = pm.queryIntentActivities(intent,0);
                    for (int i=0;i<apps.size();i++){
                        // Null entries in the resolved list are skipped rather than ending the
                        // search.
                        if(apps.get(i)==null){
                            continue;
                        }
                        String packagename = apps.get(i).activityInfo.packageName;
                        if(!GOOGLE_PHOTOS_PACKAGE_NAME.equals(packagename)){
                            intent.setComponent(new ComponentName(packagename,apps.get(i).activityInfo.name));
                            break;
                        }
                    }
                }
            } else if (from == IMAGE_BY_CAMERA) {
                requestCode = REQUEST_CODE_GET_AND_COMPRESS_IMAGE_CAMERA;
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, sCaptureUriToCompress);
            } else {
                return;
            }
            // Stored for onActivityResult, which reads them when the result arrives. They are only
            // set once from has matched a known source.
            compressImagepath = targetPath;
            compressImageSize = maxsize;
            grantUriPermission(mActivity,intent,sCaptureUriToCompress);
            // The result comes back only through the host activity forwarding its onActivityResult
            // to this class.
            mActivity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
            // An exception while preparing or starting the activity is reported at once as a
            // failure under the same tag. No activity result follows in that case.
            CommonInterface.SendMessageToLua(GET_AND_COMPRESS_IMAGE_TAG, CommonInterface.MESSAGE_FAILURE, "failure:Exception:" + e.getMessage(), "");
        }
    }
    /**
     * Starts either the camera, which writes to the shared capture Uri, or a plain image picker.
     * Before that it clears the target file and records the size limit; the compression itself
     * happens later in onActivityResult.
     */
    public static void GenerateCompressImage(String tag, int from, int maxsize, String targetPath) {
        try {
            GET_AND_COMPRESS_IMAGE_TAG = tag;
            Intent intent;
            int requestCode;
            File target = new File(targetPath);
            File parent = new File(target.getParent());
            if (!parent.exists()) {
                parent.mkdirs();
            }
            if (target.exists()) {
                target.delete();
            }
            tryInitUri();
            System.out.println("====GenerateCompressImage======  "+from+"  "+maxsize+"  "+targetPath);
            if (from == IMAGE_FROM_STORAGE) {
                requestCode = REQUEST_CODE_GET_AND_COMPRESS_IMAGE_STORAGE;
                intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            } else if (from == IMAGE_BY_CAMERA) {
                requestCode = REQUEST_CODE_GET_AND_COMPRESS_IMAGE_CAMERA;
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, sCaptureUriToCompress);
            } else {
                return;
            }
            compressImagepath = targetPath;
            compressImageSize = maxsize;
            grantUriPermission(mActivity,intent,sCaptureUriToCompress);
            mActivity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
            CommonInterface.SendMessageToLua(GET_AND_COMPRESS_IMAGE_TAG, CommonInterface.MESSAGE_FAILURE, "failure:Exception:" + e.getMessage(), "");
        }
    }

    /**
     * Returns true only when the package manager knows the package. An unknown package throws
     * NameNotFoundException, which falls through to false.
     */
    public static boolean isGooglePhotosInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            if (pm.getPackageInfo(GOOGLE_PHOTOS_PACKAGE_NAME, PackageManager.GET_ACTIVITIES) != null) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }


    /**
     * Adds read and write grant flags to the intent, then grants the same access on uri to every
     * activity that resolves it by default. This lets the handling app write to a Uri owned by
     * this app. Any failure is printed and ignored, so the launch still goes ahead.
     */
    static void grantUriPermission(Activity context, Intent intent, Uri uri){
        try {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if (uri != null) {
                List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo info : infos) {
                    String packageName = info.activityInfo.packageName;
                    System.out.println("grantUriPermission package name::  "+packageName);
                    context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Size limit in units of 1000 bytes; the default 100 means at most 100000 bytes of JPEG
     * output.
     */
    static int compressImageSize = 100;
    static String compressImagepath;

    /**
     * The host activity must call this with its results. Camera results use the cached capture Uri
     * and need RESULT_OK, while picker results are judged only by whether data is non-null. In
     * both branches, the text OK from compressImageFromUri means success, and any other text is
     * reported after "failure:".
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("========onActivityResult==");
        if (requestCode == REQUEST_CODE_GET_AND_COMPRESS_IMAGE_CAMERA) {
            // Rebuilds the capture Uri in case the static field is null at this point. The file
            // name is fixed, so it points at the same file the camera was given.
            tryInitUri();
            if (resultCode == Activity.RESULT_OK) {
                System.out.println("onActivityResult camera  "+sCaptureUriToCompress.toString());
                String msg = compressImageFromUri(sCaptureUriToCompress, compressImageSize, compressImagepath);
                if (msg.equals("OK")) {
                    CommonInterface.SendMessageToLua(GET_AND_COMPRESS_IMAGE_TAG, CommonInterface.MESSAGE_SUCCESS, "success", "");
                } else {
                    CommonInterface.SendMessageToLua(GET_AND_COMPRESS_IMAGE_TAG, CommonInterface.MESSAGE_FAILURE, "failure:" + msg, "");
                }
            } else {
                CommonInterface.SendMessageToLua(GET_AND_COMPRESS_IMAGE_TAG, CommonInterface.MESSAGE_FAILURE, "select image failed or user canceled", "");
            }
        } else if (requestCode == REQUEST_CODE_GET_AND_COMPRESS_IMAGE_STORAGE) {
            if (data != null) {
                Uri u = data.getData();
                // Uses the size and path stored by the last GenerateCompressImage call.
                String msg = compressImageFromUri(u, compressImageSize, compressImagepath);
                if (msg.equals("OK")) {
                    CommonInterface.SendMessageToLua(GET_AND_COMPRESS_IMAGE_TAG, CommonInterface.MESSAGE_SUCCESS, "success", "");
                } else {
                    CommonInterface.SendMessageToLua(GET_AND_COMPRESS_IMAGE_TAG, CommonInterface.MESSAGE_FAILURE, "failure:" + msg, "");
                }
            } else {
                CommonInterface.SendMessageToLua(GET_AND_COMPRESS_IMAGE_TAG, CommonInterface.MESSAGE_FAILURE, "select image failed or user canceled", "");
            }
        }
    }

    /**
     * Builds the capture Uri once and caches it in a static field. On Android R and later it sits
     * under the app's external files directory, and before that at the external storage root. The
     * file name never changes, so each capture overwrites the previous one.
     */
    static void tryInitUri() {
        if (sCaptureUriToCompress == null) {
            File dataDir;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                dataDir = mActivity.getExternalFilesDir("");
            } else {
                dataDir = Environment.getExternalStorageDirectory();
            }
            File tempFile = new File(dataDir, "capture_compress_temp.jpg");
            sCaptureUriToCompress = CommonInterface.GetFileUri(mActivity, tempFile);
        }
    }

    static Uri sCaptureUriToCompress;

    /**
     * Returns OK or an error text instead of throwing. The image is first encoded as a quality-100
     * JPEG, and if it fits within imageSize × 1000 bytes it is saved unchanged. Otherwise each
     * side is scaled by the square root of the size ratio, treating the byte count as following
     * pixel area. Example: imageSize 100 gives 100000; a 400000-byte encoding gives rate 0.25 and
     * srate 0.5, so 1000×750 becomes 500×375.
     */
    public static String compressImageFromUri(Uri uri, int imageSize, String outputPath) {
        System.out.println("++=compressImageFromUri=====");
        InputStream inputStream = null;
        try {
            inputStream = mActivity.getContentResolver().openInputStream(uri);
            if (inputStream == null) {
                System.out.print("========error1");
                return "no image file found when compressing";
            }

            // The bitmap is already downsampled to about screen size and rotated per EXIF. An EXIF
            // read failure arrives as a RuntimeException and is returned below as Exception: text.
            Bitmap bitmap = getAdjustedBitmapFromStream(inputStream);
            if (bitmap == null) {
                return "no bmp when compressing";
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            int fixSize = imageSize * 1000;
            int len = baos.size();
            if (len <= fixSize) {
                if (!saveBitmapToFile(bitmap, outputPath)) {
                    return "no file saved when compressing";
                }
                return "OK";
            }
            float rate = (float) fixSize / baos.size();
            float srate = (float) Math.sqrt(rate);

            Matrix matrix = new Matrix();
            matrix.setScale(srate, srate);
            // Passing true turns on filtering, which smooths the downscaled pixels.
            Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            baos.reset();
            resizeBmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            // Each pass keeps 90% of each side, about 81% of the area, at quality 100, the quality
            // that is saved, until the JPEG fits. The loop only ends once it fits, so fixSize must be larger than what a
            // very small image encodes to.
            while (baos.size() > fixSize) {
                matrix.setScale(0.9f, 0.9f);
                resizeBmp = Bitmap.createBitmap(resizeBmp, 0, 0, resizeBmp.getWidth(), resizeBmp.getHeight(), matrix, true);
                baos.reset();
                resizeBmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            }
            // saveBitmapToFile encodes with the same JPEG quality 100 as the last measured
            // encoding, so the file matches the size that ended the loop.
            if (!saveBitmapToFile(resizeBmp, outputPath)) {
                return "no file saved when compressing";
            }
            return "OK";
        } catch (Exception e) {
            e.printStackTrace();
            return "Exception:" + e.getMessage();
        } finally {
            // The stream is closed here on every path.
            if (inputStream != null) {
                closeCloseable(inputStream);
            }
        }
    }

    /**
     * Closes quietly: a failure on close is printed and never reaches the caller, so finally
     * blocks can use it without a nested try.
     */
    static void closeCloseable(Closeable closable) {
        try {
            closable.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * JPEG quality used by ScaleImageFromPath for the scaled output.
     */
    static int scaleImageRate = 100;

    /**
     * Returns 1 after writing the JPEG. It returns -1 for a null or empty path, a file that cannot
     * be opened, or any Exception or Error, such as running out of memory on a large bitmap.
     */
    public static int ScaleImageFromPath(String path, int maxWidth, int maxHeight, String outputPath) {
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {

            // The output file is removed first, so after a failure nothing from an earlier call is
            // left at outputPath.
            File target = new File(outputPath);
            File parent = new File(target.getParent());
            if (!parent.exists()) {
                parent.mkdirs();
            }
            if (target.exists()) {
                target.delete();
            }

            inputStream = getInputStreamFromPath(path);
            if (inputStream == null) {
                return -1;
            }
            // The scale factors below apply to this already downsampled bitmap, not to the
            // original file dimensions.
            Bitmap bitmap = getAdjustedBitmapFromStream(inputStream);
            int bitmap_width = bitmap.getWidth();
            int bitmap_height = bitmap.getHeight();
            Display display = mActivity.getWindowManager().getDefaultDisplay();
            int window_width = display.getWidth();
            int window_height = display.getHeight();

            // 缩放比例
            float scale = 1;
            // 按比例缩放图片
            if (maxWidth < window_width && maxHeight < window_height) {
                // Scaling only happens when both limits are smaller than the display; otherwise
                // the image is written at scale 1. The smaller factor keeps the aspect ratio:
                // 2000×1000 with limits 500×400 gives 0.25 and 0.4, so 0.25 and 500×250. The
                // factor can exceed 1, which enlarges a bitmap smaller than the limits.
                float scaleWidth = maxWidth / (float) bitmap_width;
                float scaleHeigth = maxHeight / (float) bitmap_height;
                scale = scaleWidth <= scaleHeigth ? scaleWidth
                        : scaleHeigth;
            }
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale); // 长和宽放大缩小的比例
            // Passing false turns off filtering, so the resized pixels are not smoothed.
            Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap_width,
                    bitmap_height, matrix, false);
            outputStream = new FileOutputStream(outputPath);
            resizeBitmap.compress(Bitmap.CompressFormat.JPEG, scaleImageRate,
                    outputStream);
            // Flushes before returning success; the stream is closed in the finally block.
            outputStream.flush();
            return 1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } catch (Error e) {
            e.printStackTrace();
            return -1;
        } finally {
            // Both streams are closed here on every path.
            if (inputStream != null) {
                closeCloseable(inputStream);
            }
            if (outputStream != null) {
                closeCloseable(outputStream);
            }
        }
    }

    /**
     * Folds a null or empty path and an unopenable file into one null result, which
     * ScaleImageFromPath turns into -1.
     */
    private static InputStream getInputStreamFromPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        try {
            return new FileInputStream(path);
        } catch (Exception e) {
            return null;
        }
    }


    private static InputStream getInputStreamFromUri(Uri uri) {
        // A null uri and any failure from the content resolver both give null.
        if (uri == null) {
            return null;
        }
        try {
            return mActivity.getContentResolver().openInputStream(uri);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 按比例缩放图片文件到指定像素大小
     */

    private static Bitmap getAdjustedBitmap(String filePath) {
        // Same sizing as getAdjustedBitmapFromStream but read from a file, and without EXIF
        // rotation.
        if (filePath == null || filePath == "") {
            return null;
        }
        Bitmap bitmap = null;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled, and no pixels are
        // decoded.
        bitmap = BitmapFactory.decodeFile(filePath, opts);

        int imageWidth = opts.outWidth;
        int imageHeight = opts.outHeight;
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;


        opts.inSampleSize = 1;

        float ratioW = (float) imageWidth / screenWidth;
        float ratioH = (float) imageHeight / screenHeight;

        float ratio = 1f;

        if (ratioW > 1f || ratioH > 1f) {
            if (ratioW > ratioH) {
                ratio = ratioW;
            } else {
                ratio = ratioH;
            }
        }

        // inSampleSize ends as the smallest power of two that is at least the ratio; a ratio of 1
        // keeps full size.
        while (ratio > opts.inSampleSize) {
            opts.inSampleSize *= 2;
        }

        opts.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(filePath, opts);
        return bitmap;
    }


    /**
     * 保存图片到本地
     */
    private static boolean saveBitmapToFile(Bitmap bmp, String path) {
        // Replaces any file at path with a quality-100 JPEG of bmp. It returns false, after
        // printing the stack trace, on any exception.
        try {
            File file = new File(path);
            File parent = new File(file.getParent());
            if (!parent.exists()) {
                parent.mkdirs();
            }
            if (file.exists()) {
                file.delete();
            }
            FileOutputStream out = new FileOutputStream(path);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The stream is needed three times: for bounds, for EXIF orientation and for pixels. It is
     * buffered once and fed to three separate ByteArrayInputStreams, because reading an
     * InputStream consumes it.
     */
    private static Bitmap getAdjustedBitmapFromStream(InputStream inputStream) {
        ByteArrayOutputStream cloneOut = cloneInputStream(inputStream);
        if (cloneOut == null) {
            return null;
        }
        InputStream input1 = new ByteArrayInputStream(cloneOut.toByteArray());
        InputStream input2 = new ByteArrayInputStream(cloneOut.toByteArray());
        InputStream input3 = new ByteArrayInputStream(cloneOut.toByteArray());
        Bitmap bitmap = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        //先测量图片的大小信息
        bitmap = BitmapFactory.decodeStream(input1, null, opts);
        int imageWidth = opts.outWidth;
        int imageHeight = opts.outHeight;
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        opts.inSampleSize = 1;

        // Example: a 4000×3000 image on a 1080×1920 screen gives ratioW 3.70 and ratioH 1.56, so
        // the ratio is 3.70.
        float ratioW = (float) imageWidth / screenWidth;
        float ratioH = (float) imageHeight / screenHeight;

        float ratio = 1f;

        // An image no larger than the screen on either side keeps ratio 1, so it is decoded at
        // full size.
        if (ratioW > 1f || ratioH > 1f) {
            if (ratioW > ratioH) {
                ratio = ratioW;
            } else {
                ratio = ratioH;
            }
        }
        // Doubling from 1 stops at the first power of two not below the ratio. A ratio of 3.70
        // goes 1, 2, 4, so the 4000×3000 image decodes as 1000×750.
        while (ratio > opts.inSampleSize) {
            opts.inSampleSize *= 2;
        }

        opts.inJustDecodeBounds = false;

        int rotateDegree = 0;
        ExifInterface exif = null;
        int orientation = ExifInterface.ORIENTATION_NORMAL;

        try {
            exif = new ExifInterface(input3);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            // An EXIF read failure is rethrown unchecked, so callers see it as an exception, not
            // as a null bitmap.
            throw new RuntimeException(e);
        }
        // Only the three pure rotations are handled. Flipped or transposed orientations leave
        // rotateDegree at 0.
        if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            rotateDegree = 180;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            rotateDegree = 90;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            rotateDegree = 270;
        }

        // The full decode uses the computed inSampleSize, since inJustDecodeBounds was cleared
        // above.
        bitmap = BitmapFactory.decodeStream(input2, null, opts);

        if (rotateDegree > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotateDegree);
            // Rotating by 90 or 270 swaps width and height, so a 1000×750 decode becomes 750×1000.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    /**
     * Reads 1024-byte chunks until read returns -1 and keeps the whole content in memory. It
     * returns null, after printing, if reading fails. The input is not closed here; callers close
     * it.
     */
    static ByteArrayOutputStream cloneInputStream(InputStream input) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while (((len = input.read(buffer)) > -1)) {
                outputStream.write(buffer, 0, len);
            }
            outputStream.flush();
            return outputStream;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
