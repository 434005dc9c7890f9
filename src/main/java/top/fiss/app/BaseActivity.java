/*
 * Builds screens in code instead of layout XML, giving subclasses helpers for dp-to-pixel
 * conversion, LinearLayout and LayoutParams factories, rounded backgrounds, text views, styled
 * MaterialButtons, page headers, clickable rows and cards, and alert dialogs. A subclass usually
 * creates a root with page() or linearV(), adds headers and rows to it, and then calls
 * setContentView itself. Colors and strings are read from the app's R resources on every call, so
 * each helper needs an Activity context that has those entries. showMessage is the shared dialog
 * path, and openExternalUrl falls back to it when a link cannot be launched.
 */
package top.fiss.app;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

/**
 * Shared UI helpers for code-built screens.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Multiplies by the screen density and rounds to the nearest pixel; for example, 10 dp at
     * density 2.75 gives 27.5, which rounds to 28.
     */
    protected int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    protected LinearLayout linearV() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    protected LinearLayout linearH() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    /**
     * Width and height are pixel values or MATCH_PARENT/WRAP_CONTENT, so callers must wrap dp
     * sizes in dp() first.
     */
    protected LinearLayout.LayoutParams lp(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }

    /**
     * Callers pass 0 for the weighted dimension so the LinearLayout shares leftover space by
     * weight, as pageHeader and addEntryRow do with width 0 and weight 1.
     */
    protected LinearLayout.LayoutParams lp(int width, int height, float weight) {
        return new LinearLayout.LayoutParams(width, height, weight);
    }

    /**
     * Margins are in pixels; the params are full width and wrap-content height.
     */
    protected LinearLayout.LayoutParams lpMargin(int l, int t, int r, int b) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(l, t, r, b);
        return params;
    }

    protected View spacer(int widthPx) {
        View view = new View(this);
        // One pixel high with a caller-chosen pixel width, it works as a blank horizontal gap
        // inside a horizontal row.
        view.setLayoutParams(new LinearLayout.LayoutParams(widthPx, 1));
        return view;
    }

    /**
     * Radius and stroke are given in dp and converted here; a stroke of 0 or less leaves the shape
     * unbordered and ignores strokeColor, as in roundRect(color, 10, 0, 0).
     */
    protected GradientDrawable roundRect(int fillColor, int radiusDp, int strokeDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(dp(radiusDp));
        if (strokeDp > 0) {
            drawable.setStroke(dp(strokeDp), strokeColor);
        }
        return drawable;
    }

    protected TextView txt(String text, int sizeSp, int color) {
        TextView textView = new TextView(this);
        textView.setText(text);
        // The single-argument setTextSize treats the value as sp.
        textView.setTextSize(sizeSp);
        textView.setTextColor(color);
        return textView;
    }

    /** Filled primary button with white text. */
    protected MaterialButton bluePill(String text) {
        MaterialButton button = new MaterialButton(this);
        button.setText(text);
        button.setAllCaps(false);
        // Zero insets let the visible button fill its whole layout height.
        button.setInsetTop(0);
        button.setInsetBottom(0);
        button.setCornerRadius(dp(10));
        button.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.fiss_primary)));
        button.setTextColor(Color.WHITE);
        return button;
    }

    /**
     * Restyles an existing button in place: primary gives an 18 dp radius, no stroke, primary fill
     * and white text, and secondary gives a 10 dp radius, a 1 dp border, card fill and
     * primary-colored text.
     */
    protected void styleButton(MaterialButton button, boolean primary) {
        button.setAllCaps(false);
        button.setCornerRadius(dp(primary ? 18 : 10));
        button.setInsetTop(0);
        button.setInsetBottom(0);
        button.setStrokeWidth(primary ? 0 : dp(1));
        button.setStrokeColor(ColorStateList.valueOf(primary ? Color.TRANSPARENT : getColor(R.color.fiss_border)));
        button.setBackgroundTintList(ColorStateList.valueOf(getColor(primary ? R.color.fiss_primary : R.color.fiss_card)));
        button.setTextColor(primary ? Color.WHITE : getColor(R.color.fiss_primary));
    }

    /** Bold section title. */
    protected TextView sectionLabel(String text) {
        TextView label = txt(text, 15, getColor(R.color.fiss_text));
        label.setTypeface(null, android.graphics.Typeface.BOLD);
        return label;
    }

    /** Padded vertical page on the app background. */
    protected LinearLayout page() {
        LinearLayout root = linearV();
        root.setPadding(dp(16), dp(20), dp(16), dp(28));
        root.setBackgroundColor(getColor(R.color.fiss_bg));
        return root;
    }

    /** Kicker + title + subtitle page header. */
    protected LinearLayout pageHeader(String kicker, String title, String subtitle) {
        LinearLayout head = linearH();
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(0, 0, 0, dp(16));
        LinearLayout texts = linearV();
        TextView kick = txt(kicker, 10, getColor(R.color.fiss_muted));
        kick.setLetterSpacing(0.12f);
        TextView titleView = txt(title, 22, getColor(R.color.fiss_text));
        titleView.setTypeface(null, android.graphics.Typeface.BOLD);
        titleView.setPadding(0, dp(4), 0, 0);
        TextView subView = txt(subtitle, 12, getColor(R.color.fiss_muted));
        subView.setPadding(0, dp(4), 0, 0);
        texts.addView(kick);
        texts.addView(titleView);
        texts.addView(subView);
        // Width 0 with weight 1 lets the text column take the whole row width that is not used by
        // other children.
        head.addView(texts, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return head;
    }

    /** Entry row with icon + label + chevron that opens the target activity. */
    protected void addEntryRow(LinearLayout parent, String icon, String label, final Class<?> target) {
        // Delegates to the Runnable overload, so a new explicit Intent for target is built and
        // started on each tap.
        addEntryRow(parent, icon, label, () -> startActivity(new Intent(BaseActivity.this, target)));
    }

    /**
     * Adds two children to parent on each call, a 54 dp tappable row and then a 1 dp divider, so
     * the last row is also followed by a divider.
     */
    protected void addEntryRow(LinearLayout parent, String icon, String label, Runnable action) {
        LinearLayout row = linearH();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16), dp(14), dp(16), dp(14));
        TextView iconView = txt(icon, 15, getColor(R.color.fiss_primary));
        iconView.setGravity(Gravity.CENTER);
        row.addView(iconView, lp(dp(34), dp(34)));
        TextView labelView = txt(label, 14, getColor(R.color.fiss_text));
        labelView.setPadding(dp(10), 0, 0, 0);
        row.addView(labelView, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The chevron is added without params and keeps its wrap-content size at the row's end.
        row.addView(txt("›", 22, getColor(R.color.fiss_muted)));
        row.setOnClickListener(v -> action.run());
        parent.addView(row, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(54)));
        View divider = new View(this);
        divider.setBackgroundColor(getColor(R.color.fiss_divider));
        parent.addView(divider, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
    }

    /** White bordered card of a bold title over a muted line, 10 dp above the next, opening on a tap. */
    protected void addCardRow(LinearLayout parent, String title, String subtitle, View.OnClickListener click) {
        LinearLayout row = linearV();
        row.setPadding(dp(14), dp(12), dp(14), dp(12));
        row.setBackground(roundRect(getColor(R.color.fiss_card), 9, 1, getColor(R.color.fiss_border)));
        row.addView(sectionLabel(title));
        row.addView(txt(subtitle, 12, getColor(R.color.fiss_muted)));
        row.setOnClickListener(click);
        // lpMargin makes the card full width with only a bottom margin.
        parent.addView(row, lpMargin(0, 0, 0, dp(10)));
    }

    /**
     * A null or empty message becomes the error_try_later string, so callers can pass server
     * messages through unchecked; the OK button has no listener and just dismisses.
     */
    protected void showMessage(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message == null || message.isEmpty() ? getString(R.string.error_try_later) : message)
                .setPositiveButton(getString(R.string.dialog_ok), null)
                .show();
    }

    /** Opens a URL in an external app; shows a hint when none can handle it. */
    protected void openExternalUrl(String url) {
        // Any exception from parsing the URL or launching the VIEW intent, such as no app being
        // able to handle it, ends in the install-browser hint instead of a crash.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception error) {
            showMessage(getString(R.string.cannot_open), getString(R.string.install_browser_hint));
        }
    }
}
