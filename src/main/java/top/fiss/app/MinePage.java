/*
 * Builds the account tab entirely in code through BaseActivity helper methods and returns it
 * wrapped in a ScrollView. A gradient header card shows the avatar, nickname, account label and a
 * gender/location/birthday line. The card is filled first from ProfileCache and refreshed through
 * the "community_profile" call when that cache has nothing fresh. Below it, a rounded list of
 * service rows built by addRow each opens an activity, and one row is rewired afterwards to pass a
 * mode extra. applyProfile is the only place the header text and avatar are set, so cache and
 * network results look the same.
 */
package top.fiss.app;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonObject;

/** Builds the account tab. */
public final class MinePage {
    private MinePage() {
    }

    /**
     * Builds the scrollable account tab. The header is painted from the cached profile, and the
     * network is asked when nothing is cached or the cache has expired.
     */
    public static View build(final BaseActivity host) {
        // With no intent this becomes an empty string; the value then serves as the fallback name
        // in applyProfile.
        final String username = host.getIntent() == null ? "" : host.getIntent().getStringExtra("username");
        LinearLayout page = host.page();
        page.addView(host.txt("FISS ACCOUNT", 10, host.getColor(R.color.fiss_muted)));
        TextView title = host.txt(host.getString(R.string.nav_mine), 26, host.getColor(R.color.fiss_text));
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        page.addView(title, host.lpMargin(0, host.dp(2), 0, host.dp(14)));

        LinearLayout card = host.linearV();
        card.setPadding(host.dp(18), host.dp(18), host.dp(18), host.dp(16));
        // The two colours fade from the top-left corner to the bottom-right.
        android.graphics.drawable.GradientDrawable cardBg = new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
                new int[]{android.graphics.Color.rgb(37, 99, 235), android.graphics.Color.rgb(30, 58, 138)});
        cardBg.setCornerRadius(host.dp(18));
        card.setBackground(cardBg);
        LinearLayout profile = host.linearH();
        profile.setGravity(android.view.Gravity.CENTER_VERTICAL);
        final android.widget.ImageView avatar = new android.widget.ImageView(host);
        avatar.setImageResource(R.drawable.bg_avatar_placeholder);
        android.graphics.drawable.GradientDrawable avatarBg = new android.graphics.drawable.GradientDrawable();
        avatarBg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        avatarBg.setColor(android.graphics.Color.argb(60, 255, 255, 255));
        avatar.setBackground(avatarBg);
        profile.addView(avatar, host.lp(host.dp(64), host.dp(64)));
        LinearLayout identity = host.linearV();
        identity.setPadding(host.dp(12), 0, 0, 0);
        final TextView uname = host.txt("", 17, android.graphics.Color.WHITE);
        uname.setTypeface(null, android.graphics.Typeface.BOLD);
        final TextView account = host.txt("", 11, android.graphics.Color.rgb(219, 234, 254));
        account.setPadding(0, host.dp(4), 0, 0);
        identity.addView(uname);
        identity.addView(account);
        // Weight 1 with zero width lets the identity column take all leftover space, pushing the
        // edit link to the right edge.
        profile.addView(identity, host.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView editLink = host.txt("编辑", 12, android.graphics.Color.WHITE);
        editLink.setGravity(android.view.Gravity.CENTER);
        editLink.setPadding(host.dp(12), host.dp(6), host.dp(12), host.dp(6));
        editLink.setBackground(host.roundRect(android.graphics.Color.argb(60, 255, 255, 255), 20, 0, 0));
        editLink.setOnClickListener(view -> host.startActivity(new Intent(host, ProfileActivity.class)));
        profile.addView(editLink);
        card.addView(profile);
        /* row 2: gender · location · birthday (filled by applyProfile) */
        final TextView meta = host.txt("", 11, android.graphics.Color.rgb(191, 219, 254));
        meta.setPadding(0, host.dp(12), 0, 0);
        card.addView(meta);
        page.addView(card, host.lpMargin(0, 0, 0, host.dp(16)));

        page.addView(host.sectionLabel(host.getString(R.string.mine_section_services)), host.lpMargin(0, 0, 0, host.dp(10)));
        LinearLayout services = host.linearV();
        services.setBackground(host.roundRect(host.getColor(R.color.fiss_card), 14, 1, host.getColor(R.color.fiss_border)));
        page.addView(services);
        // Each addRow call appends a divider (except before the first row) and then the row, so
        // rows stay in call order.
        addRow(host, services, "🔔", "消息通知", NotificationsActivity.class, 0x1F3B82F6);
        addRow(host, services, "🎫", "月卡中心", CardCenterActivity.class, 0x1F2563EB);
        addRow(host, services, "🔥", host.getString(R.string.mine_entry_hot), HotOrdersActivity.class, 0x1FF59E0B);
        addRow(host, services, "🏆", host.getString(R.string.mine_entry_rewards), RecordsActivity.class, 0x1FA855F7);
        addRow(host, services, "¥", host.getString(R.string.mine_entry_payment), PaymentActivity.class, 0x1F10B981);
        addRow(host, services, "▧", host.getString(R.string.mine_entry_posts), CommunityListActivity.class, 0x1F6366F1);
        addRow(host, services, "♡", host.getString(R.string.mine_entry_favorites), CommunityListActivity.class, 0x1FEC4899);
        // This relies on the favorites row being the last child at this moment, so it must run
        // right after that addRow and before the next one. It replaces the plain launch with one
        // that adds mode=favorites.
        services.getChildAt(services.getChildCount() - 1).setOnClickListener(view -> host.startActivity(
                new Intent(host, CommunityListActivity.class).putExtra("mode", "favorites")));
        addRow(host, services, "▶", host.getString(R.string.mine_entry_video_favorites), VideoFavoritesActivity.class, 0x1F0EA5E9);
        addRow(host, services, "⚙", host.getString(R.string.settings_title), SettingsActivity.class, 0x1F64748B);

        /* Paint cached data right away, even expired; fetch from the network when nothing fresh is cached. */
        applyProfile(host, ProfileCache.peek(), uname, account, meta, avatar, username);
        // The network is asked only when get() returns nothing fresh; a fresh cache is painted by
        // peek() above and no request is made.
        if (ProfileCache.get() == null) {
            ApiClient.post("community_profile", null).enqueue(new ApiCallback() {
                @Override
                public void onSuccess(JsonObject data, String message) {
                    // A missing or non-object userProfile becomes an empty object. That object is
                    // still cached, and applyProfile then leaves the header unchanged.
                    JsonObject profile = data.has("userProfile") && data.get("userProfile").isJsonObject()
                            ? data.getAsJsonObject("userProfile") : new JsonObject();
                    ProfileCache.put(profile);
                    applyProfile(host, profile, uname, account, meta, avatar, username);
                }

                @Override
                public void onError(String message) {
                }
            });
        }

        // The page column becomes the ScrollView's single child so the whole tab scrolls together.
        ScrollView scroll = new ScrollView(host);
        scroll.addView(page);
        return scroll;
    }

    /** Fills the header card; does nothing when the profile is missing or empty. */
    private static void applyProfile(BaseActivity host, JsonObject p, TextView uname, TextView account,
                                     TextView meta, android.widget.ImageView avatar, String fallbackName) {
        if (p == null || p.entrySet().isEmpty()) return;
        // The nickname falls back to the caller's name; when it ends up empty the anonymous-author
        // string is shown.
        String nickname = top.fiss.app.JsonApi.str(p, "nickname", fallbackName);
        uname.setText(nickname.isEmpty() ? host.getString(R.string.feed_anonymous_author) : nickname);
        // The account label prefers email, then username, then the fallback name, and the result
        // is passed through Formatters.accountLabel.
        account.setText(host.getString(R.string.mine_account, Formatters.accountLabel(
                top.fiss.app.JsonApi.str(p, "email", top.fiss.app.JsonApi.str(p, "username", fallbackName)))));
        String avatarUrl = top.fiss.app.JsonApi.str(p, "avatar_url", "");
        // Glide is asked only for a non-empty URL; otherwise the placeholder set in build stays.
        if (!avatarUrl.isEmpty()) {
            com.bumptech.glide.Glide.with(host).load(avatarUrl)
                    .placeholder(R.drawable.bg_avatar_placeholder).circleCrop().into(avatar);
        }
        String gender = top.fiss.app.JsonApi.str(p, "gender", "unknown");
        String genderLabel;
        // Only "male" and "female" map to labels; anything else, including an absent field read as
        // "unknown", shows the unset label.
        genderLabel = "male".equals(gender) ? host.getString(R.string.gender_male)
                : "female".equals(gender) ? host.getString(R.string.gender_female)
                : host.getString(R.string.gender_unset);
        String location = top.fiss.app.JsonApi.str(p, "location", host.getString(R.string.mine_location_unset));
        String info = genderLabel + " · " + location;
        String birthday = top.fiss.app.JsonApi.str(p, "birthday", "");
        // A birthday is appended only when present; gender "female" with no location or birthday
        // gives "<female label> · <unset-location label>".
        if (!birthday.isEmpty()) info = info + " · " + birthday;
        meta.setText(info);
    }

    private static void addRow(BaseActivity host, LinearLayout parent, String icon, String label,
                               final Class<?> target, int iconColor) {
        // A divider is added only when a row already exists, so dividers sit between rows and
        // never above the first one.
        if (parent.getChildCount() > 0) {
            View divider = new View(host);
            divider.setBackgroundColor(host.getColor(R.color.fiss_border));
            // The 58 dp left inset equals 14 dp row padding plus the 32 dp icon plus the label's
            // 12 dp padding, so each divider starts under the label text. Its height is one raw
            // pixel, not dp.
            LinearLayout.LayoutParams dividerParams = host.lpMargin(host.dp(58), 0, 0, 0);
            dividerParams.height = 1;
            parent.addView(divider, dividerParams);
        }
        LinearLayout row = host.linearH();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(host.dp(14), host.dp(13), host.dp(14), host.dp(13));
        TextView iconView = host.txt(icon, 15, host.getColor(R.color.fiss_text));
        iconView.setGravity(Gravity.CENTER);
        android.graphics.drawable.GradientDrawable iconBg = new android.graphics.drawable.GradientDrawable();
        iconBg.setColor(iconColor);
        iconBg.setCornerRadius(host.dp(10));
        iconView.setBackground(iconBg);
        row.addView(iconView, host.lp(host.dp(32), host.dp(32)));
        TextView name = host.txt(label, 14, host.getColor(R.color.fiss_text));
        name.setPadding(host.dp(12), 0, 0, 0);
        row.addView(name, host.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(host.txt("›", 20, host.getColor(R.color.fiss_muted)));
        // Each row opens its target with no extras; the favorites row's listener is replaced later
        // in build.
        row.setOnClickListener(view -> host.startActivity(new Intent(host, target)));
        parent.addView(row, host.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
