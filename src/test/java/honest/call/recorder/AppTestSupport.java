package honest.call.recorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import honest.call.recorder.utility.AppSharedPreference;
import stubserver.StubServer;

/**
 * The phone's part for the tests: the app installed with its permissions, its storage folder, the
 * server replacement on this machine, and waiting for the app's background writes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
	protected static StubServer server;
	protected Application app;
	protected AppSharedPreference preference;
	protected File storage;

	@Before
	public void installApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		preference = new AppSharedPreference(app);
		storage = new File(MyApplication.D_CALLREC_STORAGE_PATH);
		storage.mkdirs();
	}

	/** The server replacement, with nothing received yet. */
	protected static synchronized StubServer startServer() throws IOException {
		if (server == null) {
			server = new StubServer(8585, Paths.get("stubs", "server"), Paths.get("target", "stub-data"));
			server.start();
		}
		server.received.clear();
		return server;
	}

	/** A recording's file name as RecorderService writes it, made days ago. */
	protected File recording(int daysAgo, String number, String direction, String pinned) throws IOException {
		String time = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US)
				.format(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
		File file = new File(storage, time + "_" + number + "_" + direction + "_MIC_" + pinned + ".amr");
		file.createNewFile();
		return file;
	}

	/** Runs the main looper until the condition holds (the app writes settings on threads). */
	protected static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
