/*
 * Shows one image full screen, read from the file path passed in the launching intent under
 * "BitmapPath". The image is decoded on a background thread, and then the handler, on the main
 * thread, gives the bitmap to the zoom view. It also attaches one ZoomState shared by the view and
 * the touch listener and centres it. A save button inserts the current bitmap into the system
 * image store and broadcasts a media rescan. The bitmap is recycled in onDestroy.
 */
package cn.com.selnotix.imagedetail;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.com.selnotix.kits.LMActivity;
import cn.com.selnotix.lma.R;

public class DetailImageActivity extends LMActivity {

	private ImageButton saveBtn;
	private ImageZoomView mZoomView;
	private SimpleZoomListener mZoomListener;
	private ZoomState mZoomState;
	private Bitmap mBitmap;// 当前显示的bitmap
	private Button backBt;
	private ProgressBar progressBar;
	private String tag = "DetailImageActivity";
	private String bitMapPath;
	private Toast toast;
	/**
	 * Gets the one empty message sent once decoding ends; all view setup happens here because the
	 * decoding thread must not touch views. mBitmap is null if the file was missing or could not
	 * be decoded.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			progressBar.setVisibility(View.GONE);
			mZoomView.setImage(mBitmap);
			// 为了控制图片缩放，创建一个ZoomState
			mZoomState = new ZoomState();
			// imageView是自定义ImageView，这个是控制图片缩放的关键所在
			mZoomView.setZoomState(mZoomState);
			// The listener and the view hold the same ZoomState object, so zoom and pan changes
			// made by touch reach the view.
			mZoomListener = new SimpleZoomListener(DetailImageActivity.this);
			mZoomListener.setZoomState(mZoomState);
			mZoomView.setOnTouchListener(mZoomListener);
			// 重置居中缩放
			resetZoomState();
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_image);
		mZoomView = (ImageZoomView) findViewById(R.id.zoomView);
		progressBar = (ProgressBar)findViewById(R.id.progress_large);
		saveBtn = (ImageButton) findViewById(R.id.filesaveBtn);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					ContentResolver cr = getContentResolver();
					// Saves whatever mBitmap holds at the moment of the tap, with an empty title
					// and description; any exception shows the failure toast instead.
					MediaStore.Images.Media.insertImage(cr, mBitmap, "", "");
					// On SDK 19 and above a scan-file broadcast is sent; older versions get a
					// media-mounted broadcast. Both point at the external storage root.
					if (Build.VERSION.SDK_INT >= 19) {
						DetailImageActivity.this
								.sendBroadcast(new Intent(
										Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
										Uri.parse("file://"
												+ Environment.getExternalStorageDirectory())));
					} else {
						DetailImageActivity.this
								.sendBroadcast(new Intent(
										Intent.ACTION_MEDIA_MOUNTED,
										Uri.parse("file://"
												+ Environment.getExternalStorageDirectory())));
					}
					toast = Toast.makeText(DetailImageActivity.this, R.string.photosavesuccess, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} catch (Exception e) {
					e.printStackTrace();
					toast = Toast.makeText(DetailImageActivity.this, R.string.photosavefail, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		});

		progressBar.setVisibility(View.VISIBLE);
		bitMapPath = getIntent().getStringExtra("BitmapPath");
		System.out.println("bitmapPath:" + bitMapPath);
		// The thread below decodes the same file again and replaces this reference with its own
		// bitmap.
		mBitmap = BitmapFactory.decodeFile(bitMapPath);

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				mBitmap = BitmapFactory.decodeFile(bitMapPath);
				handler.sendEmptyMessage(0);
			}
		});
		thread.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mBitmap != null){
			// Frees the pixel memory, so nothing may draw this bitmap after destruction.
			mBitmap.recycle();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Back is consumed, returning true, and closes the screen; every other key gets the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		} else
			ret = super.onKeyDown(keyCode, event);
		return ret;
	}

	/**
	 * Must run after mZoomState is created in the handler. It centres the pan at 0.5, 0.5 and sets
	 * zoom 1, then notifies observers so they pick up the reset.
	 */
	private void resetZoomState() {
		mZoomState.setPanX(0.5f);
		mZoomState.setPanY(0.5f);
		mZoomState.setZoom(1f);
		mZoomState.notifyObservers();
	}
}
