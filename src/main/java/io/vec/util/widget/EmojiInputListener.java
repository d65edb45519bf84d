/*
 * Feeds emoji panel events into the message input: backspace becomes a delete key press, and a
 * selected code becomes characters appended at the end.
 */
package io.vec.util.widget;

import android.view.KeyEvent;

class EmojiInputListener implements EmojiView.EventListener {
    final MsgListWindow window;
    
    EmojiInputListener(MsgListWindow target) {
        this.window = target;
    }
    
    @Override
    public void onBackspace() {
        window.inputField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }

    @Override
    public void onEmojiSelected(String unicode) {
        // The code is read as hex: "263A" gives one char, "1F600" (above 0xFFFF) a surrogate pair
        // of two; non-hex input throws NumberFormatException.
        char[] chars = Character.toChars(Integer.decode("0x" + unicode));
        String emoji = String.valueOf(chars);
        window.inputField.setText(window.inputField.getText().append(emoji).toString());
        window.inputField.setSelection(window.inputField.getText().length());
    }
}
