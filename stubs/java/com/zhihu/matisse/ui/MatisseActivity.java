// Small stand-in for the Matisse image-picker library, not the real one.
package com.zhihu.matisse.ui;

import android.app.Activity;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.*;
import android.widget.*;
import com.zhihu.matisse.Matisse.SelectionCreator;
import java.util.ArrayList;
import static android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

public class MatisseActivity extends Activity {
  private final ArrayList<Uri> uris = new ArrayList<>();
  private final ArrayList<String> paths = new ArrayList<>();
  private final ArrayList<Integer> picked = new ArrayList<>();
  private int max;
  private TextView count;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    max = getIntent().getIntExtra("max", 1);
    // Every image in external storage goes into one flat grid, newest first, with no album
    // switcher or preview. This differs from Matisse's picker, which groups images by album and
    // can preview them.
    Cursor c = getContentResolver().query(EXTERNAL_CONTENT_URI,
        new String[]{"_id", "_data"}, null, null, "date_added DESC");
    if (c != null) {
      while (c.moveToNext()) {
        uris.add(ContentUris.withAppendedId(EXTERNAL_CONTENT_URI, c.getLong(0)));
        paths.add(c.getString(1));
      }
      c.close();
    }
    int size = SelectionCreator.gridExpectedSize;
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.addView(count = new TextView(this));
    GridView grid = new GridView(this);
    grid.setNumColumns(GridView.AUTO_FIT);
    grid.setColumnWidth(size);
    grid.setAdapter(new BaseAdapter() {
      public int getCount() { return uris.size(); }
      public Object getItem(int i) { return uris.get(i); }
      public long getItemId(int i) { return i; }
      public View getView(int i, View v, ViewGroup parent) {
        ImageView iv = v != null ? (ImageView) v : new ImageView(MatisseActivity.this);
        iv.setLayoutParams(new AbsListView.LayoutParams(size, size));
        iv.setAlpha(picked.contains(i) ? 0.4f : 1f);
        SelectionCreator.imageEngine.loadThumbnail(MatisseActivity.this,
            (int) (size * SelectionCreator.thumbnailScale), iv, uris.get(i));
        return iv;
      }
    });
    grid.setOnItemClickListener((p, v, i, id) -> {
      if (picked.contains(i)) picked.remove((Integer) i);
      else if (picked.size() < max) picked.add(i);
      else { Toast.makeText(this, "最多只能选择" + max + "张", Toast.LENGTH_SHORT).show(); return; }
      v.setAlpha(picked.contains(i) ? 0.4f : 1f);
      showCount();
    });
    root.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1f));
    Button ok = new Button(this);
    ok.setText("确定");
    ok.setOnClickListener(v -> {
      ArrayList<Uri> us = new ArrayList<>();
      ArrayList<String> ps = new ArrayList<>();
      for (int i : picked) { us.add(uris.get(i)); ps.add(paths.get(i)); }
      setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("extra_result_selection", us)
          .putStringArrayListExtra("extra_result_selection_path", ps));
      finish();
    });
    root.addView(ok);
    showCount();
    setContentView(root);
  }

  private void showCount() { count.setText("已选 " + picked.size() + "/" + max); }
}
