// Small stand-in for the Matisse image-picker library, not the real one.
package com.zhihu.matisse;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import com.zhihu.matisse.engine.ImageEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;
import com.zhihu.matisse.ui.MatisseActivity;
import java.util.*;

public final class Matisse {
  private final Fragment fragment;

  private Matisse(Fragment f) { fragment = f; }

  public static Matisse from(Fragment f) { return new Matisse(f); }

  public SelectionCreator choose(Set<MimeType> types) { return new SelectionCreator(fragment, types); }

  public static List<Uri> obtainResult(Intent data) {
    return data.getParcelableArrayListExtra("extra_result_selection");
  }

  public static final class SelectionCreator {
    public static Set<MimeType> types;
    public static boolean countable, capture;
    public static int maxSelectable, gridExpectedSize, orientation;
    public static float thumbnailScale;
    public static CaptureStrategy captureStrategy;
    public static ImageEngine imageEngine;
    private final Fragment fragment;

    SelectionCreator(Fragment f, Set<MimeType> t) { fragment = f; types = t; }
    /**
     * countable, capture and restrictOrientation are only recorded here. The stub picker never
     * numbers picks, offers no camera entry and does not lock orientation, unlike Matisse, where
     * these settings change the picker.
     */
    public SelectionCreator countable(boolean b) { countable = b; return this; }
    public SelectionCreator maxSelectable(int n) { maxSelectable = n; return this; }
    public SelectionCreator capture(boolean b) { capture = b; return this; }
    public SelectionCreator captureStrategy(CaptureStrategy s) { captureStrategy = s; return this; }
    public SelectionCreator gridExpectedSize(int px) { gridExpectedSize = px; return this; }
    public SelectionCreator restrictOrientation(int o) { orientation = o; return this; }
    public SelectionCreator thumbnailScale(float s) { thumbnailScale = s; return this; }
    public SelectionCreator imageEngine(ImageEngine e) { imageEngine = e; return this; }

    public void forResult(int requestCode) {
      fragment.startActivityForResult(new Intent(fragment.getActivity(), MatisseActivity.class)
          .putExtra("max", maxSelectable), requestCode);
    }
  }
}
