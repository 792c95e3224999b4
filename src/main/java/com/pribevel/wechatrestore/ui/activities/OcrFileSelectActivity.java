/*
 * Reuses the conversion screen's file list and start flow, replacing only the button label and the
 * per-file work. The recognised text becomes that image's result line.
 */
package com.pribevel.wechatrestore.ui.activities;

import com.pribevel.wechatrestore.http.HttpManager;
import com.pribevel.wechatrestore.http.response.DataResponse;

import java.io.File;

/**
 * 显示所选图片，逐张提交到文字识别服务并显示识别出的文字
 */
public class OcrFileSelectActivity extends ConvertFileSelectActivity {
    @Override
    protected String getStartText() {
        return "开始识别";
    }

    @Override
    protected String process(File image) {
        DataResponse<String> res = HttpManager.ocr(image);
        return res.isOk() ? res.getData() : image.getName() + " 识别失败：" + res.getMessage();
    }
}
