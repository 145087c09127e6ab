/*
 * Shows the camera's Wi-Fi hotspot name and password in a fixed-size dialog with no title.
 * onCreate picks a no-title style. onCreateDialog inflates the layout, binds its two text views
 * and fills them from CmdManager. onStart then sizes the window from dimension resources once the
 * dialog exists.
 */
package com.telrilia.camera.view.customview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.telrilia.camera.R;
import com.telrilia.camera.manager.CmdManager;

public class HotSpotSetting extends DialogFragment {
    private TextView wifi_name;
    private TextView wifi_pwd;

    /**
     * Listener type whose instance is kept in mOnAdasSetListener through setOnAdasSetListener.
     */
    public interface OnAdasSetListener {
        void adasToggle(boolean enable);

        void adasAdjust(boolean enable);
    }

    private OnAdasSetListener mOnAdasSetListener;

    @Override
    public Dialog onCreateDialog(Bundle saveInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.wifi_dialog2, null);
        builder.setView(view);
        // initView must run first, because initDefultValue writes into the views it binds.
        initView(view);
        initDefultValue();
        initListner();
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface arg0) {
        super.onDismiss(arg0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.MyDialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window is sized here rather than in onCreateDialog because the dialog and its window
        // exist by onStart, and a dimAmount of 0 leaves the screen behind undimmed.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        int width = (int) getResources().getDimension(R.dimen.wifi_dialog_width);
        int height = (int) getResources().getDimension(R.dimen.wifi_dialog_height);
        params.width = width;
        params.height = height;
        params.dimAmount = 0.0f;
        window.setAttributes(params);
    }

    private void initView(View view) {
        wifi_name = (TextView) view.findViewById(R.id.wifi_name_value);
        wifi_pwd = (TextView) view.findViewById(R.id.wifi_pwd_value);
    }

    private void initDefultValue() {
        //获取WiFi名称和密码
        String[] nameAndPwd = CmdManager.getInstance().getWiFiNameAndPwd();
        // The array needs at least two entries, name then password; on null or a shorter array the
        // text from the layout stays as it is.
        if (nameAndPwd != null && nameAndPwd.length > 1) {
            wifi_name.setText(nameAndPwd[0]);
            wifi_pwd.setText(nameAndPwd[1]);
        }

    }

    private void initListner() {

    }

    public void setOnAdasSetListener(OnAdasSetListener listener) {
        mOnAdasSetListener = listener;
    }
}
