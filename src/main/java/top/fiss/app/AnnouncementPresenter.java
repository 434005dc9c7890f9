/*
 * Fetches the current announcement for a logged-in user and shows it in a full-screen dialog built
 * in code from the host activity's view helpers. check sends the request, and show builds the
 * dialog once the response carries an id. Dismissing the dialog with the close or OK button
 * reports the announcement as read. The static showing flag is shared by all hosts, so only one
 * announcement dialog is open at a time; show sets it, and dismissal or the host's destruction
 * clears it.
 */
package top.fiss.app;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import com.google.gson.JsonObject;

/**
 * 公告弹窗弹出器。
 */
public final class AnnouncementPresenter {
    /**
     * This flag blocks a second announcement dialog while one is open. The dismiss listener clears
     * it, or the host's destruction.
     */
    private static boolean showing = false;

    private AnnouncementPresenter() {
    }

    public static void check(BaseActivity host) {
        // Skips the request entirely if a dialog is already open or the host is closing.
        if (showing || host.isFinishing()) {
            return;
        }
        if (!FissApplication.get().session().isLoggedIn()) {
            return;
        }
        ApiClient.get("announcement_popup", null).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(JsonObject d, String msg) {
                // A null body, or an id that is missing or JSON null, means there is no
                // announcement to show.
                if (d == null || !d.has("id") || d.get("id").isJsonNull()) {
                    return;
                }
                AnnouncementPresenter.show(host, d);
            }

            @Override
            public void onError(String msg) {
            }
        });
    }

    private static void show(BaseActivity a, JsonObject d) {
        // This is checked again because the host may have finished or been destroyed, or another
        // dialog opened, while the request was in flight.
        if (a.isFinishing() || a.isDestroyed() || showing) {
            return;
        }
        showing = true;

        // An id that is not a number leaves id at 0, which markRead treats as nothing to report.
        int id = 0;
        try {
            id = d.get("id").getAsInt();
        } catch (Exception e) {
        }
        String title = ApiCallback.text(d, "title");
        String content = ApiCallback.text(d, "content");

        Dialog dialog = new Dialog(a);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        FrameLayout root = new FrameLayout(a);
        // The dark overlay is drawn by the content itself because the window background is made
        // transparent below.
        root.setBackgroundColor(Color.argb(210, 0, 0, 0));

        LinearLayout wrap = a.linearV();
        wrap.setBackground(a.roundRect(a.getColor(R.color.fiss_card), 16, 0, 0));

        LinearLayout header = a.linearH();
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(a.dp(18), a.dp(16), a.dp(12), a.dp(10));

        TextView tvTitle = a.txt("📢 " + title, 17, a.getColor(R.color.fiss_text));
        tvTitle.setTypeface(null, Typeface.BOLD);
        header.addView(tvTitle, a.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView close = a.txt("✕", 18, a.getColor(R.color.fiss_muted));
        close.setGravity(Gravity.CENTER);
        close.setBackground(a.roundRect(a.getColor(R.color.fiss_bg), 20, 0, 0));
        close.setOnClickListener(v -> dialog.dismiss());
        header.addView(close, a.lp(a.dp(36), a.dp(36)));
        wrap.addView(header);

        View divider = new View(a);
        divider.setBackgroundColor(a.getColor(R.color.fiss_divider));
        wrap.addView(divider, a.lp(ViewGroup.LayoutParams.MATCH_PARENT, a.dp(1)));

        ScrollView scroll = new ScrollView(a);
        TextView tvContent = a.txt(content, 14, a.getColor(R.color.fiss_text_secondary));
        tvContent.setLineSpacing(a.dp(5), 1f);
        tvContent.setPadding(a.dp(18), a.dp(14), a.dp(18), a.dp(14));
        scroll.addView(tvContent);
        // Zero height with weight 1 gives the scroll area the space between the header and the OK
        // button, so long content scrolls instead of pushing the button off screen.
        wrap.addView(scroll, a.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        TextView ok = a.txt(a.getString(R.string.announcement_ok), 15, Color.WHITE);
        ok.setGravity(Gravity.CENTER);
        ok.setTypeface(null, Typeface.BOLD);
        ok.setBackground(a.roundRect(a.getColor(R.color.fiss_primary), 10, 0, 0));
        ok.setOnClickListener(v -> dialog.dismiss());
        LinearLayout.LayoutParams okLp = a.lp(ViewGroup.LayoutParams.MATCH_PARENT, a.dp(46));
        okLp.setMargins(a.dp(18), a.dp(6), a.dp(18), a.dp(18));
        wrap.addView(ok, okLp);

        FrameLayout.LayoutParams wrapLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The card fills the dialog, inset 16 dp at the sides and 56 dp at the top and bottom.
        wrapLp.setMargins(a.dp(16), a.dp(56), a.dp(16), a.dp(56));
        root.addView(wrap, wrapLp);

        dialog.setContentView(root);
        // Outside taps do not close it; the two buttons, the back key or the host's destruction
        // do.
        dialog.setCanceledOnTouchOutside(false);
        // Copied to a local because the lambda cannot capture id, which is assigned more than
        // once.
        int announcementId = id;
        dialog.setOnDismissListener(d1 -> {
            showing = false;
            markRead(announcementId);
        });
        // A host destroyed under the dialog, as on a rotation, takes it down unread, so the next
        // check shows it again.
        a.getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
            if (event != Lifecycle.Event.ON_DESTROY || !dialog.isShowing()) return;
            // The dismiss listener is removed first so this teardown does not call markRead.
            dialog.setOnDismissListener(null);
            showing = false;
            dialog.dismiss();
        });

        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
        if (w != null) {
            // Size is set after show, replacing the dialog window's default size so the overlay
            // covers the screen.
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    private static void markRead(int id) {
        // Zero or negative ids, including the fallback for an unparsable id, are never sent.
        if (id <= 0) {
            return;
        }
        // The server's reply is ignored whether it succeeds or fails.
        ApiClient.post("announcement_read", ApiClient.params("announcement_id", id)).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(JsonObject d, String msg) {
            }

            @Override
            public void onError(String msg) {
            }
        });
    }
}
