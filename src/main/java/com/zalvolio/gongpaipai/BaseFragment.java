/*
 * Base fragment with toast, loading-dialog, clipboard and HTTP-error helpers, built on the
 * application context saved in onAttach, so toasts still work after the fragment leaves its
 * activity.
 */
package com.zalvolio.gongpaipai;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.zalvolio.gongpaipai.http.HttpError;
import com.zalvolio.gongpaipai.widget.LoadingDialog;

/**
 * Fragment 基类，与 BaseActivity 的常用方法一致。
 */
public class BaseFragment extends Fragment {

    protected GPPApplication app;
    private LoadingDialog loadingDialog;

    @Override
    public void onAttach(Context context) {
        // 取应用对象，脱离 Activity 后的网络回调仍可用它弹出提示；先于 super 赋值，子类的 onAttach 中已可用
        app = (GPPApplication) context.getApplicationContext();
        super.onAttach(context);
    }

    /**
     * 所在页面被重新选中时由宿主调用，需要刷新数据的子类重写；默认没有要刷新的内容。
     */
    public void Refresh() {
    }

    protected void showToast(String s) {
        Toast.makeText(app, s, Toast.LENGTH_SHORT).show();
    }

    protected void showToast(int id) {
        Toast.makeText(app, id, Toast.LENGTH_SHORT).show();
    }

    /**
     * Created once with the hosting activity and reused; a dialog that is already showing is left
     * as it is.
     */
    protected void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(getActivity());
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    protected void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Codes -1 and -2 map to the fixed connection-error and server-error strings, and any other
     * code shows the server's message. A null error shows nothing.
     */
    protected void showHttpFailureView(HttpError error) {
        if (error != null) {
            if (error.getCode() == -1) {
                showToast(R.string.connect_error_hint);
            } else if (error.getCode() == -2) {
                showToast(R.string.server_exception);
            } else {
                showToast(error.getMessage());
            }
        }
    }

    /**
     * Copies the text as plain text with a null label and confirms with a toast.
     */
    protected void copyText(String text) {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(null, text);
        clipboard.setPrimaryClip(clip);
        showToast(R.string.copy_successful);
    }
}
