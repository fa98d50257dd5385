/*
 * Runs as a Robolectric test that checks nothing and only reports what the launcher screen shows.
 * start() grants the manifest's permissions, optionally seeds the recordings folder, builds the
 * launcher activity from the package manager's launch intent, and lays its window out at a fixed
 * 480 by 800 pixels before printing and drawing it. print walks the view tree and hands each list
 * row, or each leaf outside a list, to shown, which flattens that subtree into one text line.
 */
package honest.call.recorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Starts the app as a phone would and prints what its launcher screen shows, row by row, then saves
 * a picture of it (-Dpng=FILE, default target/start-screen.png). -Drecordings=DIR copies the
 * recordings of DIR into the app's storage folder first.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Drecordings=DIR
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// installing the app grants what its manifest asks for (target SDK below 23)
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);

		String recordings = System.getProperty("recordings");
		if (recordings != null) {
			// The recordings are copied before the activity is built, so they are already on disk
			// when it starts.
			File storage = new File(MyApplication.D_CALLREC_STORAGE_PATH);
			storage.mkdirs();
			for (File recording : new File(recordings).listFiles()) {
				Files.copy(recording.toPath(), new File(storage, recording.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher class is found by reflection from the launch intent, so no screen class is
		// named here.
		Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() takes the activity through create, start and resume. idle() then runs the work
		// those steps posted to the main looper.
		Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View root = activity.getWindow().getDecorView();
		// Views have no size until they are measured and laid out, so without these two calls the
		// drawing would be empty.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		System.out.println("Screen " + screen.getSimpleName() + " (" + activity.getTitle() + ")");
		// Printing starts at the content frame, which holds the app's own layout; the window title
		// is printed on the line above.
		print(activity.findViewById(android.R.id.content), "  ");

		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// A new ARGB_8888 bitmap is transparent, so it is filled with white first.
		canvas.drawColor(Color.WHITE);
		root.draw(canvas);
		File png = new File(System.getProperty("png", "target/start-screen.png"));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png.getAbsolutePath());
	}

	/** A list's row, or a view outside lists, is one line of what it shows. */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// A group whose parent is an AdapterView is a list row, so it becomes one line through
		// shown. Other groups are walked, and an AdapterView's rows get two more spaces. For
		// example, a row holding "a.mp3" and a checked box prints as "    a.mp3 | [x]".
		if (view instanceof ViewGroup && !(view.getParent() instanceof AdapterView)) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), view instanceof AdapterView ? indent + "  " : indent);
			}
		} else if (!shown(view).isEmpty()) {
			System.out.println(indent + shown(view));
		}
	}

	private static String shown(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof ViewGroup) {
			StringBuilder line = new StringBuilder();
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String child = shown(((ViewGroup) view).getChildAt(i));
				// The separator goes only between non-empty parts: children "", "Call" and "" give
				// "Call", while "a" and "b" give "a | b".
				line.append(line.length() > 0 && !child.isEmpty() ? " | " : "").append(child);
			}
			return line.toString();
		}
		// CheckBox extends Button, which extends TextView, so these checks must stay in this order
		// or a box would print as its text.
		if (view instanceof CheckBox) {
			return ((CheckBox) view).isChecked() ? "[x]" : "[ ]";
		}
		if (view instanceof Button) {
			return "[" + ((Button) view).getText() + "]";
		}
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			// Robolectric gives -1 when the drawable was not loaded from a resource, and then only
			// "(image)" is shown.
			int res = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
			return res == -1 ? "(image)" : "(" + view.getResources().getResourceEntryName(res) + ")";
		}
		return "";
	}
}
