/*
 * Backs a list view of strings by inflating one row per entry and reporting taps to the owner
 * through a Handler instead of a listener. Tapping a row's text posts a message with what=1, and
 * tapping its delete image posts what=2. Both messages carry the string under "userName" and its
 * position under "index" in the Bundle, so the owning handler decides what each action does.
 */
package com.dortatia.rrt.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatia.rrt.R;

import java.util.ArrayList;
import java.util.List;

public class OptionsAdapter extends BaseAdapter{
	List<String> datas = new ArrayList<String>();
	private Context context;
	private Handler handler;
	/**
	 * The caller's list is kept by reference, so later changes to it show up on the next getCount
	 * or getView. The handler must be non-null, or the click listeners throw.
	 */
	public OptionsAdapter(List<String> datas,Handler handler,Context context) {
		this.datas = datas;
		this.context = context;
		this.handler=handler;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so callers must identify rows by position, not by id.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.popup_loging, null);
		TextView textView = (TextView) view.findViewById(R.id.item_text);
		textView.setText(datas.get(position));
		ImageView delImageView = (ImageView) view.findViewById(R.id.delImage);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// position is captured when the row is built, so the index sent is the one the row
				// had at that moment.
				Message msg=new Message();
				Bundle bundle=new Bundle();
				bundle.putString("userName",datas.get(position));
				bundle.putInt("index",position);
				msg.setData(bundle);
				msg.what=1;
				handler.sendMessage(msg);
			}
		});
		delImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg=new Message();
				Bundle bundle=new Bundle();
				bundle.putString("userName",datas.get(position));
				bundle.putInt("index",position);
				msg.setData(bundle);
				msg.what=2;
				handler.sendMessage(msg);
			}
		});
		return view;
	}

	class ViewHolder {
		TextView textView;
		ImageView imageView;
	}
}
