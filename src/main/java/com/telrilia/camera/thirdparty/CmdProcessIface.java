package com.telrilia.camera.thirdparty;

import android.content.Context;
import android.content.Intent;

/**
 * 指令回调接口
 */

public interface CmdProcessIface {
    /**
     * 客户端 请求
     * @param intent
     */
    RequestBean toRequestBean(Intent intent);

    /**
     * 同步状态
     * @param context
     */
    void syncState(Context context);

    /**
     * 响应客户端
     * @param context
     * @param bean
     */
    void replyClient(Context context, ReplyBean bean);
}
