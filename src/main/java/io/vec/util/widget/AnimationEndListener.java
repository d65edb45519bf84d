/*
 * Finishes emoji panel fades by matching the ending animation against the window's two shared
 * animations: fade-in makes the panel visible, fade-out removes it from layout.
 */
package io.vec.util.widget;

import android.view.View;
import android.view.animation.Animation;

import com.zenmelix.shou.base.SimpleAnimationListener;

class AnimationEndListener extends SimpleAnimationListener {
    final MsgListWindow window;

    AnimationEndListener(MsgListWindow msgListWindow) {
        this.window = msgListWindow;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (window.showEmojiAnim == animation) {
            window.emojiView.setVisibility(View.VISIBLE);
        } else if (window.hideEmojiAnim == animation) {
            window.emojiView.setVisibility(View.GONE);
        }
    }
}
