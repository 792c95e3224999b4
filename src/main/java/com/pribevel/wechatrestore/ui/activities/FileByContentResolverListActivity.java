/*
 * Builds a MediaStore query from the feature's source extensions, lists the matching file paths,
 * and opens the conversion screen for the path tapped. The query runs once in onCreate on the UI
 * thread, and the list is not refreshed while the screen is open.
 */
package com.pribevel.wechatrestore.ui.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pribevel.wechatrestore.R;
import com.pribevel.wechatrestore.constants.AbilityEnum;
import com.pribevel.wechatrestore.utils.Linq;
import com.pribevel.wechatrestore.utils.NavigateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 通过 ContentResolver 列出设备上扩展名符合该功能源文件类型的文件
 */
public class FileByContentResolverListActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task);
        AbilityEnum ability = (AbilityEnum) getIntent().getSerializableExtra(NavigateUtil.EXTRA_ABILITY);
        setTitle(ability.getDesc());
        // Extensions carry their dot, e.g. WORD gives ".doc" and ".docx".
        List<String> extensions = ability.getSrcFileType().getFileExtensionWithDot();
        List<String> paths = queryFiles(extensions);
        ((TextView) findViewById(R.id.tvInfo)).setText(paths.isEmpty()
                ? "没有找到" + Linq.of(extensions).join("/") + "文件" : "请选择要转换的文件");
        ListView lvFiles = findViewById(R.id.lvFiles);
        lvFiles.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, paths));
        // A tap passes only the chosen path, as a one-item list with no URIs, so the conversion
        // screen uses the path directly.
        lvFiles.setOnItemClickListener((parent, view, position, id) ->
                NavigateUtil.goConvertFileSelectActivity(this, ability,
                        new ArrayList<>(Collections.singletonList(paths.get(position))), null));
    }

    private List<String> queryFiles(List<String> extensions) {
        String column = MediaStore.Files.FileColumns.DATA;
        // One "LIKE ?" clause per extension, joined with OR, e.g. for WORD "_data LIKE ? OR _data
        // LIKE ?".
        String selection = Linq.of(extensions).map(ext -> column + " LIKE ?").join(" OR ");
        // The leading % turns each argument into a suffix match on the full path, e.g. "%.doc".
        // SQLite LIKE ignores ASCII case, so ".DOC" files match too.
        String[] args = Linq.of(extensions).map(ext -> "%" + ext).toList().toArray(new String[0]);
        List<String> paths = new ArrayList<>();
        try (Cursor cursor = getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{column}, selection, args, null)) {
            // query may return null; the loop then adds nothing and an empty list is returned,
            // which the info text reports as nothing found.
            while (cursor != null && cursor.moveToNext()) {
                // Column 0 is the only projected column, the file path.
                paths.add(cursor.getString(0));
            }
        }
        return paths;
    }
}
