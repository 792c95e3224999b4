/*
 * Command-line entry that runs the single start test through JUnitCore and exits with its result.
 * main passes the optional file path to the test as the system property startapp.file, because the
 * test instance receives no arguments. start launches the app, allows the permissions it asks for,
 * and follows started screens until one stays put. It then reports that screen's visible texts,
 * any showing dialog and the latest toast, and draws the screen and dialog into one PNG.
 */
package com.pribevel.wechatrestore;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.pribevel.wechatrestore.utils.FileUtil;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the program: the server stand-in, then the app in Robolectric as Android would (Application, launcher
 * activity, optional file as ACTION_VIEW, permissions allowed), follows the screens it opens, prints their texts
 * and writes target/screenshot.png. Usage: mvn -q test-compile exec:java [-Dexec.args=FILE]
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppDriver {
    public static void main(String[] args) {
        // Robolectric reads this when it starts, so it is set before JUnitCore runs the class.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // These standard networking properties apply to every HTTP and HTTPS connection the JVM
        // opens afterwards, so they are set before the test runs.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        // The path is made absolute so Uri.fromFile gets a full path. An empty value means the app
        // is launched without a file.
        System.setProperty("startapp.file", args.length > 0 ? new File(args[0]).getAbsolutePath() : "");
        Result result = new JUnitCore().run(StartApp.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // Stack traces of failures are printed first; the exit code is 0 only when the test
        // passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String file = System.getProperty("startapp.file", "");
        Intent intent = null;
        if (!file.isEmpty()) {
            // The MIME type is looked up from the lower-cased extension with dots removed. For an
            // unknown extension, getMimeTypeFromExtension returns null and the intent carries no
            // type.
            String ext = FileUtil.getFileExtension(file).replace(".", "").toLowerCase();
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(file)),
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext));
        }
        Activity activity = launch(intent);
        // Permissions are allowed at once, so the launcher screen must have asked for some by the
        // end of setup.
        answerPermissions(activity, true);
        // Each round waits 3 s of wall time while waitFor keeps the main looper running, then
        // builds the next started activity. The loop ends on the first screen that starts nothing
        // in that time.
        for (Intent next = null; ; activity = build(next)) {
            long end = System.currentTimeMillis() + 3000;
            // The condition depends only on time, so waitFor serves as a 3-second looper pump. It
            // cannot time out because 3 s is under its 30 s limit.
            waitFor(() -> System.currentTimeMillis() > end);
            if ((next = nextIntent(activity)) == null) {
                break;
            }
        }
        System.out.println("== screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        View decor = activity.getWindow().getDecorView();
        print(decor);
        // The latest dialog may belong to an earlier screen or be closed already; it is drawn only
        // while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The bitmap takes the decor view's laid-out size, and real drawing relies on the NATIVE
        // graphics mode set on the class.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            View dialogView = dialog.getWindow().getDecorView();
            print(dialogView);
            // Centres the dialog on the screen. A 1080×1920 decor and a 900×600 dialog move the
            // canvas by (90, 660) before the dialog is drawn.
            canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
        // The path is relative to the working directory, so the target directory must exist there.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: target/screenshot.png");
    }

    /**
     * Prints each shown TextView with non-empty text, button labels included, in drawing order.
     * Hidden and empty views are skipped.
     */
    private static void print(View root) {
        for (View view : views(root)) {
            if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println(((TextView) view).getText());
            }
        }
    }
}
