/*
 * Renders one row per conversation from a list of ChatMessage, showing the account, avatar,
 * relative time, last text and an unread badge. The constructor keeps a reference to the caller's
 * list rather than handing rows to the superclass, and getCount reports that list's size, so later
 * changes the caller makes to it are what getView reads.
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

public class ChatListAdapter extends ArrayAdapter<String> {
	private final Context context;
	ArrayList<ChatMessage> messages;

	public ChatListAdapter(Context context, ArrayList<ChatMessage> values) {
		super(context, R.layout.chat);
		this.context = context;
        messages = values;
	}

    public int getCount(){
        return messages.size();
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call and convertView is never reused.
		View rowView = inflater.inflate(R.layout.chat_list, parent, false);

		TextView user = (TextView) rowView.findViewById(R.id.uname);
		String userName = "";
		try {
            userName = messages.get(position)
					.getAccount();
			user.setText(userName);

			ImageView img = (ImageView) rowView
					.findViewById(R.id.UserAvatar);

			// The avatar address is key5 followed by account@conferenceDomain, and the empty
			// avatar shows while it loads.
			Glide.with(context).load(SecureStore.key5 + userName + "@"
					+ CBApplication.conferenceDomain)
					.apply(RequestOptions.placeholderOf(R.drawable.empty_avatar)).into(img);


            ChatMessage m = messages
					.get(position);
			if (m != null) {

				TextView date = (TextView) rowView
						.findViewById(R.id.date);

				date.setText(m.getTimeAgo());

				EmojiconTextView msg = (EmojiconTextView) rowView
						.findViewById(R.id.lastMsg);
				msg.setText(m.getMessage());


				// The badge appears only when the application-wide unread count for this account
				// is positive, but the number it shows comes from the message's own unread field.
				int unread = CBApplication.getUnreadCount(userName);
				if(unread > 0)
				{
					BadgeView badge = new BadgeView(context, img);
					badge.setText("" + m.getUnread());
					badge.show();
				}

			}

		} catch (Exception e) {
			// Any failure, such as a position beyond the list, is only logged, and the partly
			// filled row is still returned.
			e.printStackTrace();
		}

		return rowView;
	}
}
