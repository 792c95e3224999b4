/*
 * Hosts three tab fragments in one container. onCreate adds all of them in one transaction and
 * hides all but the first. Each bottom button calls showTab, which hides every fragment and shows
 * the chosen one, so hidden fragments keep their views and state.
 */
package com.pribevel.wechatrestore.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.pribevel.wechatrestore.R;
import com.pribevel.wechatrestore.ui.fragments.HomeFragment;
import com.pribevel.wechatrestore.ui.fragments.MeFragment;
import com.pribevel.wechatrestore.ui.fragments.OCRFragment;
import com.pribevel.wechatrestore.utils.PublicUtil;

/**
 * 主界面：三个页签的 Fragment 只添加一次，底部按钮用 show/hide 切换，切换时触发 onHiddenChanged
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Order matters: indexes 0 to 2 match the tabs array below (home, OCR, me).
     */
    private final Fragment[] fragments = {new HomeFragment(), new OCRFragment(), new MeFragment()};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : fragments) {
            transaction.add(R.id.container, fragment);
        }
        // commitNow runs the transaction, including the fragments' creation, before returning; the
        // title line below depends on that order.
        transaction.hide(fragments[1]).hide(fragments[2]).commitNow();
        // MeFragment.onCreate sets its own title, so the first tab's title is set after the adds
        setTitle(PublicUtil.getAppName());

        int[] tabs = {R.id.tabHome, R.id.tabOcr, R.id.tabMe};
        for (int i = 0; i < tabs.length; i++) {
            // A copy made on each iteration, because the lambda needs an effectively final index.
            int index = i;
            findViewById(tabs[i]).setOnClickListener(v -> showTab(index));
        }
    }

    private void showTab(int index) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : fragments) {
            transaction.hide(fragment);
        }
        // commit is asynchronous; quick taps queue transactions that run in order, and the last
        // one decides which tab is shown.
        transaction.show(fragments[index]).commit();
    }
}
