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
 * 密码找回界面: asks the platform to send an account's password to its e-mail.
 */
public class FindPasswordActivity extends BaseActivity implements OnClickListener {
	private EditText edtUser;//用户名
	private Button btFind, btCancel;//找回、取消
	private ProgressDialog mProgressDlg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_password);
		edtUser = (EditText) findViewById(R.id.findus);
		btFind = (Button) findViewById(R.id.find);
		btCancel = (Button) findViewById(R.id.findcancel);
		btFind.setOnClickListener(this);
		btCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == btCancel) {
			finish();
		} else if (v == btFind) {
			final String username = edtUser.getText().toString().trim();
			if (TextUtils.isEmpty(username)) {
				Toast.makeText(this, R.string.findempty, Toast.LENGTH_SHORT).show();
				return;
			}
			new AsyncTask<Void, Void, Integer>() {
				@Override
				protected void onPreExecute() {
					mProgressDlg = new ProgressDialog(FindPasswordActivity.this);
					mProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mProgressDlg.setCanceledOnTouchOutside(false);
					mProgressDlg.setMessage(getString(R.string.plswait));
					mProgressDlg.show();
					super.onPreExecute();
				}

				@Override
				protected Integer doInBackground(Void... params) {
					return XmlRequstTool.findPassword(username);
				}

				@Override
				protected void onPostExecute(Integer result) {
					mProgressDlg.dismiss();
					if (result == 0) {// 密码已发到邮箱
						Toast.makeText(FindPasswordActivity.this, R.string.findok, Toast.LENGTH_SHORT).show();
						finish();
					} else if (result == -1) {// 没有应答
						Toast.makeText(FindPasswordActivity.this, R.string.network, Toast.LENGTH_SHORT).show();
					} else {// 帐号不存在
						Toast.makeText(FindPasswordActivity.this, R.string.findfail, Toast.LENGTH_SHORT).show();
					}
					super.onPostExecute(result);
				}
			}.execute();
		}
	}
}
