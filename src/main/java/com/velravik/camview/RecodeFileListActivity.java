package com.velravik.camview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velravik.camview.adapter.NewFileListAdapter;
import com.velravik.camview.util.GetDocuments;
import com.velravik.camview.util.ToolUtil;
import com.lorrevio.IPCameraHA.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import spider.szc.JNI;

/**
 * Recordings tab: one row a camera folder under ToolUtil.FILE_PATH with its count; a row lists that
 * folder's recordings with their length, back returns to the folders; a recording opens
 * PlaybackVideoActivity. Both lists are read again each time the tab is shown.
 */
public class RecodeFileListActivity extends BaseActivity {
	private ListView lvFolder;
	private ListView lvFile;
	private ArrayList<String> snList = new ArrayList<String>();
	private ArrayList<String> fileList = new ArrayList<String>();
	// length of each recording in seconds, -1 when it cannot be read
	private ArrayList<Integer> lenList = new ArrayList<Integer>();
	private NewFileListAdapter folderAdapter;
	private FileAdapter fileAdapter;
	// serial of the folder shown, null while the folders are shown
	private String openSn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filelist);
		lvFolder = (ListView) findViewById(R.id.filelist);
		lvFile = (ListView) findViewById(R.id.filelv);
		folderAdapter = new NewFileListAdapter(this, snList, lvFolder);
		lvFolder.setAdapter(folderAdapter);
		fileAdapter = new FileAdapter(this);
		lvFile.setAdapter(fileAdapter);
		lvFolder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openSn = snList.get(position);
				loadFiles();
				lvFolder.setVisibility(View.GONE);
				lvFile.setVisibility(View.VISIBLE);
			}
		});
		lvFile.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int tlen = lenList.get(position);
				if (tlen < 0) { // not a recording
					Toast.makeText(RecodeFileListActivity.this, R.string.filelisterror, Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(RecodeFileListActivity.this, PlaybackVideoActivity.class);
				intent.putExtra("sn", openSn);
				intent.putExtra("filename", fileList.get(position));
				intent.putExtra("tlen", tlen);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadFolders();
		if (openSn != null) {
			loadFiles();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && openSn != null) {
			openSn = null;
			lvFile.setVisibility(View.GONE);
			lvFolder.setVisibility(View.VISIBLE);
			loadFolders();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void loadFolders() {
		GetDocuments.listFolders(ToolUtil.FILE_PATH, snList);
		folderAdapter.notifyDataSetChanged();
	}

	private void loadFiles() {
		fileList.clear();
		lenList.clear();
		File[] files = new File(ToolUtil.FILE_PATH, openSn).listFiles();
		if (files != null) {
			// Names are the start time, so the name order is the order they were recorded.
			Arrays.sort(files);
			for (File file : files) {
				if (file.isFile()) {
					int msec = JNI.getPlayFileTime(file.getAbsolutePath());
					fileList.add(file.getName());
					lenList.add(msec < 0 ? -1 : msec / 1000);
				}
			}
		}
		fileAdapter.notifyDataSetChanged();
	}

	private class FileAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public FileAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return fileList.size();
		}

		@Override
		public Object getItem(int position) {
			return fileList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.filelist_item, null);
			}
			int sec = lenList.get(position);
			((TextView) convertView.findViewById(R.id.filename)).setText(fileList.get(position));
			TextView tvLen = (TextView) convertView.findViewById(R.id.tlen);
			if (sec < 0) {
				tvLen.setText(R.string.filelisterror);
			} else {
				tvLen.setText(String.format("%02d:%02d", sec / 60, sec % 60));
			}
			return convertView;
		}
	}
}
