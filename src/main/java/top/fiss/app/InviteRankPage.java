/*
 * Builds the daily invite-ranking page and returns it wrapped in a ScrollView. The view is
 * returned at once with a loading line. The ranking request fills it later. On success the list
 * container gets a summary bar with the date and the user's rank, an optional rewards line, and
 * one row per ranked entry. On error the status line shows the message. The host activity supplies
 * every view and layout helper.
 */
package top.fiss.app;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public final class InviteRankPage {
    private InviteRankPage() {}

    public static View build(BaseActivity host) {
        LinearLayout root = host.page();
        root.addView(host.pageHeader(host.getString(R.string.rank_eyebrow), host.getString(R.string.rank_title), host.getString(R.string.rank_subtitle)));
        // This status line shows the loading text until the response arrives. It is reused later
        // for the empty-list and error messages.
        TextView state = host.txt(host.getString(R.string.rank_loading), 13, host.getColor(R.color.fiss_muted)); state.setGravity(Gravity.CENTER); state.setPadding(0, host.dp(26), 0, host.dp(16)); root.addView(state);
        LinearLayout listWrap = host.linearV(); root.addView(listWrap);
        ApiClient.get("community_invite_daily_ranking", null).enqueue(new ApiCallback() {
            @Override public void onSuccess(JsonObject d, String msg) {
                // Clears the container so it holds only this response's views.
                listWrap.removeAllViews();
                JsonArray list = d.has("list") && d.get("list").isJsonArray() ? d.getAsJsonArray("list") : new JsonArray();
                // A missing or JSON-null "my_rank" means the user is not ranked and shows the
                // not-in-list text.
                boolean listed = d.get("my_rank") != null && !d.get("my_rank").isJsonNull();
                String myRank = listed ? host.getString(R.string.rank_my_rank, d.get("my_rank").getAsString()) : host.getString(R.string.rank_not_in_list);
                // Uses the server's "date" when present, otherwise the "today" string.
                TextView toolbar = host.txt(JsonApi.str(d, "date", host.getString(R.string.rank_today)) + "  ·  " + myRank, 14, host.getColor(R.color.fiss_primary));
                toolbar.setTypeface(null, Typeface.BOLD);
                toolbar.setPadding(host.dp(14), host.dp(14), host.dp(14), host.dp(14));
                toolbar.setBackground(host.roundRect(host.getColor(R.color.fiss_primary_soft), 8, 1, host.getColor(R.color.fiss_primary)));
                listWrap.addView(toolbar, host.lpMargin(0,0,0,host.dp(12)));

                JsonArray rewards = d.has("rewards") && d.get("rewards").isJsonArray() ? d.getAsJsonArray("rewards") : new JsonArray();
                // The rewards line is added only when the "rewards" array is non-empty.
                if (rewards.size() > 0) {
                    StringBuilder reward = new StringBuilder(host.getString(R.string.rank_rewards_prefix));
                    for (int i=0; i<rewards.size(); i++) {
                        if (i>0) reward.append("  ");
                        // Each reward is labelled with its position and a formatted amount, so
                        // [100, 12.5] gives item 1 with "100" and item 2 with "12.50".
                        reward.append(host.getString(R.string.rank_reward_item, i + 1, JsonApi.formatPointText(rewards.get(i).getAsDouble())));
                    }
                    TextView rewardView = host.txt(reward.toString(), 12, host.getColor(R.color.fiss_text));
                    rewardView.setPadding(host.dp(14), host.dp(10), host.dp(14), host.dp(10));
                    rewardView.setBackground(host.roundRect(host.getColor(R.color.fiss_gold_soft), 8, 1, host.getColor(R.color.fiss_gold)));
                    listWrap.addView(rewardView, host.lpMargin(0,0,0,host.dp(12)));
                }

                // With no entries the empty text is shown. The summary bar and rewards line
                // already added stay visible above it.
                if (list.size()==0) { state.setText(host.getString(R.string.rank_empty)); state.setVisibility(View.VISIBLE); return; }
                state.setVisibility(View.GONE);
                for(int i=0;i<list.size();i++){
                    JsonObject it=list.get(i).getAsJsonObject();
                    LinearLayout row=host.linearH();
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setPadding(host.dp(14),host.dp(13),host.dp(14),host.dp(13));
                    row.setBackground(host.roundRect(host.getColor(R.color.fiss_card),8,1,host.getColor(R.color.fiss_border)));
                    // The rank shown is the entry's position in the list plus one, not a field of
                    // the entry, so it depends on the order the server returns.
                    TextView rank=host.txt(String.valueOf(i+1),15,host.getColor(R.color.fiss_primary)); rank.setTypeface(null,Typeface.BOLD); rank.setGravity(Gravity.CENTER);
                    row.addView(rank,host.lp(host.dp(34),host.dp(34)));
                    TextView name=host.txt(JsonApi.str(it,"nickname",host.getString(R.string.feed_anonymous_author)),14,host.getColor(R.color.fiss_text));
                    // Zero width with weight 1 makes the name take the remaining space, which
                    // pushes the invite count to the right edge.
                    name.setTypeface(null,Typeface.BOLD); LinearLayout.LayoutParams nl=host.lp(0,LinearLayout.LayoutParams.WRAP_CONTENT,1f); nl.setMargins(host.dp(10),0,host.dp(8),0); row.addView(name,nl);
                    // A missing "valid_invites" shows as "0".
                    TextView score=host.txt(host.getString(R.string.rank_invites_count, JsonApi.str(it,"valid_invites","0")),13,host.getColor(R.color.fiss_muted));
                    row.addView(score); listWrap.addView(row,host.lpMargin(0,0,0,host.dp(8)));
                }
            }
            // On error only the status text changes; the loading line is replaced by the message.
            @Override public void onError(String m){state.setText(m);}
        });
        ScrollView sv=new ScrollView(host); sv.addView(root); return sv;
    }
}
