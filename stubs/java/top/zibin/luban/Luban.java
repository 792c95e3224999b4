// Small stand-in for the Luban image-compression library, not the real one.
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.*;
import java.util.*;

public class Luban {
  public static Builder with(Context c) { return new Builder(); }

  public static class Builder {
    private List<File> files;
    private int ignoreBy;
    private String targetDir;

    public Builder load(List<File> f) { files = f; return this; }
    public Builder ignoreBy(int kb) { ignoreBy = kb; return this; }
    public Builder setTargetDir(String dir) { targetDir = dir; return this; }

    public List<File> get() throws IOException {
      List<File> out = new ArrayList<>();
      for (File f : files) {
        if (f.length() <= ignoreBy * 1024L) { out.add(f); continue; }
        String p = f.getPath();
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(p, o);
        // Samples down by powers of two until the longest side fits 1280 px (for example, 4000 px
        // gives 4). This is a simpler rule than Luban's own size calculation.
        int side = Math.max(o.outWidth, o.outHeight), s = 1;
        while (side > 1280 * s) s *= 2;
        o.inJustDecodeBounds = false;
        o.inSampleSize = s;
        Bitmap b = BitmapFactory.decodeFile(p, o);
        if (b == null) throw new IOException("cannot decode " + p);
        File t = new File(targetDir, System.nanoTime() + ".jpg");
        try (OutputStream os = new FileOutputStream(t)) { b.compress(Bitmap.CompressFormat.JPEG, 60, os); }
        out.add(t);
      }
      return out;
    }
  }
}
