// Stand-in for the emojicon library (github.ankushsachdeva.emojicon); not the real library.
// Only a holder for the click-listener interface.
package github.ankushsachdeva.emojicon;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

public final class EmojiconGridView {
    private EmojiconGridView() { }

    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }
}
