/*
 * Shows an eight-column grid of 81 cells: 80 emoji from consecutive code points starting at
 * FIRST_EMOJI, then a backspace cell. The adapter and the click handler use the same index
 * mapping, position p to code point FIRST_EMOJI + p, with position EMOJI_COUNT kept for backspace.
 * Changing either constant therefore changes both what is drawn and what is reported. Taps are
 * ignored until a listener is set.
 */
package io.vec.util.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

/**
 * Emoji panel shown in place of the soft keyboard: the emoticons block (U+1F600 to U+1F64F)
 * followed by a backspace key. Taps go to the EventListener.
 */
public class EmojiView extends GridView implements AdapterView.OnItemClickListener {
    private static final int FIRST_EMOJI = 0x1F600;
    /**
     * 80 emoji cells with indexes 0 to 79, so the last emoji is FIRST_EMOJI + 79; the adapter adds
     * one more cell at index 80 for backspace.
     */
    private static final int EMOJI_COUNT = 0x50;

    private EventListener listener;

    public EmojiView(Context context) {
        this(context, null);
    }

    public EmojiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNumColumns(8);
        setAdapter(new EmojiAdapter());
        setOnItemClickListener(this);
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * The last cell is backspace; any other cell gives its code point in hex without prefix.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener == null) return;
        // Position 80 is the extra cell that getCount adds past the emoji range.
        if (position == EMOJI_COUNT) {
            listener.onBackspace();
        } else {
            // Example: position 3 gives 0x1F603, reported as "1f603"; toHexString writes lowercase
            // digits with no leading zeros.
            listener.onEmojiSelected(Integer.toHexString(FIRST_EMOJI + position));
        }
    }

    private class EmojiAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return EMOJI_COUNT + 1;
        }

        @Override
        public Object getItem(int position) {
            // Character.toChars turns each supplementary code point into a two-char surrogate
            // pair, so each emoji cell holds a two-char string, while the backspace label is a
            // single char.
            return position == EMOJI_COUNT ? "\u232B" : new String(Character.toChars(FIRST_EMOJI + position));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells keep the style they got when they were created, so any new styling
            // belongs in the null branch; only the text is set on every call.
            TextView cell = (TextView) convertView;
            if (cell == null) {
                cell = new TextView(getContext());
                cell.setGravity(Gravity.CENTER);
                cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                cell.setMinHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44,
                        getResources().getDisplayMetrics()));
            }
            cell.setText((String) getItem(position));
            return cell;
        }
    }

    public interface EventListener {
        void onBackspace();

        void onEmojiSelected(String hex);
    }
}
