/*
 * Receives a feature and files, either as paths or as content URIs, and lists them. On start it
 * runs process on each file in turn in one background task, gathering one result line per file.
 * process is the hook that subclasses replace, so OcrFileSelectActivity reuses the list and result
 * display with recognition instead of conversion.
 */
package com.pribevel.wechatrestore.ui.activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pribevel.wechatrestore.R;
import com.pribevel.wechatrestore.constants.AbilityEnum;
import com.pribevel.wechatrestore.http.HttpManager;
import com.pribevel.wechatrestore.http.response.BaseResponse;
import com.pribevel.wechatrestore.utils.AppExecutors;
import com.pribevel.wechatrestore.utils.DialogUtils;
import com.pribevel.wechatrestore.utils.FileUtil;
import com.pribevel.wechatrestore.utils.Linq;
import com.pribevel.wechatrestore.utils.NavigateUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * 显示所选功能和文件，逐个提交到转换服务，结果以源文件名加目标扩展名保存在应用的 files 目录
 */
public class ConvertFileSelectActivity extends AppCompatActivity {
    /**
     * Protected so that subclasses can read the selected feature inside process.
     */
    protected AbilityEnum ability;
    private ArrayList<String> filePaths;
    private TextView tvResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task);
        ability = (AbilityEnum) getIntent().getSerializableExtra(NavigateUtil.EXTRA_ABILITY);
        filePaths = getIntent().getStringArrayListExtra(NavigateUtil.EXTRA_FILE_PATHS);
        ArrayList<Uri> uris = getIntent().getParcelableArrayListExtra(NavigateUtil.EXTRA_URIS);
        // Paths take priority. URIs are used only when no paths arrived, and each is resolved to a
        // local file; content URIs are copied into the cache directory here, on the UI thread.
        if ((filePaths == null || filePaths.isEmpty()) && uris != null) {
            // Wrapped in a new ArrayList because the field is typed ArrayList while toList returns
            // a List.
            filePaths = new ArrayList<>(Linq.of(uris)
                    .map(uri -> FileUtil.getFileFromUri(uri, this).getAbsolutePath()).toList());
        }
        // The same label serves as the title and as the prefix of the file count, e.g. two files
        // give "<label>：2个文件".
        setTitle(ability.getDesc());
        ((TextView) findViewById(R.id.tvInfo)).setText(ability.getDesc() + "：" + filePaths.size() + "个文件");
        ((ListView) findViewById(R.id.lvFiles)).setAdapter(
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, filePaths));
        tvResult = findViewById(R.id.tvResult);
        Button btnStart = findViewById(R.id.btnStart);
        btnStart.setVisibility(View.VISIBLE);
        // Uses the overridable label before the listener is attached, so subclasses can rename the
        // button.
        btnStart.setText(getStartText());
        btnStart.setOnClickListener(v -> start());
    }

    protected String getStartText() {
        return "开始转换";
    }

    private void start() {
        DialogUtils.showLoading(this, "提示", "正在处理，请稍候...", false);
        // Files are handled one after another in a single task, so all results appear together
        // once the last file is done.
        AppExecutors.runOnMulti(() -> {
            StringBuilder result = new StringBuilder();
            for (String path : filePaths) {
                // Each result gets its own line, and the final trim drops the trailing newline,
                // e.g. two files give "result1\nresult2".
                result.append(process(new File(path))).append('\n');
            }
            runOnUiThread(() -> {
                DialogUtils.hideLoading();
                tvResult.setText(result.toString().trim());
            });
        });
    }

    /**
     * 在后台线程处理一个文件，返回要显示的结果
     */
    protected String process(File file) {
        String name = file.getName();
        // Removes the extension and its dot from the name, e.g. "report.docx" minus ".docx" gives
        // "report", which the next line turns into "report.pdf". A name without a dot keeps its
        // whole name.
        String baseName = name.substring(0, name.length() - FileUtil.getFileExtension(name).length());
        // Output always goes to the app's files directory, so sources sharing a base name, such as
        // a.doc and a.docx, share one destination.
        File dest = new File(getFilesDir(), baseName + ability.getTargetFileExtension());
        BaseResponse res = HttpManager.convertFile(ability, file, dest);
        // Success reports the saved path; failure reports the source name with the server or
        // network message.
        return res.isOk() ? "已保存到：" + dest.getAbsolutePath() : name + " 转换失败：" + res.getMessage();
    }
}
