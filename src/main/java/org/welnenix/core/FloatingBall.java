/*
 * Draws a draggable ball on the host activity's content frame and opens the settings panel as a
 * dialog when the ball is tapped. A ball is built, sized with setSizeDp and only then attached,
 * since its layout params start at zero width and height. The static lastX and lastY carry the
 * dragged offset from one ball to the next. The static helpers build the slider definitions for
 * the ball and panel, and a button that runs the slim cleanup on a worker thread and posts the
 * outcome back to the view.
 */
package org.welnenix.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Arrays;

/**
 * 可拖动悬浮球：挂在宿主 Activity 的内容层上，大小与透明度取 float_ball_size / float_ball_alpha；
 * 点一下在窗口里打开当前宿主的设置面板（宽 float_panel_width，透明度 float_panel_alpha）。
 */
public final class FloatingBall {

    /** Where the ball was last dragged to, so the next activity shows it at the same spot. */
    private static float lastX, lastY;

    private final Activity host;
    private final FrameLayout view;
    /**
     * Shared by setSizeDp and attach, so the size set before attaching is the size the ball joins
     * with; END | CENTER_VERTICAL puts the untranslated ball at the right edge, vertically
     * centred.
     */
    private final FrameLayout.LayoutParams lp;

    FloatingBall(Activity host) {
        this.host = host;
        view = new FrameLayout(host);
        int pad = UiKit.dp(host, 6f);
        view.setPadding(pad, pad, pad, pad);
        // The background colour is picked by the same page index the icon is drawn for.
        view.setBackground(new GlassDrawable(view, 1e4f, AppIcon.BRAND_TOP[vendorIndex()], false));
        view.addView(new AppIcon(host, vendorIndex()), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        lp = new FrameLayout.LayoutParams(0, 0, Gravity.END | Gravity.CENTER_VERTICAL);
        // Restores the last dragged offset, so a ball created for a new activity appears where the
        // previous one was left.
        view.setTranslationX(lastX);
        view.setTranslationY(lastY);
        // Drag consumes every down, move and up, so the click listener below fires only through
        // its performClick on a tap.
        view.setOnTouchListener(new Drag());
        view.setOnClickListener(v -> openPanel(this.host));
    }

    public void setSizeDp(int dp) {
        // Width and height get the same value, so the ball stays square; setLayoutParams
        // re-applies the size when the ball is already attached.
        lp.width = lp.height = UiKit.dp(host, dp);
        view.setLayoutParams(lp);
    }

    public void setAlphaPercent(int alpha) {
        // Maps a percentage to the view's 0 to 1 alpha: 70 becomes 0.7.
        view.setAlpha(alpha / 100f);
    }

    void attach() {
        // Returns early when the view already has a parent, so repeated resumes never add it
        // twice.
        if (view.getParent() != null) return;
        ViewGroup content = host.findViewById(android.R.id.content);
        // Without a content frame nothing is added and the ball stays detached.
        if (content != null) content.addView(view, lp);
    }

    void detach() {
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }

    /** The host's page number in SettingsPage (百度 / 高德 / 腾讯); anything else reads as Amap, as Vendor does. */
    static int vendorIndex() {
        // indexOf gives -1 for a host missing from PKGS, and that falls back to the AMAP page.
        int i = Arrays.asList(SettingsPage.PKGS).indexOf(Vendor.host());
        return i < 0 ? SettingsPage.AMAP : i;
    }

    /** Opens the current host's settings panel over [activity]; returns the window, or null. */
    static Dialog openPanel(Activity activity) {
        // A finishing activity cannot show a dialog, so null comes back at once.
        if (activity == null || activity.isFinishing()) return null;
        try {
            Dialog d = new Dialog(activity);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View page = SettingsPage.build(activity, vendorIndex());
            boolean dark = SettingsPage.night(activity);
            // The page background follows the night setting: a dark tint with dark glass, or a
            // light tint otherwise.
            page.setBackground(new GlassDrawable(page, UiKit.dpf(activity, 20f), dark ? 0xFF12151A : 0xFFE9EEF4, dark));
            d.setContentView(page);
            d.setCanceledOnTouchOutside(true);
            // A size or alpha changed in the panel shows on the ball once the panel closes.
            d.setOnDismissListener(x -> FloatingController.apply());
            Window w = d.getWindow();
            if (w != null) {
                // A transparent window background leaves the page's own glass as the only
                // backdrop.
                w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                WindowManager.LayoutParams a = w.getAttributes();
                int width = FloatingConfig.panelWidthDp();
                // 0 is the automatic width: as wide as the screen lets the window be.
                a.width = width > 0 ? UiKit.dp(activity, width) : ViewGroup.LayoutParams.MATCH_PARENT;
                // Panel alpha applies to the whole window: 90 percent becomes 0.9.
                a.alpha = FloatingConfig.panelAlphaPercent() / 100f;
                w.setAttributes(a);
            }
            d.show();
            // Checked after show, so the panel still opens when settings cannot be written.
            if (!FloatingConfig.writable()) FloatingConfig.reportNoWritePath("float_panel");
            return d;
        } catch (Throwable t) {
            // Any failure while building or showing the panel yields null instead of crashing the
            // host.
            return null;
        }
    }

    /**
     * 「特殊功能」分组（Group.special）末尾的悬浮球与面板外观滑杆；SettingsPage 与该组自己的滑杆一起画，
     * 经 FloatingConfig.readInt / writeInt 读写。
     */
    public static PanelTypes.Metric[] metrics(boolean special) {
        // Outside the special group no sliders are added.
        if (!special) return new PanelTypes.Metric[0];
        // The width list starts one 20 dp step below the minimum, and that first slot becomes the
        // automatic value; with a minimum of 280 and a maximum of 400 the list would be AUTO, 280,
        // 300 up to 400.
        int[] widths = steps(FloatingConfig.PANEL_WIDTH_MIN - 20, FloatingConfig.PANEL_WIDTH_MAX, 20);
        widths[0] = FloatingConfig.PANEL_WIDTH_AUTO;
        String[] labels = new String[widths.length];
        // Labels run parallel to the widths: the first reads 自动, the rest show their dp value.
        for (int i = 0; i < widths.length; i++) labels[i] = i == 0 ? "自动" : widths[i] + "dp";
        return new PanelTypes.Metric[]{
            new PanelTypes.Metric(FloatingConfig.K_FLOAT_BALL_SIZE, "悬浮球大小", null, "dp",
                steps(FloatingConfig.BALL_SIZE_MIN, FloatingConfig.BALL_SIZE_MAX, 2), null, FloatingConfig.BALL_SIZE_DEFAULT),
            new PanelTypes.Metric(FloatingConfig.K_FLOAT_BALL_ALPHA, "悬浮球不透明度", null, "%",
                steps(FloatingConfig.BALL_ALPHA_MIN, FloatingConfig.BALL_ALPHA_MAX, 10), null, FloatingConfig.BALL_ALPHA_DEFAULT),
            new PanelTypes.Metric(FloatingConfig.K_FLOAT_PANEL_WIDTH, "面板宽度", "自动 = 随屏幕宽度。", "dp",
                widths, labels, FloatingConfig.PANEL_WIDTH_DEFAULT),
            new PanelTypes.Metric(FloatingConfig.K_FLOAT_PANEL_ALPHA, "面板不透明度", null, "%",
                steps(FloatingConfig.PANEL_ALPHA_MIN, FloatingConfig.PANEL_ALPHA_MAX, 10), null, FloatingConfig.PANEL_ALPHA_DEFAULT),
        };
    }

    private static int[] steps(int from, int to, int step) {
        // Integer division drops an end that is not a whole number of steps away: steps(10, 25,
        // 10) gives 10 and 20.
        int[] out = new int[(to - from) / step + 1];
        for (int i = 0; i < out.length; i++) out[i] = from + i * step;
        return out;
    }

    /**
     * 「特殊功能」分组里的手动瘦身按钮。宿主里（内置版）清理宿主自己的目录；模块 App 里只能经 root 跨应用清理。
     */
    public static View slimButton(Context ctx, int vendor, int accent) {
        TextView b = new TextView(ctx);
        b.setText(SLIM_LABEL);
        b.setTextSize(14f);
        b.setTextColor(accent);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setGravity(Gravity.CENTER);
        int p = UiKit.dp(ctx, 10f);
        b.setPadding(p, p, p, p);
        b.setBackground(UiKit.outlined(0, accent, Math.max(1, UiKit.dp(ctx, 1f)), UiKit.dpf(ctx, 12f)));
        b.setOnClickListener(v -> {
            // Disabling the button while a clean runs keeps a second tap from starting another
            // thread.
            b.setEnabled(false);
            b.setText("正在清理…");
            // The clean runs off the main thread; its result is posted back because the button may
            // only change on the main thread.
            new Thread(() -> {
                AppSlimmer.Result r = slim(SettingsPage.PKGS[vendor]);
                b.post(() -> {
                    b.setEnabled(true);
                    // An error message replaces the label; otherwise the label is followed by the
                    // freed size.
                    b.setText(r.error != null ? r.error : SLIM_LABEL + " · 已释放 " + AppSlimmer.formatBytes(r.bytes));
                });
            }, "nk-slim").start();
        });
        return b;
    }

    private static final String SLIM_LABEL = "立即瘦身清理";

    static AppSlimmer.Result slim(String pkg) {
        Context host = HostPrefs.hostContext();
        // Only the package this process itself belongs to is cleaned in-process; any other
        // package, or no host context, goes through root.
        if (host != null && pkg.equals(host.getPackageName())) return AppSlimmer.cleanInProcess(host);
        return AppSlimmer.cleanViaRoot(pkg);
    }

    /** Drags the ball inside its parent; a touch that never moved past the slop is a tap. */
    private final class Drag implements View.OnTouchListener {
        /**
         * Raw screen position and translation at the down event; each move is measured from these,
         * not from the previous move.
         */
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
                    // Moves are swallowed until the finger passes the touch slop: with a slop of
                    // 16 px, 10 px right and 10 px down (about 14 px) still counts as a tap.
                    if (!moved && Math.hypot(dx, dy) < ViewConfiguration.get(host).getScaledTouchSlop()) return true;
                    moved = true;
                    View p = (View) v.getParent();
                    // Kept inside the parent: the translation may move the ball at most to its edges.
                    v.setTranslationX(lastX = Math.max(-v.getLeft(), Math.min(p.getWidth() - v.getRight(), fromX + dx)));
                    // The clamped value is what lastX and lastY keep; with left 900 and right 1000
                    // in a 1080 px parent, translationX is held between -900 and 80.
                    v.setTranslationY(lastY = Math.max(-v.getTop(), Math.min(p.getHeight() - v.getBottom(), fromY + dy)));
                    return true;
                case MotionEvent.ACTION_UP:
                    // A release without movement is a tap and goes to the click listener.
                    if (!moved) v.performClick();
                    return true;
                default:
                    // Other actions, such as cancel, are not consumed.
                    return false;
            }
        }
    }
}
