// Stand-in for the emojicon library (github.ankushsachdeva.emojicon); not the real library.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class EmojiconTextView extends TextView {
    public EmojiconTextView(Context context) { super(context); }
    public EmojiconTextView(Context context, AttributeSet attrs) { super(context, attrs); }
}
