/*
 * Shows the image at the photo_path extra in a ClipImageLayout and lets the user crop it. Select
 * saves the clipped bitmap as a JPEG under the app image directory and returns its path in the
 * tempFile extra with result code CROP_PHOTO_OK. Cancel finishes without a result, so the caller
 * gets RESULT_CANCELED.
 */
package com.miveto.voicelove.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.miveto.voicelove.R;
import com.miveto.voicelove.ui.BaseActivity;
import com.miveto.voicelove.util.CommonUtil;
import com.miveto.voicelove.widget.zhyclippic.ClipImageLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 功能：裁剪图片
 */
public class CropPictureActivity extends BaseActivity {

    /**
     * Result codes of this screen; the caller compares the returned code with CROP_PHOTO_OK rather
     * than RESULT_OK.
     */
    public static final int CROP_PHOTO_OK = 1;
    public static final int CROP_PHOTO_CANCEL = 2;
    private ClipImageLayout mClipImageLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_picture);
        mClipImageLayout = (ClipImageLayout) findViewById(R.id.clipImageLayout);
        //获得图片
        Intent intent = getIntent();
        String picPath = intent.getStringExtra("photo_path");
        // When the path is null or cannot be read, createBitmap returns null and the layout
        // receives that null.
        mClipImageLayout.setZoomImageViewImageBitmap(createBitmap(picPath));

        bindEvent();
    }

    private void bindEvent(){
        findViewById(R.id.select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bitmap = mClipImageLayout.clip();
                // The temp directory is created on demand, including any missing parent
                // directories.
                String tempDir = CommonUtil.getImagePath(getApplication())+ "/temp/";

                File tempFile = new File(tempDir);
                if(!tempFile.exists()){
                    tempFile.mkdirs();
                }

                //存储路径
                String croppedImagePath = tempDir + "croped_picture.jpeg";

                try {
                    // Every crop writes the same file name, so each save replaces the previous
                    // cropped picture; quality 100 is the JPEG maximum.
                    FileOutputStream fout = new FileOutputStream(croppedImagePath);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
                    fout.close();
                    Intent it = new Intent();
                    it.putExtra("tempFile", croppedImagePath);
                    setResult(CROP_PHOTO_OK, it);
                    finish();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(context, "保存错误，请重试", Toast.LENGTH_SHORT).show();
                }
            }
        });

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult leaves the caller's result code at RESULT_CANCELED.
                finish();
            }
        });
    }

    /**
     * 外部存储中获取大图
     * @param path path
     * @return bitmap
     */
    private Bitmap createBitmap(String path) {
        // Decodes at full size (sample size 1); returns null for a null path or when opening or
        // reading fails, and the stream is closed whenever it was opened.
        Bitmap bitmap = null;
        if (path != null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 1;
            opts.inJustDecodeBounds = false;
            opts.inPurgeable = true;
            opts.inInputShareable = true;
            opts.inDither = false;
            opts.inPurgeable = true;
            FileInputStream is = null;
            try {
                is = new FileInputStream(path);
                bitmap = BitmapFactory.decodeFileDescriptor(is.getFD(), null, opts);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return bitmap;
    }
}
