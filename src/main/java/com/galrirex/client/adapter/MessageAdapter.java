/*
 * Shows a conversation in a ListView, one row per message, placing each message left or right
 * according to whether its sender is ljId. Each row renders a bold title and a small body as HTML,
 * plus a time taken from the message's timeSent.
 */
package com.galrirex.client.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galrirex.client.MessageActivity;
import com.galrirex.client.R;
import com.galrirex.client.utils.Utils;
import com.galrirex.client.xml2json.JSONObject;

import java.util.ArrayList;

public class MessageAdapter extends BaseAdapter {

    ArrayList<MessageActivity.Message> message;
    Context mContext;
    /**
     * Compared with each message's "senderId" to choose which side of the row shows it.
     */
    int ljId = 0;

    public MessageAdapter(ArrayList<MessageActivity.Message> message, int ljId, Context mContext) {
        this.message = message;
        this.mContext = mContext;
        this.ljId = ljId;
    }

    /**
     * Replaces the whole list and redraws at once.
     */
    public void setMessage(ArrayList<MessageActivity.Message> message) {
        this.message = message;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return message.size();
    }

    @Override
    public boolean isEnabled(int position) {
        // No row is ever enabled, so tapping a message does nothing.
        return false;
    }

    @Override
    public Object getItem(int position) {
        return message.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) mContext.getSystemService("layout_inflater");
            convertView = infalInflater.inflate(R.layout.view_row_message, null);
        }

        try {
            JSONObject object = message.get(position);
            // Messages whose senderId differs from ljId go in the right-hand view, all others in
            // the left; the unused side is hidden because rows are recycled.
            if (object.getInt("senderId") != ljId) {
                convertView.findViewById(R.id.tv_left).setVisibility(View.GONE);
                convertView.findViewById(R.id.tv_right).setVisibility(View.VISIBLE);
                TextView tv_chat = (TextView) convertView.findViewById(R.id.tv_right);
                TextView tv_date = (TextView) convertView.findViewById(R.id.tv_date);
                // Newlines in the body become <br> so they survive HTML rendering, which otherwise
                // collapses plain line breaks.
                tv_chat.setText(Html.fromHtml("<b>" + object.getString("title") + "</b><br /><small>" + object.getString("body").replace("\n", "<br>") + "</small>"));
                long time = object.getLong("timeSent");
                // timeSent is treated as seconds and scaled to milliseconds, for example 1500
                // becomes 1500000.
                tv_date.setText(Utils.getTimeOnNotification(time * 1000L));
            } else {
                convertView.findViewById(R.id.tv_left).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.tv_right).setVisibility(View.GONE);
                TextView tv_chat = (TextView) convertView.findViewById(R.id.tv_left);
                TextView tv_date = (TextView) convertView.findViewById(R.id.tv_date);
                tv_chat.setText(Html.fromHtml("<b>" + object.getString("title") + "</b><br /><small>" + object.getString("body").replace("\n", "<br>") + "</small>"));
                long time = object.getLong("timeSent");
                tv_date.setText(Utils.getTimeOnNotification(time * 1000L));
            }

        } catch (Exception e) {
            // On any failure the three texts are blanked so a recycled row does not keep another
            // message's content.
            e.printStackTrace();
            ((TextView) convertView.findViewById(R.id.tv_left)).setText("");
            ((TextView) convertView.findViewById(R.id.tv_right)).setText("");
            ((TextView) convertView.findViewById(R.id.tv_date)).setText("");
        }

        return convertView;
    }
}
