package com.telrilia.camera.view.iface;

import com.telrilia.camera.base.IBaseView;

/**
 * The playback file lists (PlaybackActivity, PlaybackActivityNew) as their presenter sees them.
 */
public interface IPlayBackView extends IBaseView {
}
