/*
 * Runs remote camera commands one at a time for a foreground service and answers each one with a
 * ReplyBean. The request path is add, which queues when idle, then remoteCmdProcess, which checks
 * the device with isDevReady, then nextProcess, which switches on the option and drives
 * CmdManager. replyClient copies the current request's option and seq into the reply, sends it
 * only for broadcast requests, and with isfinished true calls endProcess. endProcess calls
 * remoteCmdProcess again, which finds the queue empty and resets through notCmdEnd. isProcess,
 * currentProcess and requestList are the state these methods share; photo and clip callbacks
 * answer later through the same replyClient.
 */
package com.telrilia.camera.thirdparty;

import android.content.Intent;

import com.telrilia.camera.MainActivity;
import com.telrilia.camera.bean.CameraStateBean;
import com.telrilia.camera.iface.ICameraStateChange;
import com.telrilia.camera.iface.ISmallVideoBack;
import com.telrilia.camera.iface.ResultIface;
import com.telrilia.camera.manager.CameraStateIml;
import com.telrilia.camera.manager.CmdManager;
import com.telrilia.camera.util.Cmd_Const;
import com.telrilia.camera.service.ForegroundService;
import com.telrilia.camera.thirdparty.ruijie.RuiJieBroadConst;
import com.telrilia.camera.thirdparty.ruijie.RuiJieBroadcast;
import com.telrilia.camera.utils.LogUtils;
import com.lorvivan.cameramjpeg.UvcCamera;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 响应 远程指令
 */

public class CmdProcess {
    private  static String TAG="RuiJieCmdProcess";
    /**
     * The instance and the service are static and set together, so every reply and every activity
     * start uses the service given on the first call.
     */
    private static CmdProcess instance;
    private static ForegroundService mService;

    /**
     * 获取单实例
     * @param mService service
     * @return instance
     */
    public static CmdProcess getInstance(ForegroundService mService) {
        // Only the first call stores its service argument; later calls return the existing
        // instance and ignore what they pass.
        if (instance == null) {
            instance = new CmdProcess();
            CmdProcess.mService=mService;
        }
        return instance;
    }

    /**
     * 远程指令定义
     */
    private List<String> keyList =new ArrayList<>();
    /**
     * FIFO queue that add appends to and remoteCmdProcess takes from with removeFirst. Because add
     * queues only when idle and starts processing at once, an entry is removed right after it is
     * added.
     */
    private LinkedList<RequestBean> requestList=new LinkedList<>();

    /**
     * 状态改变监听器
     */
    static ICameraStateChange listener = new ICameraStateChange() {
        @Override
        public void stateChange() {
            CameraStateBean bean = CmdManager.getInstance().getCurrentState();
            LogUtils.write(TAG, "State change:"+bean.toString());
        }
    };

    /**
     * 远程指令 处理流程
     */
    private boolean isProcess=false;
    /**
     * The request being answered. replyClient reads its option and seq, and sends nothing while it
     * is null.
     */
    private RequestBean currentProcess=null;
    private long startProcessTime=0L;

    public void remoteCmdProcess(){
        if (isProcess){
            LogUtils.writeLogToName(TAG,"正在处理 结束  ",RuiJieBroadConst.LOG_NAME);
            return;
        }
        LogUtils.writeLogToName(TAG,"开始处理...",RuiJieBroadConst.LOG_NAME);
        isProcess=true;
        startProcessTime=System.currentTimeMillis();

        //没有指令时 结束
        if (requestList.size()<1){
            notCmdEnd();
            return;
        }
        isProcess=true;

        // The size check above guarantees removeFirst finds an entry.
        currentProcess=requestList.removeFirst();

        //记录仪 准备好了
        if (!isDevReady()){
            LogUtils.writeLogToName(TAG,"记录仪没有准备好",RuiJieBroadConst.LOG_NAME);
            endProcess();
            return;
        }

        nextProcess();
    }

    /**
     * 没有指令时 结束
     */
    private void notCmdEnd() {
        LogUtils.writeLogToName(TAG,"没有指令 结束",RuiJieBroadConst.LOG_NAME);
        isProcess=false;

        //清除指令队列
        requestList.clear();
        CameraStateIml.getInstance().delListener(listener);
    }

    /**
     * 请求指令匹配
     */
    private boolean isContainKey(String key) {
        // Linear scan with equals; returns false for an empty keyList.
        for (String s :keyList){
            if (s.equals(key)){
                return true;
            }
        }
        return false;
    }

    /**
     * 开始处理请求
     */
    private void nextProcess(){
        // This snapshot is used only by the open-sound case; the other cases query CmdManager
        // again.
        CameraStateBean state=CmdManager.getInstance().getCurrentState();
        switch (currentProcess.getOption()){
            case ProtocolConst.REMOTE_CMD_OPEN_APP:
                replyClient(false,0,"不支持 打开APP");
                break;
                //取消视频加锁
            case ProtocolConst.REMOTE_CMD_VIDEO_UNLOCK:
                // The default is true, so unlocking a clip that is not locked counts as success;
                // lockToggle runs only when the lock flag is set.
                boolean result=true;
                //加锁状态
                if (CmdManager.getInstance().getCurrentState().isCam_lock_state()){
                    //取消加锁
                    result=CmdManager.getInstance().lockToggle();
                    LogUtils.d(TAG,"取消视频加锁");
                }
                replyClient(result,0, UvcCamera.getInstance().cmd_fd_error);
                break;
                //加锁视频
            case ProtocolConst.REMOTE_CMD_VIDEO_LOCK:

                // Toggles only when unlocked; an already locked clip is answered with true.
                replyClient(!CmdManager.getInstance().getCurrentState().isCam_lock_state()?CmdManager.getInstance().lockToggle():
                        true,0,UvcCamera.getInstance().cmd_fd_error);
                break;
                //退出APP 到 home
            case ProtocolConst.REMOTE_CMD_EXIT_APP:
                Intent it=new Intent(Intent.ACTION_MAIN);
                it.addCategory(Intent.CATEGORY_HOME);
                // NEW_TASK is required because the activity is started from a Service context,
                // which has no task of its own.
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mService.startActivity(it);
                replyClient(true,0, UvcCamera.getInstance().cmd_fd_error);
                break;
            //开始录音
            case ProtocolConst.REMOTE_CMD_OPEN_SOUND_REC:
                LogUtils.writeLogToName(TAG,"收到打开录音指令", RuiJieBroadConst.LOG_NAME);
                //没有打开 就打开
                if (!state.isCam_mute_state()){
                    LogUtils.writeLogToName(TAG,"没有打开，准备打开",RuiJieBroadConst.LOG_NAME);
                    result=CmdManager.getInstance().recSoundToggle();
                }else {
                    LogUtils.writeLogToName(TAG,"已经打开，不需要打开",RuiJieBroadConst.LOG_NAME);
                    result=true;
                }
                replyClient(result,0, UvcCamera.getInstance().cmd_fd_error);
                break;
            //停止录音
            case ProtocolConst.REMOTE_CMD_CLOSE_SOUND_REC:
                //打开就关
                result=true;
                if (CmdManager.getInstance().getCurrentState().isCam_mute_state()){
                    result=CmdManager.getInstance().recSoundToggle();
                }
                replyClient(result,0, UvcCamera.getInstance().cmd_fd_error);
                break;
            //停止录制
            case ProtocolConst.REMOTE_CMD_CLOSE_REC:
                result=true;
                if (CmdManager.getInstance().getCurrentState().isCam_rec_state()){
                    result=CmdManager.getInstance().recToggle();
                }
                //回复客户端
                replyClient(result,0,UvcCamera.getInstance().cmd_fd_error);
                break;
            //开始录制
            case ProtocolConst.REMOTE_CMD_OPEN_REC:
                result=true;
                if (!CmdManager.getInstance().getCurrentState().isCam_rec_state()) {
                    result=CmdManager.getInstance().recToggle();
                }
                //回复客户端
                replyClient(result,0,UvcCamera.getInstance().cmd_fd_error);
                break;
            //前置摄像头
            case ProtocolConst.REMOTE_CMD_TOGGLE_CAMERA_FRONT:
                // Preview model 1 is requested, the command is closed, and then the main screen is
                // brought up.
                replyClient(CmdManager.getInstance().previewModelToggle(1),0,UvcCamera.getInstance().cmd_fd_error);

                endProcess();
                // 进入主页面
                Intent intent=new Intent(mService,MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mService.startActivity(intent);
                break;
                //后置摄像头
            case ProtocolConst.REMOTE_CMD_TOGGLE_CAMERA_AFTER:
                //单录
                if (!CmdManager.getInstance().isDoubleCamera()){
                    replyClient(false,0,"该设备为单录，不支持切换");
                    return;
                }
                replyClient(CmdManager.getInstance().previewModelToggle(2),0, UvcCamera.getInstance().cmd_fd_error);

                // 进入主页面
                intent=new Intent(mService,MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mService.startActivity(intent);

                break;
            //切换摄像头
            case ProtocolConst.REMOTE_CMD_TOGGLE_CAMERA:
                //单录
                if (!CmdManager.getInstance().isDoubleCamera()){
                    replyClient(false,0,"该设备为单录，不支持切换");
                    return;
                }
                //切换摄像头
                int model=CmdManager.getInstance().getCurrentState().getPreviewModel()==1?2:1;
                replyClient(CmdManager.getInstance().previewModelToggle(model),0,UvcCamera.getInstance().cmd_fd_error);
                break;
                //拍照
            case ProtocolConst.REMOTE_CMD_TAKE_PHOTO:
                CmdManager.getInstance().snapShot();
                // The reply waits for this callback; with isfinished true it closes the command,
                // and the message is sent as the file path only on success.
                mService.presenter.takePicture_screen(new ResultIface() {
                    @Override
                    public void result(boolean success, int errorCode,String msg){
                        mService.presenter.showTaost(success?"拍照成功"+msg:"拍照失败");
                        // msg is the picture's path: the client takes it from the file field
                        replyClient(success,errorCode,null,success?msg:null,null,true);
                    }
                });

                break;
                //同步状态
            case ProtocolConst.REMOTE_CMD_SYNC_STATE:
                syncState();
                break;
            //    录制小视频
            case ProtocolConst.REMOTE_CMD_START_REC_VIDEO:
                mService.presenter.showTaost("开始录制...");
                CmdManager.getInstance().startSmallVideo(recordBack);

                // Closed at once so the next command can run while the clip records; recordBack
                // answers whatever request is current when it fires.
                endProcess();
                break;
            case ProtocolConst.REMOTE_CMD_END_REC_VIDEO:
                mService.presenter.showTaost("结束录制...");
                // with no clip recording no callback ends this command: it is answered here
                if (!CmdManager.getInstance().endSmallVideo()) {
                    replyClient(false, Cmd_Const.SMALL_VIDEO_UNDETECTED_RECORDER, "no clip is being recorded");
                }
                break;
            //查看视频列表
            case ProtocolConst.REMOTE_CMD_GET_VIDEO_LIST:
                replyClient(false,0,"不支持 获取回放视频列表");
                break;
            //下载视频
            case ProtocolConst.REMOTE_CMD_LOAD_VIDEO_FOR_NAME:
                replyClient(false,0,"不支持 根据视频名字下载视频");
                break;
            case ProtocolConst.REMOTE_CMD_REC_VIDEO_FOR_DURATION:
                replyClient(false,0,"不支持");
                break;
            // An explicit error code and any unknown option get the same unsupported reply.
            case ProtocolConst.REMOTE_CMD_ERROR:
            default:
                replyClient(false,0,"不支持");
                break;
        }
    }


    /**
     * 录制小 视频 回调
     */
    ISmallVideoBack recordBack=new ISmallVideoBack() {
        @Override
        public void success(String filePath) {
            mService.presenter.showTaost("抓取成功 "+filePath);

            // Success is sent with error code -1 and the clip path in the file field, and it
            // closes the command.
            replyClient(true,-1,null,filePath,null,true);
        }

        @Override
        public void downloadProgress(float progress) {
            // Progress is shown only as a toast and does not reply.
            mService.presenter.showTaost("正在下载视频 %"+progress);
        }

        @Override
        public void fail(int errorCode, String errorMsg) {
            mService.presenter.showTaost("抓取失败 "+errorMsg);
            replyClient(false, errorCode, errorMsg);
        }
    };

    /**
     * 同步状态
     */
    private void syncState(){
        // For broadcast requests, the state is sent through RuiJieBroadcast.recvState and the
        // command is then ended.
        if (currentProcess.getRequestType()==RequestBean.REQUEST_TYPE_BROADCAST){
            RuiJieBroadcast.recvState(mService);
            endProcess();
        }
    }
    /**
     * 判断 相机是否 准备好了
     */
    public boolean isDevReady(){

        if (!UvcCamera.getInstance().fd_error.equals("Success")){
            LogUtils.d(TAG,"预览文件未初始化 "+UvcCamera.getInstance().fd_error);
            replyClient(false,0,"预览文件未初始化 "+UvcCamera.getInstance().fd_error);
            return false;
        }
        if (!UvcCamera.getInstance().cmd_fd_error.equals("Success")){
            LogUtils.d(TAG,"指令文件未初始化 "+UvcCamera.getInstance().cmd_fd_error);
            replyClient(false,0,"指令文件未初始化 "+UvcCamera.getInstance().cmd_fd_error);
            return false;
        }
        if (!UvcCamera.getInstance().isInit()){
            LogUtils.d(TAG,"记录仪未初始化");
            replyClient(false,0,"记录仪未初始化");
            return false;
        }
        if (!CmdManager.getInstance().getCurrentState().isCam_sd_state()){
            LogUtils.d(TAG,"未检验到TF卡");

            replyClient(false,0,"未检验到TF卡");
            return false;
        }
        return true;
    }

    /**
     * 添加 远程指令
     * @param bean request
     */
    public synchronized void add(RequestBean bean){
        if (bean==null)
            return;

        LogUtils.writeLogToName(TAG,"准备处理指令: "+bean.toString(),RuiJieBroadConst.LOG_NAME);

        // While busy, the new request is dropped rather than queued. isfinished false keeps the
        // running request open; the busy reply answers the new request.
        if (isProcess){
            // currentProcess is swapped so the busy reply carries the new request's option and seq
            // with error id 66, then it is restored. For example, a photo request that arrives
            // during a clip gets the photo option's seq back.
            RequestBean running=currentProcess;
            currentProcess=bean;
            replyClient(false,66,"正在处理其它任务..",null,null,false);
            currentProcess=running;
            return;
        }
        //添加指令
        requestList.add(bean);
        remoteCmdProcess();
    }


    /**
     * 结束处理 指令
     */
    public synchronized void endProcess(){

        // Clears the current request and restarts the loop, which ends in notCmdEnd when nothing
        // is queued.
        LogUtils.d(TAG,"结束当前处理，继续下一个 总节点数");
        //结束当前处理
        isProcess=false;
        currentProcess=null;

        remoteCmdProcess();
    }

    /**
     * Short form for replies without a file path or list, and it always closes the command.
     */
    public void replyClient(boolean result, int errorCode, String error_msg) {
        replyClient(result,errorCode,error_msg,null,null,true);
    }
    /**
     * 回复
     * @param result 成败
     * @param errorCode 错误码
     * @param error_msg 错误信息
     * @param filePath filePath 下载的视频或者图片路径
     * @param fileList 视频 列表
     * @param isfinished 是否结束当前处理
     */
    public synchronized void replyClient(boolean result, int errorCode, String error_msg,
                            String filePath, ArrayList<String> fileList, boolean isfinished) {
        // Its option and seq are copied into the reply. A clip ended by another client's command
        // finds no request current: there is no one to answer.
        if (currentProcess==null)
            return;
        // The reply is built for every request type but handed to processIface only for broadcast
        // requests.
        ReplyBean bean=new ReplyBean();
        bean.setOption(currentProcess.getOption());
        bean.setSuccess(result);
        bean.setErrorId(errorCode);
        bean.setReason(error_msg);
        bean.setFilePath(filePath);
        bean.setFileList(fileList);
        bean.setSeq(currentProcess.getSeq());

        //广播
        if (currentProcess.getRequestType()== RequestBean.REQUEST_TYPE_BROADCAST){
            mService.processIface.replyClient(mService,bean);
        }
        // With isfinished false, the current request stays open and the next one does not start.
        if (isfinished)
            endProcess();
    }
}
