// Small stand-in for the Matisse image-picker library, not the real one.
package com.zhihu.matisse.engine;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

/**
 * Declares only the thumbnail loader; Matisse's interface also loads full images and GIFs.
 */
public interface ImageEngine {
  void loadThumbnail(Context context, int resize, ImageView imageView, Uri uri);
}
