/*
 * Reads system properties to choose the activity, its string extras, the apps to install and an
 * optional PeerDevice. It then builds the activity and advances the paused main looper in 100 ms
 * steps, stepping the peer after each. Afterwards it prints the visible texts of the activity and
 * of any showing dialog, and renders the decor view into a 480 by 800 PNG. In paused mode, posted
 * work runs only when idleFor advances the clock, so the step loop is what drives the app.
 */
package launch;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way its host does: Robolectric creates the Application named in the manifest, then this
 * starts the launcher activity (or -Dactivity=class, with -Dextras=key=value,...), runs the main looper for
 * -Dseconds (default 5), with -Dinstall=<package,...> installs those apps first, -Dclick=<view id name> taps that view a
 * second after the start, with -Dpeer=<package> installs the peer secure-app stand-in under that package (halfway
 * through, -Dpeer.send=<file> has it send that file with transfer-file), prints the texts on the screen and writes it to -Dpng (default target/screen.png).
 * Not a test: it is run only by name (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class Launcher {
    @Test
    public void launch() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The peer is created before the activity, so its package and services already exist when
        // the app starts.
        PeerDevice peer = System.getProperty("peer", "").isEmpty() ? null : new PeerDevice(System.getProperty("peer"));
        String name = System.getProperty("activity", "");
        Intent intent = name.isEmpty() ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent().setClassName(context, name);
        // Each pair splits at its first '=', so a value may itself contain '='. Entries without
        // '=' are skipped, and every extra is a string.
        for (String pair : System.getProperty("extras", "").split(",")) {
            if (pair.contains("=")) intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        for (String pkg : System.getProperty("install", "").split(",")) {
            // Each package gets a Main activity that answers ACTION_MAIN. Splitting an empty
            // property yields one empty name, which is skipped.
            android.content.ComponentName main = new android.content.ComponentName(pkg, pkg + ".Main");
            if (pkg.isEmpty()) continue;
            shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, new android.content.IntentFilter(Intent.ACTION_MAIN));
        }
        // setup takes the activity through creation to resumed and visible before anything else
        // runs.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        if (!System.getProperty("click", "").isEmpty()) {
            // One simulated second passes first, so startup work posted to the looper has run
            // before the tap.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The view id is looked up by its resource name in the app's own package.
            activity.findViewById(activity.getResources().getIdentifier(System.getProperty("click"), "id", activity.getPackageName())).performClick();
        }
        int seconds = Integer.parseInt(System.getProperty("seconds", "5"));
        // seconds × 10 steps of 100 ms cover the requested time. At step seconds × 5, halfway
        // through, the peer sends the file once; with the default 5 that is step 25 of 50.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (peer != null && i == seconds * 5 && !System.getProperty("peer.send", "").isEmpty()) {
                peer.peer.sendFile(new java.io.File(System.getProperty("peer.send")), peer.peer.TRANSFER_FILE, "transferFile");
            }
            // After each advance, intents are carried between the app and the peer.
            if (peer != null) peer.step();
        }
        if (peer != null) System.out.println("== peer received: " + peer.peer.received + " events: " + peer.peer.events);
        View root = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("== screen: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        print(root);
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
        // Measures and lays the decor out at exactly 480 by 800, so it has a size before it is
        // drawn into a bitmap of the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("png", "target/screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Depth-first walk that prints each non-empty TextView's text. A view that is not VISIBLE
     * hides its whole subtree.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
