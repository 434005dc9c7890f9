/*
 * Runs the video player, feed gate, favorites and interstitial ads against the server's video
 * records, with real playback driving the watch lifecycle. Tests get the player intent from a feed
 * card through videoCard() and start VideoActivity with an ActivityController. They wait on server
 * watch state or on-screen text, then end through close() so the player is torn down in lifecycle
 * order.
 */
package top.fiss.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static top.fiss.app.PostDetailActivityTest.click;
import static top.fiss.app.PostDetailActivityTest.exact;
import static top.fiss.app.PostDetailActivityTest.root;
import static top.fiss.app.PostDetailActivityTest.shown;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.ApiServer;
import standin.Video;

/**
 * The stand-in's clips are silent WAV tracks: ExoPlayer plays them under Robolectric (PCM needs no
 * decoder), so the player reaches its end and the watch, heartbeat, gate and interstitial steps
 * run from the activity's own progress task and player callbacks.
 */
@Config(qualifiers = "h2400dp")
public class VideoActivityTest extends AppTest {
    /** The Intent that the feed's card of the second video ("签到攻略") starts. */
    private Intent videoCard() {
        // A fresh main screen is built on each call, so the returned intent reflects whoever is
        // logged in at that moment.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> findText(root(main), "签到攻略") != null);
        // Climbs to the card's root, the direct child of the feed list. The text must sit inside a
        // RecyclerView, or the cast fails once the climb leaves the view tree.
        View card = findText(root(main), "签到攻略");
        while (!(card.getParent() instanceof RecyclerView)) card = (View) card.getParent();
        // exact picks the play control inside this card only, not one from another card.
        click(exact(card, "▶"));
        return shadowOf(main).getNextStartedActivity();
    }

    /** Closes the player; AppTest lets its last requests finish before the stand-in stops. */
    private void close(ActivityController<VideoActivity> player) {
        // pause, stop, destroy is the lifecycle order the controller needs after setup.
        player.pause().stop().destroy();
    }

    @Test
    public void videoCardAndTheVideoTabStartWatchesWithHeartbeatsAndItsTabBarLeadsBack() {
        loginAs("ivy");
        Intent card = videoCard();
        ActivityController<VideoActivity> player = Robolectric.buildActivity(VideoActivity.class, card).setup();
        VideoActivity video = player.get();
        // A heartbeat count above zero shows the watch was started and the progress task has
        // reported at least once.
        waitFor(() -> server.video.watches.values().stream().anyMatch(w -> w.heartbeats > 0));
        assertEquals(card.getStringExtra("video_id"), String.valueOf(server.video.watches.values().iterator().next().videoId));
        // The watch keeps running even though rewards are stopped; this notice is shown while
        // playback continues.
        waitFor(() -> text(root(video), R.id.video_error).equals("视频奖励已停止发放，视频可正常观看"));
        // a watch the server no longer knows is started again
        server.video.watches.clear();
        waitFor(() -> server.video.watches.values().stream().anyMatch(w -> w.heartbeats > 0));

        // the 视频 tab loads the feed, whose first video starts its own watch
        video.findViewById(R.id.video_tab_video).performClick();
        // A watch for a video other than the card's proves the tab switched to the feed's first
        // video.
        waitFor(() -> server.video.watches.values().stream().anyMatch(w -> !card.getStringExtra("video_id").equals(String.valueOf(w.videoId)) && w.heartbeats > 0));

        video.findViewById(R.id.video_tab_mine).performClick();
        Intent next = shadowOf(video).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Index 4 is the tab the main screen is asked to open on.
        assertEquals(4, next.getIntExtra("initial_tab", -1));
        assertTrue(video.isFinishing());
        close(player);
    }

    @Test
    public void feedShowsTheFcBalanceAndAnInterstitialPaysItsPoints() {
        // The interstitial intervals are configured before the player starts, so an ad comes up
        // during this test.
        server.community.config.add("interstitial_ad_intervals", ApiServer.arr(List.of(1)));
        ApiServer.User jay = loginAs("jay");
        // The fc balance of 3 is shown with two decimals, as 3.00.
        jay.credit("fc", 3);
        ActivityController<VideoActivity> player = Robolectric.buildActivity(VideoActivity.class, new Intent()).setup();
        waitFor(() -> text(root(player.get()), R.id.video_points_value).equals("3.00"));
        waitFor(() -> text(root(player.get()), R.id.video_error).equals("插屏广告奖励 +1.00 FC币"));
        // The 1.00 named in the notice is credited as 1 in the points balance.
        assertEquals(1, jay.balance("points"), 1e-9);
        close(player);
    }

    @Test
    public void anInterstitialPreloadedFromItsCloseCallbackShowsToo() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> results = new ArrayList<>();
        // Preloads again from inside the first close callback and shows that ad too. results
        // records only the message from the second close.
        AdsUrge.preloadInterstitial(host, (ok, m) -> AdsUrge.showInterstitial(host, (shown, m2) ->
                AdsUrge.preloadInterstitial(host, (ok2, m3) -> AdsUrge.showInterstitial(host, (shown2, m4) -> results.add(m4)))));
        waitFor(() -> !results.isEmpty());
        assertEquals("插屏广告已关闭", results.get(0));
    }

    @Test
    public void feedGateCompletesWithTheWatchToken() {
        loginAs("kim");
        // feed_gate makes the player return a result and finish once the watch completes.
        ActivityController<VideoActivity> player = Robolectric.buildActivity(VideoActivity.class, videoCard().putExtra("feed_gate", true)).setup();
        waitFor(player.get()::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(player.get()).getResultCode());
        // The gate_token in the result is the watch's key in the server's map.
        Video.Watch watch = server.video.watches.get(shadowOf(player.get()).getResultIntent().getStringExtra("gate_token"));
        assertTrue(watch.gate && watch.completed);
        close(player);
    }

    @Test
    public void favoriteIsListedOpensTheVideoAndIsRemoved() {
        loginAs("lee");
        Intent card = videoCard();
        ActivityController<VideoActivity> player = Robolectric.buildActivity(VideoActivity.class, card).setup();
        // The favorite toggle reads ♡ before and ♥ after, switching at once on click.
        waitFor(() -> exact(root(player.get()), "♡\n收藏") != null);
        exact(root(player.get()), "♡\n收藏").performClick();
        assertTrue(exact(root(player.get()), "♥\n已收藏") != null);
        close(player);

        ActivityController<VideoFavoritesActivity> page = Robolectric.buildActivity(VideoFavoritesActivity.class, new Intent()).setup();
        findText(root(page.get()), "点击播放").performClick();
        Intent open = shadowOf(page.get()).getNextStartedActivity();
        // The favorites entry reopens the video with the same id, address and ticket that the card
        // gave.
        for (String key : new String[] {"video_id", "video_url", "watch_ticket"}) assertEquals(card.getStringExtra(key), open.getStringExtra(key));
        // A long press asks to remove the video; confirming empties both the list and the stored
        // favorites.
        findText(root(page.get()), "点击播放").performLongClick();
        ((AlertDialog) shown("确定移除该视频")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(root(page.get()), R.id.community_list_state).equals("暂无视频收藏"));
        assertEquals(0, VideoFavorites.items(page.get()).size());
    }

    @Test
    public void loggedOutFeedAsksForLoginAndAForgedTicketIsRefused() {
        VideoActivity guest = Robolectric.buildActivity(VideoActivity.class, new Intent()).setup().get();
        // Without a login, the feed shows the login prompt in the error view, and tapping it opens
        // the login screen.
        assertEquals(guest.getString(R.string.desc_login_to_watch), text(root(guest), R.id.video_error));
        guest.findViewById(R.id.video_error).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());

        loginAs("max");
        // Only created: its page is not laid out, so no player starts. Here a clip plays through in
        // a few looper turns, and its end notice would overwrite the refusal if both came in one.
        ActivityController<VideoActivity> player = Robolectric.buildActivity(VideoActivity.class, videoCard().putExtra("watch_ticket", "forged")).create();
        // The forged ticket is refused and no watch is recorded on the server.
        waitFor(() -> text(root(player.get()), R.id.video_error).equals("观看凭证无效，请刷新后重试"));
        assertTrue(server.video.watches.isEmpty());
        player.destroy();
    }
}
