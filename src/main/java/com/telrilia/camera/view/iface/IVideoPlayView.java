package com.telrilia.camera.view.iface;

import android.widget.SeekBar;

import com.telrilia.camera.base.IBaseView;
import com.telrilia.camera.bean.FileBean;

/**
 * The player as its presenter sees it: the seek bar (position and length in seconds) and the file played.
 */
public interface IVideoPlayView extends IBaseView {

    SeekBar getSeekBar();

    FileBean getFileBean();
}
