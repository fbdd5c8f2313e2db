// Stand-in for androidx.emoji's EmojiTextView (androidx.emoji is not served here): a plain TextView,
// so emoji show as the platform font draws them.
package androidx.emoji.widget;

import android.content.Context;
import android.widget.TextView;

public class EmojiTextView extends TextView {
    public EmojiTextView(Context context) {
        super(context);
    }
}
