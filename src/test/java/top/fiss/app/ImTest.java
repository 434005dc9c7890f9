package top.fiss.app;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import standin.ApiServer;
import standin.Im;

/** Chat screens: the stand-in's chat state, its users, and dialogs. */
public abstract class ImTest extends AppTest {
    protected Im im;

    @Before
    public void chatState() {
        im = Im.of(server);
    }

    protected ApiServer.User user(String name) {
        return server.addUser(name, name + "@example.com", "secret123", 0);
    }

    protected static EditText hinted(View root, String hint) {
        return (EditText) SpxStakingActivityTest.texts(root).stream().filter(t -> hint.equals(String.valueOf(t.getHint()))).findFirst().get();
    }

    /** Clicks the view, or the row around it that takes the click. */
    protected static void click(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    protected static View dialogView() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? null : d.getWindow().getDecorView();
    }

    /** Picks the item with the given label in the latest list dialog. */
    protected static void choose(String label) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }
}
