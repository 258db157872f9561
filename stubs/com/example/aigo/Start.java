/*
 * launch builds a new BluetoothLeService on each call and registers its binder for bindService, so
 * WheelAppTest can call it again to model a new start. It idles the main looper before returning
 * so that posted work has run.
 */
package com.example.aigo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test (the test command does not run it; the README's start command does): it
 * does the phone's part under Robolectric and no more. It turns Bluetooth on, creates
 * BluetoothLeService and hands its binder to bindService, puts the stand-in wheel in range,
 * launches MainActivity, runs the looper, prints the dashboard's labels and writes a screenshot
 * to target/dashboard.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	public static final String WHEEL_ADDRESS = "00:11:22:33:44:55";

	/** The phone's part: Bluetooth on and the service ready to bind, then MainActivity launched. */
	public static MainActivity launch() {
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, BluetoothLeService.class), service.onBind(null));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	@Test
	public void start() throws Exception {
		StandInWheel wheel = new StandInWheel(WHEEL_ADDRESS, "KS-16X");
		MainActivity main = launch();
		wheel.advertise();
		shadowOf(Looper.getMainLooper()).idle();
		int[] labels = {R.id.vehico_name, R.id.voltage, R.id.total_mile, R.id.current_mile,
				R.id.max_speed, R.id.time, R.id.mode_name, R.id.tempreture};
		for (int id : labels) {
			TextView label = main.findViewById(id);
			System.out.println(main.getResources().getResourceEntryName(id) + ": " + label.getText());
		}
		View decor = main.getWindow().getDecorView();
		Bitmap screenshot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screenshot));
		try (OutputStream out = new FileOutputStream("target/dashboard.png")) {
			screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/dashboard.png");
	}
}
