package lt.meldevan.busai;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.File;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Each test starts as a first start does, with no installed database, and runs AsyncTasks in
 * place, so idle() lets a screen finish loading.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void firstStart() {
		File databases = new File(Environment.getDataDirectory(),
				"data/" + RuntimeEnvironment.getApplication().getPackageName() + "/databases");
		// listFiles() gives null while the directory does not exist yet, as on a first start.
		File[] files = databases.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
		// Tasks run on the calling thread. Their results are still posted to the main looper,
		// which is why tests call idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Runs what the main looper holds, the results of AsyncTasks included. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
