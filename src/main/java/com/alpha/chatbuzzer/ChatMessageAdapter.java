/*
 * Renders a conversation's messages as list rows, choosing a layout for each message from its
 * sender:text form. A message that has a sender and is not flagged read gets a bubble with avatar
 * and time. That bubble uses chat_me with a status icon when the sender equals
 * CBApplication.nickname, and chat otherwise. Every other message, including those marked read,
 * appears as bare text. As in ChatListAdapter, the caller's list is held by reference and getCount
 * reports its size.
 */
package com.alpha.chatbuzzer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.util.ArrayList;

public class ChatMessageAdapter extends ArrayAdapter<String>{
	private final Context context;
	boolean hideStatusIcons = false;

    ArrayList<ChatMessage> messages;
	public ChatMessageAdapter(Context context, ArrayList<ChatMessage> values, boolean hideStatusIcons) {
		super(context, R.layout.chat);
		this.context = context;
        messages = values;
		this.hideStatusIcons = hideStatusIcons;
	}

    public int getCount(){
        return messages.size();
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ChatMessage msg = messages.get(position);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = null;
        // indexOf(':') > 0 needs a non-empty part before the first colon. Because getRawText
        // always puts a colon after the name, this fails only when the name is empty or starts
        // with a colon.
        if ((msg.getRawText().indexOf(':') > 0) && (!msg.isRead()))
        {
            // The sender is cut at the first colon, so a name containing a colon is shortened and
            // its remainder moves into the shown text.
            String user = msg.getRawText().substring(0, msg.getRawText().indexOf(':'));
            if (user.equals(CBApplication.nickname))
            {
                rowView = inflater.inflate(R.layout.chat_me, parent, false);
				ImageView status = (ImageView) rowView.findViewById(R.id.ivMsgStatus);

				// With hideStatusIcons set, the icon keeps its space in the layout but is not
				// drawn.
				if (hideStatusIcons)
					status.setVisibility(View.INVISIBLE);
				else
					status.setImageResource(msg.getStatusIcon());
            }
            else
                rowView = inflater.inflate(R.layout.chat, parent, false);

            EmojiconTextView message = (EmojiconTextView) rowView
                    .findViewById(R.id.tvChatContent);

			// This skips the sender and the colon, so alice:hi there shows hi there.
			message.setText(msg.getRawText().substring(user.length() + 1));
            TextView time = (TextView) rowView.findViewById(R.id.tvTime);

            time.setText(messages.get(position).getTimeAgo());

            ImageView img = (ImageView) rowView
                    .findViewById(R.id.avatar);

            Glide.with(context).load(SecureStore.key5 + user + "@"
                    + CBApplication.conferenceDomain)
                    .apply(RequestOptions.placeholderOf(R.drawable.empty_avatar)).into(img);
        }
        else{
            // Read messages and those without a usable sender show getMessage alone, without the
            // sender prefix.
            rowView = inflater.inflate(
                    R.layout.chat_msg_only, parent, false);

            TextView message = (TextView) rowView
                    .findViewById(R.id.tv_msg_only);

            message.setText(messages.get(position).getMessage());

        }

		return rowView;
	}
}
