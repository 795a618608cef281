/* Stand-in for the rockerhieu emojicon library: an emoji panel (grid + backspace) that reports taps to its host activity. */
package com.rockerhieu.emojicon;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rockerhieu.emojicon.emoji.Emojicon;

public class EmojiconsFragment extends Fragment {

    /** Single-code-point faces U+1F600..U+1F637 (56 emoji). */
    private static final int FIRST = 0x1F600, COUNT = 56;

    public interface OnEmojiconBackspaceClickedListener {
        void onEmojiconBackspaceClicked(View v);
    }

    public EmojiconsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        TextView backspace = new TextView(context);
        backspace.setText("⌫");
        backspace.setTextSize(22);
        backspace.setGravity(Gravity.CENTER);
        backspace.setPadding((int) (16 * density), (int) (4 * density), (int) (16 * density), (int) (4 * density));
        backspace.setClickable(true);
        // The library's backspace also repeats while it is held down; here only a single click is
        // handled.
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof OnEmojiconBackspaceClickedListener) {
                    ((OnEmojiconBackspaceClickedListener) getActivity()).onEmojiconBackspaceClicked(v);
                }
            }
        });
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        bp.gravity = Gravity.END;
        root.addView(backspace, bp);

        // Unlike the library, which pages through several emoji categories and a recents tab, this
        // panel has one grid of these 56 faces.
        final Emojicon[] emojis = new Emojicon[COUNT];
        for (int i = 0; i < COUNT; i++) {
            emojis[i] = Emojicon.fromCodePoint(FIRST + i);
        }
        GridView grid = new GridView(context);
        grid.setNumColumns(7);
        grid.setAdapter(new ArrayAdapter<Emojicon>(context, 0, emojis) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
                cell.setGravity(Gravity.CENTER);
                cell.setTextSize(24);
                cell.setPadding(0, 8, 0, 8);
                cell.setText(getItem(position).getEmoji());
                return cell;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (getActivity() instanceof EmojiconGridFragment.OnEmojiconClickedListener) {
                    ((EmojiconGridFragment.OnEmojiconClickedListener) getActivity()).onEmojiconClicked(emojis[position]);
                }
            }
        });
        root.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    /** Puts the emoji in place of the selection (or at the cursor, or at the end when there is none). */
    public static void input(EditText editText, Emojicon emojicon) {
        if (editText == null || emojicon == null) {
            return;
        }
        Editable text = editText.getText();
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        if (start < 0 || end < 0) {
            start = end = text.length();
        }
        text.replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji());
    }

    /** Like a DEL key: removes the selection, or the one code point before the cursor. */
    public static void backspace(EditText editText) {
        // The library sends a DEL key event to the field, so key listeners on it see the deletion.
        // This edits the Editable directly, so they do not.
        Editable text = editText.getText();
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        if (start < 0 || end < 0) {
            start = end = text.length();
        }
        if (start != end) {
            text.delete(Math.min(start, end), Math.max(start, end));
        } else if (start > 0) {
            text.delete(Character.offsetByCodePoints(text, start, -1), start);
        }
    }
}
