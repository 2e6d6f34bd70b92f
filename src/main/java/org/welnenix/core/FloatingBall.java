package org.welnenix.core;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * 可拖动悬浮球：挂在宿主 Activity 的内容层上，大小与透明度取 float_ball_size / float_ball_alpha；
 * 点一下在窗口里打开当前宿主的设置面板（宽 float_panel_width，透明度 float_panel_alpha）。
 */
public final class FloatingBall {

    static final String PRODUCT = "Mapadkiller";

    /** Where the ball was last dragged to, so the next activity shows it at the same spot. */
    private static float lastX, lastY;

    private final Activity host;
    private final FrameLayout view;
    private final FrameLayout.LayoutParams lp;

    FloatingBall(Activity host) {
        this.host = host;
        view = new FrameLayout(host);
        int pad = UiKit.dp(host, 6f);
        view.setPadding(pad, pad, pad, pad);
        view.setContentDescription(PRODUCT);
        view.setBackground(new GlassDrawable(view, 1e4f, AppIcon.BRAND_TOP[vendorIndex()], false));
        view.addView(new AppIcon(host, vendorIndex()), new FrameLayout.LayoutParams(-1, -1));
        lp = new FrameLayout.LayoutParams(0, 0, Gravity.END | Gravity.CENTER_VERTICAL);
        view.setTranslationX(lastX);
        view.setTranslationY(lastY);
        view.setOnTouchListener(new Drag());
        view.setOnClickListener(v -> openPanel(this.host));
    }

    public void setSizeDp(int dp) {
        lp.width = lp.height = UiKit.dp(host, dp);
        view.setLayoutParams(lp);
    }

    public void setAlphaPercent(int alpha) {
        view.setAlpha(alpha / 100f);
    }

    View view() {
        return view;
    }

    void attach() {
        if (view.getParent() != null) return;
        ViewGroup content = host.findViewById(android.R.id.content);
        if (content != null) content.addView(view, lp);
    }

    void detach() {
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }

    /** Index into AppIcon's colour tables, in SwitchFinder's page order 百度/高德/腾讯. */
    static int vendorIndex() {
        return Vendor.baidu() ? 0 : Vendor.tmap() ? 2 : 1;
    }

    /** Opens the current host's settings panel over [activity]; returns the window, or null. */
    static Dialog openPanel(Activity activity) {
        if (activity == null || activity.isFinishing()) return null;
        try {
            Dialog d = new Dialog(activity);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(SettingsPage.build(activity, vendorIndex()));
            d.setCanceledOnTouchOutside(true);
            Window w = d.getWindow();
            if (w != null) {
                w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                WindowManager.LayoutParams a = w.getAttributes();
                int width = FloatingConfig.panelWidthDp();
                // 0 is the automatic width: as wide as the screen lets the window be.
                a.width = width > 0 ? UiKit.dp(activity, width) : ViewGroup.LayoutParams.MATCH_PARENT;
                a.alpha = FloatingConfig.panelAlphaPercent() / 100f;
                w.setAttributes(a);
            }
            d.show();
            return d;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Drags the ball inside its parent; a touch that never moved past the slop is a tap. */
    private final class Drag implements View.OnTouchListener {
        private float downX, downY, fromX, fromY;
        private boolean moved;

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = e.getRawX(); downY = e.getRawY();
                    fromX = v.getTranslationX(); fromY = v.getTranslationY();
                    moved = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = e.getRawX() - downX, dy = e.getRawY() - downY;
                    if (!moved && Math.hypot(dx, dy) < ViewConfiguration.get(host).getScaledTouchSlop()) return true;
                    moved = true;
                    View p = (View) v.getParent();
                    // Kept inside the parent: the translation may move the ball at most to its edges.
                    v.setTranslationX(lastX = Math.max(-v.getLeft(), Math.min(p.getWidth() - v.getRight(), fromX + dx)));
                    v.setTranslationY(lastY = Math.max(-v.getTop(), Math.min(p.getHeight() - v.getBottom(), fromY + dy)));
                    return true;
                case MotionEvent.ACTION_UP:
                    if (!moved) v.performClick();
                    return true;
                default:
                    return false;
            }
        }
    }
}
