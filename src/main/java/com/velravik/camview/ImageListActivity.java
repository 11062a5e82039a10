package com.velravik.camview;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velravik.camview.adapter.ImageListAdapter;
import com.velravik.camview.util.GetDocuments;
import com.velravik.camview.util.ToolUtil;
import com.lorrevio.IPCameraHA.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Pictures tab: one row a camera folder under ToolUtil.IMAGE_PATH with its count; a row shows that
 * folder's pictures, back returns to the folders. Both are read again each time the tab is shown.
 */
public class ImageListActivity extends BaseActivity {
	private ListView lvFolder;
	private GridView gvPicture;
	private ArrayList<String> snList = new ArrayList<String>();
	private ArrayList<File> pictureList = new ArrayList<File>();
	private ImageListAdapter folderAdapter;
	private PictureAdapter pictureAdapter;
	// serial of the folder shown, null while the folders are shown
	private String openSn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imagelist);
		lvFolder = (ListView) findViewById(R.id.imagelist);
		gvPicture = (GridView) findViewById(R.id.gallery);
		folderAdapter = new ImageListAdapter(this, snList, lvFolder);
		lvFolder.setAdapter(folderAdapter);
		pictureAdapter = new PictureAdapter(this);
		gvPicture.setAdapter(pictureAdapter);
		lvFolder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openSn = snList.get(position);
				loadPictures();
				lvFolder.setVisibility(View.GONE);
				gvPicture.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadFolders();
		if (openSn != null) {
			loadPictures();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && openSn != null) {
			openSn = null;
			gvPicture.setVisibility(View.GONE);
			lvFolder.setVisibility(View.VISIBLE);
			loadFolders();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void loadFolders() {
		GetDocuments.listFolders(ToolUtil.IMAGE_PATH, snList);
		folderAdapter.notifyDataSetChanged();
	}

	private void loadPictures() {
		pictureList.clear();
		File[] files = new File(ToolUtil.IMAGE_PATH, openSn).listFiles();
		if (files != null) {
			// Names end in the time taken, so the name order is the order they were taken.
			Arrays.sort(files);
			for (File file : files) {
				if (file.isFile()) {
					pictureList.add(file);
				}
			}
		}
		pictureAdapter.notifyDataSetChanged();
	}

	private class PictureAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public PictureAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return pictureList.size();
		}

		@Override
		public Object getItem(int position) {
			return pictureList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.imag_item, null);
			}
			File file = pictureList.get(position);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Half size is enough for a grid of two columns.
			opts.inSampleSize = 2;
			((ImageView) convertView.findViewById(R.id.imageicon)).setImageBitmap(BitmapFactory
					.decodeFile(file.getAbsolutePath(), opts));
			((TextView) convertView.findViewById(R.id.tvName)).setText(file.getName());
			return convertView;
		}
	}
}
