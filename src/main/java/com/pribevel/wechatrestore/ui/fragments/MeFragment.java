/*
 * Shows the user center: app name and icon, the account id, a membership summary for each product,
 * links to the agreement and about pages, and buttons to log out or delete the account.
 * initUserInfo reads login state and products from CacheUtil. It reruns after the views are bound,
 * when the fragment is unhidden, after logout or deletion, and after a successful login result.
 * Logout and deletion both clear the session and open LoginActivity for result under
 * REQUEST_CODE_LOGIN. Deletion asks for confirmation and a password, sends the request on a
 * background executor, and hands the response back through uiHandler to processUIMessage.
 */
package com.pribevel.wechatrestore.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribevel.wechatrestore.constants.ProductTypeEnum;
import com.pribevel.wechatrestore.http.HttpManager;
import com.pribevel.wechatrestore.http.response.BaseResponse;
import com.pribevel.wechatrestore.http.response.LoginData;
import com.pribevel.wechatrestore.http.response.UserProduct;
import com.pribevel.wechatrestore.R;
import com.pribevel.wechatrestore.ui.activities.AboutMeActivity;
import com.pribevel.wechatrestore.ui.activities.LoginActivity;
import com.pribevel.wechatrestore.utils.AppExecutors;
import com.pribevel.wechatrestore.utils.CacheUtil;
import com.pribevel.wechatrestore.utils.DialogUtils;
import com.pribevel.wechatrestore.utils.NavigateUtil;
import com.pribevel.wechatrestore.utils.PublicUtil;
import com.pribevel.wechatrestore.utils.TimeUtils;
import com.pribevel.wechatrestore.utils.UserPassword;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MeFragment extends BaseFragment {
    private View rootView;

    /**
     * Request code matched in onActivityResult to refresh the view after login.
     */
    private static final int REQUEST_CODE_LOGIN = 100;
    /**
     * Message id whose obj carries the BaseResponse from the delete request.
     */
    private static final int MSG_DELETE_USER_SELF = 101;

    private TextView tvAppName;
    private TextView tvUserId;
    private TextView tvVipInfo;
    private ImageView ivAppIcon;

    private Button btnExitLogin;
    private Button btnDeleteUserBySelf;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title set here and on unhide is "我的", while setUserVisibleHint sets "我的信息" when the
        // fragment becomes visible.
        setToolbarTitle("我的");
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_me,null,false);
        initView(rootView);
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            setToolbarTitle("我的");
            // Refreshes account info each time the fragment is shown again, reading the current
            // cached state.
            initUserInfo();
        }
    }

    private void initView(View rootView) {
        tvAppName = rootView.findViewById(R.id.tv_app_name);
        tvUserId = rootView.findViewById(R.id.tv_user_id);
        tvVipInfo = rootView.findViewById(R.id.tv_vip_info);
        ivAppIcon = rootView.findViewById(R.id.iv_app_icon);
        btnExitLogin = rootView.findViewById(R.id.btnExitLogin);
        btnDeleteUserBySelf = rootView.findViewById(R.id.btnDeleteUserBySelf);

        tvAppName.setText(PublicUtil.getAppName() + "-用户中心");
        // Uses the application icon from the package info as the header image.
        ivAppIcon.setImageResource(PublicUtil.getAppInfo().applicationInfo.icon);

        rootView.findViewById(R.id.ll_user_agreenment).setOnClickListener(v -> {
            NavigateUtil.goWebViewActivity(getContext(), "用户协议", "file:///android_asset/user_agreement.html");
        });

        rootView.findViewById(R.id.ll_privacy_policy).setOnClickListener(v -> {
            NavigateUtil.goWebViewActivity(getContext(), "隐私协议", "file:///android_asset/privacy_policy.html");
        });

        rootView.findViewById(R.id.ll_about_us).setOnClickListener(v -> {
            Intent aboutApp = new Intent(getContext(), AboutMeActivity.class);
            aboutApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(aboutApp);
        });

        btnExitLogin.setOnClickListener(v -> {
            exitLogin();
        });

        btnDeleteUserBySelf.setOnClickListener(v -> {
            deleteUserBySelf();
        });

        // Fills account info once the views are bound; initUserInfo writes to these view fields,
        // so it must not run before initView.
        initUserInfo();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            setToolbarTitle("我的信息");
        }
    }

    public void postEvent(Object event) {
        // Posts to the default EventBus, where any subscriber registered for the event type
        // receives it.
        EventBus.getDefault().post(event);
    }

    /// 初始化用户信息
    public void initUserInfo() {
        // user
        if (CacheUtil.isLogin()) {
            // In the logged-in branch, the id line shows the cached user name, and the VIP line
            // lists each product from the cached login data on its own line.
            UserPassword userPassword = CacheUtil.getUserPassword();
            String username = userPassword.getUserName();

            tvUserId.setText("ID: " + username);

            LoginData loginData = CacheUtil.getLoginData();
            List<UserProduct> userProducts = loginData.getUserProducts();
            String desc = "";
            // A null or empty product list shows "普通用户" (ordinary user).
            if (userProducts == null || userProducts.size() == 0) {
                desc = "普通用户";
            } else {
                for (UserProduct userProduct : userProducts) {
                    // A newline is added only before the second and later entries, so the text has
                    // no leading blank line.
                    if (!TextUtils.isEmpty(desc)) {
                        desc += "\n";
                    }

                    // Each entry starts with its bracketed type description, then a validity text.
                    // For a permanent product A and an expired product B this yields "[A] 永久有效"
                    // and "[B]  已过期" on two lines. The second line has two spaces because both the
                    // bracket suffix and the expired text carry one.
                    desc += "["+ ProductTypeEnum.valueOfNo(userProduct.getProductTypeNo()).getTypeDesc() +"] ";

                    // 判断是否在有效期内
                    if (userProduct.isValid()) {
                        // 显示有效期
                        if (userProduct.isLimitTime() && userProduct.getExpireTime() != null) {
                            // An expiry is shown only when the product is time-limited and has an
                            // expire time; otherwise a valid product reads as permanent.
                            desc += "有效期:" + TimeUtils.formatYYYYMMDDHHMMSS().format(userProduct.getExpireTime());
                        } else {
                            desc += "永久有效";
                        }
                    } else {
                        desc += " 已过期";
                    }
                }
            }

            tvVipInfo.setText(desc);
        } else {
            tvUserId.setText("未登录");
            tvVipInfo.setText("");
        }

        // With auto-login both account buttons are hidden whatever the login state; otherwise they
        // appear only while logged in.
        if (CacheUtil.isAutoLogin()) {
            btnExitLogin.setVisibility(View.GONE);
            btnDeleteUserBySelf.setVisibility(View.GONE);
        } else {
            if (CacheUtil.isLogin()) {
                btnExitLogin.setVisibility(View.VISIBLE);
                btnDeleteUserBySelf.setVisibility(View.VISIBLE);
            } else {
                btnExitLogin.setVisibility(View.GONE);
                btnDeleteUserBySelf.setVisibility(View.GONE);
            }
        }
    }

    /// 退出登录
    private void exitLogin() {
        // The cached session is cleared and the view refreshed to the logged-out state before the
        // login screen opens, so the view is already correct if login is cancelled.
        CacheUtil.logout();
        initUserInfo();
        // 跳转到登录界面
        LoginActivity.startActivityForResult(this, REQUEST_CODE_LOGIN);
    }

    /// 删除自己的账号
    private void deleteUserBySelf() {
        // Deletion takes two steps: a confirmation dialog, then a password prompt. An empty
        // password only shows a toast and sends nothing.
        DialogUtils.showConfirm(getContext(), "真的要注销账号吗？账号注销后将不再可用。请谨慎操作", (dialog, which) -> {
            dialog.dismiss();
            DialogUtils.showEditTextDialog(getContext(), "请输入您的密码", "", "确认删除", (dlg, content) -> {
                if (TextUtils.isEmpty(content)) {
                    showToast("密码不能为空");
                } else {
                    deleteUserBySelf(content);
                }
            });
        });
    }

    /**
     * The network call runs off the UI thread. The response, success or not, is wrapped in a
     * MSG_DELETE_USER_SELF message so processUIMessage can update the views on the handler's
     * thread.
     */
    public void deleteUserBySelf(String password) {
        AppExecutors.runOnMulti(()->{
            BaseResponse r = HttpManager.deleteUserSelf(password);
            Message msg = uiHandler.obtainMessage(MSG_DELETE_USER_SELF, r);
            uiHandler.sendMessage(msg);
        });
    }

    @Override
    public void processUIMessage(Message msg) {
        super.processUIMessage(msg);
        switch (msg.what) {
            case MSG_DELETE_USER_SELF:
                // The instanceof check guards the cast, so a message without a BaseResponse is
                // ignored.
                if (msg.obj != null && msg.obj instanceof BaseResponse) {
                    BaseResponse res = (BaseResponse) msg.obj;
                    if (res.isOk()) {
                        showToast("注销成功");
                        // After a successful deletion the local session is cleared and the user
                        // is sent straight to the login screen.
                        CacheUtil.logout();
                        initUserInfo();
                        LoginActivity.startActivityForResult(this, REQUEST_CODE_LOGIN);
                    } else {
                        // On failure the server message is appended to the toast and the session
                        // stays intact.
                        showToast("注销失败，" + res.getMessage());
                    }
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_LOGIN:
                // Only a successful login refreshes; a cancelled login leaves the logged-out view
                // already set by exitLogin or the deletion handler.
                if (resultCode == Activity.RESULT_OK) {
                    // 登录成功
                    initUserInfo();
                }
                break;
        }
    }
}
