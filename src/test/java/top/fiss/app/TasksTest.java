/*
 * Drives the task screens end to end against the ApiServer held in server: publishing with an
 * image, accepting from a detail dialog, submitting proof, reviewing, pinning, deleting, and
 * phone-side form checks. Each test seeds users and tasks on the server directly, logs in and
 * starts activities through Robolectric. It then waits on list rows or dialogs and checks both the
 * screen and the server's records and balances. The helpers share one pattern: act on a view, then
 * read what the activity started or showed from Robolectric's shadows.
 */
package top.fiss.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import standin.ApiServer;
import standin.ApiServer.User;
import standin.Tasks;

public class TasksTest extends AppTest {
    /**
     * Base64 text of the image that pickImage writes to disk.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    /** Picks a small PNG from the app's cache as the system picker hands it back. */
    private static void pickImage(Activity a, int button) throws Exception {
        // The file is rewritten on each call, so repeated picks in one test reuse the same name in
        // the cache directory.
        File png = new File(a.getCacheDir(), "shot.png");
        Files.write(png.toPath(), Base64.getDecoder().decode(PNG));
        a.findViewById(button).performClick();
        // The click must have started an activity for result. Its request intent is passed back so
        // Robolectric delivers the result under the same request code.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
    }

    /**
     * Adds the task through the server, bypassing the publish screen. The reward is 2 per slot
     * over 3 slots, a full budget of 6.
     */
    private Tasks.Task seed(User owner) {
        return server.tasks.add(owner, ApiServer.obj("title", "关注公众号", "summary", "关注后截图", "rules", "截图需含已关注",
                "reward", "2", "reward_type", "FISS", "total_slots", "3", "deadline", "2030-01-01"));
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static LinearLayout rows(Activity a) {
        // The task hall and the record lists keep their rows in different containers. Every other
        // activity is assumed to use the community list layout.
        return a.findViewById(a instanceof TasksActivity ? R.id.tasks_items : R.id.community_list_items);
    }

    private static String row(Activity a, int i) {
        // Assumes each row is a single TextView whose text holds all of the row's lines.
        return ((TextView) rows(a).getChildAt(i)).getText().toString();
    }

    /**
     * Compares by identity with the dialog that was latest before the click, so a dialog opened
     * earlier in the test cannot satisfy the wait. The cast requires the new dialog to be an
     * AppCompat AlertDialog.
     */
    private static AlertDialog dialogAfter(Runnable click) {
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        click.run();
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Fills every publish field with valid values except the reward and link, which the caller
     * varies. An empty link gets past the phone, as the last test shows.
     */
    private static void fillPublish(View root, String reward, String link) {
        type(root, R.id.task_publish_title, "转发活动");
        type(root, R.id.task_publish_summary, "转发到朋友圈");
        type(root, R.id.task_publish_category, "推广");
        type(root, R.id.task_publish_rules, "保留 2 小时");
        type(root, R.id.task_publish_deadline, "2030-01-01");
        type(root, R.id.task_publish_reward, reward);
        type(root, R.id.task_publish_slots, "3");
        type(root, R.id.task_publish_contact, "tg@boss");
        type(root, R.id.task_publish_link, link);
    }

    @Test
    public void publishWithImageShowsInHallAndMyTasks() throws Exception {
        User boss = loginAs("boss");
        // 100 points against a reward of 10 per slot over 3 slots: publishing takes 10 × 3 = 30,
        // leaving the 70 checked below.
        boss.credit("points", 100);
        TaskPublishActivity publish = start(TaskPublishActivity.class, new Intent());
        View root = publish.getWindow().getDecorView();
        fillPublish(root, "10", "https://example.com/a");
        pickImage(publish, R.id.task_publish_images);
        assertEquals("已选择 1 张图片", text(root, R.id.task_publish_media_state));
        root.findViewById(R.id.task_publish_submit).performClick();
        // The publish screen closes itself only after the server has accepted the task.
        waitFor(publish::isFinishing);
        assertEquals(70, boss.balance("points"), 1e-9);
        // Only one task exists, so the map's first value is the task just published.
        assertEquals(1, server.tasks.all.values().iterator().next().fields.getAsJsonArray("images").size());

        TasksActivity hall = start(TasksActivity.class, new Intent());
        waitFor(() -> rows(hall).getChildCount() == 1);
        // 0/3 means no slot of the three has been taken yet.
        assertTrue(row(hall, 0).startsWith("转发活动\n转发到朋友圈\n奖励 10 FISS · 0/3"));
        hall.findViewById(R.id.tasks_published).performClick();
        // The intent the hall started is replayed to build the records screen, so the mode it
        // carries decides which list is shown.
        TaskRecordsActivity mine = start(TaskRecordsActivity.class, shadowOf(hall).getNextStartedActivity());
        waitFor(() -> rows(mine).getChildCount() == 1);
        assertTrue(row(mine, 0).startsWith("转发活动\n状态：进行中"));
    }

    @Test
    public void acceptFromTheTaskDetail() {
        Tasks.Task task = seed(server.addUser("boss", "boss@example.com", "x", 0));
        loginAs("worker");
        TasksActivity hall = start(TasksActivity.class, new Intent());
        waitFor(() -> rows(hall).getChildCount() == 1);
        // Tapping a hall row opens a detail dialog rather than a new screen.
        AlertDialog detail = dialogAfter(() -> rows(hall).getChildAt(0).performClick());
        assertTrue(((TextView) detail.findViewById(android.R.id.message)).getText().toString().contains("完成要求：\n截图需含已关注"));
        // Opening the detail records one view on the server, separately from accepting.
        waitFor(() -> task.views == 1);
        detail.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting takes one of the three slots, and the hall row is refreshed to show it.
        waitFor(() -> row(hall, 0).contains("1/3"));
        assertEquals(1, task.filled);
    }

    @Test
    public void submitProofShowsToThePublisher() throws Exception {
        User boss = server.addUser("boss", "boss@example.com", "x", 0);
        Tasks.Task task = seed(boss);
        // The task is accepted on the server directly, so the test starts from the worker's
        // accepted list.
        server.tasks.accept(loginAs("worker"), task);
        TaskRecordsActivity accepted = start(TaskRecordsActivity.class, new Intent().putExtra("mode", "accepted"));
        waitFor(() -> rows(accepted).getChildCount() == 1);
        rows(accepted).getChildAt(0).performClick();
        // The row's click started the submit screen. Its intent carries the task and the title
        // text checked next.
        TaskSubmitActivity submit = start(TaskSubmitActivity.class, shadowOf(accepted).getNextStartedActivity());
        View root = submit.getWindow().getDecorView();
        assertEquals("提交：关注公众号", text(root, R.id.task_submit_title));
        type(root, R.id.task_submit_contact, "wx_worker");
        type(root, R.id.task_submit_proof, "已关注，见截图");
        pickImage(submit, R.id.task_submit_images);
        root.findViewById(R.id.task_submit_button).performClick();
        waitFor(submit::isFinishing);
        // The picked image reached the server, attached to the only submission.
        assertEquals(1, server.tasks.submissions.get(0).images.size());

        // Switches the login to the publisher, whose review list shows the submissions to that
        // user's tasks.
        loginAs(boss);
        TaskRecordsActivity review = start(TaskRecordsActivity.class, new Intent().putExtra("mode", "review"));
        waitFor(() -> rows(review).getChildCount() == 1);
        assertTrue(row(review, 0).startsWith("关注公众号\n状态：pending"));
        assertTrue(row(review, 0).endsWith("提交留言：已关注，见截图"));
    }

    @Test
    public void publisherApprovesOneAndRejectsAnother() {
        User boss = server.addUser("boss", "boss@example.com", "x", 0);
        Tasks.Task task = seed(boss);
        User amy = server.addUser("amy", "amy@example.com", "x", 0), bob = server.addUser("bob", "bob@example.com", "x", 0);
        server.tasks.accept(amy, task);
        server.tasks.accept(bob, task);
        // Submitting bob after amy makes bob's submission the newer one, which fixes the row order
        // used below.
        Tasks.Submission first = server.tasks.submit(amy, task, "amy 已完成", "a", List.of());
        Tasks.Submission second = server.tasks.submit(bob, task, "bob 已完成", "b", List.of());
        loginAs(boss);
        TaskRecordsActivity review = start(TaskRecordsActivity.class, new Intent().putExtra("mode", "review"));
        waitFor(() -> rows(review).getChildCount() == 2);
        // newest first: bob, then amy
        AlertDialog dialog = dialogAfter(() -> rows(review).getChildAt(1).performClick());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> row(review, 1).contains("状态：approved"));
        // Row 0 is bob's. In the reject dialog the reason field is the first child of the custom
        // view, and the text set there becomes the review note bob sees later.
        dialog = dialogAfter(() -> rows(review).getChildAt(0).performClick());
        ((TextView) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("截图不清晰");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> row(review, 0).contains("状态：rejected"));
        // Approval paid amy the task's reward of 2; the rejected bob received nothing.
        assertEquals(2, amy.balance("points"), 1e-9);
        assertEquals(0, bob.balance("points"), 1e-9);
        assertEquals("approved", first.status);

        loginAs(bob);
        TaskRecordsActivity mine = start(TaskRecordsActivity.class, new Intent().putExtra("mode", "submitted"));
        waitFor(() -> rows(mine).getChildCount() == 1);
        assertTrue(row(mine, 0).endsWith("审核备注：截图不清晰"));
        TaskRecordsActivity accepted = start(TaskRecordsActivity.class, new Intent().putExtra("mode", "accepted"));
        waitFor(() -> rows(accepted).getChildCount() == 1);
        rows(accepted).getChildAt(0).performClick();
        // A rejected submission still leaves the task in bob's accepted list, and its row still
        // starts a screen carrying the same task id.
        assertEquals(String.valueOf(task.id), shadowOf(accepted).getNextStartedActivity().getStringExtra("task_id"));
        assertEquals("rejected", second.status);
    }

    @Test
    public void pinThenDeleteFromMyTasks() {
        User boss = loginAs("boss");
        // 12 USDT covers the chosen pin plan; after confirming, 12 − 10 leaves the 2 checked
        // below.
        boss.credit("usdt", 12);
        Tasks.Task task = seed(boss);
        TaskRecordsActivity mine = start(TaskRecordsActivity.class, new Intent().putExtra("mode", "published"));
        waitFor(() -> rows(mine).getChildCount() == 1);
        AlertDialog manage = dialogAfter(() -> rows(mine).getChildAt(0).performClick());
        // Position 1 picks the second entry of the manage list, which opens the pin plans. The
        // second plan is then picked the same way.
        AlertDialog plans = dialogAfter(() -> manage.getListView().performItemClick(null, 1, 1));
        AlertDialog confirm = dialogAfter(() -> plans.getListView().performItemClick(null, 1, 1));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> row(mine, 0).contains("已置顶至"));
        assertEquals(2, boss.balance("usdt"), 1e-9);

        AlertDialog manage2 = dialogAfter(() -> rows(mine).getChildAt(0).performClick());
        // Position 2 of the manage list is the delete entry, which asks for confirmation first.
        AlertDialog delete = dialogAfter(() -> manage2.getListView().performItemClick(null, 2, 2));
        delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(mine).getChildCount() == 0);
        assertTrue(task.deleted);
        // 6 equals the reward of 2 times the 3 slots nobody took.
        assertEquals(6, boss.balance("points"), 1e-9);
    }

    @Test
    public void formsRefuseIncompleteInputBeforeAnyRequest() throws Exception {
        loginAs("boss");
        TaskPublishActivity publish = start(TaskPublishActivity.class, new Intent());
        View root = publish.getWindow().getDecorView();
        fillPublish(root, "10", "example.com/a");
        // Two spaces count as empty, so the title is trimmed before the required-field check. The
        // link is also bad here, but the missing field is reported first.
        type(root, R.id.task_publish_title, "  ");
        root.findViewById(R.id.task_publish_submit).performClick();
        assertEquals("请填写所有必填项", text(root, R.id.task_publish_state));
        type(root, R.id.task_publish_title, "转发活动");
        root.findViewById(R.id.task_publish_submit).performClick();
        // With every field present, the next check is the link scheme.
        assertEquals("任务链接需以 http:// 或 https:// 开头", text(root, R.id.task_publish_state));

        // The submit screen gets its extras directly. No task with this id is needed, because
        // every attempt here stops before any request is sent.
        TaskSubmitActivity submit = start(TaskSubmitActivity.class, new Intent().putExtra("task_id", "1").putExtra("title", "提交：x"));
        View form = submit.getWindow().getDecorView();
        form.findViewById(R.id.task_submit_button).performClick();
        assertEquals("请填写联系方式", text(form, R.id.task_submit_state));
        type(form, R.id.task_submit_contact, "wx");
        // Three characters plus a trailing space fall short of five whether or not the space is
        // trimmed.
        type(form, R.id.task_submit_proof, "完成了 ");
        form.findViewById(R.id.task_submit_button).performClick();
        assertEquals("提交说明至少需要 5 个字", text(form, R.id.task_submit_state));
        // Exactly five characters meet the minimum, so the next check, the missing screenshot, is
        // reported.
        type(form, R.id.task_submit_proof, "已经完成了");
        form.findViewById(R.id.task_submit_button).performClick();
        assertEquals("请至少上传一张截图", text(form, R.id.task_submit_state));
        // seen lists the API actions the server received; neither the publish nor the submit
        // action is among them.
        assertFalse(server.seen.contains("publish_task") || server.seen.contains("submit_task"));

        // A reward of 0 is not checked on the phone: the server refuses it and the form stays open.
        fillPublish(root, "0", "");
        root.findViewById(R.id.task_publish_submit).performClick();
        // This message comes from the server's refusal, so it appears only after a round trip.
        waitFor(() -> text(root, R.id.task_publish_state).equals("单份奖励和名额须大于 0"));
        // After a refused request the submit button is usable again, and no task was stored.
        assertTrue(root.findViewById(R.id.task_publish_submit).isEnabled());
        assertTrue(server.tasks.all.isEmpty());
    }
}
