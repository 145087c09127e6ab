/*
 * Shows the camera's recorded files in four tabbed lists (front video, locked video, picture, rear
 * video) and routes a tapped item either to the video player or to a photo viewer. onCreate closes
 * the screen unless the UVC camera reports that it is initialised. Otherwise initVideo builds one
 * list fragment per file type and simulates a tap on the front-video tab. Every tab tap goes
 * through onClick to changeShowFragment, which swaps the visible fragment and moves the highlight.
 * The chosen fragment is kept in mCurrentFragment for delete requests, and a result from the
 * player can close this screen as well.
 */
package com.telrilia.camera.view.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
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
import com.telrilia.camera.presenter.PlayBackPresenter;
import com.telrilia.camera.util.Cmd_Const;
import com.telrilia.camera.util.LogUtils;
import com.telrilia.camera.utils.ToastUtils;
import com.telrilia.camera.view.fragment.VideoListFragment;
import com.telrilia.camera.view.h264.CacheQueueManager;
import com.telrilia.camera.view.iface.IPlayBackView;
import com.lorvivan.cameramjpeg.UvcCamera;

import java.util.ArrayList;

/**
 * 文件列表界面
 */

public class PlaybackActivity extends BaseActivity implements IPlayBackView, VideoListFragment.OnListFragmentInteractionListener, View.OnClickListener {
    /**
     * Request code for the player launch; onActivityResult acts only on results that carry this
     * code.
     */
    private static final int REQUEST_VIDEO_PLAY = 11;

    /**
     * Tab bars, one per file type; each is wired to onClick and gets the selected background while
     * its list is shown.
     */
    private LinearLayout takepicture;
    // 加锁
    private LinearLayout recordlock;
    // 普通
    private LinearLayout recordnormal;
    // 后视
    private LinearLayout recordAfter;


    /**
     * One list per file type, built once in initVideo and reused on every tab switch, so tab
     * changes swap existing fragments rather than building new ones.
     */
    private VideoListFragment fragment_normal;
    private VideoListFragment fragment_lock;
    private VideoListFragment fragment_photo;
    private VideoListFragment fragment_after;
    /**
     * Created during field initialisation with this activity as both context and view; here it is
     * only used for downloads.
     */
    private PlayBackPresenter presenter = new PlayBackPresenter(this, this);
    private VideoListFragment mCurrentFragment;


    /**
     * Handed to newInstance in initVideo; the front and rear lists both receive videoNameList.
     */
    ArrayList<String> jpegNameList = null;
    ArrayList<String> lockNameList = null;
    ArrayList<String> videoNameList = null;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without an initialised camera the fragments are never created and the screen closes.
        if (UvcCamera.getInstance().isInit()) {
            initVideo();
        } else {
            // Skips finish when the activity is already finishing.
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
        // Posts to the UI thread, so a caller on a worker thread can still show a toast.
        PlaybackActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToast(PlaybackActivity.this.getApplicationContext(), msg);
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
        // The rear-video tab is made visible only when the device reports two cameras; otherwise
        // it keeps the visibility set in the layout.
        if (CmdManager.getInstance().isDoubleCamera()) {
            recordAfter.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void initListener() {

        recordlock.setOnClickListener(this);
        recordnormal.setOnClickListener(this);
        takepicture.setOnClickListener(this);
        recordAfter.setOnClickListener(this);
        // The back control shares onClick with the tabs and is told apart by its view ID.
        findViewById(R.id.id_ll_sample_back).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        TextView title = (TextView) findViewById(R.id.id_tv_sample_title);
        title.setText(R.string.menu_back_play);
    }

    /**
     * The performClick at the end only reaches onClick if initListener has already registered this
     * activity on recordnormal; it opens the front-video tab as the default.
     */
    private void initVideo() {

        fragment_normal = VideoListFragment.newInstance(videoNameList, Cmd_Const.FILE_TYPE_VIDEO_FRONT);
        fragment_lock = VideoListFragment.newInstance(lockNameList, Cmd_Const.FILE_TYPE_LOCK);
        fragment_photo = VideoListFragment.newInstance(jpegNameList, Cmd_Const.FILE_TYPE_PICTURE);
        fragment_after = VideoListFragment.newInstance(videoNameList, Cmd_Const.FILE_TYPE_VIDEO_AFTER);
        recordnormal.performClick();
    }

    /**
     * replace removes whatever fragment sits in content_layout, so at most one list is attached at
     * a time; mCurrentFragment is set first so that onDelete targets the visible list.
     */
    private void showFragment(Fragment fragment) {
        mCurrentFragment = (VideoListFragment) fragment;
        getFragmentManager().beginTransaction().replace(R.id.content_layout, fragment).commit();

    }

    @Override
    public void onListFragmentInteraction(final FileBean item) {
        LogUtils.d("文件类型:" + item.fileType);
        // Only locked and front videos open the player, and pictures are downloaded and then
        // shown; any other type, rear videos included, gets no action here.
        if (item.fileType == Cmd_Const.FILE_TYPE_LOCK || item.fileType == Cmd_Const.FILE_TYPE_VIDEO_FRONT) {
            //调用点击item播放的方法
            Intent intent = new Intent(this, VideoPlayActivity.class);
            // The type is sent twice, under FILE_TYPE and lock_fragment, along with the name and
            // duration the player needs for the file.
            intent.putExtra("FILE_TYPE", item.fileType);
            intent.putExtra("FILE_NAME", item.fileName);
            intent.putExtra("DURATION", item.duration);
            intent.putExtra("lock_fragment", item.fileType);

            startActivityForResult(intent, REQUEST_VIDEO_PLAY);
        } else if (item.fileType == Cmd_Const.FILE_TYPE_PICTURE) {
            //图片下载
            VideoDownloadManager.getInstance().setDownloadDir(App.JPG_PATH);
            // The download directory is set to App.JPG_PATH just before this call; the callbacks
            // open PhotoActivity with the resulting path.
            VideoDownloadManager.getInstance().downloadFileThread(item.fileName, Cmd_Const.FILE_TYPE_PICTURE, new IProgressBack() {

                @Override
                public void onFail(int errorCode, String message) {
                    // Error code 0 is handled like a success, with the message taken as the photo
                    // path; any other failure is dropped without feedback.
                    if (errorCode == 0) {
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

    /**
     * Opens PhotoActivity with a single path under KEY_CURRENT_PHOTO; it is called from the
     * picture download callbacks rather than directly from a tap.
     */
    private void showPhoto(final String photoPath) {
        Intent intent = new Intent(PlaybackActivity.this, PhotoActivity.class);
        intent.putExtra(PhotoActivity.KEY_CURRENT_PHOTO, photoPath);
        this.startActivity(intent);
    }

    @Override
    public void onDownLoad(FileBean item) {
        // Null items are ignored; the presenter performs the download.
        if (item != null) {
            presenter.downloadFile(item);
        }
    }

    @Override
    public void onDelete(FileBean item) {
        // Until a tab has been shown mCurrentFragment is null and the request is ignored.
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
     * All four backgrounds are cleared first, so only the chosen tab stays highlighted; for
     * example FILE_TYPE_LOCK shows fragment_lock and highlights recordlock, while an unknown id
     * leaves every tab plain and the current list in place.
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
        // Only player results with data are read; a missing needfinish extra counts as false, so
        // the list stays open.
        if (requestCode == REQUEST_VIDEO_PLAY && data != null) {
            boolean needFinish = data.getBooleanExtra("needfinish", false);
            if (needFinish && !isFinishing()) {
                finish();
            }
        }
    }
}
