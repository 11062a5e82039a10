package com.velravik.camview;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velravik.camview.util.XmlRequstTool;
import com.lorrevio.IPCameraHA.R;

/**
 * 注册界面: registers an account on the platform and says what came back.
 */
public class RegistActivity extends BaseActivity implements OnClickListener {
	private EditText edtUser, edtPswd, edtRePswd;//用户名、密码、确认密码
	private Button btRegist, btExit;//注册、退出
	private ProgressDialog mProgressDlg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist);
		edtUser = (EditText) findViewById(R.id.resus);
		edtPswd = (EditText) findViewById(R.id.respass);
		edtRePswd = (EditText) findViewById(R.id.resrepass);
		btRegist = (Button) findViewById(R.id.regist);
		btExit = (Button) findViewById(R.id.registexit);
		btRegist.setOnClickListener(this);
		btExit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == btExit) {
			finish();
		} else if (v == btRegist) {
			final String username = edtUser.getText().toString().trim();
			final String password = edtPswd.getText().toString().trim();
			String repassword = edtRePswd.getText().toString().trim();
			if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
				Toast.makeText(this, R.string.nameorpassempty, Toast.LENGTH_SHORT).show();
			} else if (!password.equals(repassword)) {
				Toast.makeText(this, R.string.registpasserror, Toast.LENGTH_SHORT).show();
			} else {
				new AsyncTask<Void, Void, Integer>() {
					@Override
					protected void onPreExecute() {
						mProgressDlg = new ProgressDialog(RegistActivity.this);
						mProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						mProgressDlg.setCanceledOnTouchOutside(false);
						mProgressDlg.setMessage(getString(R.string.plswait));
						mProgressDlg.show();
						super.onPreExecute();
					}

					@Override
					protected Integer doInBackground(Void... params) {
						return XmlRequstTool.regist(username, password);
					}

					@Override
					protected void onPostExecute(Integer result) {
						mProgressDlg.dismiss();
						switch (result) {
						case 0:// 注册成功
							Toast.makeText(RegistActivity.this, R.string.registok, Toast.LENGTH_SHORT).show();
							finish();
							break;
						case 1:// 帐号已存在
							Toast.makeText(RegistActivity.this, R.string.nameexist, Toast.LENGTH_SHORT).show();
							break;
						case -1:// 没有应答
							Toast.makeText(RegistActivity.this, R.string.network, Toast.LENGTH_SHORT).show();
							break;
						default:
							Toast.makeText(RegistActivity.this, R.string.registnameerror, Toast.LENGTH_SHORT).show();
							break;
						}
						super.onPostExecute(result);
					}
				}.execute();
			}
		}
	}
}
