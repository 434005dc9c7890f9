/*
 * Starts the main screen in a 360dp by 640dp xhdpi configuration with native graphics and waits
 * until its first list has items. It then prints every visible text and draws the whole window
 * into a PNG file. Both helpers walk the view tree depth-first from the decor view.
 */
package top.fiss.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under its host (README): the API stand-in on 127.0.0.1 set as the endpoint,
 * MainActivity launched, its screen printed as text and written to target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // decor view has been measured by the time it is drawn below.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = main.getWindow().getDecorView();
        // The null test comes first so getChildCount is never called on a missing list; waiting
        // for at least one child means the list has been filled before anything is printed.
        waitFor(() -> feed(root) != null && feed(root).getChildCount() > 0);
        StringBuilder screen = new StringBuilder();
        print(root, screen);
        System.out.println("==== screen ====\n" + screen + "================");
        // The bitmap takes the laid-out size of the decor view. At xhdpi one dp is two pixels, so
        // a decor view filling the screen gives 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. If the target directory is missing, the
        // stream constructor throws.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /**
     * Returns the first RecyclerView in pre-order, trying children in index order. Returns null
     * when the subtree has none.
     */
    private static RecyclerView feed(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = feed(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void print(View view, StringBuilder out) {
        // A hidden or gone view ends the walk for its whole subtree, so texts inside an invisible
        // container are never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and other TextView subclasses match as well. Empty texts are skipped so the dump
        // has no blank lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
