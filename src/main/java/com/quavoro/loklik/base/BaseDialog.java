/*
 * Base for dialogs using the CustomProgressDialog style. onCreate inflates the layout from
 * getLayout, applies the two cancel settings and sizes the view with id ll_parent. It then calls
 * onBindView, so subclasses bind data after the width is already set.
 */
package com.quavoro.loklik.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quavoro.loklik.R;
import com.quavoro.loklik.utils.ScreenUtil;

public abstract class BaseDialog extends Dialog {

    public BaseDialog(@NonNull Context context) {
        super(context, R.style.CustomProgressDialog);
    }

    @LayoutRes
    protected abstract int getLayout();
    /**
     * 内部会调用{@link Dialog#setCanceledOnTouchOutside(boolean)}
     */
    protected abstract boolean getCanceledOnTouchOutside();
    /**
     * 内部会调用{@link Dialog#setCancelable(boolean)}
     *
     * @return boolean
     */
    protected abstract boolean getCanceled();

    /**
     * 绑定View和data
     *
     * @param savedInstanceState 保存状态
     */
    protected abstract void onBindView(@Nullable Bundle savedInstanceState);

    /**
     * 设置宽高比，返回值不大于0时不调整高度
     *
     * @return float
     */
    protected float setAspectRatio() {
        return 0f;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayout());
        //dialog外部点击事件设置，是否可以取消弹框
        setCanceledOnTouchOutside(getCanceledOnTouchOutside());
        setCancelable(getCanceled());
        // Width is four fifths of the screen's shorter side, so it is the same in portrait and
        // landscape; multiplying before dividing keeps integer precision. Example: a short side of
        // 1080 gives 864, and an aspect ratio of 0.5 then gives a height of 432.
        int shortSide = Math.min(ScreenUtil.getScreenWidth(), ScreenUtil.getScreenHeight());
        // 宽度为屏幕短边的4/5
        View content = findViewById(R.id.ll_parent);
        // Layouts without ll_parent keep their own size, and the aspect ratio is then ignored.
        if (content != null) {
            ViewGroup.LayoutParams layoutParams = content.getLayoutParams();
            layoutParams.width = shortSide * 4 / 5;
            // 宽高比
            float aspectRatio = setAspectRatio();
            if (aspectRatio > 0) {
                layoutParams.height = (int) (layoutParams.width * aspectRatio);
            }
        }
        onBindView(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
