/* Stand-in for the app's base library (com.basecore): base activity with image loader, progress dialog, camera/gallery picking and status bar colour. */
package com.basecore.activity;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import com.basecore.application.BaseApplication;
import com.basecore.util.bitmap.CoreImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BaseActivity extends FragmentActivity {
    private static final int REQUEST_CAMERA = 0x3a01;
    private static final int REQUEST_GALLERY = 0x3a02;

    protected CoreImageLoader mImageLoader;
    private ProgressDialog progressDialog;
    private File cameraFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImageLoader = CoreImageLoader.getInstance();
        getCoreApplication().getAppManager().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        hideProgress();
        getCoreApplication().getAppManager().removeActivity(this);
        super.onDestroy();
    }

    public BaseApplication getCoreApplication() {
        return (BaseApplication) getApplication();
    }

    /** Shows a modal spinner; a second call while it shows does nothing. */
    public void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("请稍候...");
            progressDialog.setCanceledOnTouchOutside(false);
        }
        if (!progressDialog.isShowing() && !isFinishing()) {
            progressDialog.show();
        }
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /** Takes a photo into a new cache file; the result arrives in onReturnImageUri. Crop and size are not applied. */
    public void doCamera(boolean crop, int width, int height) {
        File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
        cameraFile = new File(dir, "camera_" + System.currentTimeMillis() + ".jpg");
        Uri output = Uri.fromFile(cameraFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // Given ClipData, the platform keeps the file Uri as it is instead of registering it with MediaStore.
        intent.setClipData(ClipData.newRawUri("", output));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    /** Picks an image from the gallery; the result arrives in onReturnImageUri. Crop and size are not applied. */
    public void doGallery(boolean crop, int width, int height) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_GALLERY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        File file = null;
        if (requestCode == REQUEST_CAMERA) {
            file = cameraFile;
        } else if (requestCode == REQUEST_GALLERY && data != null && data.getData() != null) {
            file = pickedFile(data.getData());
        }
        if (file != null) {
            onReturnImageUri("file://" + file.getAbsolutePath());
        }
    }

    /** A file Uri gives its own path; any other Uri is copied into a new cache file. */
    private File pickedFile(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
        File file = new File(dir, "gallery_" + System.currentTimeMillis() + ".jpg");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Called with "file://<path>" of the taken or picked image. */
    public void onReturnImageUri(String imageUri) {
    }

    public void setStatusBar(int colorRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(colorRes));
        }
    }
}
