/*
 * Switches recorder video playback between play and pause. The current play state is read on the
 * calling thread, and the device command is sent from a new thread. Depending on the seek bar, a
 * stopped video is either resumed or restarted from the file the view holds.
 */
package com.telrilia.camera.presenter;

import com.telrilia.camera.base.BasePresenter;
import com.telrilia.camera.manager.CmdManager;
import com.telrilia.camera.util.Cmd_Const;
import com.telrilia.camera.view.activity.VideoPlayActivity;
import com.telrilia.camera.view.iface.IVideoPlayView;

public class VideoPlayPresenter extends BasePresenter<IVideoPlayView, VideoPlayActivity> {

    public VideoPlayPresenter(IVideoPlayView view, VideoPlayActivity activity) {
        super(view, activity);
    }

    public void togglePlay() {
        // Read before the thread starts, so the choice rests on the state at the moment of the
        // tap.
        final boolean isPlaying =  CmdManager.getInstance().getCurrentState().getBackState() == 1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isPlaying) {
                    CmdManager.getInstance().pauseVideo();
                } else {
                    // A seek bar part way through means a paused video that can be resumed; at 0
                    // or at max, playback starts again by file name.
                    if (getView().getSeekBar().getProgress() != 0 && getView().getSeekBar().getProgress() != getView().getSeekBar().getMax()){
                        CmdManager.getInstance().recoveryPlayVideo();
                    }else {
                        int name_type = Cmd_Const.FILE_TYPE_VIDEO_FRONT;
                        int fileType = getView().getFileBean().fileType;
                        // Front and rear videos are both started with the front type, while every
                        // other file type is passed through unchanged.
                        if ( fileType != Cmd_Const.FILE_TYPE_VIDEO_FRONT && fileType != Cmd_Const.FILE_TYPE_VIDEO_AFTER ){
                            name_type = getView().getFileBean().fileType;
                        }
                        CmdManager.getInstance().playVideo(getView().getFileBean().fileName, name_type);
                    }
                }
            }
        }).start();
    }

    private String ridToString(int id){
        return getActivity().getString(id);
    }
}
