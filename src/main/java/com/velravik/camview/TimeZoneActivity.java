/*
 * Shows the time zones from TimeZone.getTimeZones and returns the one picked. The caller passes
 * its current index as timeArea, and onResume scrolls to it. A tap returns the tapped position
 * under the same extra with result code 1, then closes the screen.
 */
package com.velravik.camview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velravik.camview.util.TimeZone;
import com.lorrevio.IPCameraHA.R;

import java.util.List;

public class TimeZoneActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private Context context;

	private Button btBack;
	private ListView listView;

	private int timeArea;
	private List<TimeZone> data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_time_timezone_layout);

		context = this;
		// Defaults to 0, the first list entry, when the caller sends no index.
		timeArea = getIntent().getIntExtra("timeArea", 0);

		btBack = (Button) findViewById(R.id.bt_setting_time_timezone);
		listView = (ListView) findViewById(R.id.lv_setting_time_timezone);

		listView.setOnItemClickListener(this);
		btBack.setOnClickListener(this);

		data = TimeZone.getTimeZones(context);

		listView.setAdapter(new MyAdapter());
	}

	@Override
	protected void onResume() {
		// This runs on every resume, so returning to the screen scrolls back to the caller's index
		// rather than keeping the last scroll position.
		listView.smoothScrollToPosition(timeArea);
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		if (v == btBack)
			finish();
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		Intent intent = new Intent(context, SettingTimeActivity.class);
		// The returned index is a list position, so it only has meaning against the same
		// getTimeZones order.
		intent.putExtra("timeArea", position);
		setResult(1, intent);
		finish();
	}

	private class MyAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public MyAdapter() {
			inflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
			ViewHolder holder;

			if (view == null) {
				holder = new ViewHolder();

				view = inflater.inflate(R.layout.setting_time_timezone_items,
						null);

				holder.timeZone = (TextView) view
						.findViewById(R.id.tv_setting_time_timezone_code);
				holder.area = (TextView) view
						.findViewById(R.id.tv_setting_time_timezone_zone);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			TimeZone timeZone = data.get(position);
			holder.area.setText(timeZone.getArea());
			// The first entry shows its area with an empty code field. Every later row shows both
			// the area and the code.
			if(position == 0)
				holder.timeZone.setText("");
			else
				holder.timeZone.setText(timeZone.getTimeZone());

			return view;
		}

	}

	private class ViewHolder {
		public TextView timeZone;
		public TextView area;
	}

}
