package separacao.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The device's part, under Robolectric, for the start and the tests: the app's data directory is
 * the one the code names (/data/data/Separacao.main/), sounds have media info, background work
 * runs in line and its results arrive on the main looper, and each activity that a screen starts
 * is opened, and its result handed back when it finishes, as Android's activity manager does.
 */
public class Device {
	public static final File DATA = new File("/data/data/Separacao.main/databases");

	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private final Deque<Integer> requests = new ArrayDeque<>();

	/** fresh: the app's data starts empty, as on a new install. */
	public Device(boolean fresh) throws IOException {
		File databases = RuntimeEnvironment.getApplication().getDatabasePath("x").getParentFile();
		if (fresh && DATA.exists()) {
			try (Stream<java.nio.file.Path> files = Files.walk(DATA.toPath())) {
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
		DATA.mkdirs();
		databases.delete();
		Files.createSymbolicLink(databases.toPath(), DATA.toPath());
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Starts the screen, as the launcher or another app does. */
	public <T extends Activity> T start(Class<? extends Activity> screen, Intent intent) {
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent);
		stack.push(controller);
		requests.push(-1);
		controller.setup();
		return settle();
	}

	/** The screen on top. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T top() {
		return (T) stack.peek().get();
	}

	/** Lets the main looper run, then opens what the top screen started and closes what finished. */
	public <T extends Activity> T settle() {
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Activity top = stack.peek().get();
			ShadowActivity.IntentForResult next = shadowOf(top).peekNextStartedActivityForResult();
			if (next != null && next.intent.getComponent() != null
					&& next.intent.getComponent().getClassName().startsWith("separacao.main.")) {
				shadowOf(top).getNextStartedActivityForResult();
				if (!top.isFinishing()) stack.peek().pause();
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(
						classOf(next.intent), next.intent);
				stack.push(controller);
				requests.push(next.requestCode);
				controller.setup();
			} else if (top.isFinishing() && stack.size() > 1) {
				close();
			} else {
				return top();
			}
		}
	}

	private void close() {
		ActivityController<? extends Activity> done = stack.pop();
		int request = requests.pop();
		done.pause().stop().destroy();
		while (stack.size() > 1 && stack.peek().get().isFinishing()) {
			stack.pop().destroy();
			requests.pop();
		}
		if (request >= 0) {
			shadowOf(stack.peek().get()).callOnActivityResult(request, shadowOf(done.get()).getResultCode(),
					shadowOf(done.get()).getResultIntent());
		}
		stack.peek().resume();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The texts of the visible views, one a line. */
	public static String texts(View view) {
		if (view.getVisibility() != View.VISIBLE) return "";
		StringBuilder out = new StringBuilder();
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown == text.getText() && text.getTransformationMethod() != null) {
				shown = text.getTransformationMethod().getTransformation(shown, text);
			}
			if (shown != null && shown.length() > 0) out.append(shown).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out.toString();
	}
}
