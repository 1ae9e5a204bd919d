/*
 * Drives MainActivity under Robolectric through its screens: the consent dialog, the menu, the
 * camera screen with its line editor, and the way back to the menu. Each test starts through
 * launch(), menu() or game(), and each of these builds on the one before: menu() stores consent
 * and then launches, and game() presses start and waits until the preview runs. Which cameras
 * exist and whether they open is set by the @Before method and the DeviceCamera shadow. The event
 * helpers run the main looper after each event so posted work happens. The static fields
 * DeviceCamera.held and MainActivity.previewRunning outlive a single test, so tests reset or wait
 * on them.
 */
package doug.nasc.faceline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

/**
 * Registering DeviceCamera makes every Camera.open the activity does go through its checks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.DeviceCamera.class)
public class MainActivityTest {

	/** Opens a camera the way a device does: an id with no camera, or a camera held elsewhere, throws. */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		static boolean held;

		@Implementation
		protected static Camera open(int cameraId) {
			// With the two cameras from @Before, ids 0 and 1 open; -1 (the front id when there is
			// no front camera) or 2 throws, as a real device refuses a missing camera.
			if (held || cameraId < 0 || cameraId >= Camera.getNumberOfCameras()) {
				throw new RuntimeException("Fail to connect to camera service");
			}
			// Delegating keeps ShadowCamera's record of the last opened id, which the tests read
			// back.
			return ShadowCamera.open(cameraId);
		}
	}

	/**
	 * Ids under which the cameras are registered; the tests tell which facing was chosen by
	 * comparing the opened id with these.
	 */
	static final int BACK = 0, FRONT = 1;

	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void cameras() {
		// Clears dialogs kept from earlier tests so getLatestAlertDialog only sees this test's
		// dialogs.
		ShadowAlertDialog.reset();
		DeviceCamera.held = false;
		addCamera(BACK, Camera.CameraInfo.CAMERA_FACING_BACK);
		addCamera(FRONT, Camera.CameraInfo.CAMERA_FACING_FRONT);
	}

	@Test
	public void launchAsksConsentThenShowsMenu() throws Exception {
		launch();
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		int flags = activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// The consent dialog is posted with a delay: nothing is shown at 450 ms, and it is shown
		// by 550 ms.
		idle(450);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		idle(100);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle());
		TextView text = (TextView) shadowOf(dialog).getView();
		// The whole raw consent text must be shown unchanged, with exactly one link span in it.
		String consent = new String(activity.getResources().openRawResource(R.raw.consent).readAllBytes());
		assertEquals(consent, text.getText().toString());
		assertEquals(1, ((Spanned) text.getText()).getSpans(0, consent.length(), URLSpan.class).length);
		assertEquals("NO, Leave.", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());

		// Back does not dismiss the dialog, so consent cannot be skipped.
		pressBack(dialog);
		assertTrue(dialog.isShowing());
		click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(consentStored());
		assertNotNull(activity.findViewById(R.id.btStartMenu));

		// With consent stored, the next start goes straight to the menu.
		ShadowAlertDialog.reset();
		// The second launch reads the stored consent and posts no dialog.
		launch();
		idle(500);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNotNull(activity.findViewById(R.id.btStartMenu));
	}

	@Test
	public void menuShowsAdsHelpAndConsent() throws Exception {
		menu();
		ViewGroup adMob = (ViewGroup) activity.findViewById(R.id.adMob);
		assertTrue(adMob.getChildAt(0) instanceof AdView);
		// The interstitial is loaded by the time the menu shows.
		assertTrue(activity.interstitialAd.isLoaded());

		// This button opens a help dialog with the rotate text rather than leaving.
		click(activity.findViewById(R.id.btExitMenu));
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.rotate), ((TextView) shadowOf(help).getView()).getText().toString());
		assertEquals("OK", help.getButton(AlertDialog.BUTTON_NEUTRAL).getText());

		click(activity.findViewById(R.id.revokeButton));
		// Confirming keeps consent and the app keeps running.
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(consentStored());
		assertFalse(activity.isFinishing());

		click(activity.findViewById(R.id.revokeButton));
		Button revoke = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("REVOKE", revoke.getText());
		// REVOKE clears the stored consent and then ends the app through System.exit.
		assertEndsApp(() -> click(revoke));
		assertFalse(consentStored());
	}

	@Test
	public void gameOpensFrontCameraWithWidestPreviewUnderOneLine() throws Exception {
		menu();
		click(activity.findViewById(R.id.btStartMenu));
		// The click sets screen 1 at once; screen 2 is set later, off the main thread.
		assertEquals(1, activity.screen);
		waitFor(() -> activity.screen == 2);
		PaintSurface surface = activity.paintSurface;
		assertNotNull(surface);
		// The camera is still null on screen 2; it is opened afterwards, before previewRunning
		// turns true.
		assertNull(surface.camera);
		assertTrue(activity.controlsLayout.isAttachedToWindow());
		assertEquals(View.VISIBLE, activity.pictureButton.getVisibility());
		assertEquals(View.GONE, activity.addButton.getVisibility());
		assertEquals(FRONT, surface.frontCameraId);
		assertEquals(BACK, surface.backCameraId);

		waitFor(() -> MainActivity.previewRunning);
		// The front camera is opened first when one exists.
		assertEquals(FRONT, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(surface.camera).isPreviewing());
		Camera.Size size = surface.camera.getParameters().getPreviewSize();
		assertEquals(640, size.width);
		assertEquals(480, size.height);
		// The overlay sits in the frame and starts with one line.
		assertSame(activity.findViewById(R.id.frame), surface.overlayView.getParent());
		assertEquals(1, surface.overlayView.lines.size());

		Camera camera = surface.camera;
		// Pausing the activity releases the camera.
		controller.pause();
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	@Config(qualifiers = "w320dp-h240dp")
	public void onlyBackCameraAndScreenSizedPreview() throws Exception {
		// Drops the two cameras from @Before so the device has only a back camera, at id 0.
		ShadowCamera.clearCameraInfo();
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		game();
		// -1 marks the missing front camera.
		assertEquals(-1, activity.paintSurface.frontCameraId);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		Camera.Size size = activity.paintSurface.camera.getParameters().getPreviewSize();
		assertEquals(320, size.width);
		assertEquals(240, size.height);

		// Switching to the missing front camera leaves no preview, and the picture button does nothing.
		click(activity.cameraButton);
		// Opening id -1 throws in DeviceCamera, so the switch leaves camera null and no preview.
		waitFor(() -> activity.paintSurface.camera == null);
		assertFalse(MainActivity.previewRunning);
		click(activity.pictureButton);
		// With no camera, a picture request never sets busy.
		assertFalse(activity.paintSurface.busy);
		click(activity.cameraButton);
		waitFor(() -> MainActivity.previewRunning);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void cameraHeldElsewhereShowsLoadingAndTakesNoPicture() throws Exception {
		// Every open throws, so the preview never starts; the wait is for the overlay instead.
		DeviceCamera.held = true;
		menu();
		click(activity.findViewById(R.id.btStartMenu));
		waitFor(() -> activity.paintSurface != null && activity.paintSurface.overlayView != null);
		assertFalse(MainActivity.previewRunning);
		assertTrue(draw(activity.paintSurface.overlayView).contains("text Loading..."));
		click(activity.pictureButton);
		assertFalse(activity.paintSurface.busy);
	}

	@Test
	public void cameraButtonSwitchesCamera() throws Exception {
		game();
		Camera front = activity.paintSurface.camera;
		click(activity.cameraButton);
		// A different Camera object shows the switch has finished.
		waitFor(() -> activity.paintSurface.camera != front);
		assertEquals(BACK, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(front).isReleased());
		assertTrue(shadowOf(activity.paintSurface.camera).isPreviewing());
		ViewGroup frame = (ViewGroup) activity.findViewById(R.id.frame);
		// After the switch the overlay is still the frame's last child, so it stays drawn over the
		// new preview.
		assertSame(activity.paintSurface.overlayView, frame.getChildAt(frame.getChildCount() - 1));
	}

	@Test
	public void pictureLocksControlsThenSwitchesToEditing() throws Exception {
		game();
		PaintSurface surface = activity.paintSurface;
		Camera camera = surface.camera;
		LineEditorView.Line line = surface.overlayView.lines.get(0);
		float top = line.top;
		click(activity.pictureButton);
		// busy is set at once by the click, before the capture ends.
		assertTrue(surface.busy);
		click(activity.cameraButton);
		// While busy, the camera button is ignored and the current camera stays the front one.
		assertEquals(FRONT, surface.currentCameraId);
		// A held arrow would start a move that blocks the capture until it is released.
		touch(control(R.id.btRight2), MotionEvent.ACTION_DOWN, 0, 0);
		waitFor(() -> !surface.busy);
		touch(control(R.id.btRight2), MotionEvent.ACTION_UP, 0, 0);
		// The arrow was pressed during the capture, so the line did not move.
		assertEquals(top, line.top, 0f);
		assertTrue(shadowOf(camera).isReleased());
		assertNull(surface.camera);
		assertEquals(View.VISIBLE, activity.addButton.getVisibility());
		assertEquals(View.GONE, activity.pictureButton.getVisibility());
		// After the picture, the camera is released and the overlay turns to editing: add shows,
		// picture hides.
		assertTrue(surface.overlayView.ready);
		assertSame(activity.findViewById(R.id.frame), surface.overlayView.getParent());
	}

	@Test
	public void controlsEditTheLines() throws Exception {
		game();
		LineEditorView overlay = activity.paintSurface.overlayView;
		LineEditorView.Line line = overlay.lines.get(0);
		float left = line.left, right = line.right, y = line.top;

		// A touch moves the nearer end.
		touch(overlay, MotionEvent.ACTION_DOWN, right - 5, y + 10);
		assertEquals(right - 5, line.right, 0f);
		assertEquals(y + 10, line.bottom, 0f);
		assertEquals(left, line.left, 0f);
		assertEquals(line.right, line.handleX, 0f);
		// A touch near the left end moves only the left end.
		touch(overlay, MotionEvent.ACTION_DOWN, left + 5, y);
		assertEquals(left + 5, line.left, 0f);
		assertEquals(right - 5, line.right, 0f);

		// The handle's end moves while an arrow is held: Right is up the screen, Down is right.
		hold(R.id.btRight2, MotionEvent.ACTION_UP);
		assertTrue(line.top < y);
		assertEquals(line.top, line.handleY, 0f);
		assertEquals(y + 10, line.bottom, 0f);
		float top = line.top;
		// After this click the handle sits on the right end again.
		click(control(R.id.btSelLeftRight));
		assertEquals(line.right, line.handleX, 0f);
		// Cancel stops the move just as lifting does.
		hold(R.id.btDown2dfd, MotionEvent.ACTION_CANCEL);
		assertTrue(line.right > right - 5);
		assertEquals(line.right, line.handleX, 0f);
		assertEquals(top, line.top, 0f);

		click(activity.addButton);
		assertEquals(2, overlay.lines.size());
		// The new line has zero length and becomes the selected one.
		assertEquals(1, overlay.selectedIndex);
		assertEquals(overlay.lines.get(1).left, overlay.lines.get(1).right, 0f);
		click(activity.selectButton);
		// With two lines, select steps 1 to 0 and wraps back to 1.
		assertEquals(0, overlay.selectedIndex);
		click(activity.selectButton);
		assertEquals(1, overlay.selectedIndex);

		// The line button toggles the selected line, and its text turns black when off and red
		// when on.
		click(activity.lineButton);
		assertFalse(overlay.lines.get(1).enabled);
		assertEquals(Color.BLACK, activity.lineButton.getCurrentTextColor());
		click(activity.lineButton);
		assertTrue(overlay.lines.get(1).enabled);
		assertEquals(Color.RED, activity.lineButton.getCurrentTextColor());

		click(activity.deleteButton);
		assertEquals(1, overlay.lines.size());
		// The second delete leaves the last line in place, so the list never becomes empty.
		click(activity.deleteButton);
		assertEquals(1, overlay.lines.size());
		assertSame(line, overlay.lines.get(0));
	}

	@Test
	public void overlayDrawsEnabledLinesThenLoading() throws Exception {
		game();
		LineEditorView overlay = activity.paintSurface.overlayView;
		LineEditorView.Line line = overlay.lines.get(0);
		List<String> drawn = draw(overlay);
		// The expected strings are built with the same float concatenation as draw(), so they
		// match exactly.
		assertTrue(drawn.contains("line " + line.left + "," + line.top + " " + line.right + "," + line.bottom));
		assertTrue(drawn.contains("circle " + line.handleX + "," + line.handleY));
		assertTrue(drawn.contains("text Line 1"));

		click(activity.lineButton);
		drawn = draw(overlay);
		// A disabled line draws no segment and no handle.
		assertFalse(drawn.toString().contains("line "));
		assertFalse(drawn.toString().contains("circle"));

		pressBack(activity);
		drawn = draw(overlay);
		// After back, the overlay fills black and shows the loading text.
		assertTrue(drawn.contains("color " + Color.BLACK));
		assertTrue(drawn.contains("text Loading..."));
	}

	@Test
	public void backFromGameShowsInterstitialOnceThenMenu() throws Exception {
		game();
		View controls = activity.controlsLayout;
		Camera camera = activity.paintSurface.camera;
		AdView banner = activity.adView;
		pressBack(activity);
		// Back removes the controls, releases the camera and stops the preview before returning.
		assertNull(activity.controlsLayout);
		assertFalse(controls.isAttachedToWindow());
		assertTrue(shadowOf(camera).isReleased());
		assertFalse(MainActivity.previewRunning);
		idle(2900);
		// The interstitial screen 3 is reached within 2900 ms of the back press.
		assertEquals(3, activity.screen);
		idle(200);
		waitFor(() -> activity.screen == 1);
		// InterstitialAd.show closes the ad at once, whose close callback returns to the menu and
		// clears adPending.
		assertFalse(activity.adPending);
		// The same banner is put back into the menu's ad holder.
		assertSame(activity.findViewById(R.id.adMob), banner.getParent());

		click(activity.findViewById(R.id.btStartMenu));
		waitFor(() -> MainActivity.previewRunning);
		pressBack(activity);
		// A second round from game to menu also ends on the menu.
		idle(3100);
		waitFor(() -> activity.screen == 1);
		assertNotNull(activity.findViewById(R.id.btStartMenu));
		// Back on the menu ends the app.
		assertEndsApp(() -> pressBack(activity));
	}

	void launch() {
		// setup() runs create, start, resume and makes the activity visible.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	void menu() throws Exception {
		// commit writes the same key consentStored reads before the activity is launched.
		RuntimeEnvironment.getApplication().getSharedPreferences("GDPR", Context.MODE_PRIVATE)
				.edit().putBoolean("OKTERMO", true).commit();
		launch();
		idle(500);
	}

	void game() throws Exception {
		menu();
		click(activity.findViewById(R.id.btStartMenu));
		// Both checks are needed because screen 2 is set before the preview starts.
		waitFor(() -> activity.screen == 2 && MainActivity.previewRunning);
	}

	boolean consentStored() {
		return activity.getSharedPreferences("GDPR", Context.MODE_PRIVATE).getBoolean("OKTERMO", false);
	}

	View control(int id) {
		// The arrows and selector live in controlsLayout, which is null outside the game.
		return activity.controlsLayout.findViewById(id);
	}

	/** Holds an arrow until the handle has moved, then lets go with the given action; the handle stops. */
	void hold(int arrow, int release) throws Exception {
		LineEditorView.Line line = activity.paintSurface.overlayView.lines.get(0);
		float x = line.handleX, y = line.handleY;
		touch(control(arrow), MotionEvent.ACTION_DOWN, 0, 0);
		// A total move of at least 2 shows the held arrow has started moving the handle.
		waitFor(() -> Math.abs(line.handleX - x) + Math.abs(line.handleY - y) >= 2);
		touch(control(arrow), release, 0, 0);
		// The real-time pause lets a step already under way land; the handle is then sampled and
		// must not move during the next 100 ms.
		Thread.sleep(200);
		idle(0);
		float stoppedX = line.handleX, stoppedY = line.handleY;
		Thread.sleep(100);
		assertEquals(stoppedX, line.handleX, 0f);
		assertEquals(stoppedY, line.handleY, 0f);
	}

	static void pressBack(Window.Callback target) {
		// Sends both halves of a back press, as a key press produces.
		target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle(0);
	}

	static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
	}

	static void click(View view) {
		view.performClick();
		idle(0);
	}

	static void touch(View view, int action, float x, float y) {
		// downTime, eventTime and metaState are all 0.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		idle(0);
	}

	static void idle(long millis) {
		// Advances the paused main looper's clock and runs every task due by then; idle(0) runs
		// only tasks already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lets the background tasks run, in real time, until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 1000 rounds of 10 ms, about ten seconds, before giving up.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle(0);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Runs the overlay's own drawing on a canvas that writes down what is drawn. */
	static List<String> draw(View view) {
		List<String> drawn = new ArrayList<>();
		// The canvas has no bitmap; only these four calls are recorded, and any other drawing call
		// goes to Canvas itself.
		view.draw(new Canvas() {
			@Override
			public void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
				drawn.add("line " + x1 + "," + y1 + " " + x2 + "," + y2);
			}

			@Override
			public void drawCircle(float x, float y, float radius, Paint paint) {
				drawn.add("circle " + x + "," + y);
			}

			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.add("text " + text);
			}

			@Override
			public void drawColor(int color) {
				drawn.add("color " + color);
			}
		});
		return drawn;
	}

	/** The app ends itself with System.exit, which here throws instead of ending the tests. */
	static void assertEndsApp(Runnable action) {
		// The empty checkPermission lets the test set and later remove this manager; checkExit
		// turns System.exit into an exception.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			action.run();
			// fail throws an AssertionError, which the catch below does not take, so a missing
			// exit fails the test.
			fail("the app did not end");
		} catch (SecurityException expected) {
		} finally {
			// Removed even when the action fails, so later tests can exit normally.
			System.setSecurityManager(null);
		}
	}
}
