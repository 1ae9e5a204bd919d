/*
 * Acts as the camera preview surface for the drawing screen. It finds the front and back cameras,
 * opens one about a second after it is built, and places a LineEditorView overlay inside the
 * activity's frame layout. A picture goes from takePicture through pictureCallback to CaptureTask,
 * which after three seconds releases the camera, switches the activity to its editing buttons,
 * marks the overlay ready and clears busy. showOverlay re-adds the overlay view whenever the
 * activity needs it redrawn.
 */
package doug.nasc.faceline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.List;

public class PaintSurface extends SurfaceView implements SurfaceHolder.Callback {
	private int offset = 0;

	private FrameLayout		overlayContainer;
	LineEditorView			overlayView;
	MainActivity					activity;

	/**
	 * Static, so they hold the last constructed surface's display size; openCamera compares
	 * preview sizes against them.
	 */
	public static int		screenWidth = 0;
	public static int		screenHeight = 0;

	public static boolean	overlayShown = false;

	/**
	 * -1 means no camera with that facing was found.
	 */
	public int	frontCameraId	= -1;
	public int	backCameraId	= -1;
	public int	currentCameraId	= -1;
	public int				cameraCount		= 0;
	public boolean			busy = false;

	Context context;
	public Camera	camera;
	private SurfaceHolder	holder;
	boolean ready     = false;
	boolean surfaceReady;
	boolean enabled = true;

	int offsetX = 0;
	int offsetY = 0;
	
	float	displayWidth, displayHeight;
	float	condensedHeight, condensedCenterY;

	public Paint	blueTextPaint, redTextPaint;


	public PaintSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		holder = getHolder();
		surfaceReady = false;

		// Get screen width
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		float condensedOffset = 50 * context.getResources().getDisplayMetrics().density;

		screenWidth = size.x;
		screenHeight = size.y;

		displayWidth = size.x;
		displayHeight = size.y;
		condensedHeight = size.y - condensedOffset;
		// For example, at density 2.0 and height 1920, the offset is 100 px, condensedHeight is
		// 1820 and condensedCenterY is 910.
		condensedCenterY = condensedHeight / 2.0f;

		blueTextPaint = new Paint();
		blueTextPaint.setTextSize(160f);
		blueTextPaint.setColor(Color.BLUE);

		redTextPaint = new Paint();
		redTextPaint.setTextSize(120f);
		redTextPaint.setColor(Color.RED);

		Camera.CameraInfo info = new Camera.CameraInfo();
		cameraCount = Camera.getNumberOfCameras();
		// If several cameras share a facing, the highest index wins.
		for (int i = 0; i < cameraCount; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				frontCameraId = i;
			} else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				backCameraId = i;
			}
		}

		// Set default camera
		if (frontCameraId != -1) {
			currentCameraId = frontCameraId;
		} else if (backCameraId != -1) {
			currentCameraId = backCameraId;
		}

		StartCameraTask sct = new StartCameraTask();
		sct.execute("");

	}//end constructor

	public void showOverlay() {
		// Removing and re-adding the view puts it last among the frame's children, on top, and
		// forces a fresh layout and draw.
		overlayContainer.removeView(overlayView);
		overlayContainer.addView(overlayView);
		if (!overlayShown)
			overlayShown = true;
	}

	public void openCamera() {
		try {
			camera = Camera.open(currentCameraId);
		} catch (RuntimeException ex) {
		}
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();

			// Find the best size for the preview:
			List<Camera.Size> choose = params.getSupportedPreviewSizes();

			// Keeps the widest size seen in result and stops at an exact match with the screen
			// size. For example, with sizes 1280x720, 1920x1080 and 640x480 on a 1920x1080 screen,
			// it matches at index 1. On a 1080x1920 screen nothing matches, so the widest size,
			// 1920x1080, is used. Ties in width keep the earlier size.
			Camera.Size size = choose.get(0);
			Camera.Size result = choose.get(0);

			// Use the screen size if supported, otherwise the largest preview size
			boolean exactMatch = false;
			for (int i = 0; i < choose.size(); i++) {
				size = choose.get(i);
				if (result.width < size.width) {
					result = size;
				}

				if (size.width == screenWidth && size.height == screenHeight) {
					exactMatch = true;
					break;
				}
			}

			if (!exactMatch) {
				size = result;
			}

			params.setPreviewSize(size.width, size.height);
			camera.setParameters(params);

			try {
				camera.setPreviewDisplay(holder);
				camera.startPreview();
			} catch (IOException ex) {
				// When the preview cannot attach, camera ends up null, so previewRunning below
				// becomes false.
				camera.release();
				camera = null;
			}
		}
		MainActivity.previewRunning = camera != null;

		// The first call creates the overlay inside R.id.frame; later calls only re-add it.
		if (overlayContainer != null && overlayView != null) {
			showOverlay();
		} else {
			overlayContainer = (FrameLayout) activity.findViewById(R.id.frame);
			overlayView = new LineEditorView(context, activity);
			overlayContainer.addView(overlayView);
		}
	}


	private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;

			CaptureTask ct = new CaptureTask();
			ct.execute("");

		}
	};

	public void takePicture() {
		// Needs a non-null camera; the picture button checks that before starting the chain.
		camera.takePicture(null, null, pictureCallback);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	
	}
	
	/**
	 * The one-second delay gives the activity time to assign activity and finish its layout before
	 * openCamera looks up the frame.
	 */
	class StartCameraTask extends AsyncTask<String, String, String> {
			
		public StartCameraTask() {
			
		}
		
		@Override
		protected String doInBackground(String... params) {
			
			try {
				Thread.sleep(1 * 1000);
				
			} catch (InterruptedException e) {
			}
			
			return "";
		}
				
		@Override
		protected void onPostExecute(String result) {
			
			openCamera();
		}
	}//end StartCamera
	
	/**
	 * Clears the busy flag that the picture button set, three seconds after the shot, once the
	 * camera is released and the editing buttons are shown.
	 */
	class CaptureTask extends AsyncTask<String, String, String> {
			
		public CaptureTask() {
		}
				
		@Override
		protected String doInBackground(String... params) {
			
			try {
				Thread.sleep(3 * 1000);
			} catch (InterruptedException e) {
			}
			return "";
		}
				
		@Override
		protected void onPostExecute(String result) {

			camera.stopPreview();
			camera.release();
			camera = null;

			activity.setButtonVisibility(1);

			overlayView.ready = true;
			showOverlay();
			busy = false;
		}
	}
			
}//end PaintSurface
