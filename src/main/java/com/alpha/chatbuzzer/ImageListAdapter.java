/*
 * Shows a list of user names, each with an avatar that Glide loads. The avatar URL is built from
 * SecureStore.key5, the user name, "@" and CBApplication.conferenceDomain. The row count comes
 * from the users array, not from ArrayAdapter's own list.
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

public class ImageListAdapter extends ArrayAdapter<String> {
	String[] users;

	private final Context context;

	public ImageListAdapter(Context context, String[] users) {
		super(context, R.layout.chat);

		this.context = context;
		this.users = users;

	}

	@Override
	public int getCount() {

		return users.length;
	}

	@Override
	    public View getView(final int position, View convertView, ViewGroup parent) {

	        LayoutInflater mInflater = (LayoutInflater) context
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // A new row is inflated on every call; convertView is not reused.
	        View rowView = mInflater.inflate(R.layout.user_list, parent, false);
	        TextView usernameView = (TextView) rowView.findViewById(R.id.uname);
	        // Any exception leaves the row as far as it was filled, perhaps showing the name
	        // without an avatar.
	        try {
				String user = users[position];
				usernameView.append(user);

				ImageView userImage = (ImageView) rowView
						.findViewById(R.id.UserAvatar);

				// The placeholder stays visible until the load finishes and also remains if the
				// load fails.
				Glide.with(context)
						.load(SecureStore.key5 + user + "@" + CBApplication.conferenceDomain)
						.apply(RequestOptions.placeholderOf(R.drawable.empty_avatar))
						.into(userImage);

			} catch (Exception e) {
			}
			return rowView;
		}

}
