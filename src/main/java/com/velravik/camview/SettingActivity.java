/*
 * Shows one camera's settings hub. It reads the CameraRec passed under "camrec", shows the
 * camera's cached snapshot, name and serial, and sends a tap on each row either to another
 * settings activity or to a chooser dialog. Frequency, scene and orientation each use the same
 * two-step flow: a background task reads the current value from ConnectManager by serial, and a
 * single-choice dialog preselects that value and keeps the pick in a shared field. Pressing OK
 * then starts a second task that writes that field back and toasts the outcome. Leaving through
 * the back button or the back key first stores the name and password as the activity result.
 */
package com.velravik.camview;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velravik.camview.entity.CameraRec;
import com.velravik.camview.util.MediaFileUtil;
import com.velravik.camview.util.ToolUtil;
import com.velravik.camview.util.VideoQuality;
import com.lorrevio.IPCameraHA.R;

import spider.szc.ConnectManager;

/**
 * 设置主界面
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener{

	private final String TAG = SettingActivity.class.getSimpleName();

	private View accountManageLayout; //账号管理
	private View deviceInfoLayout; //设备信息
	private View videoParamLayout; //视频参数
	private View networkLayout; //网络设置
	private View alarmLayout;   //报警设置
	private View initLayout;    //出厂设置
	
	private ImageView iconImage;
	private Button backButton; //返回按钮
	private TextView deviceNameText; //设备名称文本
	private TextView deviceSnText;   //设备序列号文本
	/**
	 * Camera being configured. It is replaced when a child screen returns result code 1, and it
	 * (or only its serial) is handed to the child screens.
	 */
	private CameraRec camera;
	
	private Context context;
	private ConnectManager connectManager;
	
	/**
	 * Quality picked in the quality dialog, in VideoQuality's terms rather than as a list index;
	 * it is written to the camera only when OK is pressed.
	 */
	private int quality;
	/**
	 * Frequency, scene and orientation each hold a list index, first read from the camera and then
	 * overwritten by each tap. Each setting task sends the value held at the moment OK is pressed,
	 * so the index and the device value are the same number.
	 */
	private int frequency = 0;
	private int scene = 0;
	private int orientation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before findView looks up the rows, and camera must be read before
		// initView, which dereferences it.
		setContentView(R.layout.setting_layout);
		camera = (CameraRec)getIntent().getSerializableExtra("camrec");
		context = this;
		connectManager = ConnectManager.getInstance();
		findView();
		initView();
		super.onCreate(savedInstanceState);
	}

	private void findView(){
		accountManageLayout = findViewById(R.id.layout_setting_account_manage);
		deviceInfoLayout = findViewById(R.id.layout_setting_device_info);
		videoParamLayout = findViewById(R.id.layout_setting_parameters);
		networkLayout = findViewById(R.id.layout_setting_network);
		alarmLayout = findViewById(R.id.layout_setting_alarm);
		initLayout = findViewById(R.id.layout_setting_init);
		iconImage = (ImageView) findViewById(R.id.iv_setting_icon);
		backButton = (Button)findViewById(R.id.bt_setting_back);
		deviceNameText = (TextView) findViewById(R.id.text_setting_deviceName);
		deviceSnText = (TextView) findViewById(R.id.text_setting_sn);
	}

	private void initView() {
		accountManageLayout.setOnClickListener(this);
		deviceInfoLayout.setOnClickListener(this);
		videoParamLayout.setOnClickListener(this);
		networkLayout.setOnClickListener(this);
		alarmLayout.setOnClickListener(this);
		initLayout.setOnClickListener(this);		
		backButton.setOnClickListener(this);

		// Snapshot cached under the camera's serial; null means nothing is cached, so the default
		// picture is shown instead.
		Bitmap bm = MediaFileUtil.getImageCache(camera.getSn());
		if (bm == null) {
			iconImage.setImageResource(R.drawable.picture_default);
		}else{
			iconImage.setImageBitmap(bm);
		}
		
		// A null or empty name falls back to the noname string resource.
		if(!TextUtils.isEmpty(camera.name)){
			deviceNameText.setText(camera.getName());
		}else{
			deviceNameText.setText(R.string.noname);
		}
		deviceSnText.setText(camera.getSn());
	}

	@Override
	public void onClick(View v) {
		// Views are matched by identity against the fields set in findView; a tap on any other
		// view does nothing.
		if (v == accountManageLayout) {
			startAccountSettingActivity();
		}else if (v == deviceInfoLayout) {
			startDeviceInfoActivity();
		}else if (v == videoParamLayout) {
			startParamsActivity();
		}else if (v == networkLayout) {
			startNetworkSettingActivity();
		}else if (v == alarmLayout) {
			startAlarmSettingActivity();
		}else if (v == initLayout) {
			startInitSettingActivity();
		}else if (v == backButton) {
			// Same path as the back key: the result is set before finish so it reaches the caller.
			isSave();
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back sets the name and password result before finishing, so the caller can receive it.
		// Other keys take the default handling.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			isSave();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 is handled, whatever the request code. The CameraRec returned under
		// "camera" replaces the current one, and the header text is refreshed the same way
		// initView fills it.
		if(1 == resultCode){
    		camera = (CameraRec) data.getSerializableExtra("camera");
    		if(!TextUtils.isEmpty(camera.name)){
    			deviceNameText.setText(camera.getName());
    		}else{
    			deviceNameText.setText(R.string.noname);
    		}
    		deviceSnText.setText(camera.getSn());
    	}
	}
	
	private void startAccountSettingActivity() {
		Intent intent = new Intent(context, UsrPwdSettingActivity.class);
		// The account screen receives only the serial. It is started with request code 0, so its
		// result comes back through onActivityResult.
		intent.putExtra("sn", camera.sn);
		startActivityForResult(intent, 0);
	}

	private void startNetworkSettingActivity() {
		String items[] = {
				getString(R.string.setting_network_wifi),
				getString(R.string.setting_network_lan)
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.setting_network);
		// Index 0 opens the Wi-Fi screen and 1 opens the LAN screen. Both get the camera plus the
		// user id, server and type held in ToolUtil's static fields.
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.putExtra("camrec", camera);
				intent.putExtra("userId", ToolUtil.USERID);
				intent.putExtra("server", ToolUtil.SERVER);
				intent.putExtra("type", ToolUtil.TYPE);
				if(which == 0){
					intent.setClass(context, SettingWifiActivity.class);
				}else if(1 == which){
					intent.setClass(context, SettingLanActivity.class);
				}
				startActivity(intent);
			}
		});
		builder.show();
	}
	
	private void startParamsActivity(){
		String items[] = {
				getString(R.string.setting_video_quality),
				getString(R.string.setting_video_frequency),
				getString(R.string.setting_scene),
				getString(R.string.setting_orientation),
				getString(R.string.setting_chrominance),
				getString(R.string.setting_time),
				getString(R.string.setting_email)
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.setting_parameters);
		// Indexes 0 to 3 open dialogs in this screen. Indexes 4 to 6 start the chrominance, time
		// or email screen with the camera under "camrec".
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == 0){
					showVideoParamsDialog();
				}else if(1 == which){
					showVideoFrequencyDialog();
				}else if(2 == which){
					showSceneDialog();
				}else if(3 == which){
					showVideoOrientationDialog();
				}else{
					Intent intent = new Intent();
					intent.putExtra("camrec", camera);
					if(4 == which){
						intent.setClass(context, SettingChrominanceActivity.class);
					}else if(5 == which){
						intent.setClass(context, SettingTimeActivity.class);
					}else if(6 == which){
						intent.setClass(context, SettingEmailActivity.class);
					}
					startActivity(intent);
				}
			}
		});
		builder.show();
	}
	
	private void showVideoParamsDialog() {
		
		
		final String items[] = {
				getString(R.string.setting_video_quality_lowest),
				getString(R.string.setting_video_quality_low),
				getString(R.string.setting_video_quality_middle),
				getString(R.string.setting_video_quality_hight),
				getString(R.string.setting_video_quality_highest),
				getString(R.string.setting_video_quality_auto)
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.setting_video_quality);
		
		// Auto and manual quality both map to the last ("auto") entry
		int quality = VideoQuality.getVideoQuality(camera);
		// Example: a stored QUALITY_AUTO or QUALITY_MANUALLY checks index 5 (items.length-1), and
		// the field is left at QUALITY_AUTO; a stored 2 checks the middle entry, and the field
		// stays 2.
		if((quality == VideoQuality.QUALITY_AUTO) || (quality == VideoQuality.QUALITY_MANUALLY)){
			quality = items.length-1;
		}
		// Start from the preselected entry so OK without a new choice keeps it
		SettingActivity.this.quality = (quality == items.length-1) ? VideoQuality.QUALITY_AUTO : quality;
		// A tapped index from 0 to 4 is stored as the quality value unchanged; only the last index
		// is turned into QUALITY_AUTO.
		builder.setSingleChoiceItems(items, quality, 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int quality) {
						int qua = quality;
						if (quality == items.length-1) {
							qua = VideoQuality.QUALITY_AUTO;
						}
						SettingActivity.this.quality = qua;
					}
				})
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Written only on OK. Cancel leaves the camera's quality as it was, though
						// the field keeps the last pick until the dialog is opened again.
						VideoQuality.setVideoQuality(camera, SettingActivity.this.quality);
					}
				})
				.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	private void showVideoFrequencyDialog(){
		final String frequencyStrs[] = {
				getString(R.string.setting_video_frequency_50),
				getString(R.string.setting_video_frequency_60)
		};
		final AlertDialog.Builder builderFrequency = new AlertDialog.Builder(this);
		builderFrequency.setTitle(R.string.setting_video_frequency);
		// The current frequency is read off the UI thread behind a spinner, and the choice dialog
		// is built only after the value arrives so that it can be preselected.
		new AsyncTask<Void, Void, Integer>(){
			private ProgressDialog progressDlg;
			@Override
			protected void onPreExecute() {
				progressDlg = new ProgressDialog(context);
				progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDlg.setIndeterminate(true);
				progressDlg.setCanceledOnTouchOutside(false);
				progressDlg.setMessage(getString(R.string.setting_getting));
				progressDlg.show();
				super.onPreExecute();
			}

			@Override
			protected Integer doInBackground(Void... params) {		
				return connectManager.getFrequency(camera.sn);
			}

			@Override
			protected void onPostExecute(Integer result) {		
				// A negative result falls back to index 0; any other value is used directly as the
				// checked index.
				if(result < 0){
					frequency = 0;
				}else{
					frequency = result;
				}
				
				builderFrequency.setSingleChoiceItems(frequencyStrs, frequency, 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									frequency = which;
								}
							}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The write reads the frequency field when its task runs, so
									// it sends the last item tapped, or the value that was read if
									// nothing was tapped.
									settingFrequency();
									
								}
							}).setNegativeButton(R.string.cancel, null);
					builderFrequency.show();
				progressDlg.dismiss();
				super.onPostExecute(result);
			}

		}.execute();
	}
	
	private void settingFrequency(){
		new AsyncTask<Void, Void, Boolean>() {
			private ProgressDialog progressDlg;

			@Override
			protected void onPreExecute() {
				progressDlg = new ProgressDialog(context);
				progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDlg.setIndeterminate(false);
				progressDlg.setCanceledOnTouchOutside(false);
				progressDlg.setMessage(getString(R.string.setting_setting));
				progressDlg.show();
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				// Runs off the UI thread; the boolean from ConnectManager only decides which toast
				// is shown.
				return connectManager.setFrequency(camera.sn, frequency);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if(result){
					Toast.makeText(context, R.string.setting_setting_ok, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(context, R.string.setting_setting_fail, Toast.LENGTH_SHORT).show();
				}
				progressDlg.dismiss();
				super.onPostExecute(result);
			}
		}.execute();
	}
	
	private void showSceneDialog(){
		final String sceneStrs[] = {
				getString(R.string.setting_scene_auto),
				getString(R.string.setting_scene_indoor),
				getString(R.string.setting_scene_outdoor)
		};
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.setting_scene);
		// Same read, choose, then write flow as frequency, but for the scene field.
		new AsyncTask<Void, Void, Integer>() {
			private ProgressDialog progressDlg;
			@Override
			protected void onPreExecute() {
				progressDlg = new ProgressDialog(context);
				progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDlg.setIndeterminate(true);
				progressDlg.setCanceledOnTouchOutside(false);
				progressDlg.setMessage(getString(R.string.setting_getting));
				progressDlg.show();
				super.onPreExecute();
			}
			@Override
			protected Integer doInBackground(Void... params) {
				return connectManager.getScene(camera.sn);
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				// Only 0 to 2 fit the three entries; any other value preselects the first entry
				// (auto).
				if(result < 0 || result > 2){
					scene = 0;
				}else{
					scene = result;
				}
				builder.setSingleChoiceItems(sceneStrs, scene, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						scene = which;
					}
				}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						settingScene();
						
					}
				}).setNegativeButton(R.string.cancel, null);
				builder.show();
				progressDlg.dismiss();
				super.onPostExecute(result);
			}
			
		}.execute();
	}
	
	private void settingScene(){
		new AsyncTask<Void, Void, Boolean>() {
			private ProgressDialog progressDlg;

			@Override
			protected void onPreExecute() {
				progressDlg = new ProgressDialog(context);
				progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDlg.setIndeterminate(false);
				progressDlg.setCanceledOnTouchOutside(false);
				progressDlg.setMessage(getString(R.string.setting_setting));
				progressDlg.show();
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				// Sends the scene index held when OK was pressed.
				return connectManager.setScene(camera.sn, scene);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if(result){
					Toast.makeText(context, R.string.setting_setting_ok, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(context, R.string.setting_setting_fail, Toast.LENGTH_SHORT).show();
				}
				progressDlg.dismiss();
				super.onPostExecute(result);
			}
			
		}.execute();
	}
	
	private void showVideoOrientationDialog(){
		final String orientationStrs[] = {
				getString(R.string.setting_orientation_normal),
				getString(R.string.setting_orientation_horizontal),
				getString(R.string.setting_orientation_vertical),
				getString(R.string.setting_orientation_all)
		};
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.setting_orientation);
		// Same read, choose, then write flow, for the orientation field.
		new AsyncTask<Void, Void, Integer>() {
			private ProgressDialog progressDlg;
			@Override
			protected void onPreExecute() {
				progressDlg = new ProgressDialog(context);
				progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDlg.setIndeterminate(true);
				progressDlg.setCanceledOnTouchOutside(false);
				progressDlg.setMessage(getString(R.string.setting_getting));
				progressDlg.show();
				super.onPreExecute();
			}
			@Override
			protected Integer doInBackground(Void... params) {
				return connectManager.getOrientationInfo(camera.sn);
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				// Values outside 0 to 3 preselect the first entry, because the list has four.
				if(result < 0 || result > 3){
					orientation = 0;
				}else{
					orientation = result;
				}
				builder.setSingleChoiceItems(orientationStrs, orientation, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						orientation = which;
					}
				}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setOrientation();
						
					}
				}).setNegativeButton(R.string.cancel, null);
				builder.show();
				progressDlg.dismiss();
				super.onPostExecute(result);
			}
			
		}.execute();
	}
	
	private void setOrientation(){
		new AsyncTask<Void, Void, Boolean>() {
			private ProgressDialog progressDlg;

			@Override
			protected void onPreExecute() {
				progressDlg = new ProgressDialog(context);
				progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDlg.setIndeterminate(false);
				progressDlg.setCanceledOnTouchOutside(false);
				progressDlg.setMessage(getString(R.string.setting_setting));
				progressDlg.show();
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				// Sends the orientation index held when OK was pressed.
				return connectManager.setOrientationInfo(camera.sn, orientation);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if(result){
					Toast.makeText(context, R.string.setting_setting_ok, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(context, R.string.setting_setting_fail, Toast.LENGTH_SHORT).show();
				}
				progressDlg.dismiss();
				super.onPostExecute(result);
			}
		}.execute();
	}
	
	private void startDeviceInfoActivity() {
		// The device info and alarm screens get the whole camera under "camrec" and are started
		// without a result.
		Intent intent = new Intent();
		intent.putExtra("camrec", camera);
		intent.setClass(context, DeviceBaseInfoSettingActivity.class);
		startActivity(intent);
	}

	private void startAlarmSettingActivity() {
		Intent intent = new Intent();
		intent.putExtra("camrec", camera);
		intent.setClass(context, SettingAlarmActivity.class);
		startActivity(intent);
	}

	private void startInitSettingActivity() {
		String items[] = {
			getString(R.string.setting_init_reboot),
			getString(R.string.setting_init_default)
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.setting_init);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, final int which) {
				new AsyncTask<Void, Void, Boolean>() {
					private ProgressDialog progressDlg;

					@Override
					protected void onPreExecute() {
						progressDlg = new ProgressDialog(context);
						progressDlg
								.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDlg.setIndeterminate(false);
						progressDlg.setCanceledOnTouchOutside(false);
						progressDlg.setMessage(getString(R.string.setting_setting));
						progressDlg.show();
						super.onPreExecute();
					}

					@Override
					protected Boolean doInBackground(Void... params) {
						return connectManager.setInitInfo(camera.sn, which);
					}

					@Override
					protected void onPostExecute(Boolean result) {
						if(result){
							Toast.makeText(context, R.string.setting_setting_ok, Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(context, R.string.setting_setting_fail, Toast.LENGTH_SHORT).show();
						}
						progressDlg.dismiss();
						super.onPostExecute(result);
					}
				}.execute();
			}
		}).show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	// Hands the camera name and password back to the calling screen
	private void isSave(){
		// Result code 70 carries the name and password under "camname" and "campass"; both key and
		// code have to match what the caller reads.
		Intent intent = new Intent(context,RemoteListActivity.class);
		intent.putExtra("camname", camera.name);
        intent.putExtra("campass", camera.password);
        setResult(70, intent);
	}
}
