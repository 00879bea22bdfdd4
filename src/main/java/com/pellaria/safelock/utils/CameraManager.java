package com.pellaria.safelock.utils;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes a photo with the front camera into the photo folder on external storage.
 */
public class CameraManager {

    private static final String TAG = CameraManager.class.getSimpleName();

    public interface PhotoCallback {
        /**
         * @param path the JPEG file, or null where no photo could be taken
         */
        void onPhotoTaken(String path);
    }

    public static File getDir() {
        return new File(Environment.getExternalStorageDirectory(), "SafeLock");
    }

    public static void takePhoto(final PhotoCallback callback) {
        Camera camera = null;
        try {
            camera = Camera.open(getFrontCameraId());
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.startPreview();
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera c) {
                    c.release();
                    callback.onPhotoTaken(save(data));
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "No photo: " + e);
            if (camera != null) {
                camera.release();
            }
            callback.onPhotoTaken(null);
        }
    }

    private static int getFrontCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        throw new IllegalStateException("No front camera");
    }

    private static String save(byte[] data) {
        File dir = getDir();
        dir.mkdirs();
        File photo = new File(dir, System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(data);
            return photo.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "Cannot save the photo: " + e);
            return null;
        }
    }
}
