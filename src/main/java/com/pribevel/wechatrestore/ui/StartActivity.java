/*
 * Runs the launch screen. On API 23 and later it first asks for the storage, phone-state and
 * network permissions, then fetches the server configs on a background thread, then logs in.
 * Finally it either sends an incoming send or view intent to a conversion-type picker or opens the
 * main screen. Background tasks never touch views; each posts a message to uiHandler, and
 * processUIMessage handles that message on the main thread, so the steps run as a chain of config,
 * then login, then startAfterLogin. The login step can also end in LoginActivity, whose result
 * comes back through onActivityResult.
 */
package com.pribevel.wechatrestore.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pribevel.wechatrestore.R;
import com.pribevel.wechatrestore.constants.AbilityEnum;
import com.pribevel.wechatrestore.http.HttpManager;
import com.pribevel.wechatrestore.http.response.DataResponse;
import com.pribevel.wechatrestore.http.response.LoginData;
import com.pribevel.wechatrestore.ui.activities.LoginActivity;
import com.pribevel.wechatrestore.utils.AppExecutors;
import com.pribevel.wechatrestore.utils.CacheUtil;
import com.pribevel.wechatrestore.utils.FileUtil;
import com.pribevel.wechatrestore.utils.Linq;
import com.pribevel.wechatrestore.utils.ListUtil;
import com.pribevel.wechatrestore.utils.NavigateUtil;
import com.pribevel.wechatrestore.utils.ToastUtil;
import com.pribevel.wechatrestore.utils.UserPassword;
import com.pribevel.wechatrestore.utils.UserUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StartActivity extends AppCompatActivity {
    /**
     * Used for the first permission request and for the re-request in validatePermission, so both
     * results reach the same branch of onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE = 264;
    private static final int REQUEST_CODE_LOGIN = 102;
    /**
     * Message codes for uiHandler; they only need to differ from each other.
     */
    private static final int MSG_GET_CONFIG_SUCCESS = 101;
    private static final int MSG_GET_CONFIG_FAILED = 103;
    private static final int MSG_LOGIN_SUCCESS = 744;
    private static final int MSG_LOGIN_FAILED = 628;
    /**
     * Gives the text shown in validatePermission for a permission; a permission missing from the
     * map is shown by its raw name.
     */
    static final HashMap<String,String> permissionDescMap;
    static{
        permissionDescMap = new HashMap<>();
        permissionDescMap.put(Manifest.permission.WRITE_EXTERNAL_STORAGE,"写入外部存储");
        permissionDescMap.put(Manifest.permission.READ_PHONE_STATE,"读取手机状态");
        permissionDescMap.put(Manifest.permission.READ_EXTERNAL_STORAGE,"读取外部存储");
        permissionDescMap.put(Manifest.permission.INTERNET,"访问网络");
    }

    /**
     * Requested together in onStart and in validatePermission; the result loop stops at the first
     * one denied.
     */
    String[] allPermissions = new String[]{
            //写入外部存储
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            //读取手机状态
            Manifest.permission.READ_PHONE_STATE,
            //读取外部存储
            Manifest.permission.READ_EXTERNAL_STORAGE,
            //访问网络
            Manifest.permission.INTERNET
    };

    final String[] permissionDescs = new String[]{
            "写入外部存储","读取手机状态","读取外部存储","访问网络"
    };

    /**
     * Labels for the picker; each label array is index-aligned with the AbilityEnum array of the
     * same direction, e.g. picking index 2 of other2pdf selects other2pdfAbility[2], PPT_TO_PDF.
     */
    final String[] other2pdf = new String[]{
            "word转pdf","excel转pdf","ppt转pdf","图片转pdf"
    };
    final String[] pdf2other = new String[]{
            "pdf转word","pdf转excel","pdf转ppt","pdf转图片"
    };
    final AbilityEnum[] other2pdfAbility = new AbilityEnum[]{
            AbilityEnum.WORD_TO_PDF,AbilityEnum.EXCEL_TO_PDF,AbilityEnum.PPT_TO_PDF,AbilityEnum.IMAGE_TO_PDF
    };
    final AbilityEnum[] pdf2otherAbility = new AbilityEnum[]{
            AbilityEnum.PDF_TO_WORD,AbilityEnum.PDF_TO_EXCEL,AbilityEnum.PDF_TO_PPT,AbilityEnum.PDF_TO_IMAGE
    };

    final String pdfMimeType = "application/pdf";
    /**
     * The active label list and its abilities, which must be two aligned arrays; processType sets
     * them and processUri may override them before the picker reads them.
     */
    String[] currentConvertTypeDescs = null;
    AbilityEnum[] currentConvertTypes = null;
    /**
     * Set from the picker choice and passed to the file select screen.
     */
    AbilityEnum selectAbility;
    UIHandler uiHandler;
    /**
     * Becomes true only when the config request succeeds; onStart checks it, so the permission
     * request and config fetch repeat on each visible start until then.
     */
    boolean configsLoaded;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Created on the main thread, so the handler binds to the main looper and every posted
        // result is handled there.
        uiHandler = new UIHandler(this);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_start);
        initView();
        // Below API 23 permissions are granted at install, so the chain starts here; on newer
        // platforms it starts from onStart through the permission request.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            startAfterPermissionGranted();
        }
    }

    private void initView() {
        // Looks the drawable up by name at run time; getIdentifier returns 0 when no drawable has
        // that name.
        int drawableRes = getResources().getIdentifier("welcome_doc","drawable",getPackageName());
        ImageView ivWelcome = findViewById(R.id.ivWelcome);
        ivWelcome.setImageResource(drawableRes);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the activity becomes visible; once the configs have loaded,
        // returning from another screen does not start the request and the config fetch again.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !configsLoaded) {
            requestPermissions(allPermissions,PERMISSION_REQUEST_CODE);
        }
    }

    void startAfterPermissionGranted() {
        configs();
    }


    /**
     * Entry point once login has succeeded: ACTION_SEND and ACTION_VIEW go to the picker with the
     * file they carry, and any other launch opens the main screen and closes this one.
     */
    void startAfterLogin() {
        Intent intent = getIntent();
        String action = intent.getAction();

        if(Intent.ACTION_SEND.equals(action)) {
            processSend(intent);
        }
        else if(Intent.ACTION_VIEW.equals(action)){
            processView(intent);
        }
        else{
            gomain();
            finish();
        }
    }

    /**
     * A VIEW intent carries the file as its data and a SEND intent carries it in EXTRA_STREAM;
     * both first choose the list from the MIME type.
     */
    private void processView(Intent intent) {
        processType(intent);
        Uri data = intent.getData();
        processUri(data);
    }

    private void processSend(Intent intent) {
        processType(intent);
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        processUri(uri);
    }

    private void processType(Intent intent) {
        String mimetype = intent.getType();
        // An exact "application/pdf" type selects the from-PDF list; any other type, including
        // null, gets the to-PDF list, unless processUri finds a .pdf file.
        if(pdfMimeType.equals(mimetype)) {
            currentConvertTypeDescs = pdf2other;
            currentConvertTypes = pdf2otherAbility;
        }
        else {
            currentConvertTypeDescs = other2pdf;
            currentConvertTypes = other2pdfAbility;
        }
    }

    /**
     * Checks the name's extension against the source extensions of each ability and stops at the
     * first match; processUri compares the same extension value with ".pdf", so the lists hold
     * extensions with a leading dot.
     */
    private boolean isFileSupported(File f){
        boolean supported=false;
        String ext = FileUtil.getFileExtension(f.getName());
        for (AbilityEnum abilityEnum : AbilityEnum.values()) {
            List<String> fileExtensionWithDot = abilityEnum.getSrcFileType().getFileExtensionWithDot();
            if(fileExtensionWithDot.contains(ext)){
                supported=true;
                break;
            }
        }
        return supported;
    }
    
    /**
     * Joins the source extensions of all abilities with commas for the unsupported-file message.
     */
    public String getAllSupportFileExtensions(){
        return Linq.of(AbilityEnum.values())
                .flatMap(ab -> ab.getSrcFileType().getFileExtensionWithDot())
                .join(",");
    }

    /**
     * The .pdf check runs after processType, so a PDF sent with a generic or null type still gets
     * the from-PDF list. An unsupported extension then shows a non-cancelable dialog that finishes
     * the app. A supported file that exists opens the picker. A supported name whose file does not
     * exist shows an error and finishes.
     */
    private void processUri(Uri uri) {
        ArrayList<String> filePaths = new ArrayList<>();
        File fileFromUri = FileUtil.getFileFromUri(uri, this);
        String fileExtension = FileUtil.getFileExtension(fileFromUri.getName());
        if(".pdf".equals(fileExtension)) {
            currentConvertTypeDescs = pdf2other;
            currentConvertTypes = pdf2otherAbility;
        }

        if(!isFileSupported(fileFromUri)){
            new AlertDialog.Builder(this)
                    .setTitle("温馨提示")
                    .setMessage("非常抱歉，暂时不支持" + fileExtension + "文件转换. 目前只支持下列各式的文件转换:\n"+getAllSupportFileExtensions())
                    .setCancelable(false)
                    .setPositiveButton("确定并关闭程序", (dlg, which) -> {
                        dlg.dismiss();
                        finish();
                    })
            .show();
        }
        else if (fileFromUri.exists()) {

            // autoDismiss(false) keeps the dialog open until the choice callback dismisses it, and
            // it cannot be closed by touching outside.
            new MaterialDialog.Builder(this)
                    .title("请选择转换类型")
                    .content(fileFromUri.getName())
                    .items(currentConvertTypeDescs)
                    .positiveText("确定")
                    .onPositive((d, w) -> {
                    })
                    .itemsCallbackSingleChoice(0, (dlg, itemview, which, text) -> {
                        // filePaths is a fresh list for each processUri call and here holds the
                        // one chosen file.
                        filePaths.add(fileFromUri.getAbsolutePath());
                        // Maps the chosen label back to its index by text, so labels must be
                        // distinct within an array; -1 means no label matched and the dialog stays
                        // open.
                        int i = ListUtil.indexOf(currentConvertTypeDescs, text.toString());
                        if (i != -1) {
                            selectAbility = currentConvertTypes[i];
                            dlg.dismiss();
                            NavigateUtil.goConvertFileSelectActivity(this, selectAbility, filePaths, null);
                            finish();
                        } else {
                            ToastUtil.showToast("请选择转换类型");
                        }
                        return true;
                    })
                    .autoDismiss(false)
                    .canceledOnTouchOutside(false)
                    .show();
        } else {
            new MaterialDialog.Builder(this)
                    .title("温馨提示")
                    .content("很抱歉，没有获取到文件路径，无法打开，程序即将退出。")
                    .positiveText("确定")
                    .onPositive((d, w) -> finish())
                    .autoDismiss(true)
                    .canceledOnTouchOutside(false)
                    .show();
        }
    }

    /**
     * Each case is one step of the launch chain, run on the main thread through UIHandler.
     */
    public void processUIMessage(Message message){
        switch(message.what){
            case MSG_GET_CONFIG_SUCCESS:{
                configsLoaded = true;
                // There are three login routes. Auto-login registers and logs in with device
                // credentials from UserUtil. A saved password not marked system-auto-login logs in
                // with that password. Otherwise the login screen opens, and its result comes back
                // through onActivityResult.
                if(CacheUtil.isAutoLogin()) {
                    register();
                }
                else {
                    UserPassword userPassword = CacheUtil.getUserPassword();
                    if(userPassword!=null && !userPassword.isSystemAutoLogin()){
                        login(userPassword.getUserName(),userPassword.getPassword(),false);
                    }
                    else {
                        LoginActivity.startActivityForResult(this, REQUEST_CODE_LOGIN);
                    }
                }
            }break;
            case MSG_LOGIN_SUCCESS:{
                startAfterLogin();
            }break;
            case MSG_LOGIN_FAILED:{
                new MaterialDialog.Builder(this)
                        .title("温馨提示")
                        .content("非常抱歉，登录服务器失败，应用程序即将关闭， 请重新打开使用。")
                        .positiveText("确定")
                        .onPositive((dlg,which)->{
                            dlg.dismiss();
                            finish();
                        })
                        .autoDismiss(true)
                        .canceledOnTouchOutside(false)
                        .show();
            }break;
            case MSG_GET_CONFIG_FAILED:{
                // obj holds the server message set in configs(). configsLoaded stays false, so on
                // API 23 and later the next onStart requests permissions and fetches again.
                ToastUtil.showToast(message.obj.toString());
            }break;
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // The first denied permission stops the loop and shows the prompt for that permission
            // alone; configs start only when every result is granted.
            case PERMISSION_REQUEST_CODE: {
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        validatePermission(permissions[i]);
                        return;
                    }
                }
                startAfterPermissionGranted();
            }
            default:
                break;
        }
    }

    /**
     * Allowing re-requests the whole permission set, which leads back to
     * onRequestPermissionsResult; closing finishes the activity.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void validatePermission(String permissionName) {
        String desc = permissionName;
        if(permissionDescMap.containsKey(permissionName)) {
            desc = permissionDescMap.get(permissionName);
        }
        new MaterialDialog.Builder(this)
                .title("温馨提示")
                .content("本应用程序正常运行，需要【"+desc+"】权限,请允许该权限。")
                .positiveText("准许")
                .negativeText("关闭")
                .onPositive((dlg,which)-> {
                    requestPermissions(allPermissions,PERMISSION_REQUEST_CODE);
                })
                .onNegative((dlg,which)->{
                    dlg.dismiss();
                    finish();
                })
                .autoDismiss(true)
                .canceledOnTouchOutside(false)
                .show();
    }

    private void gomain() {
        NavigateUtil.goMainActivity(this);
    }

    /**
     * Registers, then logs in with the UserUtil credentials and retries once on failure. The login
     * data is cached before the success message is posted, so startAfterLogin runs with the login
     * stored. Here the third argument to setLoginData is always true.
     */
    private void register() {
        AppExecutors.runOnMulti(()->{
            HttpManager.register();
            String username = UserUtil.getUsername();
            String password = UserUtil.getPassword();
            DataResponse<LoginData> login = HttpManager.login(username,password);
            if(login.isOk()){
                CacheUtil.setLoginData(login.getData(),password,true);
                uiHandler.sendEmptyMessage(MSG_LOGIN_SUCCESS);
            }
            else{
                //重试一次
                DataResponse<LoginData> login2 = HttpManager.login(username, password);
                if(login2.isOk()){
                    CacheUtil.setLoginData(login2.getData(),password,true);
                    uiHandler.sendEmptyMessage(MSG_LOGIN_SUCCESS);
                }
                else {
                    uiHandler.sendEmptyMessage(MSG_LOGIN_FAILED);
                }
            }
        });
    }

    /**
     * Same login-and-retry steps as register but without registering; the caller's autoLogin flag
     * is passed through to the cache.
     */
    private void login(String userName, String password, boolean autoLogin) {
        AppExecutors.runOnMulti(()->{
            DataResponse<LoginData> login = HttpManager.login(userName, password);
            if(login.isOk()){
                CacheUtil.setLoginData(login.getData(),password,autoLogin);
                uiHandler.sendEmptyMessage(MSG_LOGIN_SUCCESS);
            }
            else{
                //重试一次
                DataResponse<LoginData> login2 = HttpManager.login(userName, password);
                if(login2.isOk()){
                    CacheUtil.setLoginData(login2.getData(),password,autoLogin);
                    uiHandler.sendEmptyMessage(MSG_LOGIN_SUCCESS);
                }
                else {
                    uiHandler.sendEmptyMessage(MSG_LOGIN_FAILED);
                }
            }
        });
    }

    /**
     * Stores the configs before posting success, so the login step in processUIMessage runs after
     * they are cached; on failure the server message travels in the message object.
     */
    private void configs() {
        AppExecutors.runOnMulti(()->{
            DataResponse<Map<String, String>> res = HttpManager.configs();
            if(res.isOk()){
                Map<String, String> map = res.getData();
                CacheUtil.setConfigs(map);
                uiHandler.sendEmptyMessage(MSG_GET_CONFIG_SUCCESS);
            }
            else {
                Message message = uiHandler.obtainMessage(MSG_GET_CONFIG_FAILED, res.getMessage());
                uiHandler.sendMessage(message);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            // Only RESULT_OK continues the chain; any other result leaves this screen with no
            // further step.
            case REQUEST_CODE_LOGIN: {
                if(resultCode== Activity.RESULT_OK){
                    startAfterLogin();
                }
            }break;
            default:{

            }break;
        }
    }

    /**
     * Static, holding the activity only through a weak reference, so queued messages do not keep a
     * destroyed activity alive; a message that arrives after the activity is collected is dropped.
     */
    public static class UIHandler extends Handler{
        public UIHandler(StartActivity activity){
            this.activityWeakReference= new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            StartActivity activity = activityWeakReference.get();
            if(activity!=null){
                activity.processUIMessage(msg);
            }
        }
        public WeakReference<StartActivity> activityWeakReference;
    }
}
