/*
 * Lays out a two-column grid of tappable cards from rows of {icon, name, description,
 * destination}. Each even index opens a new horizontal row, so items 0 and 1 share a row, 2 and 3
 * the next. The destination string chooses the click action, and keywords in the card name choose
 * the icon tint and background. An odd count gets an empty filler, so the last card keeps half
 * width.
 */
package top.fiss.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class EcoGridBuilder {
    private EcoGridBuilder(){}

    /**
     * Each item needs at least four entries and a non-null destination. a supplies every view
     * helper and starts the chosen screen.
     */
    public static LinearLayout build(BaseActivity a, String[][] items, Runnable goHome) {
        LinearLayout root = a.linearV();
        LinearLayout row = null;
        for (int i = 0; i < items.length; i++) {
            if (i % 2 == 0) {
                row = a.linearH();
                LinearLayout.LayoutParams rp = a.lp(MATCH_PARENT, WRAP_CONTENT); rp.setMargins(0,0,0,a.dp(10));
                row.setLayoutParams(rp); root.addView(row);
            }
            String icon = items[i][0], name = items[i][1], desc = items[i][2], dest = items[i][3];
            LinearLayout card = a.linearV();
            card.setPadding(a.dp(14), a.dp(14), a.dp(14), a.dp(14));
            card.setBackground(a.roundRect(a.getColor(R.color.fiss_card), 9, 1, a.getColor(R.color.fiss_border)));
            TextView ic = a.txt(icon, 20, Color.BLACK);
            ic.setGravity(android.view.Gravity.CENTER);
            ic.setTextColor(iconColor(name));
            ic.setBackground(a.roundRect(iconBg(name), 9, 0, 0));
            card.addView(ic, a.lp(a.dp(42), a.dp(42)));
            TextView title = a.txt(name, 14, a.getColor(R.color.fiss_text)); title.setTypeface(null, Typeface.BOLD); title.setPadding(0, a.dp(8), 0, 0);
            card.addView(title);
            TextView sub = a.txt(desc, 11, a.getColor(R.color.fiss_muted)); sub.setPadding(0, a.dp(4), 0, 0); sub.setMaxLines(2); sub.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(sub);
            // Destination is "home", "url:<link>", or an activity class name (optionally prefixed "class:")
            if ("home".equals(dest)) {
                card.setOnClickListener(v -> goHome.run());
            } else if (dest.startsWith("url:")) {
                String url = dest.substring(4); card.setOnClickListener(v -> a.openExternalUrl(url));
            } else {
                String cls = dest.startsWith("class:") ? dest.substring(6) : dest;
                // The class is resolved once, at build time. If it cannot be found, the card gets
                // no click listener. A failure at launch shows an unavailable message instead.
                try { Class<?> c = Class.forName(cls);
                    card.setOnClickListener(v -> { try { a.startActivity(new Intent(a, c)); } catch (Exception e) { a.showMessage(a.getString(R.string.cannot_open), a.getString(R.string.feature_unavailable)); } });
                } catch (ClassNotFoundException ignored) {}
            }
            // Width 0 with weight 1 splits the row evenly, and the 6dp inner margin on each card
            // makes a 12dp gap between the two.
            LinearLayout.LayoutParams cp = a.lp(0, a.dp(132), 1);
            if (i % 2 == 0) cp.setMargins(0,0,a.dp(6),0); else cp.setMargins(a.dp(6),0,0,0);
            card.setLayoutParams(cp);
            if (row != null) row.addView(card);
        }
        // With 5 items the third row holds only item 4, so this blank view of equal weight fills
        // the right half.
        if (items.length % 2 != 0 && row != null) row.addView(new View(a), a.lp(0, 0, 1));
        return root;
    }

    /**
     * Keywords are tested in order and the first match wins, so a name with two keywords takes the
     * earlier one's colour; no match gives a light grey.
     */
    private static int iconBg(String t) {
        if (t.contains("任务")) return Color.rgb(237,233,254); if (t.contains("雷达")) return Color.rgb(224,242,254);
        if (t.contains("签到") || t.contains("KOL")) return Color.rgb(254,243,199); if (t.contains("兑换")) return Color.rgb(254,226,226);
        if (t.contains("邀请")) return Color.rgb(209,250,229); if (t.contains("资产")) return Color.rgb(226,232,240);
        if (t.contains("工具")) return Color.rgb(224,231,255); if (t.contains("官方")) return Color.rgb(207,250,254);
        return Color.rgb(241,245,249);
    }

    /**
     * KOL is tested later here than in iconBg, so a name holding KOL and another keyword can take
     * its tint and its background from different matches; no match gives black.
     */
    private static int iconColor(String t) {
        if (t.contains("任务")) return Color.rgb(124,58,237); if (t.contains("雷达")) return Color.rgb(2,132,199);
        if (t.contains("签到")) return Color.rgb(217,119,6); if (t.contains("兑换")) return Color.rgb(220,38,38);
        if (t.contains("邀请")) return Color.rgb(5,150,105); if (t.contains("KOL")) return Color.rgb(180,83,9);
        if (t.contains("资产")) return Color.rgb(30,41,59); if (t.contains("工具")) return Color.rgb(79,70,229);
        if (t.contains("官方")) return Color.rgb(8,145,178);
        return Color.BLACK;
    }
}
