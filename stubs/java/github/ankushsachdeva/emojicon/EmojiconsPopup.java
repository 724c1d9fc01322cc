// Stand-in for the emojicon library (github.ankushsachdeva.emojicon.EmojiconsPopup); not the real library.
// Content is built in code: a row of a few emoji buttons plus a backspace button.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

public class EmojiconsPopup extends PopupWindow {
    public interface OnEmojiconBackspaceClickedListener {
        void onEmojiconBackspaceClicked(View v);
    }

    public interface OnSoftKeyboardOpenCloseListener {
        void onKeyboardOpen(int keyBoardHeight);
        void onKeyboardClose();
    }

    private final View rootView;
    private EmojiconGridView.OnEmojiconClickedListener emojiListener;
    private OnEmojiconBackspaceClickedListener backspaceListener;
    private OnSoftKeyboardOpenCloseListener keyboardListener;
    private boolean keyboardOpen;
    private boolean pendingOpen;
    private int keyboardHeight;

    public EmojiconsPopup(View rootView, Context context) {
        super(context);
        this.rootView = rootView;
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Only Emojicon.COMMON is offered, with no category pages and no recents tab as in the
        // library.
        for (final Emojicon e : Emojicon.COMMON) {
            Button b = new Button(context);
            b.setText(e.getEmoji());
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (emojiListener != null) emojiListener.onEmojiconClicked(e);
                }
            });
            row.addView(b);
        }
        Button back = new Button(context);
        back.setText("\u232B"); // erase-to-the-left sign
        back.setContentDescription("Backspace");
        // A click erases once in this stub, while the library's backspace key repeats while held.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backspaceListener != null) backspaceListener.onEmojiconBackspaceClicked(v);
            }
        });
        row.addView(back);
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.addView(row);
        setContentView(scroll);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** Tracks soft-keyboard open/close from rootView's visible frame. */
    public void setSizeForSoftKeyboard() {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getRootView().getHeight();
                int heightDiff = screenHeight - r.bottom;
                if (heightDiff > 100) {
                    keyboardHeight = heightDiff;
                    if (!keyboardOpen) {
                        keyboardOpen = true;
                        if (keyboardListener != null) keyboardListener.onKeyboardOpen(keyboardHeight);
                    }
                    if (pendingOpen) {
                        pendingOpen = false;
                        showAtBottom();
                    }
                } else if (keyboardOpen) {
                    keyboardOpen = false;
                    if (keyboardListener != null) keyboardListener.onKeyboardClose();
                }
            }
        });
    }

    public boolean isKeyBoardOpen() { return keyboardOpen; }

    public void showAtBottom() {
        if (keyboardHeight > 0) setHeight(keyboardHeight);
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    public void showAtBottomPending() {
        if (isKeyBoardOpen()) {
            showAtBottom();
            return;
        }
        // The library only waits for the keyboard to open here, while this stub also posts the
        // fallback below.
        pendingOpen = true;
        // With no soft keyboard coming up (a hardware keyboard), it shows at the bottom anyway.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pendingOpen) {
                    pendingOpen = false;
                    showAtBottom();
                }
            }
        }, 500);
    }

    public void setOnEmojiconClickedListener(EmojiconGridView.OnEmojiconClickedListener listener) {
        emojiListener = listener;
    }

    public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
        backspaceListener = listener;
    }

    public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
        keyboardListener = listener;
    }
}
