/*
 * Receives a gallery or camera result and loads it as a bitmap. It saves the bitmap through
 * FileUtils under a millisecond-named .jpg file, then passes the saved path and the request code
 * to native code through onImageSelected.
 */
package cn.com.selnotix.kits;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import cn.com.selnotix.common.FileUtils;
import cn.com.selnotix.lma.lma;

/**
 * 图片选择（相册、拍照）的结果：保存到 SD 卡，再把路径交给引擎
 */
public class LMFilePicker {
	private static final String TAG = "LMFilePicker";
	private static lma currentActivity = null;

	public static void setCurrentActivity(lma activity) {
		currentActivity = activity;
	}

	public static void onSelectOK(int requestCode, int resultCode, Intent data) {
		// Cancelled results and results without an Intent never reach the native side.
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		try {
			Bitmap bitmap;
			Uri uri = data.getData();
			// A returned URI is read through the current activity's content resolver, so
			// setCurrentActivity must have been called first. Without a URI, the bitmap comes from
			// the "data" extra.
			if (uri != null) {
				bitmap = MediaStore.Images.Media.getBitmap(currentActivity.getContentResolver(), uri);
			} else {
				bitmap = (Bitmap) data.getExtras().get("data");
			}
			String path = new FileUtils().saveBitmapToSDCard(System.currentTimeMillis() + ".jpg", bitmap);
			if (path != null) {
				onImageSelected(path, requestCode);
			}
		} catch (Exception e) {
			Log.e(TAG, "unable to read the picture", e);
		}
	}

	public static native void onImageSelected(String path, int requestCode);
}
