/*
 * Runs the app's two screens: a menu with a banner and an interstitial ad, and a drawing screen
 * where a camera preview sits under an editable line overlay. showMenu and showGame each replace
 * the content view and set screen to 1 or 2, and onBackPressed sets 3 while a three-second end
 * delay runs. Screen changes go through small AsyncTasks whose onPostExecute runs on the UI
 * thread. On the drawing screen a floating column of controls, added straight to the
 * WindowManager, drives PaintSurface and its overlay. Arrow buttons start MoveTask, which nudges
 * the selected line's handle while touchHeld stays 1, and PaintSurface.busy blocks most controls
 * while a picture is being taken.
 */
package doug.nasc.faceline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class MainActivity extends Activity {

	/**
	 * Static and cleared on the menu and at game end; PaintSurface.openCamera sets it to whether a
	 * camera was opened.
	 */
	public static boolean previewRunning = false;
	public static boolean appRunning = true;
	boolean inactive = false;
	int state = 0;
	/**
	 * onBackPressed sets 3 for the delay after a game; neither branch there matches 3, so back
	 * presses during that delay do nothing.
	 */
	int screen = 1; // 1 menu, 2 game

	static public String statusText = "";
	static public int counter = 0;
	boolean gameStarted = false;
	private Display		display;
	WindowManager windowManager;

	PaintSurface		paintSurface;
	public LinearLayout	controlsLayout;
	AdRequest.Builder		adRequestBuilder;
	AdView		adView		= null;
	InterstitialAd	interstitialAd		= null;
	/**
	 * Set true in onCreate and cleared just before the interstitial is shown, so it appears at
	 * most once per activity creation.
	 */
	boolean	adPending;

	Button	cameraButton;
	Button pictureButton;
	Button	addButton;
	Button	deleteButton;
	public Button	lineButton;
	public Button	selectButton;

	int tapCount = 0;
	/**
	 * Shared by all four arrow buttons and read by MoveTask on its background thread; 1 while an
	 * arrow is pressed, 0 after release or cancel.
	 */
	int touchHeld = 0;
	boolean enabled = true;

	ConsentManager policyHelper;
	
	/**
	 * Rebuilds the menu on every visit, but the ad objects are created only once and kept in
	 * fields across visits.
	 */
	public void showMenu(){

		previewRunning = false;
		setContentView(R.layout.activity_menu);
		screen = 1;

		LinearLayout myAd = (LinearLayout) findViewById(R.id.adMob);

		if (adView == null) {
			adView = new AdView(this);
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
			adRequestBuilder = new AdRequest.Builder();
			adView.loadAd(adRequestBuilder.build());
			myAd.addView(adView);
		} else {
			// A view can have only one parent, so the existing banner is detached from the old
			// layout's container before it joins the new one.
			LinearLayout prev = (LinearLayout) adView.getParent();
			prev.removeView(adView);
			myAd.addView(adView);
		}

		if (interstitialAd == null) {
			String adUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId(adUnitId);

			interstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					// Closing the interstitial after a game leads back to the menu, the same place
					// the no-ad path in onBackPressed reaches.
					ShowMenuTask st = new ShowMenuTask();
					st.execute("");
				}
			});
			AdRequest adRequest = (new AdRequest.Builder()).build();
			interstitialAd.loadAd(adRequest);
		}
		
		Button startMenuButton = (Button) findViewById(R.id.btStartMenu);
		startMenuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Start game
				gameStarted = true;
				// Waits 150 ms off the UI thread, then calls showGame from onPostExecute.
				ScreenSwitchTask st = new ScreenSwitchTask(2);
				st.execute("");
			}
		});

		Button exitMenuButton = (Button) findViewById(R.id.btExitMenu);
		exitMenuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Despite the button's id, it only shows an informational dialog whose OK just
				// dismisses it; the activity keeps running.
				AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
				adb.setView(LayoutInflater.from(MainActivity.this).inflate(R.layout.rotate, null));
				adb.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				adb.show();
			}
		});

		Button revokeButton = (Button) findViewById(R.id.revokeButton);
		revokeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				policyHelper.showConsentDialog("REVOKE","YES, Continue.", false);
			}
		});
	}


		/**
		 * Mode 0 is the capture set (camera and picture buttons); any other value is the editing
		 * set. Delete and line use INVISIBLE rather than GONE, so they keep their space in the
		 * column while hidden. showGame passes 0 and PaintSurface's CaptureTask passes 1 after a
		 * picture.
		 */
		public void setButtonVisibility( int mode) {
			if ( mode == 0 ) {
				addButton.setVisibility(View.GONE);
				selectButton.setVisibility(View.GONE);
				cameraButton.setVisibility(View.VISIBLE);
				pictureButton.setVisibility(View.VISIBLE);
				deleteButton.setVisibility(View.INVISIBLE);
				lineButton.setVisibility(View.INVISIBLE);
			}
			else {
				addButton.setVisibility(View.VISIBLE);
				selectButton.setVisibility(View.VISIBLE);
				cameraButton.setVisibility(View.GONE);
				pictureButton.setVisibility(View.GONE);
				deleteButton.setVisibility(View.VISIBLE);
				lineButton.setVisibility(View.VISIBLE);
			}
		}


	/**
	 * PaintSurface starts its camera about a second after it is built, and openCamera calls
	 * activity.findViewById, so activity is assigned right after lookup, well within that delay.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public void showGame(){
		setContentView(R.layout.activity_main);
		screen = 2;

		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		display = windowManager.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		paintSurface = (PaintSurface) findViewById(R.id.paint_surface);
		paintSurface.activity = this;

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// The controls are not part of the content view; they live in their own window so they
		// float above the camera surface until onBackPressed removes it.
		controlsLayout = (LinearLayout) layoutInflater.inflate(R.layout.coluna, null);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		{
			lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
			// FLAG_NOT_FOCUSABLE keeps key events, including back, going to the activity window,
			// and FLAG_NOT_TOUCH_MODAL lets touches outside the column reach the activity.
			lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
			lp.format = PixelFormat.TRANSLUCENT;
			lp.windowAnimations = 0;
		}
		windowManager.addView(controlsLayout, lp);

		Button btRight = (Button) controlsLayout.findViewById(R.id.btRight2);

		// Returning true for ACTION_DOWN is what lets this listener receive the later ACTION_UP.
		// While busy, a press only sets touchHeld and starts no task.
		btRight.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				boolean eventConsumed = false;
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						touchHeld = 1;

						if ( !paintSurface.busy ) {
							MoveTask mt = new MoveTask(0);
							mt.execute("");
						}
						eventConsumed = true;
						break;
					}
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP: {
						touchHeld = 0;
						eventConsumed = true;
						break;
					}
				}
				return eventConsumed;
			}
		});


		// Same pattern as the previous button, with direction 1.
		Button btLeft = (Button) controlsLayout.findViewById(R.id.btLeft1);

		btLeft.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				boolean eventConsumed = false;
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						touchHeld = 1;

						if ( !paintSurface.busy ) {
							MoveTask mt = new MoveTask(1);
							mt.execute("");
						}
						eventConsumed = true;
						break;
					}
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP: {
						touchHeld = 0;
						eventConsumed = true;
						break;
					}
				}
				return eventConsumed;
			}
		});


		// Same pattern, with direction 2.
		Button btDown = (Button) controlsLayout.findViewById(R.id.btDown2dfd);

		btDown.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				boolean eventConsumed = false;
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						touchHeld = 1;

						if ( !paintSurface.busy ) {
							MoveTask mt = new MoveTask(2);
							mt.execute("");
						}
						eventConsumed = true;
						break;
					}
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP: {
						touchHeld = 0;
						eventConsumed = true;
						break;
					}
				}
				return eventConsumed;
			}
		});


		// Same pattern, with direction 3.
		Button btUp = (Button) controlsLayout.findViewById(R.id.btUp2);

		btUp.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				boolean eventConsumed = false;
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						touchHeld = 1;

						if ( !paintSurface.busy ) {
							MoveTask mt = new MoveTask(3);
							mt.execute("");
						}
						eventConsumed = true;
						break;
					}
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP: {
						touchHeld = 0;
						eventConsumed = true;
						break;
					}
				}
				return eventConsumed;
			}
		});



		Button btSelHandle = (Button) controlsLayout.findViewById(R.id.btSelLeftRight);

		btSelHandle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if ( !paintSurface.busy ) {
					paintSurface.overlayView.toggleHandle();
				}
			}
		});

		lineButton = (Button) controlsLayout.findViewById(R.id.btLineCurr);

		lineButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if ( !paintSurface.busy ) {
					paintSurface.overlayView.toggleLine(lineButton);
				}
			}
		});
		
		lineButton.setTextColor(Color.RED);

		selectButton = (Button) controlsLayout.findViewById(R.id.btSelect);


		selectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if ( !paintSurface.busy ) {
					paintSurface.overlayView.selectNextLine();
				}
			}
		});

		deleteButton = (Button) controlsLayout.findViewById(R.id.btLineDelete);

		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Unlike most controls here, delete does not check busy; showOverlay re-adds the
				// overlay view so the removal is drawn.
				paintSurface.overlayView.removeLine();
				paintSurface.showOverlay();
			}
		});

		pictureButton = (Button) controlsLayout.findViewById(R.id.btPic);

		pictureButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// busy stays true until PaintSurface's CaptureTask finishes, about three seconds
				// after the shot; until then the arrow, select, line, camera and picture buttons
				// ignore presses.
				if ( !paintSurface.busy && paintSurface.camera != null ) {
					paintSurface.busy = true;
					TakePictureTask tpt = new TakePictureTask();
					tpt.execute("");
				}
			}

		});

		cameraButton = (Button) controlsLayout.findViewById(R.id.btCam);

		cameraButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if ( !paintSurface.busy ) {

					// Switch the current camera:
					if (paintSurface.currentCameraId == paintSurface.frontCameraId) {
						paintSurface.currentCameraId = paintSurface.backCameraId;
					} else {
						paintSurface.currentCameraId = paintSurface.frontCameraId;
					}
					// RestartCameraTask waits 100 ms, releases the open camera, then opens
					// currentCameraId.
					RestartCameraTask rct = new RestartCameraTask();
					rct.execute("");
				}
			}
		});

		if (paintSurface.cameraCount < 2) {
		}


		addButton = (Button) controlsLayout.findViewById(R.id.btAdd);

		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				paintSurface.overlayView.addLine();
			}
		});

		// The drawing screen always starts with the capture set of buttons.
		setButtonVisibility( 0);

	}
	
	/**
	 * On the menu, back calls onDestroy, which ends the process. On the drawing screen it tears
	 * down the control window and camera, then returns to the menu after three seconds, showing
	 * the interstitial first if one is pending and loaded.
	 */
	@Override
	public void onBackPressed(){

		if ( screen == 1) { // Menu screen
			onDestroy();
		} else if ( screen == 2 ) { // Drawing play screen

			// REMOVE CONTROLS
			windowManager.removeView(controlsLayout);
			// After removal the layout is cleared and dropped; showGame inflates a fresh one next
			// time.
			controlsLayout.removeAllViews();
			controlsLayout = null;

			// ********** END GAME HERE **********

			// STOP PREVIEW

			// Screen variables
			previewRunning = false;

			screen = 3;

			// The camera reference is not nulled here, so onPause and onStop can later call the
			// same released camera; their catch blocks absorb that.
			if ( paintSurface != null && paintSurface.camera != null ) {
				paintSurface.camera.stopPreview();
				paintSurface.camera.release();
			}
			paintSurface.showOverlay();

			// Created on the UI thread, so the delayed runnable also runs there.
			Handler handler = new Handler();
			Runnable r = new Runnable() {
				public void run() { // End screen
					// If the ad has not loaded yet, adPending stays true, so a later game can
					// still show it.
					if ( adPending && interstitialAd.isLoaded() ) {
						adPending = false;
						interstitialAd.show();
					} else {
						ScreenSwitchTask st = new ScreenSwitchTask(1);
						st.execute("");
					}
				}
			};
			handler.postDelayed(r, 3000);
		}
	}

	/**
	 * Goes fullscreen and keeps the screen on. requestWindowFeature must come before any content
	 * view is set, and no content view is set here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Hide title and notification bar in app
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// ********************** CONSENT *************************
		adPending = true;

		policyHelper = new ConsentManager(this);
		// Consent is checked once per creation.
		policyHelper.checkConsent();

	}//end oncreate

	/**
	 * Ends the whole process with System.exit after finishing, so no state survives; the menu's
	 * back path calls this method directly.
	 */
	@Override
	protected void onDestroy(){
		System.gc();

		super.onDestroy();
		super.finish();
		System.exit(0);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if ( paintSurface != null && paintSurface.camera != null ) {
			try {
				paintSurface.camera.stopPreview();
				paintSurface.camera.release();
			} catch( Exception ex ) {}
		}
	}

	// On App re-start
	@Override
	public void onResume(){
		super.onResume();
	}


	@Override
	protected void onStop() {
		super.onStop();

		if ( paintSurface != null && paintSurface.camera != null ){
			try {
				paintSurface.camera.stopPreview();
				paintSurface.camera.release();
			} catch ( Exception ex) { }
		}
	}


			
	/**
	 * Pauses 150 ms off the UI thread, then switches screens on it. A target of 2 opens the game,
	 * and any other value opens the menu.
	 */
	class ScreenSwitchTask extends AsyncTask<String, String, String> {
				
		int		targetScreen	= 2;
				
		public ScreenSwitchTask(int screen) {
			targetScreen = screen;
		}
				
		@Override
		protected String doInBackground(String... params) {
			
			try {
				Thread.sleep(150);
			} catch (InterruptedException e) {
			}
				
			return "";
		}
				
		@Override
		protected void onPostExecute(String result) {
			if (targetScreen == 2) {
				showGame();
			} else {
				showMenu();
			}
		}
	}
			

	/**
	 * Has no delay; it only moves showMenu into onPostExecute on the UI thread after the ad
	 * closes.
	 */
	class ShowMenuTask extends AsyncTask<String, String, String> {
				
		public ShowMenuTask() {

		}

		@Override
		protected String doInBackground(String... params) {
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
		showMenu();

		}
				
	}
			
	/**
	 * Waits 100 ms, then asks PaintSurface to take the picture on the UI thread.
	 */
	class TakePictureTask extends AsyncTask<String, String, String> {

		public TakePictureTask() {
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				Thread.sleep(100);
						
			} catch (InterruptedException e) {
			}
			return "";
		}
				
		@Override
		protected void onPostExecute(String result) {
			paintSurface.takePicture();
		}
	}
		
	class RestartCameraTask extends AsyncTask<String, String, String> {
				
		@Override
		protected String doInBackground(String... params) {

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}

			return "";
		}
				
		@Override
		protected void onPostExecute(String result) {
		
			// The old camera is released and nulled before opening the new id, since a camera
			// still held by this process cannot be opened again.
			if (paintSurface.camera != null) {
				paintSurface.camera.stopPreview();
				paintSurface.camera.release();
				paintSurface.camera = null;
			}
			paintSurface.openCamera();

			paintSurface.showOverlay();
					
		}
	}
			
	/**
	 * Moves one end of the selected line by one pixel per pass, every 80 ms, about 12.5 px per
	 * second, while an arrow stays pressed.
	 */
	class MoveTask extends AsyncTask<String, Integer, String> {
		int direction;
		LineEditorView.Line selectedShape;

		public MoveTask( int dir) {
			this.direction = dir;
			// Runs on the UI thread when the task is created, so the line selected at press time
			// is the one moved, even if the selection changes later.
			selectedShape = paintSurface.overlayView.lines.get( paintSurface.overlayView.selectedIndex);
		}


		// Moves the selected end point of the line while the button is held
		@Override
		protected String doInBackground(String... params) {

			boolean keepGoing = true;
			while(keepGoing) {
				// ACTION_UP or ACTION_CANCEL on any arrow button sets touchHeld to 0. The loop checks it
				// once per pass, so it can still move one more pixel after release.
				if (touchHeld == 0) break;


				// The end at (left, top) moves if the handle is on it; otherwise the bottom and
				// right end moves. Direction 0 subtracts 1 from y, 1 adds 1 to y, 2 adds 1 to x,
				// and 3 subtracts 1 from x. For example, with handle (50,100) equal to (left,top)
				// and direction 0 held for five passes, top and handleY become 95. The handle
				// keeps matching that end, so later passes move the same end.
				if (direction == 0) {
					if (selectedShape.handleY == selectedShape.top && selectedShape.handleX == selectedShape.left) {
						selectedShape.top -= 1;
						selectedShape.handleY = selectedShape.top;
					}
					else {
						selectedShape.bottom -= 1;
						selectedShape.handleY = selectedShape.bottom;
					}
				}
				else if (direction == 1) {
					if (selectedShape.handleY == selectedShape.top && selectedShape.handleX == selectedShape.left) {
						selectedShape.top += 1;
						selectedShape.handleY = selectedShape.top;
					}
					else {
						selectedShape.bottom += 1;
						selectedShape.handleY = selectedShape.bottom;
					}
				}
				else if (direction == 2) {
					if (selectedShape.handleY == selectedShape.top && selectedShape.handleX == selectedShape.left) {
						selectedShape.left += 1;
						selectedShape.handleX = selectedShape.left;
					}
					else {
						selectedShape.right += 1;
						selectedShape.handleX = selectedShape.right;
					}
				}
				else if (direction == 3) {
					if (selectedShape.handleY == selectedShape.top && selectedShape.handleX == selectedShape.left) {
						selectedShape.left -= 1;
						selectedShape.handleX = selectedShape.left;
					}
					else {
						selectedShape.right -= 1;
						selectedShape.handleX = selectedShape.right;
					}
				}
				else if (direction == 4) {

				}
				else if (direction == 5) {

				}
				else if (direction == 6) {

				}
				else if (direction == 7) {

				}
				else if (direction == 8) {

				}
				else if (direction == 9) {

				}

				// onProgressUpdate runs on the UI thread and redraws the overlay after each pixel
				// step.
				publishProgress(0);

				try {
					Thread.sleep(80);
				} catch (InterruptedException e) {
				}
			}
			return "";
		}

		/**
		 * A final redraw after the loop ends, so the last position is drawn.
		 */
		@Override
		protected void onPostExecute(String result) {
			paintSurface.showOverlay();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			paintSurface.showOverlay();
		}
	}
}
