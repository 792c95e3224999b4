/*
 * Tests of the screens that come after the main tabs: the device file list, conversion, OCR and
 * purchase. They run against StubServer, and FakeMediaStore supplies the device's files. runTask
 * opens a task screen directly with the ability and one file path as extras, starts the work, and
 * waits for the result text that the background request fills in. Source files are written into
 * the app's cache dir, and conversion output lands in its files dir.
 */
package com.pribevel.wechatrestore;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.pribevel.wechatrestore.constants.AbilityEnum;
import com.pribevel.wechatrestore.constants.ProductTypeEnum;
import com.pribevel.wechatrestore.ui.activities.ConvertFileSelectActivity;
import com.pribevel.wechatrestore.ui.activities.FileByContentResolverListActivity;
import com.pribevel.wechatrestore.ui.activities.MainActivity;
import com.pribevel.wechatrestore.ui.activities.OcrFileSelectActivity;
import com.pribevel.wechatrestore.utils.CacheUtil;
import com.pribevel.wechatrestore.utils.NavigateUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends AppDriver {

    /** Opens the screen the way StartActivity does and taps its start button; returns the result text. */
    private String runTask(Class<? extends Activity> screen, AbilityEnum ability, File file) throws Exception {
        // putStringArrayListExtra needs an ArrayList, hence the copy of the singleton list.
        Activity activity = Robolectric.buildActivity(screen, new Intent(app, screen)
                .putExtra(NavigateUtil.EXTRA_ABILITY, ability)
                .putStringArrayListExtra(NavigateUtil.EXTRA_FILE_PATHS, new ArrayList<>(Collections.singletonList(file.getPath()))))
                .setup().get();
        activity.findViewById(R.id.btnStart).performClick();
        // The result text starts empty and is set when the background task ends, successful or
        // not.
        waitFor(() -> !text(activity, R.id.tvResult).isEmpty());
        return text(activity, R.id.tvResult);
    }

    @Test
    public void fileListShowsTheDevicesFilesOfTheAbilityAndOpensTheConversion() throws Exception {
        // Of the four paths, only plan.docx and old.DOC are listed for the Word ability. Extension
        // matching ignores case, and docx.txt, which merely contains docx, is left out, as is
        // a.pdf.
        FakeMediaStore.register("/sdcard/Download/plan.docx", "/sdcard/old.DOC", "/sdcard/a.pdf", "/sdcard/docx.txt");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.word2pdf).performClick();
        FileByContentResolverListActivity list = next(main);
        ListView files = list.findViewById(R.id.lvFiles);
        assertEquals(2, files.getCount());
        assertEquals("/sdcard/Download/plan.docx", files.getItemAtPosition(0));
        // A null view is enough: the click goes to position 1, old.DOC, and that single path is
        // handed to the conversion screen.
        files.performItemClick(null, 1, 1);
        Intent convert = nextIntent(list);
        assertEquals(ConvertFileSelectActivity.class.getName(), convert.getComponent().getClassName());
        assertEquals(Collections.singletonList("/sdcard/old.DOC"), convert.getStringArrayListExtra(NavigateUtil.EXTRA_FILE_PATHS));

        // The same main activity opens a second list. With no .xls or .xlsx rows, that list shows
        // an info text instead of entries.
        main.findViewById(R.id.excel2pdf).performClick();
        assertEquals("没有找到.xls/.xlsx文件", text(next(main), R.id.tvInfo));
    }

    @Test
    public void conversionSavesTheResultUnderTheSourceNameWithTheTargetExtension() throws Exception {
        // The name has two dots to show that only the last extension is replaced: plan.v2.docx is
        // saved as plan.v2.pdf in the files dir.
        File source = new File(app.getCacheDir(), "plan.v2.docx");
        Files.write(source.toPath(), "word bytes".getBytes());
        File saved = new File(app.getFilesDir(), "plan.v2.pdf");
        assertEquals("已保存到：" + saved.getAbsolutePath(), runTask(ConvertFileSelectActivity.class, AbilityEnum.WORD_TO_PDF, source));
        // The server's reply is written to disk as received, and here it equals the uploaded
        // bytes.
        assertArrayEquals("word bytes".getBytes(), Files.readAllBytes(saved.toPath()));

        // With the server stopped, the same conversion fails, and the result names the source file
        // before the network error text.
        server.stop();
        assertTrue(runTask(ConvertFileSelectActivity.class, AbilityEnum.WORD_TO_PDF, source)
                .startsWith("plan.v2.docx 转换失败：网络错误"));
    }

    @Test
    public void ocrScreenShowsTheRecognisedText() throws Exception {
        File image = new File(app.getCacheDir(), "ocr.png");
        // The image comes from the test classpath and is copied into the cache dir so the screen
        // gets a real file path. The expected text is the server's answer for it.
        try (InputStream in = getClass().getResourceAsStream("/ocr.png")) {
            Files.copy(in, image.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        assertEquals("HELLO 2026", runTask(OcrFileSelectActivity.class, AbilityEnum.OCR_COMMON_TEXT, image));
    }

    @Test
    public void purchaseShowsTheBillingAnswerAndGrantsNothing() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tabOcr).performClick();
        // Idle so the switch to the OCR tab has taken effect before the menu is clicked. The buy
        // screen then offers the OCR product rather than the doc-convert one.
        shadowOf(main.getMainLooper()).idle();
        shadowOf(main).clickMenuItem(R.id.menu_buy_vip);
        Activity buy = next(main);
        assertEquals("购买文字识别会员", buy.getTitle());
        assertEquals("产品：" + ProductTypeEnum.TYPE_OCR_COMMON.getTypeDesc(), text(buy, R.id.tvInfo));
        buy.findViewById(R.id.btnStart).performClick();
        waitFor(() -> !text(buy, R.id.tvResult).isEmpty());
        // The billing call gives no payment, so the screen reports it unpaid and grants nothing.
        assertEquals("未支付：支付服务不可用", text(buy, R.id.tvResult));
        assertFalse(CacheUtil.isOcrCommonVip());
    }
}
