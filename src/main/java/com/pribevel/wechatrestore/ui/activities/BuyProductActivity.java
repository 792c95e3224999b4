/*
 * Reads the product and title from the starting intent and shows the product label. A tap on the
 * button sends a buy request on a background thread, then shows the server's message in the result
 * view.
 */
package com.pribevel.wechatrestore.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pribevel.wechatrestore.R;
import com.pribevel.wechatrestore.constants.ProductTypeEnum;
import com.pribevel.wechatrestore.http.HttpManager;
import com.pribevel.wechatrestore.http.response.BaseResponse;
import com.pribevel.wechatrestore.utils.AppExecutors;
import com.pribevel.wechatrestore.utils.DialogUtils;
import com.pribevel.wechatrestore.utils.NavigateUtil;

/**
 * 购买会员：向支付服务下单并显示其应答，本界面不授予任何产品
 */
public class BuyProductActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task);
        // goBuyProductActivity stores the product under this key; the label line below depends on
        // it being present.
        ProductTypeEnum product = (ProductTypeEnum) getIntent().getSerializableExtra(NavigateUtil.EXTRA_PRODUCT_TYPE);
        setTitle(getIntent().getStringExtra(NavigateUtil.EXTRA_TITLE));
        ((TextView) findViewById(R.id.tvInfo)).setText("产品：" + product.getTypeDesc());
        TextView tvResult = findViewById(R.id.tvResult);
        Button btnStart = findViewById(R.id.btnStart);
        btnStart.setVisibility(View.VISIBLE);
        btnStart.setText("购买");
        // Each tap starts a separate request, shown behind the loading dialog until the reply
        // arrives.
        btnStart.setOnClickListener(v -> {
            DialogUtils.showLoading(this, false);
            // HttpManager blocks, so the request runs on the shared pool, and only the
            // runOnUiThread block touches views.
            AppExecutors.runOnMulti(() -> {
                BaseResponse res = HttpManager.buyProduct(product);
                runOnUiThread(() -> {
                    DialogUtils.hideLoading();
                    // Success and failure both show only the message text; a failure raised on the
                    // client shows its network error text.
                    tvResult.setText(res.getMessage());
                });
            });
        });
    }
}
