/*
 * Writes a Bitmap as a JPEG at quality 90 into a SelnotixKK folder at the root of external storage
 * and returns the saved file's full path. It returns null when storage is not mounted or when
 * opening or writing the file throws.
 */
package cn.com.selnotix.common;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

	private static final String TAG = "FileUtils";

	public String saveBitmapToSDCard(String fileName, Bitmap bitmap) {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/SelnotixKK/";

			File dirFile = new File(path);
			if (!dirFile.exists()) {
				// mkdir creates only this last folder level and its result is not checked, so a
				// failure shows up later as an exception from the stream and a null result.
				dirFile.mkdir();
			}
			FileOutputStream fOut = null;
			int quality = 90;
			String psFile_save_name = null;
			try {
				File file = new File(path, fileName);
				psFile_save_name = file.toString();
				fOut = new FileOutputStream(psFile_save_name);
				if (fOut != null) {
					bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fOut);
					fOut.close();
				}

			} catch (Exception e) {
				Log.e(TAG, e.toString());
				// Clearing the path here is what tells the caller the save failed.
				psFile_save_name = null;
			} finally {
				if (fOut != null) {
					try {
						fOut.close();
					} catch (IOException e) {
						Log.e(TAG, e.toString());
					}
				}
			}

			return psFile_save_name;

		}
		return null;
	}
}
