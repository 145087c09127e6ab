/*
 * Shows the camera's recorded files in four tabs of FileListFragment and opens a tapped item: any
 * of the three video types goes to the player, and pictures are downloaded and shown. The lists
 * are created with null content and a file type each, once the UVC camera reports that it is
 * initialised; otherwise the screen closes. The item last sent to the player is held in lockBean.
 * When the player returns with KEY_LOCK set, onActivityResult moves that item from the front and
 * rear lists into the locked list. Tab taps flow through onClick to changeShowFragment and
 * showFragment, which also records the visible list for delete requests.
 */
package com.telrilia.camera.view.activity;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrilia.camera.App;
import com.telrilia.camera.R;
import com.telrilia.camera.base.BaseActivity;
import com.telrilia.camera.bean.FileBean;
import com.telrilia.camera.iface.IProgressBack;
import com.telrilia.camera.manager.CmdManager;
import com.telrilia.camera.manager.VideoDownloadManager;
import com.telrilia.camera.util.Cmd_Const;
import com.telrilia.camera.util.LogUtils;
import com.telrilia.camera.utils.ToastUtils;
import com.telrilia.camera.view.fragment.FileListFragment;
import com.telrilia.camera.view.h264.CacheQueueManager;
import com.telrilia.camera.view.iface.IPlayBackView;
import com.lorvivan.cameramjpeg.UvcCamera;

import java.io.File;

/**
 * 文件列表界面
 */

public class PlaybackActivityNew extends BaseActivity implements IPlayBackView, FileListFragment.OnListFragmentInteractionListener, View.OnClickListener {
    /**
     * Public request code for launching the player; onActivityResult only handles results that
     * carry it.
     */
    public static final int REQUEST_VIDEO_PLAY = 11;

    private LinearLayout takepicture;
    // 加锁
    private LinearLayout recordlock;
    // 普通
    private LinearLayout recordnormal;
    // 后视
    private LinearLayout recordAfter;
    /**
     * Label of the front-video tab, renamed only in dual-camera mode.
     */
    private TextView videoFront;


    /**
     * Built once in initVideo; onActivityResult edits fragment_normal, fragment_after and
     * fragment_lock directly, so all three must exist before a player result arrives.
     */
    private FileListFragment fragment_normal;
    private FileListFragment fragment_lock;
    private FileListFragment fragment_photo;
    private FileListFragment fragment_after;
    private FileListFragment mCurrentFragment;
    /**
     * Last item sent to the player; onActivityResult retypes and moves this exact object when the
     * video comes back locked.
     */
    private FileBean lockBean;


    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without an initialised camera the fragments are never created and the screen closes.
        if (UvcCamera.getInstance().isInit()) {
            initVideo();
        } else {
            if (!isFinishing()) {
                finish();
            }
        }
    }

    @Override
    public void showLoading() {

    }

    @Override
    public void closeLoading() {

    }

    @Override
    public void timerCloseLoading(long delayed) {

    }

    @Override
    protected void init() {

    }

    @Override
    public void showToast(final String msg) {
        // Runs the toast on the UI thread, so it can be called from any thread.
        PlaybackActivityNew.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToast(PlaybackActivityNew.this.getApplicationContext(), msg);
            }
        });
    }

    @Override
    protected int getContentViewId() {
        return R.layout.synmoon_activity_file_list;
    }

    @Override
    protected void initView() {
        takepicture = (LinearLayout) findViewById(R.id.id_rl_layout_pictrue);
        recordlock = (LinearLayout) findViewById(R.id.id_rl_layout_lock);
        recordnormal = (LinearLayout) findViewById(R.id.id_rl_layout_video);
        recordAfter = (LinearLayout) findViewById(R.id.id_rl_layout_video_after);
        videoFront = (TextView) findViewById(R.id.id_tv_str0);
        // In dual-camera mode the rear tab appears and the front tab's label switches to the
        // front-video string.
        if (CmdManager.getInstance().isDoubleCamera()) {
            recordAfter.setVisibility(View.VISIBLE);
            videoFront.setText(R.string.menu_video_front);
        }

    }

    @Override
    protected void initListener() {

        recordlock.setOnClickListener(this);
        recordnormal.setOnClickListener(this);
        takepicture.setOnClickListener(this);
        recordAfter.setOnClickListener(this);
        findViewById(R.id.id_ll_sample_back).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        TextView title = (TextView) findViewById(R.id.id_tv_sample_title);
        title.setText(R.string.menu_back_play);
    }

    /**
     * The final performClick goes through onClick, so it needs the tab listeners from initListener
     * to be in place; it opens the front list by default.
     */
    private void initVideo() {

        fragment_normal = FileListFragment.newInstance(null, Cmd_Const.FILE_TYPE_VIDEO_FRONT);
        fragment_lock = FileListFragment.newInstance(null, Cmd_Const.FILE_TYPE_LOCK);
        fragment_photo = FileListFragment.newInstance(null, Cmd_Const.FILE_TYPE_PICTURE);
        fragment_after = FileListFragment.newInstance(null, Cmd_Const.FILE_TYPE_VIDEO_AFTER);
        recordnormal.performClick();
    }

   /**
    * Records the shown list for onDelete, then replaces whatever is in content_layout, so only one
    * list is attached at a time.
    */
   private void showFragment(Fragment fragment) {
        mCurrentFragment = (FileListFragment) fragment;
        getFragmentManager().beginTransaction().replace(R.id.content_layout, fragment).commit();

    }

    @Override
    public void onListFragmentInteraction(final FileBean item) {
        LogUtils.d("文件类型:" + item.fileType);
        // All three video types go to the player; the item is saved in lockBean before launch so
        // that the result can be tied back to it.
        if (item.fileType == Cmd_Const.FILE_TYPE_LOCK || item.fileType == Cmd_Const.FILE_TYPE_VIDEO_FRONT||item.fileType == Cmd_Const.FILE_TYPE_VIDEO_AFTER) {
            //调用点击item播放的方法
            lockBean=item;
            Intent intent = new Intent(this, VideoPlayActivity.class);
            // FILE_TYPE and lock_fragment both carry the type; name and duration tell the player
            // which file to open and how long it runs.
            intent.putExtra("FILE_TYPE", item.fileType);
            intent.putExtra("FILE_NAME", item.fileName);
            intent.putExtra("DURATION", item.duration);
            intent.putExtra("lock_fragment", item.fileType);
            startActivityForResult(intent, REQUEST_VIDEO_PLAY);
        } else if (item.fileType == Cmd_Const.FILE_TYPE_PICTURE) {
            //图片下载
            VideoDownloadManager.getInstance().setDownloadDir(App.JPG_PATH);
            // Pictures are downloaded after the directory is set to App.JPG_PATH and are then
            // opened in PhotoActivity from the callback.
            VideoDownloadManager.getInstance().downloadFileThread(item.fileName, Cmd_Const.FILE_TYPE_PICTURE, new IProgressBack() {

                @Override
                public void onFail(int errorCode, String message) {
                    // Error code 0 is handled like a success, with the message used as the photo
                    // path; other codes are ignored.
                    if (errorCode == 0) {
                        String fileName = VideoDownloadManager.getInstance().getDownloadDir() + item.fileName;

                        showPhoto(message);
                    }
                }

                @Override
                public void onSuccess(String jpgPath) {
                    showPhoto(jpgPath);
                }

                @Override
                public void onProgress(float progress) {

                }
            });
        }
    }

    private void openPhoto(final String photoPath) {
        if (Build.VERSION.SDK_INT >= 24) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }
        LogUtils.d("图片路径:" + photoPath);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(photoPath)), "image/*");
        startActivity(intent);
    }

    /**
     * Passes one path under KEY_CURRENT_PHOTO; it is reached from the picture download callbacks.
     */
    private void showPhoto(final String photoPath) {
        Intent intent = new Intent(PlaybackActivityNew.this, PhotoActivity.class);
        intent.putExtra(PhotoActivity.KEY_CURRENT_PHOTO, photoPath);
        this.startActivity(intent);
    }

    @Override
    public void onDownLoad(FileBean item) {
        // Null items are ignored; unlike the picture path, no download directory is set before
        // this call, and both outcomes are only logged.
        if (item != null) {
            VideoDownloadManager.getInstance().downloadFileThread(item.fileName, item.fileType, new IProgressBack() {
                @Override
                public void onFail(int errorCode, String message) {
                    LogUtils.d("onFail " + errorCode + "     " + message);
                }

                @Override
                public void onSuccess(String photoPath) {
                    LogUtils.d("onSuccess      " + photoPath);
                }

                @Override
                public void onProgress(float progress) {

                }
            });
        }
    }

    @Override
    public void onDelete(FileBean item) {
        // Ignored until a tab has been shown.
        if (mCurrentFragment != null) {
            mCurrentFragment.showDeleteFile();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_ll_sample_back:
                //返回，完成后重置过滤掉的数据
                CacheQueueManager.getInstance().setfilterCount(1);
                finish();
                break;
            case R.id.id_rl_layout_video:
                changeShowFragment(Cmd_Const.FILE_TYPE_VIDEO_FRONT);

                break;
            case R.id.id_rl_layout_lock:

                changeShowFragment(Cmd_Const.FILE_TYPE_LOCK);
                break;

            case R.id.id_rl_layout_pictrue:
                changeShowFragment(Cmd_Const.FILE_TYPE_PICTURE);
                break;
            case R.id.id_rl_layout_video_after:
                changeShowFragment(Cmd_Const.FILE_TYPE_VIDEO_AFTER);
                break;
            default:
                break;
        }

    }

    /**
     * All four backgrounds are reset, then one list is shown and its tab highlighted;
     * FILE_TYPE_VIDEO_AFTER, for example, shows fragment_after and highlights recordAfter, while
     * an unknown id only clears the highlight.
     */
    private void changeShowFragment(int id) {
        recordnormal.setBackgroundResource(0);
        recordlock.setBackgroundResource(0);
        takepicture.setBackgroundResource(0);
        recordAfter.setBackgroundResource(0);
        switch (id) {
            case Cmd_Const.FILE_TYPE_VIDEO_FRONT:
                showFragment(fragment_normal);
                recordnormal.setBackgroundResource(R.mipmap.synmoon_file_list_fg_select);
                break;
            case Cmd_Const.FILE_TYPE_LOCK:
                showFragment(fragment_lock);
                recordlock.setBackgroundResource(R.mipmap.synmoon_file_list_fg_select);
                break;
            case Cmd_Const.FILE_TYPE_PICTURE:
                showFragment(fragment_photo);
                takepicture.setBackgroundResource(R.mipmap.synmoon_file_list_fg_select);
                break;
            case Cmd_Const.FILE_TYPE_VIDEO_AFTER:
                showFragment(fragment_after);
                recordAfter.setBackgroundResource(R.mipmap.synmoon_file_list_fg_select);
                break;
            default:
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_VIDEO_PLAY) {
            if (data != null) {
                // needfinish closes this screen but does not return, so a lock result below is
                // still applied to the lists.
                boolean needFinish = data.getBooleanExtra("needfinish", false);
                if (needFinish && !isFinishing()) {
                    finish();
                }
            }
            //根据是否锁定来刷新UI
            boolean lock=false;
            // When data is missing, lock stays false and fileBean stays null, so the method
            // returns before it touches any list.
            FileBean fileBean=null;
            if(data!=null){
                fileBean=lockBean;
                lock= data.getBooleanExtra("KEY_LOCK", false);
            }
            // Also returns when no item has been recorded in lockBean.
            if (fileBean == null) {
                return;
            }
            Log.e("onActivityResult", "" + fileBean.fileName);

            // Example: a front video returned with KEY_LOCK true gets type FILE_TYPE_LOCK, is
            // removed by name from both the front and rear lists, and the same object is added to
            // the locked list.
            if (lock) {
                //加锁文件
                fileBean.fileType=Cmd_Const.FILE_TYPE_LOCK;
                // Removal is by name in both video lists, because the item may have come from
                // either one.
                fragment_normal.delItem(fileBean.fileName);
                fragment_after.delItem(fileBean.fileName);
                fragment_lock.addItem(fileBean);
            }
        }

    }

}
