/*
 * Backs a ListView with a list of name strings. Each name becomes a row that also shows the count
 * getDocumentsLength returns for the folder of that name under ToolUtil.FILE_PATH. Rows are
 * recycled through a ViewHolder stored as the view's tag, so each getView call only recomputes the
 * count and rebinds the text and icons.
 */
package com.velravik.camview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velravik.camview.util.GetDocuments;
import com.velravik.camview.util.ToolUtil;
import com.lorrevio.IPCameraHA.R;

import java.util.ArrayList;

public class NewFileListAdapter extends BaseAdapter {
	private ArrayList<String> snlist;
	private LayoutInflater inflater;
	private GetDocuments documents;
	private int count = 0;

	public NewFileListAdapter(Context context, ArrayList<String> snList, ListView lv) {
		// A null list becomes an empty one, so getCount returns 0. A non-null list is kept by
		// reference, so changes made to it elsewhere show up here.
		if (snList != null) {
			snlist = snList;
		} else {
			snlist = new ArrayList<String>();
		}
		inflater = LayoutInflater.from(context);
		documents = new GetDocuments();

	}

	/**
	 * Only removes the entry from the backing list; notifyDataSetChanged is not called here.
	 */
	public void remove(int position) {
		snlist.remove(position);
	}

	@Override
	public int getCount() {
		return snlist.size();
	}

	@Override
	public Object getItem(int position) {
		return snlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.imag_item1, null);
			holder = new ViewHolder();
			holder.tvSn = (TextView) convertView.findViewById(R.id.tvSn);
			holder.iv = (ImageView) convertView.findViewById(R.id.imageicon);
			holder.iv1 = (ImageView) convertView.findViewById(R.id.imagkip);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String sn = snlist.get(position);
		if (sn != null) {
			// For the name "B2" the folder path is FILE_PATH + "/B2", and the row reads "B2(0)"
			// when the count comes back as 0.
			String path = ToolUtil.FILE_PATH + "/" + sn;
			count = documents.getDocumentsLength(path);
			holder.tvSn.setText(sn + "(" + count + ")");
			holder.iv.setBackgroundResource(R.drawable.jia01);
			holder.iv1.setBackgroundResource(R.drawable.set00);
		}
		return convertView;
	}

	class ViewHolder {
		private TextView tvSn;
		private ImageView iv;
		private ImageView iv1;

	}
}
