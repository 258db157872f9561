/*
 * Robolectric tests that drive the real MainActivity and BluetoothLeService against a
 * StandInWheel. Each test launches the app through Start.launch. Helpers then click views, run the
 * main looper, and read back either the last frame written on the wheel's first GATT or the tip
 * shown in MainActivity's progress dialog. Connecting follows the user's path: the bt button, the
 * scan screen, picking row 0 and handing its result back to MainActivity, then waiting
 * CONNECT_DELAY_MS for the wheel to accept.
 */
package com.example.aigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** What the app does, each from its start, against the stand-in wheel. */
@RunWith(RobolectricTestRunner.class)
public class WheelAppTest {

	private StandInWheel wheel;

	private MainActivity main;

	@Before
	public void start() {
		// The name KS-16X matters, since onlyAWheelNamedKsTakesCommands shows that a wheel named
		// XY-7 has its commands refused.
		wheel = new StandInWheel(Start.WHEEL_ADDRESS, "KS-16X");
		main = Start.launch();
	}

	@Test
	public void startsWithServiceBoundAndScanning() {
		assertNotNull(MainActivity.mBluetoothLeService);
		// Launching alone must bind the service and start an LE scan, and the voltage label must
		// show its zero state.
		assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
		assertEquals("0.0V", text(R.id.voltage));
	}

	@Test
	public void helpOpensAndBackClosesIt() {
		HelpActivity help = open(R.id.setting_help, HelpActivity.class);
		help.findViewById(R.id.back).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void pickingTheWheelConnectsAndSavesIt() {
		ShadowActivity.IntentForResult scan = pick(wheel);
		assertEquals(ScanDevicesActivity.class.getName(), scan.intent.getComponent().getClassName());
		assertEquals(main.getString(R.string.connecting), tip());
		// The wheel accepts only after its delayed connect, so the tip reads connecting before
		// this wait and connectsuccess after it.
		idleFor(StandInWheel.CONNECT_DELAY_MS);
		assertEquals(main.getString(R.string.connectsuccess), tip());
		// After connecting, the last frame written carries 0x9B at byte 16; the wheel answers it
		// with a 0xBB frame that holds its name.
		assertEquals(0x9B, written()[16] & 0xFF);
		assertEquals(Start.WHEEL_ADDRESS, SharefMgr.getLastAddr(main));
	}

	@Test
	public void backFromTheScanLeavesTheAppUnconnected() {
		click(R.id.bt);
		ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
		// A cancelled result with no data is what the scan screen gives on back or home.
		shadowOf(main).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
		idle();
		click(R.id.bee);
		assertEquals(main.getString(R.string.msg_not_connected), tip());
		assertTrue(shadowOf(wheel.device).getBluetoothGatts().isEmpty());
	}

	@Test
	public void aNewStartReconnectsToTheLastWheel() {
		connect(wheel);
		MainActivity again = Start.launch();
		idleFor(StandInWheel.CONNECT_DELAY_MS);
		// The second launch reads the saved address and connects again, so the device now has two
		// GATTs.
		assertEquals(2, shadowOf(wheel.device).getBluetoothGatts().size());
		assertEquals(main.getString(R.string.connectsuccess),
				((TextView) again.progressDialog.findViewById(R.id.message)).getText().toString());
	}

	@Test
	public void onlyAWheelNamedKsTakesCommands() {
		click(R.id.bee);
		assertEquals(main.getString(R.string.msg_not_connected), tip());
		// Connecting succeeds for any name; the name shows on the dashboard, and only commands are
		// refused.
		connect(new StandInWheel("00:11:22:33:44:66", "XY-7"));
		assertTrue(text(R.id.vehico_name).startsWith("XY-7"));
		click(R.id.bee);
		assertEquals(main.getString(R.string.illegaldevice), tip());
	}

	@Test
	public void hornWritesItsFrameAndShowsTheBeepingTip() {
		connect(wheel);
		click(R.id.bee);
		assertEquals(0x88, written()[16] & 0xFF);
		assertEquals(View.VISIBLE, main.progressDialog.findViewById(R.id.beeing).getVisibility());
	}

	@Test
	public void liveReadingsSetTheDashboard() {
		connect(wheel);
		// totalKm 123.456 goes out as 123456 in put4 and is shown with two decimals as 123.46.
		// 3725 seconds is 1 h 2 min 5 s, shown as 01:02.
		wheel.sendReadings(60.5f, 20f, 123.456f, 10f, 40, 1);
		wheel.sendTrip(5.5f, 3725, 30.25f);
		idle();
		assertEquals("60.5V", text(R.id.voltage));
		assertEquals("123.46", text(R.id.total_mile));
		assertEquals("40°", text(R.id.tempreture));
		assertEquals(main.getString(R.string.ride_mode), text(R.id.mode_name));
		assertEquals("5.50", text(R.id.current_mile));
		assertEquals("01:02", text(R.id.time));
		assertEquals("30.25", text(R.id.max_speed));
	}

	@Test
	public void disconnectingResetsTheGauges() {
		connect(wheel);
		wheel.sendReadings(60f, 20f, 100f, 10f, 40, 0);
		idle();
		assertEquals(100, needle(R.id.speed_guide), 0.01);
		// With a link up, the bt button disconnects, and every label and the speed needle must go
		// back to zero.
		click(R.id.bt);
		assertEquals("0.0V", text(R.id.voltage));
		assertEquals(0, needle(R.id.speed_guide), 0.01);
		assertEquals("0°", text(R.id.tempreture));
		assertEquals("0.00", text(R.id.total_mile));
		assertEquals("", text(R.id.vehico_name));
		assertEquals(main.getString(R.string.disconnect), tip());
	}

	@Test
	public void modeDialogWritesTheModeAndTheAnswerSetsTheLabel() {
		connect(wheel);
		click(R.id.mode_name);
		main.modeSelectDialog.findViewById(R.id.mode_ride).performClick();
		// A live frame that carries no mode comes in before the answer is shown.
		wheel.send(StandInWheel.frame(0xA9));
		idle();
		// The mode frame has 0x87 at byte 16 and mode 1 at byte 2. The wheel echoes that byte in a
		// 0xA2 answer whose byte 2 is 1, and the app shows that as success.
		assertEquals(0x87, written()[16] & 0xFF);
		assertEquals(1, written()[2]);
		assertEquals(main.getString(R.string.ride_mode), text(R.id.mode_name));
		assertEquals(main.getString(R.string.ride_mode), tip());
		// A bare 0xA2 frame has 0 where the real answer had 1, so the failure tip must follow.
		wheel.send(StandInWheel.frame(0xA2));
		idle();
		assertEquals(main.getString(R.string.msg_mssz_failure), tip());
	}

	@Test
	public void calibrationAnswerShowsItsTip() {
		connect(wheel);
		click(R.id.set);
		main.settingDialog.findViewById(R.id.setting_spjz).performClick();
		idle();
		// The wheel answers 0x89 with 0xA6 carrying 1 at byte 3; a bare 0xA6 frame gives the
		// failure tip instead.
		assertEquals(0x89, written()[16] & 0xFF);
		assertEquals(main.getString(R.string.msg_spjz_success), tip());
		wheel.send(StandInWheel.frame(0xA6));
		idle();
		assertEquals(main.getString(R.string.msg_spjz_failure), tip());
	}

	@Test
	public void speedLimitDialStopsAtTheNormalTopAndWritesTheChosenSpeed() {
		connect(wheel);
		LimitSpeedActivity limit = open(R.id.setting_xssz, LimitSpeedActivity.class);
		SpeedLimitChoose dial = limit.findViewById(R.id.speed_choose);
		// The moves land at -115, -105, and so on up to -25, the last step that is not past -20.
		drag(dial, -20);
		// 75 degrees of the dial, the last step under the 20 km/h top, is 19 km/h.
		assertEquals(limit.getString(R.string.speed_km, 19), ((TextView) limit.findViewById(R.id.speed_value)).getText().toString());
		// A down then an up at the dial's centre end in the click that writes the frame and
		// finishes the screen.
		touch(dial, MotionEvent.ACTION_DOWN, 0);
		touch(dial, MotionEvent.ACTION_UP, 0);
		idle();
		assertTrue(limit.isFinishing());
		byte[] frame = written();
		assertEquals(0x87, frame[2] & 0xFF);
		for (int i = 4; i < 12; i += 2) {
			// 1900 is 19 km/h times 100, read back low byte first from each of the four fields.
			assertEquals(1900, (frame[i] & 0xFF) + ((frame[i + 1] & 0xFF) << 8));
		}
		// The success tip comes from the wheel's 0xA4 answer, which has 1 at byte 3.
		assertEquals(main.getString(R.string.msg_xssz_success), tip());
	}

	@Test
	public void advancedSettingsRefuseAWrongCode() {
		connect(wheel);
		AdvanceSettingActivity advance = open(R.id.setting_gjsz, AdvanceSettingActivity.class);
		// Accepting with no code entered must show the failure toast and keep the screen open.
		advance.findViewById(R.id.accept).performClick();
		assertEquals(advance.getString(R.string.advance_setting_failure), ShadowToast.getTextOfLatestToast());
		assertFalse(advance.isFinishing());
	}

	@Test
	public void aRootUserGoesStraightToTheWholeDial() {
		// Because this address is saved as a root user, the advanced-settings button opens the
		// dial directly with isRootUser set.
		SharefMgr.saveRootUser(RuntimeEnvironment.getApplication(), Start.WHEEL_ADDRESS);
		connect(wheel);
		LimitSpeedActivity limit = open(R.id.setting_gjsz, LimitSpeedActivity.class);
		assertTrue(limit.getIntent().getBooleanExtra("isRootUser", false));
		// Moves run from -115 up to -5 (-115 + 11 × 10), which the whole dial shows as 29 km/h.
		drag(limit.findViewById(R.id.speed_choose), 0);
		assertEquals(limit.getString(R.string.speed_km, 29), ((TextView) limit.findViewById(R.id.speed_value)).getText().toString());
	}

	/** Opens the scan from the bt button, picks the wheel and hands the result back: connecting. */
	private ShadowActivity.IntentForResult pick(StandInWheel toPick) {
		click(R.id.bt);
		ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
		// Robolectric does not run activities started for a result, so the scan screen is built
		// here and its result is fed back by hand.
		ScanDevicesActivity devices = Robolectric.buildActivity(ScanDevicesActivity.class, scan.intent).setup().get();
		toPick.advertise();
		idle();
		ListView list = devices.findViewById(R.id.devices);
		// Each launch has a fresh service with an empty list, so the advertised wheel must be row
		// 0.
		assertEquals(toPick.device.getName() + "\n" + toPick.device.getAddress(), list.getItemAtPosition(0));
		list.performItemClick(list, 0, 0);
		shadowOf(main).receiveResult(scan.intent, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
		idle();
		return scan;
	}

	private void connect(StandInWheel toConnect) {
		pick(toConnect);
		idleFor(StandInWheel.CONNECT_DELAY_MS);
	}

	/** Settings, then one of its buttons, and builds the screen that it starts. */
	private <T extends Activity> T open(int settingId, Class<T> screen) {
		click(R.id.set);
		main.settingDialog.findViewById(settingId).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(screen, started).setup().get();
	}

	/** Drags the dial clockwise in small steps from its zero up to the given angle from straight up. */
	private void drag(SpeedLimitChoose dial, int toDegree) {
		// For example, toDegree -20 gives moves at -115, -105, and so on up to -25; any toDegree
		// below -115 gives no move.
		for (int degree = -115; degree <= toDegree; degree += 10) {
			touch(dial, MotionEvent.ACTION_MOVE, degree);
		}
	}

	/** Touches the dial at 100 px from its centre, at an angle clockwise from straight up. */
	private void touch(SpeedLimitChoose dial, int action, int degree) {
		// Down and up use radius 0, which is (120, 120). Moves run on a circle of radius 100
		// around that point, with y minus the cosine because screen y grows downward. At 0 degrees
		// a move lands at (120, 20).
		double radius = action == MotionEvent.ACTION_MOVE ? 100 : 0;
		float x = (float) (120 + radius * Math.sin(Math.toRadians(degree)));
		float y = (float) (120 - radius * Math.cos(Math.toRadians(degree)));
		long now = SystemClock.uptimeMillis();
		dial.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** The angle, in degrees, at which a needle's last animation leaves it. */
	private float needle(int id) {
		Animation animation = main.findViewById(id).getAnimation();
		Transformation end = new Transformation();
		long now = SystemClock.uptimeMillis();
		// Sampling at now and again a second later runs the animation to its end. The rotation is
		// then read from the matrix as atan2 of the skew-Y and scale-X entries, which are sine and
		// cosine for a pure rotation.
		animation.getTransformation(now, end);
		animation.getTransformation(now + 1000, end);
		float[] values = new float[9];
		end.getMatrix().getValues(values);
		return (float) Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]));
	}

	private byte[] written() {
		// Only the device's first GATT is read, so after a reconnect the frames written on the
		// newer link are not seen.
		return shadowOf(shadowOf(wheel.device).getBluetoothGatts().get(0)).getLatestWrittenBytes();
	}

	private void click(int id) {
		main.findViewById(id).performClick();
		// Each click runs the main looper so that posted work and broadcasts are handled before
		// any assertion.
		idle();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private String tip() {
		// The progress dialog's message view holds the last tip MainActivity showed.
		return ((TextView) main.progressDialog.findViewById(R.id.message)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
