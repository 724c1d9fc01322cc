/*
 * Renders contact rows from a list of Contact, each with a circle-cropped avatar, the bare user
 * name, a presence icon and the status text. The constructor keeps a reference to the caller's
 * list and getCount reads its size. A new row is inflated for every position.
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

import java.util.ArrayList;
import java.util.List;

public class ContactListAdapter extends ArrayAdapter<String> {
	Context context;
	private LayoutInflater inflater;
	private List<Contact> contacts = new ArrayList<Contact>();

	public ContactListAdapter(Context context, ArrayList<Contact> values) {
		super(context, R.layout.contactlistcontact);
		contacts = values;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;

	}

    public int getCount(){
        return contacts.size();
    }
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = inflater.inflate(R.layout.contactlistcontact, parent,
				false);
		ImageView avatar = (ImageView) rowView.findViewById(R.id.avatar);
		TextView contName = (TextView) rowView.findViewById(R.id.tvContName);
		ImageView presence = (ImageView) rowView.findViewById(R.id.ivStatus);
		try {
			String userName = contacts.get(position).getUser();

			// The domain is stripped, so alice@host shows as alice, while a name with no @ or one
			// starting with @ is kept whole.
			if (userName.indexOf('@') > 0)
				userName = userName.substring(0, userName.indexOf('@'));

			// The avatar address follows the same key5 plus name@conferenceDomain pattern as the
			// chat list rows.
			Glide.with(context)
					.load(SecureStore.key5 + userName + "@"
							+ CBApplication.conferenceDomain)
					.apply(RequestOptions.placeholderOf(R.drawable.empty_avatar_circle)).apply(RequestOptions.circleCropTransform())
					.into(avatar);

			contName.setText(userName);
			presence.setImageResource(contacts.get(position).getPresenceIcon());
            TextView status = (TextView) rowView.findViewById(R.id.tvStatus);
            status.setText((contacts.get(position).getStatusText()));

		} catch (Exception e) {
			// Any failure, such as a null user name, labels the row Unknown User and leaves the
			// avatar, presence and status unset, but the row is still returned.
			contName.setText("Unknown User");
		}



		return rowView;
	}
}
