/*
 * Runs the general text-recognition home screen. It rotates a notice built from recent recovery
 * history, and it lets the user pick images, compresses them and passes them to an OCR
 * file-selection screen. onResume fetches the history on a worker thread and stores it in
 * historyData. It then posts MSG_GET_RECOVERHISTORY_SUCCESS, and the handler for that message
 * starts updateNoticeRunner, which reschedules itself every five seconds. A click on vbtnCommonOCR
 * opens the Matisse picker. onActivityResult compresses the chosen files off the UI thread, and
 * processUIMessage then navigates with both the original Uris and the compressed paths.
 */
package com.pribevel.wechatrestore.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribevel.wechatrestore.constants.AbilityEnum;
import com.pribevel.wechatrestore.constants.ProductTypeEnum;
import com.pribevel.wechatrestore.http.HttpManager;
import com.pribevel.wechatrestore.http.response.DataResponse;
import com.pribevel.wechatrestore.http.response.RecoverHistoryData;
import com.pribevel.wechatrestore.R;
import com.pribevel.wechatrestore.utils.AppExecutors;
import com.pribevel.wechatrestore.utils.CacheUtil;
import com.pribevel.wechatrestore.utils.Glide4Engine;
import com.pribevel.wechatrestore.utils.Linq;
import com.pribevel.wechatrestore.utils.NavigateUtil;
import com.pribevel.wechatrestore.utils.PublicUtil;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import top.zibin.luban.Luban;

public class OCRFragment extends BaseFragment {

    /**
     * Message codes delivered through postUIMessage and handled in processUIMessage.
     */
    private static final int MSG_GET_RECOVERHISTORY_SUCCESS = 611;
    private static final int MSG_IMAGE_COMPRESSED = 410;

    /**
     * The picker is launched with this request code, and onActivityResult handles only results
     * that carry the same code.
     */
    private static final int REQUEST_CODE_CHOOSE_IMAGE_TO_COMMON_OCR = 699;

    /**
     * Set in onActivityResult and read later when MSG_IMAGE_COMPRESSED arrives, so it must still
     * hold that same selection. processUIMessage casts it to ArrayList.
     */
    List<Uri> mSelectedImages;
    private View rootView;
    private TextView tvNotice;
    private TextView tvRecoverMessage;
    private ImageView recoverMessagePic;
    private List<RecoverHistoryData> historyData = new ArrayList<>();
    /**
     * Grows by one for each notice shown. The modulo in run keeps the lookup in bounds even after
     * historyData is replaced by a shorter list.
     */
    private int noticeIndex = 0;
    /**
     * Shows one history entry as contact, description and a relative age, then schedules itself
     * again on uiHandler five seconds later.
     */
    public Runnable updateNoticeRunner = new Runnable() {
        @Override
        public void run() {
            // An empty history ends the cycle without rescheduling, so no notice changes until
            // another successful fetch calls run again.
            if (historyData.size() == 0) {
                return;
            }
            int index = noticeIndex % historyData.size();
            RecoverHistoryData item = historyData.get(index);
            String time;
            long millisPerDay = 1000 * 60 * 60 * 24;
            long millisPerHour = 1000 * 60 * 60;
            long millisPerMinute = 1000 * 60;
            // Picks the largest whole unit of elapsed time. For example, 90,000,000 ms gives day
            // 1, and 7,200,000 ms gives day 0 and hour 2, so it shows hours.
            long timeInterval = System.currentTimeMillis() - item.getTime();
            long day = timeInterval / millisPerDay;
            long hour = timeInterval / millisPerHour;
            long minute = timeInterval / millisPerMinute;

            if (day > 0) {
                time = day + "天前";
            } else if (hour > 0) {
                time = hour + "小时前";
            } else if (minute > 0) {
                time = minute + "分钟前";
            } else {
                // An age under one minute, including a timestamp later than now, is still shown as
                // one minute.
                time = "1分钟前";
            }

            tvNotice.setText(item.getContactPhone() + "  " + item.getRecoverDesc() + "  " + time);
            noticeIndex++;
            // Run is also called directly after every history fetch. Removing pending callbacks
            // first keeps a single five-second loop instead of stacking several.
            uiHandler.removeCallbacks(updateNoticeRunner);
            uiHandler.postDelayed(updateNoticeRunner, 5000);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items added elsewhere. The buy menu is inflated only when charging
        // is active, not during free time.
        menu.clear();
        if (!CacheUtil.isFreeTime()) {
            inflater.inflate(R.menu.menu_ocr, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_buy_vip:
                // Opens the purchase screen for the common-OCR product. The event still goes to
                // the superclass afterwards.
                NavigateUtil.goBuyProductActivity(getContext(), ProductTypeEnum.TYPE_OCR_COMMON,
                        "购买文字识别会员");
                break;
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_ocr, null, false);
        initView(rootView);
        return rootView;
    }

    private void initView(View rootView) {
        tvNotice = rootView.findViewById(R.id.tvNotice);
        // The button is the only entry point into the image-picking flow.
        rootView.findViewById(R.id.vbtnCommonOCR).setOnClickListener(v -> commonOCR(v));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Resets the toolbar title whenever a pager makes this fragment visible.
            // onHiddenChanged does the same for show and hide transactions.
            setToolbarTitle(PublicUtil.getAppName());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches the history again on every resume, and each successful fetch restarts the notice
        // cycle from the current index.
        getRecoverHistory();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            setToolbarTitle(PublicUtil.getAppName());
        }
    }

    @Override
    public void processUIMessage(Message msg) {
        super.processUIMessage(msg);
        switch (msg.what) {
            case MSG_IMAGE_COMPRESSED:
                // obj is the list of compressed files that onActivityResult gets from Luban.
                List<File> images = (List<File>) msg.obj;
                List<String> imgpaths = Linq.of(images).map(f -> f.getAbsolutePath()).toList();
                // Passes both the original picker Uris and the compressed absolute paths to the
                // next screen.
                NavigateUtil.goOcrFileSelectActivity(getContext(),
                        AbilityEnum.OCR_COMMON_TEXT,
                        (ArrayList<Uri>) mSelectedImages,
                        new ArrayList<>(imgpaths));
                break;
            case MSG_GET_RECOVERHISTORY_SUCCESS:
                // Shows the first notice at once; run then keeps itself going.
                updateNoticeRunner.run();
                break;
            default:
        }
    }

    //普通ocr
    public void commonOCR(View v) {
        // Non-VIP users are limited to one image and VIP users to 20. During free time the limit
        // also stays at one, but no toast is shown.
        int maxImageCount = 1;
        if(CacheUtil.isOcrCommonVip()) {
            maxImageCount = 20;
        } else {
            if(!CacheUtil.isFreeTime()) {
                showToast("非会员只能选1张图片进行识别");
            }
        }
        // Camera capture is enabled, so the capture strategy supplies the app package plus
        // ".fileprovider" as the file-provider authority.
        Matisse.from(this)
                .choose(MimeType.ofImage())
                .countable(true)
                .maxSelectable(maxImageCount)
                .capture(true)
                .captureStrategy(new CaptureStrategy(true, PublicUtil.getAppPackage() + ".fileprovider"))
                .gridExpectedSize(getResources()
                        .getDimensionPixelSize(R.dimen.grid_expected_size))
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                .thumbnailScale(0.5f)
                .imageEngine(new Glide4Engine())
                .forResult(REQUEST_CODE_CHOOSE_IMAGE_TO_COMMON_OCR);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CHOOSE_IMAGE_TO_COMMON_OCR && resultCode == Activity.RESULT_OK) {
            mSelectedImages = Matisse.obtainResult(data);
            // Reads the selected file paths and turns each entry into a string with
            // String.valueOf.
            ArrayList<Parcelable> imagePaths = data.getParcelableArrayListExtra("extra_result_selection_path");
            ArrayList<String> imgpaths = new ArrayList<>();
            // When the paths extra is missing, nothing is compressed and no navigation happens.
            if (imagePaths != null) {
                for (int i = 0; i < imagePaths.size(); i++) {
                    String imgpath = String.valueOf(imagePaths.get(i));
                    imgpaths.add(imgpath);
                }
                List<File> photos = Linq.of(imgpaths)
                        .map(p -> new File(p)).toList();
                // Compression runs on a background thread because Luban's get is synchronous.
                // ignoreBy(200) sets the size threshold below which Luban leaves images as they
                // are.
                AppExecutors.runOnMulti(() -> {
                    try {
                        List<File> files = Luban.with(getContext())
                                .load(photos)
                                .ignoreBy(200)
                                .setTargetDir(getPath())
                                .get();
                        postUIMessage(MSG_IMAGE_COMPRESSED, 0, 0, files);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The catch runs on the worker thread, so the toast has to be posted to
                        // the UI handler.
                        uiHandler.post(() -> showToast("图片压缩失败，" + e.getMessage()));
                    }
                });
            }
        }
    }

    /**
     * Creates a new, uniquely named folder under the external cache directory on every call. The
     * name is a random UUID with its dashes removed, so each compression batch writes to its own
     * directory.
     */
    String getPath() {
        String file = getContext().getExternalCacheDir()
                + File.separator + UUID.randomUUID().toString().replace("-", "");
        new File(file).mkdirs();
        return file;
    }

    /**
     * Runs the request off the UI thread. When the response is not ok, historyData keeps its old
     * contents and no message is posted.
     */
    public void getRecoverHistory(){

        AppExecutors.runOnMulti(() -> {
            DataResponse<List<RecoverHistoryData>> recoveryHistory = HttpManager.getRecoveryHistory();
            if(recoveryHistory.isOk()) {
                // Replaces the whole list from the worker thread, and the next run on the UI
                // thread reads the new list.
                historyData = recoveryHistory.getData();
                postUIMessage(MSG_GET_RECOVERHISTORY_SUCCESS);
            }

        });
    }

}
