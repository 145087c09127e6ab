/*
 * Runs remote camera commands one at a time and sends each one a JSON reply, by AIDL callback or
 * by broadcast depending on how the request arrived. add accepts a request only when none is
 * running and otherwise answers with a busy error. remoteCmdProcess checks device readiness for
 * most options, and nextProcess dispatches to the camera, download or window code. A request stays
 * current until a reply with isNotifyEnd set, or an explicit endProcess, clears it; snapshots,
 * downloads and clips reply later from callbacks or worker threads. While requests are handled, a
 * listener broadcasts camera state changes, and it is removed once nothing is left to run.
 */
package com.telrilia.camera.aidlprotocol;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.telrilia.camera.IAidlDataCallback;
import com.telrilia.camera.MainActivity;
import com.telrilia.camera.aidlprotocol.bean.ReplyBean;
import com.telrilia.camera.aidlprotocol.bean.RequestBean;
import com.telrilia.camera.aidlprotocol.util.ProtocolConst;
import com.telrilia.camera.aidlprotocol.service.AshService;
import com.telrilia.camera.bean.CameraStateBean;
import com.telrilia.camera.bean.FileBean;
import com.telrilia.camera.external.ExternalBroadCast;
import com.telrilia.camera.iface.ICameraStateChange;
import com.telrilia.camera.iface.IProgressBack;
import com.telrilia.camera.iface.IProgressFileList;
import com.telrilia.camera.iface.ISmallVideoBack;
import com.telrilia.camera.manager.CameraStateIml;
import com.telrilia.camera.manager.CmdManager;
import com.telrilia.camera.util.Cmd_Const;
import com.telrilia.camera.manager.VideoDownloadManager;
import com.telrilia.camera.service.ForegroundService;
import com.telrilia.camera.utils.Const;
import com.telrilia.camera.utils.LogUtils;
import com.lorvivan.cameramjpeg.UvcCamera;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Request state is changed inside the synchronized add, replyClient and endProcess, which also
 * guard replies arriving from worker threads.
 */
public class RemoteCmdManager {
    public static final int MSG_POCESS = 1000;


    private String TAG = "RemoteCmdManager";

    /**
     * Static and replaced on every getInstance call, so replies use the context and callback
     * passed most recently.
     */
    private static Context mContext;
    private static IAidlDataCallback mCallBack;

    private static RemoteCmdManager instance;

    private List<String> keyList = new ArrayList<>();
    /**
     * Filled only by add while idle and emptied at once by remoteCmdProcess, so it holds at most
     * the one request just added.
     */
    private LinkedList<RequestBean> requestList = new LinkedList<>();
    /**
     * isProcess stays true from the moment a request is taken until endProcess; currentProcess is
     * the request that replies are addressed to, and it is null when idle.
     */
    private boolean isProcess = false;
    private RequestBean currentProcess = null;
    private long startProcessTime = 0;

    public static RemoteCmdManager getInstance(Context context, IAidlDataCallback callback) {
        if (instance == null) {
            instance = new RemoteCmdManager();
        }
        mCallBack = callback;
        mContext = context;

        return instance;
    }




    /**
     * Builds a ReplyBean tagged with the current request's option and routes its JSON by request
     * type: AIDL through the callback, broadcast through ExternalBroadCast. With isNotifyEnd true
     * the request is finished and the next one, if any, is started; add passes false so that a
     * busy reply leaves the running request in place.
     */
    public synchronized void replyClient(boolean isSuccess, int errId, String reason,String filePath,ArrayList<String> list,String curAdasState,boolean isNotifyEnd) {
        LogUtils.d(TAG,"向客户端返回结果 isSuccess " + isSuccess + " code " + errId + " reason " +
                reason );
        // a clip ended by another client's command: no request of this client waits for it
        if (currentProcess == null) {
            return;
        }
        ReplyBean bean = new ReplyBean();

        bean.setOption(currentProcess.getOption());
        bean.setAdasState(curAdasState);
        bean.setSuccess(isSuccess);
        bean.setErrorId(errId);
        bean.setReason(reason);
        bean.setFilePath(filePath);
        bean.setFileList(list);
        String replyJson = JSON.toJSONString(bean);

        switch ( currentProcess.getRequestType()){
            case RequestBean.REQUEST_TYPE_AIDL:
                // If the callback is missing or throws, the reply is lost, but the request is
                // still ended below when isNotifyEnd is set.
                if(mCallBack==null){
                    LogUtils.e(TAG,"mCallBack == null");
                    break;
                }
                try {
                    mCallBack.replyOption(replyJson);
                } catch ( RemoteException e) {
                    LogUtils.e(TAG,"向客户端返回结果异常");
                    e.printStackTrace();
                }
                break;

            case RequestBean.REQUEST_TYPE_BROADCAST:

                ExternalBroadCast.sendReplyBroadcast(mContext,replyJson);

                break;

        }

        if(isNotifyEnd){
            endProcess();
        }
    }

    /**
     * Shorthand overloads that send no file path and always end the request; they read
     * currentProcess for logging, so a request must be current.
     */
    public void replyClient(boolean isSuccess, int errId, String reason){
        LogUtils.d(TAG,"向客户端返回结果 " +
                "消息类型:" + currentProcess.getRequestType() +
                " isSuccess " + isSuccess + " code " + errId + " reason " +
                reason);
        replyClient(isSuccess, errId, reason,null,null,null,true);
    }

    /**
     * Carries the ADAS state string in the reply.
     */
    public void replyClient(boolean isSuccess, int errId, String reason,String curAdasState) {
        LogUtils.d(TAG,"向客户端返回结果 " +
                "消息类型:" + currentProcess.getRequestType() +
                " isSuccess " + isSuccess + " code " + errId + " reason " +
                reason+"adasState "+curAdasState);
        replyClient(isSuccess, errId, reason,null,null,curAdasState,true);
    }

    /**
     * The (ArrayList<String>) null casts at call sites select this overload over the String one.
     */
    public void replyClient(boolean isSuccess, int errId, String reason,ArrayList<String> list){
        LogUtils.d(TAG,"向客户端返回结果 isSuccess " + isSuccess + " code " + errId + " reason " +
                reason);
        replyClient(isSuccess,errId,reason,null,list,null,true);
    }



    /**
     * Takes the next queued request if idle. An empty queue goes idle through notCmdEnd; otherwise
     * the listener is registered, the request becomes current and, unless its option is exempt,
     * device readiness decides whether it runs.
     */
    private void remoteCmdProcess() {
        if (isProcess) {
            LogUtils.e(TAG,"正在处理 结束  " + currentProcess.getOption() );
            return;
        }
        LogUtils.e(TAG,"开始处理...");
        startProcessTime = System.currentTimeMillis();
        if (requestList.size() < 1) {
            notCmdEnd();
            return;
        }
        // Registered for each request taken; notCmdEnd removes it once the queue is empty.
        CameraStateIml.getInstance().addListener(listener);

        isProcess = true;
        currentProcess = requestList.removeFirst();

        // these options do not require the recorder to be ready
        if (currentProcess.getOption() != ProtocolConst.REMOTE_CMD_TOGGLE_CAMERA &&
                currentProcess.getOption() != ProtocolConst.REMOTE_CMD_TOGGLE_CAMERA_AFTER &&
                currentProcess.getOption() != ProtocolConst.REMOTE_CMD_TOGGLE_CAMERA_FRONT &&
                currentProcess.getOption() != ProtocolConst.REMOTE_CMD_TAKE_PHOTO &&
                currentProcess.getOption() != ProtocolConst.REMOTE_CONTROL_FLOATWIDNOW &&
                !isDevReady()
        ) {
            // isDevReady has already sent the error reply, which ends the request; this call
            // leaves the manager idle again.
            LogUtils.e(TAG,"记录仪没有准备好");
            endProcess();
        } else {
            nextProcess();
        }
    }


    private boolean isContainKey(String key) {
        for (String keyS : keyList) {
            if (keyS.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns to idle: clears the queue and stops broadcasting camera state changes.
     */
    private void notCmdEnd() {
        LogUtils.e(TAG, "没有指令 结束");
        isProcess = false;
        requestList.clear();
        CameraStateIml.getInstance().delListener(listener); //移除监听
    }


    /**
     * Immediate commands reply at once, which ends the request. Asynchronous ones leave it current
     * until their callback or thread replies. Replies carry cmd_fd_error as the reason even on
     * success.
     */
    private void nextProcess() {
        switch (currentProcess.getOption()) {
            case ProtocolConst.REMOTE_CMD_OPEN_REC:
                replyClient(CmdManager.getInstance().recToggle(Cmd_Const.START_RECORD),0, UvcCamera.getInstance().cmd_fd_error);
                break;
            case ProtocolConst.REMOTE_CMD_CLOSE_REC:
                replyClient(CmdManager.getInstance().recToggle(Cmd_Const.STOP_RECORD),0,UvcCamera.getInstance().cmd_fd_error);
                break;
            case ProtocolConst.REMOTE_CMD_OPEN_SOUND_REC:
                replyClient(CmdManager.getInstance().recSound(false),0,UvcCamera.getInstance().cmd_fd_error);
                break;
            case ProtocolConst.REMOTE_CMD_CLOSE_SOUND_REC:
                replyClient( CmdManager.getInstance().recSound(true),0,UvcCamera.getInstance().cmd_fd_error);

                break;
            case ProtocolConst.REMOTE_CMD_VIDEO_LOCK:
                // Locks only when not already locked; a request on a locked video replies false
                // without toggling.
                boolean result = false;
                if(!CmdManager.getInstance().getCurrentState().isCam_lock_state()){
                    result =  CmdManager.getInstance().lockToggle();
                }
                replyClient(result,0,UvcCamera.getInstance().cmd_fd_error);
                break;
            case ProtocolConst.REMOTE_CMD_EXIT_APP:
                // Leaves the app by launching the home screen; NEW_TASK lets this start from a
                // non-Activity context.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                replyClient(true,0,UvcCamera.getInstance().cmd_fd_error);
                break;
            case ProtocolConst.REMOTE_CMD_OPEN_APP:
                intent = new Intent(mContext, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                replyClient(true,0,UvcCamera.getInstance().cmd_fd_error);
                break;
            case ProtocolConst.REMOTE_CMD_ADAS_STATE:
                // Replies success with errId -1, no reason, and the service's current ADAS state
                // as text.
                replyClient(true,-1,null,String.valueOf(ForegroundService.adasState));
                break;
            case ProtocolConst.REMOTE_CMD_TOGGLE_CAMERA:
                // Flips the preview: a current model of 1 gives 2, and any other value gives 1.
                int model = 1; //1前录 2 倒车
                if( CmdManager.getInstance().getCurrentState().getPreviewModel() == 1) {
                    model = 2;
                }
                replyClient(CmdManager.getInstance().previewModelToggle(model),0,
                        UvcCamera.getInstance().cmd_fd_error);
                break;
            case ProtocolConst.REMOTE_CMD_TOGGLE_CAMERA_FRONT:
                replyClient(CmdManager.getInstance().previewModelToggle(1),0,
                        UvcCamera.getInstance().cmd_fd_error);
                endProcess();
                break;
            case ProtocolConst.REMOTE_CMD_TOGGLE_CAMERA_AFTER:
                replyClient(CmdManager.getInstance().previewModelToggle(2),0,
                        UvcCamera.getInstance().cmd_fd_error);
                break;
            // Runs on its own thread; the request stays current until that thread replies.
            case ProtocolConst.REMOTE_CMD_TAKE_PHOTO://拍照
                takePicture();
                break;
            case ProtocolConst.REMOTE_CMD_TAKE_PHOTO2://拍照
                takePicture2();
                break;
            case ProtocolConst.REMOTE_CMD_SYNC_STATE:
                syncState();
                break;

            case ProtocolConst.REMOTE_CMD_GET_VIDEO_LIST:
                getPlayBackList(currentProcess.getVideoType());
                break;
            case ProtocolConst.REMOTE_CMD_LOAD_VIDEO_FOR_NAME:
                loadVideoForName(currentProcess.getVideoName());
                break;

            case ProtocolConst.REMOTE_CMD_VIDEO_UNLOCK:
                // Unlocks only when locked; otherwise replies false.
                result  = false;
                if( CmdManager.getInstance().getCurrentState().isCam_lock_state() ){
                    result = CmdManager.getInstance().lockToggle();
                    LogUtils.d(TAG,"取消视频加锁");
                }
                replyClient(result,0, UvcCamera.getInstance().cmd_fd_error);

                break;
            case ProtocolConst.REMOTE_CMD_START_REC_VIDEO:
                CmdManager.getInstance().startSmallVideo(recordBack);
                // Frees the slot right away; without this, an END_REC_VIDEO request sent while the
                // clip records would be rejected as busy.
                endProcess();
                break;
            // When endSmallVideo returns true, no reply is sent here and the request stays current
            // until a reply arrives, such as one from recordBack.
            case ProtocolConst.REMOTE_CMD_END_REC_VIDEO:
                // with no clip recording no callback ends this command: it is answered here
                if (!CmdManager.getInstance().endSmallVideo()) {
                    replyClient(false, Cmd_Const.SMALL_VIDEO_UNDETECTED_RECORDER, "no clip is being recorded");
                }
                break;
            case ProtocolConst.REMOTE_CMD_REC_VIDEO_FOR_DURATION:
                // recordBack is passed in so that its success or fail reply ends this request.
                VideoDownloadManager.getInstance().recordSmallVideo(true,currentProcess.getDuration(),recordBack);
                break;
            case ProtocolConst.REMOTE_CONTROL_FLOATWIDNOW:
                LogUtils.d(TAG,"收到悬浮窗控制指令 "+currentProcess.isFloatWindowIsShow());
                // Sends no reply to the client; the request simply ends after the broadcast.
                floatWindow(currentProcess.isFloatWindowIsShow(),currentProcess.getFloatWindowWidth(),
                        currentProcess.getFloatWindowHight(),currentProcess.getFloatWindowX(),
                        currentProcess.getFloatWindowY());
                endProcess();
                break;
        }
    }


    /**
     * Broadcasts connection and ADAS state whenever the camera state changes while requests are
     * handled; the fetched state is used only for logging.
     */
    ICameraStateChange listener = new ICameraStateChange() {
        @Override
        public void stateChange() {
            CameraStateBean state = CmdManager.getInstance().getCurrentState();
            ExternalBroadCast.sendRemoteStateBroadcast(mContext,ForegroundService.connectState,ForegroundService.adasState);
            LogUtils.d(TAG,"State change:" + state.toString());
        }
    };


    /**
     * Answers with device state instead of a ReplyBean: AIDL clients get it through AshService,
     * and broadcast clients through a state broadcast.
     */
    private void syncState(){
        switch ( currentProcess.getRequestType()){
            case RequestBean.REQUEST_TYPE_AIDL:
                AshService aidl = AshService.getInstance();
                if(aidl!=null){
                    aidl.syncDevState();
                    endProcess();
                }
                break;
            case RequestBean.REQUEST_TYPE_BROADCAST:
                ExternalBroadCast.sendRemoteStateBroadcast(mContext,ForegroundService.connectState,ForegroundService.adasState);
                endProcess();
                break;
        }
    }

    /**
     * Checks in order the preview file, the command file, recorder init and then the TF card. The
     * first failure replies with ERROR_NO_INIT or ERROR_NO_SDCARD, which ends the request, and
     * returns false.
     */
    public boolean isDevReady() {
        if(!UvcCamera.getInstance().fd_error.equals("Success")){
            LogUtils.d(TAG,"预览文件未初始化 " + UvcCamera.getInstance().fd_error);
            replyClient(false,ProtocolConst.ERROR_NO_INIT,"预览文件未初始化 " + UvcCamera.getInstance().fd_error);
            return false;
        }
        if(!UvcCamera.getInstance().cmd_fd_error.equals("Success")){
            LogUtils.d(TAG,"指令文件未初始化 " + UvcCamera.getInstance().cmd_fd_error);
            replyClient(false,ProtocolConst.ERROR_NO_INIT,"指令文件未初始化 " + UvcCamera.getInstance().cmd_fd_error);
            return false;
        }else if(!UvcCamera.getInstance().isInit()){
            LogUtils.d(TAG,"记录仪未初始化");
            replyClient(false,ProtocolConst.ERROR_NO_INIT,"记录仪未初始化");
            return false;
        }else if(!CmdManager.getInstance().getCurrentState().isCam_sd_state()){
            LogUtils.d(TAG,"未检验到TF卡");
            replyClient(false,ProtocolConst.ERROR_NO_SDCARD,"未检验到TF卡");
            return false;
        }
        return true;
    }

    public synchronized void add(RequestBean bean) {
        LogUtils.e(TAG,"收到指令");

        if(isProcess){
            // the busy reply answers the new request; the running one stays current
            RequestBean running = currentProcess;
            // replyClient reads the option and request type from currentProcess, so the new
            // request is swapped in for the reply and restored after it; passing false for
            // isNotifyEnd prevents endProcess.
            currentProcess = bean;
            replyClient(false,ProtocolConst.ERROR_PROCESSING,"正在处理其它任务..",null,null,null,false);
            currentProcess = running;
            return;
        }
        requestList.add(bean);
        remoteCmdProcess();
    }

    /**
     * Clears the current request and immediately starts the next one, or goes idle if none is
     * queued.
     */
    public synchronized void endProcess() {
        LogUtils.d(TAG,"结束当前处理，继续下一个 " +
                "总节点数");
        isProcess = false;
        currentProcess = null;
        remoteCmdProcess();
    }

    private void loadVideoForName(String name) {
        // Null or empty names are rejected with ERROR_ARGUMENT_IS_NULL before any download starts.
        if(TextUtils.isEmpty(name)){
            replyClient(false,ProtocolConst.ERROR_ARGUMENT_IS_NULL,"参数为空",(ArrayList<String>) null);
            return;
        }
        loadProcess(name);
    }

    /**
     * Holds the result of the last playback-list query.
     */
    private ArrayList<String> filelist;
    private void getPlayBackList( int type)  {
        // Only onFail replies here; success is answered below from the returned list.
        IProgressFileList listener = new IProgressFileList() {
            @Override
            public void onSuccess(List<String> fileList) {
                LogUtils.d("获取文件列表成功! ");
            }
            @Override
            public void onFail(int errCode, String message) {
                LogUtils.d("获取文件列表失败! " + message);
                replyClient(false,errCode, message,(ArrayList<String>)null);
            }

            @Override
            public void onProgress(float progress) {

            }
        };
        switch (type){
            case ProtocolConst.EXTRA_VIDEO_TYPE_FRONT:
                filelist = CmdManager.getInstance().getVideoFront(listener);
                break;
            case ProtocolConst.EXTRA_VIDEO_TYPE_AFTER:
                filelist = CmdManager.getInstance().getVideoAfter(listener);
                break;
            case ProtocolConst.EXTRA_VIDEO_TYPE_LOCK:
                filelist = CmdManager.getInstance().getVideoLock(listener);
                break;
            case ProtocolConst.EXTRA_VIDEO_TYPE_PIC:
                filelist = CmdManager.getInstance().getPhoto(listener);
                break;

        }
        // A null list sends no reply here, which leaves any answer to onFail.
        if(filelist!=null){
            replyClient(true, -1, null,null,filelist,null,true);
        }
    }

    private void loadProcess(String filePath) {
        // onSuccess replies with the downloaded path and onFail with the error code; either one
        // ends the request.
        VideoDownloadManager.getInstance().downloadFileThread(filePath,0, new IProgressBack() {
            @Override
            public void onSuccess(final String filePath) {
                LogUtils.d("下载成功："+ filePath);
                replyClient(true, -1, null,filePath,null,null,true);
            }
            @Override
            public void onFail(int  errCode, String msg) {
                LogUtils.d("下载失败: " + msg);
                replyClient(false,errCode, msg);
            }

            @Override
            public void onProgress(final float progress) {
                LogUtils.d("下载进度: progress" + progress );
            }
        });
    }

    private void loadProcess(FileBean fileBean) {
        loadProcess(fileBean.fileName);
    }

    /**
     * Shared by clip start and timed clip: success replies with the clip's path and fail with its
     * error id, and either one ends the current request.
     */
    ISmallVideoBack recordBack = new ISmallVideoBack() {
        @Override
        public void success(String filePath) {
            replyClient(true, -1, null,filePath,null,null,true);
        }

        @Override
        public void fail(int errorId, String message) {

            replyClient(false,errorId, message,null,null,null,true);
        }

        @Override
        public void downloadProgress(float progress) {

        }
    };


    private void takePicture() {
        LogUtils.d("LorviVan", "takePicture1()");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // kk yields hours 1 to 24, so the hour before 1 AM is written as 24; the
                // millisecond field keeps names made within the same second apart.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-kk-mm-ss-SSS");
                String fileName = dateFormat.format(new Date()) + ".jpg";
                String filepath =  Const.JPG_PATH + fileName ;
                boolean result = UvcCamera.getInstance().takeSnapshot(filepath);
                String reason = "未知 fd:"+ UvcCamera.getInstance().fd_error + " cmd:" + UvcCamera.getInstance().cmd_fd_error;
                int errId = -1;
                // On failure, errId is 203 if the preview file reports Success and 204 otherwise;
                // the reason lists both error strings.
                if(!result){
                    if(UvcCamera.getInstance().fd_error.equals("Success") ){
                        errId = 203;
                    }else {
                        errId = 204;
                    }
                    replyClient(result, errId,reason,filepath,null,null,true);
                }else {
                    replyClient(result, -1, null,filepath,null,null,true);
                }
            }
        }).start();

    }

    private void takePicture2() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Unlike takePicture, no file path is built here, so success replies carry none.
                boolean result = CmdManager.getInstance().snapShot();
                if(result){
                    replyClient(result,-1,null,null,null,null,true);
                }else {
                    replyClient(result,ProtocolConst.ERROR_TAKE_FAIL,"拍照失败",null,null,null,true);
                }
            }
        }).start();
    }

    /**
     * The action string selects show or hide, and the size and position extras are sent either
     * way; nothing is replied from here.
     */
    private void floatWindow(boolean isShow,int width,int height,int x,int y){
        Intent intent = new Intent();
        if(isShow) {
            intent.setAction("android.action.show.floatwindow.sm");
        }else {
            intent.setAction("android.action.hide.floatwindow.sm");
        }

        intent.putExtra("float_window_width",width);
        intent.putExtra("float_window_height",height);
        intent.putExtra("float_window_x",x);
        intent.putExtra("float_window_y",y);
        mContext.sendBroadcast(intent);
    }

}
