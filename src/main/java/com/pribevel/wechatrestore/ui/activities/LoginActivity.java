/*
 * Collects a username and password and sends the login request on a background thread. On success
 * it hands the reply data to CacheUtil and finishes with RESULT_OK, so the caller's
 * onActivityResult can react. On failure the screen stays open and shows a toast.
 */
package com.pribevel.wechatrestore.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.EditText;

import com.pribevel.wechatrestore.R;
import com.pribevel.wechatrestore.http.HttpManager;
import com.pribevel.wechatrestore.http.response.DataResponse;
import com.pribevel.wechatrestore.http.response.LoginData;
import com.pribevel.wechatrestore.utils.AppExecutors;
import com.pribevel.wechatrestore.utils.CacheUtil;
import com.pribevel.wechatrestore.utils.DialogUtils;
import com.pribevel.wechatrestore.utils.ToastUtil;

public class LoginActivity extends AppCompatActivity {

    /**
     * Launchers for activities and support fragments; the fragment version sends the result to the
     * fragment's own onActivityResult.
     */
    public static void startActivityForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, LoginActivity.class), requestCode);
    }

    public static void startActivityForResult(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(fragment.getContext(), LoginActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle("登录");
        findViewById(R.id.btnLogin).setOnClickListener(v -> login());
    }

    private void login() {
        String userName = ((EditText) findViewById(R.id.etUserName)).getText().toString().trim();
        // The username is trimmed but the password is not, so spaces in a password are kept and
        // sent as typed.
        String password = ((EditText) findViewById(R.id.etPassword)).getText().toString();
        // Empty fields are rejected before any request is made; a username of only spaces counts
        // as empty after trimming.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
            ToastUtil.showToast("用户名和密码不能为空");
            return;
        }
        DialogUtils.showLoading(this, false);
        AppExecutors.runOnMulti(() -> {
            DataResponse<LoginData> res = HttpManager.login(userName, password);
            runOnUiThread(() -> {
                DialogUtils.hideLoading();
                if (res.isOk()) {
                    // The reply carries no password, so the one typed here is passed to CacheUtil
                    // along with the login data.
                    CacheUtil.setLoginData(res.getData(), password, false);
                    // setResult must come before finish, or the caller does not receive RESULT_OK.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    ToastUtil.showToast(res.getMessage());
                }
            });
        });
    }
}
