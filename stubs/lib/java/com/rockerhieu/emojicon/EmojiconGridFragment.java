/* Stand-in for the rockerhieu emojicon library: the emoji grid's click callback (the grid itself is in EmojiconsFragment's view). */
package com.rockerhieu.emojicon;

import com.rockerhieu.emojicon.emoji.Emojicon;

public class EmojiconGridFragment {

    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }
}
