/*
 * Binds a bot message, whose item must be a MenuInfo, on top of BaseHolder's binding. The title
 * may be split into a quote for tvQuoteMessage and the reply text. It then fills a table of
 * tappable menu buttons built from the item's menu maps. Tapping a button sends its text as a chat
 * message to sessionInfo through SendRequest. The table is rebuilt on every bind and emptied when
 * the item has no menu.
 */
package smile.m1project.sessions.chat.chatfragment.holders;

import android.os.Build;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.emoji.widget.EmojiTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

import smile.android.api.client.ClientSingleton;
import smile.android.api.client.SendRequest;
import smile.android.api.util.images.ImageCache;
import smile.cti.client.MenuInfo;
import smile.cti.client.SessionInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;

public class BotsViewHolder extends BaseHolder {

    public final LinearLayout llDesc;
    public final LinearLayout llMessage;
    public final TableLayout llMenu;
    public final LinearLayout lbChatMessage;
    public final ImageView ivDesc;
    /**
     * Looked up from the same view and id as BaseHolder's llDelivered, so both fields refer to the
     * same view.
     */
    public final View llDelivered;
    public final TextView tvQuoteMessage;
    /**
     * Session that menu button taps send their text to.
     */
    public SessionInfo sessionInfo;

    public BotsViewHolder( View view, SessionInfo sInfo) {
        super( view);
        sessionInfo = sInfo;
        llDesc = (LinearLayout) view.findViewById(R.id.llDesc);
        llMessage = (LinearLayout) view.findViewById(R.id.llMessage);
        llMenu = (TableLayout) view.findViewById(R.id.llMenu);
        lbChatMessage = (LinearLayout) view.findViewById(R.id.lbChatMessage);
        ivDesc = (ImageView) view.findViewById(R.id.ivDesc);
        tvQuoteMessage = (TextView) view.findViewById(R.id.tvQuoteMessage);
        llDelivered = view.findViewById(R.id.llDelivered);
    }

    @Override
    public void bind() {
        super.bind();
        MenuInfo menuInfo = (MenuInfo) mItem;
        if (llDesc!=null&&llDesc.getVisibility() == View.VISIBLE) {
            llDesc.setVisibility(View.GONE);
        }
        String text = menuInfo.getTitle();
        SpannableStringBuilder sb = getContent(text);
        // Only code 2 titles are split. For `["Hi"]Ok` the last `"]` is at index 4, the quote
        // becomes `["Hi` and then `Hi` after the leading `[` and first `"` are cut, and the
        // message becomes `Ok`.
        if (tvQuoteMessage != null&&menuInfo.getCode()==2) {
            int quoteEndIndex = text.lastIndexOf("\"]");
            if (quoteEndIndex == -1 || quoteEndIndex + 1 > text.length()) {
                tryFlowText(sb, llDelivered, tvMessage);
            } else {
                String quote = text.substring(0, quoteEndIndex);
                // If the cut fails, the quote is shown with its leading markers kept.
                try {
                    quote = quote.substring(1, text.indexOf("\"")) + quote.substring(text.indexOf("\"") + 1);
                } catch (Exception e) {
                }
                String msg = text.substring(quoteEndIndex + 2);
                tvQuoteMessage.setText(quote);
                sb = getContent(msg);
                tryFlowText(sb, llDelivered, tvMessage);
            }
        } else {
            tryFlowText(sb, llDelivered, tvMessage);
        }
        if(menuInfo.getMenu()!=null) {
            addMenuItems();
        } else  {
            if(llMenu.getChildCount()!=0) {
                llMenu.removeAllViews();
            }
        }
    }

    /**
     * Both views must have RelativeLayout params, or the casts throw. The rule arrays from
     * getRules() are edited in place: the delivery block is pinned to the parent's bottom-right,
     * and the text is aligned left with its RIGHT_OF anchor cleared.
     */
    private void tryFlowText(SpannableStringBuilder sb, View llDelivered, TextView tvMessage){
        // A space_line string is appended after the text before it is shown.
        sb.append(MobileApplication
                .getInstance()
                .getApplicationContext()
                .getString(R.string.space_line));
        tvMessage.setText(sb);
        int[] anchorRule = ((RelativeLayout.LayoutParams) llDelivered.getLayoutParams()).getRules();
        anchorRule[RelativeLayout.ALIGN_PARENT_BOTTOM] = 1;
        anchorRule[RelativeLayout.ALIGN_PARENT_RIGHT] = 1;
        int[] rules = ((RelativeLayout.LayoutParams) tvMessage.getLayoutParams()).getRules();
        rules[RelativeLayout.ALIGN_PARENT_LEFT] = 1;
        rules[RelativeLayout.RIGHT_OF] = 0;
    }

    private void addMenuItems() {
        // Starts empty each time so that rebinding does not stack old rows.
        llMenu.removeAllViews();
        List<Map> items = ((MenuInfo) mItem).getMenu();
        int colums = ((MenuInfo) mItem).getColumns();
        int rows = ((MenuInfo) mItem).getRows();
        int height = ((MenuInfo) mItem).getRowHeight();
        List<LinearLayout> tableItems = new ArrayList();
        for (Map map : items) {
            String menuText = (String) map.get("text");
            String menuImage = (String) map.get("image");
            LinearLayout linearLayout = new LinearLayout(mView.getContext());
            int heightPx = ImageCache.maxImageSize;
            // Each cell's width is the maximum image size, less 6 px, less 4 px per column, split
            // evenly; for example, 600 and 3 columns give (600 - 6 - 12) / 3 = 194 px. The column
            // count must be positive.
            int width = (heightPx - 3*2 - (colums*2*2)) / colums;
            TableRow.LayoutParams trLP = new TableRow.LayoutParams(width, TableRow.LayoutParams.WRAP_CONTENT);
            trLP.setMargins(2, 0, 2, 2);
            linearLayout.setLayoutParams(trLP);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);

            EmojiTextView emojiTextView = new EmojiTextView(mView.getContext());
            trLP = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            emojiTextView.setLayoutParams(trLP);
            emojiTextView.setPadding(5, 5, 5, 0);
            // Every menu map needs an "image" entry, given as hex with an optional "U+". Four hex
            // digits are one UTF-16 unit; longer values go through getSurrogatePair.
            menuImage = menuImage.replace("U+", "");

            if (menuImage.length() == 4) { //U+270C
                emojiTextView.setText(StringEscapeUtils.unescapeJava("\\u" + menuImage));
            } else {
                emojiTextView.setText(getSurrogatePair(menuImage));

            }

            linearLayout.addView(emojiTextView);

            // Height comes from the item's row height, and weight 1 lets the label fill the rest
            // of the cell beside the emoji.
            trLP = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, height, 1f);
            TextView textPart = new TextView(mView.getContext());
            textPart.setLayoutParams(trLP);
            textPart.setText(menuText);
            textPart.setTextSize(TypedValue.COMPLEX_UNIT_SP, ((MenuInfo) mItem).getFontSize());
            textPart.setLines(3);
            linearLayout.addView(textPart);

            linearLayout.setClickable(true);
            linearLayout.setFocusable(true);
            // The tag carries the label so that the click handler sends exactly that text.
            linearLayout.setTag(menuText);
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String s = (String) view.getTag();
                    ClientSingleton mobApp = MobileApplication.getInstance();
                    SendRequest.sendMessage(mobApp.getApplicationContext(), s, sessionInfo);
                }
            });
            // Before API 16 only the older setBackgroundDrawable call is available.
            if (Build.VERSION.SDK_INT < 16) {
                linearLayout.setBackgroundDrawable(MobileApplication.getInstance()
                        .getResources()
                        .getDrawable(R.drawable.botsborder));
            } else {
                linearLayout.setBackground(MobileApplication.getInstance()
                        .getResources()
                        .getDrawable(R.drawable.botsborder));
            }
            tableItems.add(linearLayout);
        }
        int elementHeight = MobileApplication.getInstance()
                .getResources()
                .getDimensionPixelSize(R.dimen.settings_height);
        // Cells are laid out row by row with one running index. For 5 items in 2 rows of 3, row 0
        // gets items 0–2 and row 1 gets items 3–4. Items beyond rows × columns are dropped, and
        // rows past the last item are still added empty.
        int i = -1;
        for (int j = 0; j < rows; j++) {
            TableRow row = new TableRow(MobileApplication.getInstance().getApplicationContext());
            TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, elementHeight);
            row.setLayoutParams(tableRowParams);
            for (int k = 0; k < colums; k++) {
                i++;
                if (i >= tableItems.size()) break;
                row.addView(tableItems.get(i));
            }
            llMenu.addView(row, j);
        }

    }

    /**
     * The value must be hex, or parseInt throws. For example, 1F600 minus 0x10000 is 0xF600
     * (62976); 62976 / 1024 = 61 gives high 0xD83D, and the remainder 512 gives low 0xDE00.
     */
    private String getSurrogatePair(String unicode) {

        int offset = 0x10000;
        int first = 0xD800;
        int second = 0xDC00;
        // high and low UTF-16 surrogates of the code point
        double one = Math.floor((Integer.parseInt(unicode, 16) - offset) / 1024) + first;
        double two = (Integer.parseInt(unicode, 16) - offset) % 1024 + second;

        Log.e(getClass().getSimpleName(), "getSurragatPair uni=" + unicode + " H=" + Integer.toHexString((int) one) + " L=" + Integer.toHexString((int) two));

        return StringEscapeUtils.unescapeJava("\\u" + Integer.toHexString((int) one).toUpperCase()) + StringEscapeUtils.unescapeJava("\\u" + Integer.toHexString((int) two).toUpperCase());
    }

}
