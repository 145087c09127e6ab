/*
 * Displays one image file and its name. initData reads the path from the intent, decodes it, and
 * sets the views that initView looked up, so initView must have run before initData. A missing
 * path or a file that cannot be decoded shows a failure title and no image.
 */
package com.telrilia.camera.view.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrilia.camera.R;
import com.telrilia.camera.base.BaseActivity;

import java.io.File;

/**
 * Shows one downloaded photo, the file whose path comes in the "current_photo" extra.
 */
public class PhotoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Callers put the photo's absolute file path under this key.
     */
    public static final String KEY_CURRENT_PHOTO = "current_photo";

    private ImageView photo;
    private TextView title;

    @Override
    protected int getContentViewId() {
        return R.layout.synmoon_activity_photo;
    }

    @Override
    protected void initView() {
        photo = (ImageView) findViewById(R.id.iv_photo);
        title = (TextView) findViewById(R.id.id_tv_sample_title);
    }

    @Override
    protected void initListener() {
        findViewById(R.id.id_ll_sample_back).setOnClickListener(this);
    }

    @Override
    protected void init() {
    }

    @Override
    protected void initData() {
        String path = getIntent().getStringExtra(KEY_CURRENT_PHOTO);
        // A null path skips decoding; decodeFile returns null for a missing or unreadable file, so
        // both cases meet the same check below.
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            title.setText(R.string.photo_open_fail);
            return;
        }
        // The title is just the last path part, e.g. "/x/photo_1.jpg" gives "photo_1.jpg".
        title.setText(new File(path).getName());
        photo.setImageBitmap(bitmap);
    }

    @Override
    public void onClick(View v) {
        // Only the back area is registered, so every click here closes the screen.
        if (v.getId() == R.id.id_ll_sample_back) {
            finish();
        }
    }
}
