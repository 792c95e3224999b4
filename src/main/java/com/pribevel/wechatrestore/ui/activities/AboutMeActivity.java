/*
 * Shows the app icon, name and version name centred on the screen, built in code with no layout
 * resource.
 */
package com.pribevel.wechatrestore.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pribevel.wechatrestore.utils.PublicUtil;

public class AboutMeActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("关于我们");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        ImageView ivIcon = new ImageView(this);
        // Uses the application's manifest icon, so the page always shows the current launcher
        // icon.
        ivIcon.setImageResource(getApplicationInfo().icon);
        TextView tvName = new TextView(this);
        tvName.setGravity(Gravity.CENTER);
        // Name and version share one TextView, separated by a newline; the version comes from the
        // package's versionName.
        tvName.setText(PublicUtil.getAppName() + "\n版本 " + PublicUtil.getAppInfo().versionName);
        layout.addView(ivIcon);
        layout.addView(tvName);
        setContentView(layout);
    }
}
