package top.fiss.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** What the wallet screens' tests share: reading and clicking code-built views and dialogs. */
abstract class WalletAppTest extends AppTest {
    static final String ADDRESS = "0x1234567890abcdef1234567890abcdef12345678";

    /** The views of that type under root, in layout order. */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }

    /** Every text shown under root, a line each. */
    static String texts(View root) {
        return views(root, TextView.class).stream().map(t -> t.getText().toString()).collect(Collectors.joining("\n"));
    }

    /** Clicks the view showing exactly this text, or the clickable row holding it. */
    static void click(View root, String text) {
        for (TextView t : views(root, TextView.class)) {
            if (!t.getText().toString().equals(text)) continue;
            View v = t;
            while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
            v.performClick();
            return;
        }
        throw new AssertionError("nothing shows " + text);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static View dialogView() {
        return dialog().getWindow().getDecorView();
    }

    /** The texts of the latest dialog; none before one shows. */
    static String dialogText() {
        return dialog() == null ? "" : texts(dialogView());
    }

    /** Picks an entry of the latest list dialog. */
    static void choose(int which) {
        dialog().getListView().performItemClick(null, which, which);
    }

    /** Clicks the dialog's positive button once its show listener has run, and lets the click through. */
    static void positive(AlertDialog d) {
        shadowOf(Looper.getMainLooper()).idle();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean idle() {
        return FissApplication.get().http().dispatcher().runningCallsCount() + FissApplication.get().http().dispatcher().queuedCallsCount() == 0;
    }

    /** Waits until every request made so far is answered, then forgets what the stand-in saw. */
    void settle() {
        waitFor(WalletAppTest::idle);
        server.seen.clear();
    }

    /** Asserts that the app sent nothing since settle() (the endpoint refresh aside). */
    void assertNothingSent() {
        waitFor(WalletAppTest::idle);
        assertEquals(List.of(), server.seen.stream().filter(a -> !a.equals("api_endpoints")).collect(Collectors.toList()));
    }
}
