package com.telrilia.camera.iface;

import com.telrilia.camera.bean.SetItem;

/**
 * Taps on the settings rows, handed on by SettingHeaderGridAdapter.
 */
public interface ISettingOnClickListener {

    void onClick(SetItem item);

    /**
     * The user flipped a row's switch. False refuses it: the switch flips back.
     */
    boolean onChecked(SetItem item, boolean isChecked);
}
