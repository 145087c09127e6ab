/*
 * Shows a floating overlay window for a foreground service. The overlay holds a GLSurfaceView that
 * UvcCamera draws into, a drawing surface and labels for ADAS results, and buttons that resize it.
 * createFloatView builds the views once through initFloatView and then adds them to the
 * WindowManager, and hideFloatWindow removes them. The layout's visibility doubles as the flag for
 * whether it is attached. Every listener edits the one shared wmParams and pushes it with
 * updateViewLayout. Dragging moves the window and saves its position, while a tap without movement
 * opens MainActivity and hides the overlay.
 */
package com.telrilia.camera.manager;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrilia.camera.MainActivity;
import com.telrilia.camera.R;
import com.telrilia.camera.adas.bean.DrawInfo;
import com.telrilia.camera.adas.ui.SVDrawRectangle;
import com.telrilia.camera.iface.FloatWindowIface;
import com.telrilia.camera.service.ForegroundService;
import com.telrilia.camera.utils.LogUtils;
import com.telrilia.camera.utils.SharedPreferencesUtil;
import com.lorvivan.cameramjpeg.UvcCamera;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class FloatWindow {
  /**
   * Finger offset saved at the last move; a tap restores mTouchStartX/Y from it before leaving.
   */
  private float lastTouchStartX;
  private float lastTouchStartY;
  private String TAG = "FloatWindowManager";
  WindowManager mWindowManager;
  LinearLayout mFloatLayout;
  /**
   * Shared by all resize and drag listeners; each change takes effect only once updateViewLayout
   * is called.
   */
  WindowManager.LayoutParams wmParams;
  GLSurfaceView mFloatView;
  ImageView float_btn;
  /**
   * Raw touch point at ACTION_DOWN, used for the 15-pixel drag threshold.
   */
  int startPosX = 0,startPosY = 0;
  /**
   * Accumulated offset between the finger and the window's top-left corner, kept across gestures.
   */
  private float mTouchStartX;
  private float mTouchStartY;
  /**
   * Last raw finger position seen in ACTION_MOVE.
   */
  private float x;
  private float y;
  /**
   * Joins x and y into the saved position string, e.g. x 120 and y 300 give "120&300".
   */
  String posSeparator = "&";
  /**
   * Stays false until the first ACTION_MOVE, which picks the offset formula in ACTION_DOWN.
   */
  private boolean initViewPlace = false;
  /**
   * Placeholder size, replaced with display pixels by getScreenSize.
   */
  private int screenWidth = 320;
  private int screenHeight = 240;
  /**
   * Room left beside the window, set by getWHMax.
   */
  private int widthMax = 1024;
  private int heightMax = 640;
  boolean isMove;
  /**
   * Subtracted from screenHeight to cap the height; at -1 a 720-pixel screen caps at 721.
   */
  int stateHight = -1;
  private ForegroundService mService;
  /**
   * Reset to 0 by clearDoubleThread one second after startDoubleTimeoutThread.
   */
  private int doubleConut = 0;
  private SVDrawRectangle mSVDraw;
  private TextView mTvSpeed;
  private TextView mTvCalibrate;
  /**
   * True while drawAdas has made the calibrate and speed labels visible, so they change only on a
   * transition.
   */
  private boolean mIsShowCalibrate;
  private TextView mTvCheck;
  private TextView mTvCancel;
  private RelativeLayout mTopLayout;
  private FloatWindowIface mFloatWindowIface;
  private TextView floatWindowInfo;

  public FloatWindow(ForegroundService service) {
    mService = service;
  }

  private Handler mHandler;

  public void setHandle(Handler pHandler) {
    mHandler = pHandler;
  }

  public void setOnListener(FloatWindowIface floatWindowIface) {
    mFloatWindowIface = floatWindowIface;
  }

  /**
   * Makes a 320x240 default when initFloatView has not run yet; initFloatView later assigns a new
   * object, so a reference taken earlier stops tracking the window.
   */
  public WindowManager.LayoutParams getWmParams() {
    if(wmParams == null) {
      wmParams = new WindowManager.LayoutParams();
      wmParams.width = 320;
      wmParams.height = 240;
    }
    return wmParams;
  }

  public int getStartPosX() {
    return startPosX;
  }

  public int getStartPosY() {
    return startPosY;
  }

  public void setStartPosX(int startPosX) {
    this.startPosX = startPosX;
  }

  public void setStartPosY(int startPosY) {
    this.startPosY = startPosY;
  }

  public void initFloatView(int width, int height, int posX, int posY) {
    getScreenSize();
    // Display metrics are read first so the later size limits use the current screen.
    wmParams = new WindowManager.LayoutParams();
    mWindowManager = (WindowManager)mService.getSystemService(Context.WINDOW_SERVICE);
    Log.i(TAG, "mWindowManager--->" + mWindowManager);
    LogUtils.d(" Build.VERSION.SDK_INT " + Build.VERSION.SDK_INT);
    // Overlay window type depends on the platform level: application overlay from O, toast above
    // KitKat, priority phone below that.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//8.0及以上
      wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    } else {
      if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {//4.4以上
        wmParams.type = WindowManager.LayoutParams.TYPE_TOAST;
      } else {
        wmParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
      }
    }
    wmParams.format = PixelFormat.RGBA_8888; //图片格式，背景透明
    // Not focusable, so key input keeps going to the windows underneath.
    wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    wmParams.gravity = Gravity.LEFT | Gravity.TOP; //调整悬浮窗口至左上角
    wmParams.x = posX;
    wmParams.y = posY;
    wmParams.width = width;
    wmParams.height = height;
    getWHMax();
    mFloatLayout = (LinearLayout)LayoutInflater.from(mService).inflate(R.layout.float_layout, null);
    // Kept hidden until createFloatView shows it; hideFloatWindow relies on this state.
    mFloatLayout.setVisibility(View.GONE);
    mFloatLayout.findViewById(R.id.take_picture).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if(mFloatWindowIface != null) {
          mFloatWindowIface.takePicture();
        }
      }
    });
    mFloatView = (GLSurfaceView)mFloatLayout.findViewById(R.id.float_id);
    // The GLES 2 client version has to be set before setRenderer.
    mFloatView.setEGLContextClientVersion(2);
    // Each callback runs on the GL thread and hands the work to UvcCamera: set up at 1280x720,
    // re-lay out to the surface size, then draw every frame.
    mFloatView.setRenderer(new GLSurfaceView.Renderer() {
      @Override public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        UvcCamera.getInstance().initGles(1280, 720);
      }

      @Override public void onSurfaceChanged(GL10 gl, int width, int height) {
        UvcCamera.getInstance().changeESLayout(width, height);
      }

      @Override public void onDrawFrame(GL10 gl) {
        UvcCamera.getInstance().drawESFrame();
      }
    });
    floatWindowInfo = (TextView)mFloatLayout.findViewById(R.id.floatWindowInfo);

    Button widthAdd = (Button)mFloatLayout.findViewById(R.id.widthAdd);
    Button widthSub = (Button)mFloatLayout.findViewById(R.id.widthSub);
    Button heightAdd = (Button)mFloatLayout.findViewById(R.id.heightAdd);
    Button heightSub = (Button)mFloatLayout.findViewById(R.id.heightSub);
    mSVDraw = (SVDrawRectangle)mFloatLayout.findViewById(R.id.svdraw);
    mTvSpeed = (TextView)mFloatLayout.findViewById(R.id.tv_main_speed);
    mTvCalibrate = (TextView)mFloatLayout.findViewById(R.id.tv_main_calibrate);
    mTvCheck = (TextView)mFloatLayout.findViewById(R.id.tv_adas_check);
    mTvCancel = (TextView)mFloatLayout.findViewById(R.id.tv_adas_setting);
    mTopLayout = (RelativeLayout)mFloatLayout.findViewById(R.id.top_layout);

    mTopLayout.setVisibility(View.GONE);

    // 设置svdraw透明
    mSVDraw.setZOrderOnTop(true);
    // Puts the drawing surface above the GL surface with a transparent format, so only what is
    // drawn on it covers the video.
    mSVDraw.setZOrderMediaOverlay(true);
    mSVDraw.getHolder().setFormat(PixelFormat.TRANSPARENT);

    widthAdd.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // One-pixel step; a width past screenWidth is pinned to it and the layout update is
        // skipped, e.g. 1080 on a 1080-wide screen becomes 1081 and then 1080 again.
        wmParams.width++;
        showFloatViewInfo();
        if(wmParams.width > screenWidth) {
          wmParams.width = screenWidth;
          return;
        }
        mWindowManager.updateViewLayout(mFloatLayout, wmParams);
      }
    });
    widthSub.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        wmParams.width--;
        // Width floor is 100; reaching it pins the value and skips the layout update.
        if(wmParams.width <= 100) {
          wmParams.width = 100;
          return;
        }
        showFloatViewInfo();
        mWindowManager.updateViewLayout(mFloatLayout, wmParams);
      }
    });
    heightAdd.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        wmParams.height++;
        // Height ceiling is screenHeight minus stateHight; reaching it pins the value and skips
        // the update.
        if(wmParams.height >= (screenHeight - stateHight)) {
          wmParams.height = screenHeight - stateHight;
          return;
        }
        showFloatViewInfo();
        getScreenSize();
        mWindowManager.updateViewLayout(mFloatLayout, wmParams);
      }
    });
    heightSub.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        wmParams.height--;
        getScreenSize();
        if(wmParams.height <= 100) {
          wmParams.height = 100;
          return;
        }
        showFloatViewInfo();
        getScreenSize();
        mWindowManager.updateViewLayout(mFloatLayout, wmParams);
      }
    });

    widthAdd.setOnLongClickListener(new View.OnLongClickListener() {
      @Override public boolean onLongClick(View v) {
        // A long press steps by 100 with the same limits, and returning true consumes the press so
        // no click follows.
        wmParams.width += 100;
        if(wmParams.width > screenWidth) {
          wmParams.width = screenWidth;
          return true;
        }
        showFloatViewInfo();
        mWindowManager.updateViewLayout(mFloatLayout, wmParams);
        return true;
      }
    });

    widthSub.setOnLongClickListener(new View.OnLongClickListener() {
      @Override public boolean onLongClick(View v) {
        wmParams.width -= 100;
        if(wmParams.width <= 100) {
          wmParams.width = 100;
          return true;
        }
        showFloatViewInfo();
        mWindowManager.updateViewLayout(mFloatLayout, wmParams);
        return true;
      }
    });

    heightAdd.setOnLongClickListener(new View.OnLongClickListener() {
      @Override public boolean onLongClick(View v) {
        wmParams.height += 100;
        if(wmParams.height >= (screenHeight - stateHight)) {
          wmParams.height = screenHeight - stateHight;
          return true;
        }
        showFloatViewInfo();
        getScreenSize();
        mWindowManager.updateViewLayout(mFloatLayout, wmParams);
        return true;
      }
    });

    heightSub.setOnLongClickListener(new View.OnLongClickListener() {
      @Override public boolean onLongClick(View v) {
        wmParams.height -= 100;
        if(wmParams.height <= 100) {
          wmParams.height = 100;
          return true;
        }
        showFloatViewInfo();
        getScreenSize();
        mWindowManager.updateViewLayout(mFloatLayout, wmParams);
        return true;
      }
    });

    // Measures with no limits only so the log lines below can print the GL view's natural size.
    mFloatLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
      View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    Log.i(TAG, "Width/2--->" + mFloatView.getMeasuredWidth() / 2);
    Log.i(TAG, "Height/2--->" + mFloatView.getMeasuredHeight() / 2);

    View.OnTouchListener listener = new View.OnTouchListener() {
      float downX = 0, downY = 0;

      @Override public boolean onTouch(View v, MotionEvent event) {
        //用于拖动时的及时更新
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN: // 按下瞬间
            // Each gesture starts as a tap until movement passes the threshold.
            isMove = false;
            if(!initViewPlace) {
              // mTouchStartX/Y hold the finger's offset from the window's top-left corner. After a
              // drag, x is the last raw position, so adding rawX - x gives rawX - wmParams.x
              // again. For example, a window at 100 and a finger at 150 give an offset of 50.
              // Until the first move there is no such x, so a tap keeps this branch.
              mTouchStartX += (event.getRawX() - wmParams.x);
              mTouchStartY += (event.getRawY() - wmParams.y);
            } else {
              mTouchStartX += (event.getRawX() - x);
              mTouchStartY += (event.getRawY() - y);
            }
            LogUtils.d(TAG,
              " 更新尺寸\n 按下" + " x " + x + " y " + y + " mTouchStartX " + mTouchStartX + " mTouchStartY " + mTouchStartY);
            // Stored as ints, so the threshold compares against truncated coordinates.
            startPosX = (int)event.getRawX();
            startPosY = (int)event.getRawY();
            break;
          case MotionEvent.ACTION_MOVE:
            initViewPlace = true;
            x = event.getRawX();
            y = event.getRawY();
            lastTouchStartX = mTouchStartX;
            lastTouchStartY = mTouchStartY;
            // Window corner = finger minus offset, e.g. finger at 400 with offset 50 puts x at
            // 350.
            wmParams.x = (int)(x - mTouchStartX);
            wmParams.y = (int)(y - mTouchStartY);
            String pos = wmParams.x + posSeparator + wmParams.y;
            LogUtils.d(TAG, "存位置 " + pos);
            // The position is saved on every move, so the last drag point survives a restart.
            SharedPreferencesUtil.setFloatPos(mService, pos);
            LogUtils.d(TAG,
              " 更新尺寸\n 移动" + " x " + x + " y " + y + " mTouchStartX " + mTouchStartX + " mTouchStartY " + mTouchStartY);
            // Counts as a drag once the finger is more than 15 pixels from the down point on
            // either axis.
            if(Math.abs(x - startPosX) > 15 || Math.abs(y - startPosY) > 15) { //判断是否为拖动
              isMove = true;
            }
            //移动的时候也需要更新布局
            mWindowManager.updateViewLayout(mFloatLayout, wmParams);
            showFloatViewInfo();
            break;
          case MotionEvent.ACTION_UP: //在view上抬起 表示已经不拖动了
            // A tap restores the offsets from the last move, opens the main screen and detaches
            // the overlay.
            if(!isMove) {
              mTouchStartX = lastTouchStartX;
              mTouchStartY = lastTouchStartY;
              goMainActivity();
              hideFloatWindow();
            }
            break;
        }
        // Returning true consumes every event so the whole gesture reaches this listener.
        return true;
      }
    };
    mFloatLayout.setOnTouchListener(listener);
    // Shared with the top-most drawing surface so drags started on it also move the window.
    mSVDraw.setOnTouchListener(listener);

    // 点击回到主界面并停止服务
    mFloatLayout.setOnClickListener(new View.OnClickListener() {
      // On a click, opens MainActivity in a new task and stops the owning service.
      @Override public void onClick(View v) {
        Intent backIntent = new Intent(mService, MainActivity.class);
        backIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mService.startActivity(backIntent);
        mService.stopSelf();
      }
    });

  }

  private void getWHMax() {
    // Free room beside the window, e.g. a 1920 screen and a 320 width leave 1600.
    widthMax = screenWidth - wmParams.width;
    heightMax = screenHeight - wmParams.height;
  }

  private void goMainActivity() {
    Intent backIntent = new Intent(mService, MainActivity.class);
    // A service context is not an activity, so starting one needs a new task.
    backIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    mService.startActivity(backIntent);
  }

  private void showFloatViewInfo() {
    // Null until initFloatView has run.
    if(floatWindowInfo == null) {
      return;
    }
    floatWindowInfo.setText("width:" + wmParams.width + "\n" +
      "height:" + wmParams.height + "\n" +
      "x:" + wmParams.x + "\n" +
      "y:" + wmParams.y);
  }

  private void getScreenSize() {
    DisplayMetrics dm = mService.getResources().getDisplayMetrics();
    // Display pixels follow the current orientation, so callers refresh them before checking
    // limits.
    screenWidth = dm.widthPixels;
    screenHeight = dm.heightPixels;
  }

  private void startDoubleTimeoutThread() {
    // mHandler must be set through setHandle first.
    mHandler.postDelayed(clearDoubleThread, 1000);
  }

  private Runnable clearDoubleThread = new Runnable() {
    @Override public void run() {
      doubleConut = 0;
    }
  };

  public void createFloatView(int width, int height, int posX, int posY) {
    // 已经创建 调用
    if(mWindowManager != null) {
      // 创建过
      if(mFloatLayout.getVisibility() == View.VISIBLE) {
        return;
      }
    }
    LogUtils.d(TAG, "悬浮窗 createFloatView()");
    // Views are built only once; on later calls the width and height arguments are ignored and
    // only the position is applied.
    if(mWindowManager == null || mFloatLayout == null) {
      initFloatView(width, height, posX, posY);
    }
    adasEnable(SharedPreferencesUtil.getAdasToggle(mService));
    showFloatViewInfo();
    hideFloatWindow();
    // VISIBLE marks the layout as attached for hideFloatWindow and the check above.
    mFloatLayout.setVisibility(View.VISIBLE);
    wmParams.x = posX;
    wmParams.y = posY;
    getScreenSize();
    mWindowManager.addView(mFloatLayout, wmParams);
  }

  public void adasEnable(boolean isEnable) {
    // Disabling hides every ADAS view and clears mIsShowCalibrate so the labels can appear again
    // later; enabling shows only the check label and leaves the rest to drawAdas. Needs
    // initFloatView to have run.
    if(!isEnable) {
      Log.e("setAdasEnable", isEnable + "");
      mSVDraw.setVisibility(View.GONE);
      mTvCalibrate.setVisibility(View.GONE);
      mTvCheck.setVisibility(View.GONE);
      mTvSpeed.setVisibility(View.GONE);
      mIsShowCalibrate = false;
    } else {
      // adas打开了 显示检测
      mTvCheck.setVisibility(View.VISIBLE);
    }
  }

  public void drawAdas(DrawInfo drawinfo) {
    // Nothing is drawn while the ADAS toggle is off or before the views exist.
    if(!SharedPreferencesUtil.getAdasToggle(mService)) {
      return;
    }
    if(mTvSpeed == null) {
      return;
    }
    // Speed times 3.6 gives km/h truncated, e.g. 10 gives "36 Km/h"; negative speeds show 0.
    mTvSpeed.setText(drawinfo.getSpeed() < 0 ? 0 + " Km/h" : (int)(drawinfo.getSpeed() * 3.6) + " Km/h");
    if(!mSVDraw.isDraw()) {
      mSVDraw.drawCheckLine();
    } else {
      mSVDraw.processResult(drawinfo);
    }
    // Without a config only the speed and drawing are updated.
    if(drawinfo.getConfig() == null) {
      return;
    }
    if(mService.getAdasInit()) {
      mSVDraw.setVisibility(View.VISIBLE);
    }

    // A credible calibration (1) hides the calibrate and speed labels; otherwise they are shown.
    // The flag flips so visibility changes only when the state changes.
    if(drawinfo.getConfig().getIsCalibCredible() == 1) {
      // 不显示
      if(mIsShowCalibrate) {
        mTvCalibrate.setVisibility(View.GONE);
        mTvSpeed.setVisibility(View.GONE);
        mIsShowCalibrate = !mIsShowCalibrate;
      }
    } else {
      // 显示
      if(!mIsShowCalibrate) {
        if(SharedPreferencesUtil.getAdasToggle(mService)) {
          mTvCalibrate.setVisibility(View.VISIBLE);
          mTvSpeed.setVisibility(View.VISIBLE);
          mSVDraw.setVisibility(View.VISIBLE);
          mIsShowCalibrate = !mIsShowCalibrate;
        }
      }
    }
  }

  public void hideFloatWindow() {
    if(mWindowManager != null) {
      // 创建过
      if(mFloatLayout.getVisibility() == View.VISIBLE) {
        mWindowManager.removeView(mFloatLayout);
        // Returns the layout to GONE so createFloatView can add it again.
        mFloatLayout.setVisibility(View.GONE);
        return;
      }
    }
  }

}
