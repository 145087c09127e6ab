package com.telrilia.camera.manager;

/**
 * The player's audio focus. VideoPlayActivity only declares a field of this type and calls nothing on it.
 */
public class AudioFocusManager {
}
