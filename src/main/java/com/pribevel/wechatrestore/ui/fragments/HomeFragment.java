/*
 * Shows the home screen of document conversion tools, plus a rotating notice built from recent
 * recovery history. Each tool button opens a file-list screen for its conversion type.
 * Image-to-PDF is the exception: it opens a Matisse image picker, and onActivityResult forwards
 * the picked images to the image conversion screen. On every resume the history list is fetched on
 * a background executor. On success a message reaches processUIMessage, which starts
 * updateNoticeRunner; the runner then reposts itself every five seconds, stepping through
 * historyData. The options menu offers the VIP purchase entry only outside free time.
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
import android.util.Log;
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
import com.pribevel.wechatrestore.utils.NavigateUtil;
import com.pribevel.wechatrestore.utils.PublicUtil;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends BaseFragment {
    /**
     * Request code that ties the Matisse picker launched in image2pdf to its result in
     * onActivityResult; results with any other request code are ignored there.
     */
    private static final int REQUEST_CODE_CHOOSE_IMAGE_TO_PDF = 735;
    /**
     * Message id posted after a successful history fetch; processUIMessage matches it to start the
     * notice rotation.
     */
    private static final int MSG_GET_RECOVERHISTORY_SUCCESS = 611;

    private TextView tvNotice;
    private TextView tvRecoverMessage;
    private ImageView recoverMessagePic;

    private View rootView;
    /**
     * Replaced wholesale by each successful fetch; it starts empty, so the runner does nothing
     * until data arrives.
     */
    private List<RecoverHistoryData> historyData = new ArrayList<>();
    /**
     * Keeps counting across refreshes; the runner takes it modulo the current list size, so a
     * shorter new list still yields a valid index.
     */
    private int noticeIndex = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the host never calls onCreateOptionsMenu or onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items left by other screens, so the menu stays empty whenever free
        // time is active.
        menu.clear();
        if (!CacheUtil.isFreeTime()) {
            inflater.inflate(R.menu.menu_doc_main, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_buy_vip:
                NavigateUtil.goBuyProductActivity(getContext(), ProductTypeEnum.TYPE_DOC_CONVERT_VIP, "购买文档转换会员");
                break;
        }
        // The purchase screen is opened, and the selection still falls through to the base class
        // result.
        return super.onOptionsItemSelected(item);
    }


    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home,null,false);
        initView(rootView);
        return rootView;
    }

    private void initView(View rootView) {
        tvNotice = rootView.findViewById(R.id.tvNotice);

        // 功能
        rootView.findViewById(R.id.word2pdf).setOnClickListener(v -> word2pdf(v));
        rootView.findViewById(R.id.excel2pdf).setOnClickListener(v -> excel2pdf(v));
        rootView.findViewById(R.id.ppt2pdf).setOnClickListener(v -> ppt2pdf(v));
        rootView.findViewById(R.id.image2pdf).setOnClickListener(v -> image2pdf(v));
        rootView.findViewById(R.id.pdf2word).setOnClickListener(v -> pdf2word(v));
        rootView.findViewById(R.id.pdf2excel).setOnClickListener(v -> pdf2excel(v));
        rootView.findViewById(R.id.pdf2ppt).setOnClickListener(v -> pdf2ppt(v));
        rootView.findViewById(R.id.pdf2image).setOnClickListener(v -> pdf2image(v));
        rootView.findViewById(R.id.word2image).setOnClickListener(v -> word2image(v));
        rootView.findViewById(R.id.excel2image).setOnClickListener(v -> excel2image(v));
        rootView.findViewById(R.id.ppt2image).setOnClickListener(v -> ppt2image(v));
        rootView.findViewById(R.id.pdfaddwater).setOnClickListener(v -> pdfaddwater(v));
        rootView.findViewById(R.id.pdf2tiff).setOnClickListener(v -> pdf2tiff(v));

    }





    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Both visibility paths, the pager hint here and show/hide in onHiddenChanged, set the
        // same title.
        if (isVisibleToUser) {
            setToolbarTitle(PublicUtil.getAppName());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches on each resume so the notice reflects current history; if the request fails,
        // the old list and rotation stay as they were.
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
            case MSG_GET_RECOVERHISTORY_SUCCESS:
                // Called directly so the first notice appears at once instead of after the
                // five-second delay.
                updateNoticeRunner.run();
                break;
        }
    }

    public Runnable updateNoticeRunner = new Runnable() {
        @Override
        public void run() {
            // With no history the runner returns without reposting, so the rotation stops until a
            // later fetch succeeds.
            if (historyData.size() == 0) {
                return;
            }
            //循环
            int index = noticeIndex % historyData.size();

            RecoverHistoryData data = historyData.get(index);
            long ms = System.currentTimeMillis() - data.getTime();
            String time;

            // Each unit is a truncated whole count of the full span, and the largest nonzero unit
            // wins. For 90 minutes, day is 0 and hours is 1, giving "1小时前" (1 hour ago); for 3
            // days 5 hours, it gives "3天前".
            long day = ms / (24 * 60 * 60 * 1000l);
            long hours = ms / (60 * 60 * 1000l);
            long minutes = ms / (60 * 1000l);

            if (day > 0) {
                time = day + "天前";
            } else if (hours > 0) {
                time = hours + "小时前";
            } else if (minutes > 0) {
                time = minutes + "分钟前";
            } else {
                // Spans under one minute, and any negative span, are shown as one minute ago.
                time = "1分钟前";
            }

            tvNotice.setText(data.getContactPhone() + "  " + data.getRecoverDesc() + "  " + time);
            // Advances to the next record for the following run.
            noticeIndex++;

            // Removing pending copies first keeps a single rotation chain when run is also
            // triggered by a new fetch result.
            uiHandler.removeCallbacks(updateNoticeRunner);
            // Five seconds between notices.
            uiHandler.postDelayed(updateNoticeRunner, 5 * 1000);
        }
    };


    /**
     * Each file-based tool opens the same list screen and differs only in the AbilityEnum passed.
     */
    public void word2pdf (View v) {
        NavigateUtil.goFileByContentResolverListActivity(getContext(), AbilityEnum.WORD_TO_PDF);
    }

    public void excel2pdf (View v) {
        NavigateUtil.goFileByContentResolverListActivity(getContext(), AbilityEnum.EXCEL_TO_PDF);
    }

    public void ppt2pdf (View v) {
        NavigateUtil.goFileByContentResolverListActivity(getContext(), AbilityEnum.PPT_TO_PDF);
    }

    public void image2pdf (View v) {
        // Selection limit is 3 by default and 20 for document-convert VIPs. A non-VIP outside free
        // time gets a toast about the three-image limit. A non-VIP during free time keeps the
        // limit of 3 without the toast.
        int maxImageCount = 3;
        if (CacheUtil.isDocConvertVip()) {
            maxImageCount = 20;
        } else if (!CacheUtil.isFreeTime()) {
            showToast("非会员只能选3张图片合并pdf");
        }

        // The picker allows counted multi-select and camera capture through the app's file
        // provider authority, and its result comes back under REQUEST_CODE_CHOOSE_IMAGE_TO_PDF.
        Matisse.from(this)
                .choose(MimeType.ofImage())
                .countable(true)
                .maxSelectable(maxImageCount)
                .capture(true)
                .captureStrategy(new CaptureStrategy(true, PublicUtil.getAppPackage() + ".fileprovider"))
                .gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                .thumbnailScale(0.85f)
                .imageEngine(new Glide4Engine())
                .forResult(REQUEST_CODE_CHOOSE_IMAGE_TO_PDF);
    }

    public void pdf2word (View v) {
        NavigateUtil.goFileByContentResolverListActivity(getContext(), AbilityEnum.PDF_TO_WORD);
    }

    public void pdf2excel (View v) {
        NavigateUtil.goFileByContentResolverListActivity(getContext(), AbilityEnum.PDF_TO_EXCEL);
    }

    public void pdf2ppt (View v) {
        NavigateUtil.goFileByContentResolverListActivity(getContext(), AbilityEnum.PDF_TO_PPT);
    }

    public void pdf2image (View v) {
        NavigateUtil.goFileByContentResolverListActivity(getContext(), AbilityEnum.PDF_TO_IMAGE);
    }

    private void pdf2tiff(View v) {
        NavigateUtil.goFileByContentResolverListActivity(getContext(), AbilityEnum.PDF_TO_TIFF);
    }

    private void word2image(View v) {
        NavigateUtil.goFileByContentResolverListActivity(getContext(), AbilityEnum.WORD_TO_IMAGE);
    }

    private void excel2image(View v) {
        NavigateUtil.goFileByContentResolverListActivity(getContext(), AbilityEnum.EXCEL_TO_IMAGE);
    }

    private void ppt2image(View v) {
        NavigateUtil.goFileByContentResolverListActivity(getContext(), AbilityEnum.PPT_TO_IMAGE);
    }

    private void pdfaddwater(View v) {
        NavigateUtil.goFileByContentResolverListActivity(getContext(), AbilityEnum.PDF_ADD_WATER);

    }



    /**
     * Uris of the last image selection, set in onActivityResult.
     */
    List<Uri> mSelectedImages;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and other request codes fall through without navigation.
        if (requestCode == REQUEST_CODE_CHOOSE_IMAGE_TO_PDF && resultCode == Activity.RESULT_OK) {
            mSelectedImages = Matisse.obtainResult(data);
            // Reads the selected file paths from the result intent's path extra; when that extra
            // is absent, the path list stays empty while the Uri list is still passed on.
            ArrayList<Parcelable> imagePaths = data.getParcelableArrayListExtra("extra_result_selection_path");
            ArrayList<String> imgpaths = new ArrayList<>();
            if (imagePaths != null){
                for(int i = 0; i < imagePaths.size(); i++) {
                    // String.valueOf turns each Parcelable entry into its string form, keeping the
                    // selection order.
                    String path = String.valueOf(imagePaths.get(i));
                    imgpaths.add(path);
                }
            }

            NavigateUtil.goConvertFileSelectActivityForImage(getContext(), AbilityEnum.IMAGE_TO_PDF, (ArrayList<Uri>) mSelectedImages, imgpaths);

            Log.d("Matisse", "mSelected: " + mSelectedImages);
        }
    }

    public void getRecoverHistory() {
        // The request runs on a background executor. Only the success branch touches fragment
        // state: it swaps in the new list and posts a message that processUIMessage handles.
        AppExecutors.runOnMulti(() -> {
            DataResponse<List<RecoverHistoryData>> res = HttpManager.getRecoveryHistory();
            if (res.isOk()) {
                historyData = res.getData();
                postUIMessage(MSG_GET_RECOVERHISTORY_SUCCESS);
            }
        });
    }
}
