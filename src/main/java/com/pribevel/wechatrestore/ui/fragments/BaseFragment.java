/*
 * Base for fragments that do work off the UI thread. Background code posts a message, and the
 * main-looper handler passes it to processUIMessage, which subclasses override.
 */
package com.pribevel.wechatrestore.ui.fragments;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;

import com.pribevel.wechatrestore.utils.ToastUtil;

public class BaseFragment extends Fragment {
    /**
     * Bound to the main looper, so messages reach processUIMessage on the UI thread even when
     * posted from a worker.
     */
    protected final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            processUIMessage(msg);
        }
    };

    public void processUIMessage(Message msg) {
    }

    public void postUIMessage(int what) {
        uiHandler.sendEmptyMessage(what);
    }

    public void postUIMessage(int what, int arg1, int arg2, Object obj) {
        uiHandler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
    }

    public void setToolbarTitle(String title) {
        // When the fragment is not attached to an activity, the title change is skipped without
        // error.
        if (getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    public void showToast(String message) {
        ToastUtil.showToast(message);
    }
}
