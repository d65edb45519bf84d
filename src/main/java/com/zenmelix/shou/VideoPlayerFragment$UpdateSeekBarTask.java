package com.zenmelix.shou;

import java.util.TimerTask;

/**
 * Runs on the fragment's seek timer and asks its handler, on the main thread, to refresh the
 * progress (message 1000).
 */
class VideoPlayerFragment$UpdateSeekBarTask extends TimerTask {

    private final VideoPlayerFragment fragment;

    VideoPlayerFragment$UpdateSeekBarTask(VideoPlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.handler.sendEmptyMessage(1000);
    }
}
