/*
 * Runs as an Activity that lets the user choose an image or a video from the camera or the
 * gallery, then returns the outcome to its caller. onCreate reads the intent flags and calls
 * checkPermissions, which shows the source dialog either at once or after
 * onRequestPermissionsResult sees every requested permission granted. The dialog starts the camera
 * or a picker under request code 123456 for images or 654321 for videos. onActivityResult finds a
 * file path for the chosen image, decodes it downsampled, rotated by its EXIF data and scaled,
 * stores the bitmap on the CalteNoApp instance, and writes a JPEG whose path is returned as
 * IMAGE_FILE_PATH. For videos it returns date, duration and path extras instead, and fields carry
 * the camera Uri and paths from the dialog to the result callback.
 */
package com.calteno.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.calteno.R;
import com.calteno.application.CalteNoApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GetFromCameraGallery extends Activity {

	/**
	 * Application object that supplies the screen size and holds the decoded bitmap that the
	 * result handling produces.
	 */
	private CalteNoApp app;

	private String currentPhotoPath;
	/**
	 * Shared only by the image branch of onActivityResult, whose catch block closes it if it is
	 * still open.
	 */
	private Cursor cursor;
	/**
	 * "0" means no result file; otherwise the path of the JPEG written for the caller.
	 */
	private String resultPath;
	private String tempImagePath;
	private String fileName;
	/**
	 * Target Uri of the camera photo, which also serves as the destination when a gallery image
	 * has to be copied into a local file.
	 */
	private Uri outputUri;

	private boolean canRemoveMedia;
	private boolean imageOnly;
	@SuppressWarnings("unused")
	private boolean saveToGallery;

	/**
	 * Matched in onRequestPermissionsResult so that only this Activity's own request opens the
	 * source dialog.
	 */
	private int PERMISSION_REQUEST_CODE = 112112;

	private final int fallbackSize = 250;

	/**
	 * The "0" sentinels are tested later, for example by the catch block that looks up a path when
	 * tempImagePath is still "0".
	 */
	public GetFromCameraGallery() {
		resultPath = "0";
		tempImagePath = "0";
		canRemoveMedia = false;
		imageOnly = false;
		saveToGallery = true;
	}

	/**
	 * Returns a power-of-two inSampleSize by halving both dimensions while both exceed the target
	 * and doubling the scale only when the halved size stays above 80% of it. A landscape
	 * 4000x3000 photo on a screen whose start value is 1080 gets a target of 720: 2000x1500 gives
	 * 2, 1000x750 gives 4, and 500x375 falls below 576, so the result is 4.
	 */
	private int computeSampleSize(int outWidth, int outHeight) {
		int scale = 1;

		int reqWidth = 1280;
		// Portrait or square images are measured against the screen's end value, capped at 1280;
		// landscape images are measured against its start value, capped at 720.
		if (outHeight >= outWidth) {
			int screenHeight = this.app.getScreenSize().end;
			if (screenHeight > reqWidth)
				scale = 1;
			else
				reqWidth = screenHeight;
		} else {
			reqWidth = this.app.getScreenSize().start;
			if (reqWidth > 720) {
				reqWidth = 720;
				scale = 1;
			}
		}

		int reqHeight = reqWidth;
		int width_tmp = outWidth, height_tmp = outHeight;

		try {
			while (true) {
				if (width_tmp > reqWidth && height_tmp > reqHeight) {
					width_tmp /= 2;
					height_tmp /= 2;

					if (width_tmp > reqWidth * 0.8f
							&& height_tmp > reqHeight * 0.8f)
						scale *= 2;
				} else
					break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return scale;
	}

	/**
	 * Turns the EXIF orientation tag into a rotation-only matrix. Any orientation other than 90,
	 * 180 or 270, or a file that cannot be read, yields the identity matrix.
	 */
	private Matrix getRotationMatrix(String filePath) {
		ExifInterface exifInterface;
		int rotation = 0;
		Matrix matrix = new Matrix();

		try {
			exifInterface = new ExifInterface(filePath);
			// A missing orientation reads as undefined.
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_UNDEFINED);
			rotation = (orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
					: (orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
							: (orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270
									: 0)));
			matrix.postRotate(rotation);
		} catch (IOException ex) {
			ex.printStackTrace();
			matrix.postRotate(0);
		}

		return matrix;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static String getPath(final Context context, final Uri uri) {
		Log.d("GetFromCameraGallery", "Authority: " + uri.getAuthority()
				+ ", Fragment: " + uri.getFragment() + ", Port: "
				+ uri.getPort() + ", Query: " + uri.getQuery() + ", Scheme: "
				+ uri.getScheme() + ", Host: " + uri.getHost()
				+ ", Segments: " + uri.getPathSegments().toString());

		final boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

		String selection = null;
		String[] selectionArgs = null;

		// Uri is different in versions after KITKAT (Android 4.4), we need to
		// deal with different Uris.
		if (isKitKat && DocumentsContract.isDocumentUri(context, uri)) {
			Log.i("getPath",
					"if (isKitKat && DocumentsContract.isDocumentUri(context, uri))");
			if (isMediaDocument(uri)) {
				Log.i("getPath", "isMediaDocument(uri) = true");

				final String docId = DocumentsContract.getDocumentId(uri);
				final String[] split = docId.split(":");
				final String type = split[0];

				Uri contentUri = null;
				if ("image".equals(type)) {
					Log.i("getPath", "if (image.equals(type)) = true");
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				} else if ("video".equals(type)) {
					Log.i("getPath", "if (video.equals(type)) = true");
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				} else if ("audio".equals(type)) {
					Log.i("getPath", "if (audio.equals(type)) = true");
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}

				selection = "_id=?";
				selectionArgs = new String[] { split[1] };

				return getDataColumn(context, contentUri, selection,
						selectionArgs);
			}
		} else {
			if ("content".equalsIgnoreCase(uri.getScheme())) {
				Log.i("getPath",
						"else if (\"content\".equalsIgnoreCase(uri.getScheme()))");
				// For this authority the last path segment of the Uri is returned as the path.
				if (isGooglePhotosUri(uri)) {
					Log.i("getPath", "if (isGooglePhotosUri(uri))");
					return uri.getLastPathSegment();
				}

				return getDataColumn(context, uri, null, null);
			} else if ("file".equalsIgnoreCase(uri.getScheme())) {
				Log.i("getPath",
						"else if (\"file\".equalsIgnoreCase(uri.getScheme()))");
				return uri.getPath();
			}
		}

		Log.i("getPath", "return null");
		return null;
	}

	/**
	 * Returns the _data column of the first row matched by the query, or null when the query gives
	 * no cursor or no rows; the cursor is closed in every case.
	 */
	public static String getDataColumn(Context context, Uri uri,
			String selection, String[] selectionArgs) {

		Cursor cursor = null;
		String column = "_data";
		String[] projection = { column };

		try {
			cursor = context.getContentResolver().query(uri, projection,
					selection, selectionArgs, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// Writes the whole cursor to the log before the first row is read.
					DatabaseUtils.dumpCursor(cursor);
					int column_index = cursor.getColumnIndexOrThrow(column);
					return cursor.getString(column_index);
				}
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return null;
	}

	/**
	 * Copies in 1 KB chunks. Errors are logged and not rethrown; the output file is closed on every
	 * path, and the input stream is left for the caller to close.
	 */
	private void copyStream(InputStream input, File output) {
		try (OutputStream out = new FileOutputStream(output)) {
			byte buf[] = new byte[1024];
			int len;
			while ((len = input.read(buf)) > 0)
				out.write(buf, 0, len);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean isMediaDocument(Uri uri) {
		return "com.android.providers.media.documents".equals(uri
				.getAuthority());
	}

	/**
	 * From Android M on, collects only the permissions not yet granted. If the list is empty the
	 * dialog opens at once; otherwise the request's answer comes back through
	 * onRequestPermissionsResult. Below M the dialog opens directly.
	 */
	private void checkPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> listPermissionsNeeded = new ArrayList<String>();

			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
				listPermissionsNeeded
						.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			if (this.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
				listPermissionsNeeded.add(Manifest.permission.CAMERA);
			// Up to Android P the camera's photo file in the public Pictures folder needs write access.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
					&& this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
				listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (listPermissionsNeeded.size() == 0)
				showSourceDialog();
			else {
				String[] permissions = new String[listPermissionsNeeded.size()];
				for (int i = 0; i < listPermissionsNeeded.size(); ++i)
					permissions[i] = listPermissionsNeeded.get(i);

				ActivityCompat
						.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
			}
		} else
			showSourceDialog();
	}

	public static boolean isGooglePhotosUri(Uri uri) {
		return "com.google.android.apps.photos.content".equals(uri
				.getAuthority());
	}

	/**
	 * True only for EXIF orientations 90 and 270, where width and height swap on display; a file
	 * that cannot be read gives false.
	 */
	private boolean isRotatedSideways(String filePath) {
		boolean ret = false;
		ExifInterface exifInterface;
		int orientation;

		try {
			exifInterface = new ExifInterface(filePath);
			orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_UNDEFINED);
			ret = (orientation == ExifInterface.ORIENTATION_ROTATE_90
					|| orientation == ExifInterface.ORIENTATION_ROTATE_270 ? true
					: false);
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return ret;
	}

	/**
	 * Reads only the header, so the returned options carry outWidth and outHeight but no pixels.
	 * Any exception gives null, and callers also treat a width or height of -1 as unknown.
	 */
	private BitmapFactory.Options decodeBounds(Uri uri) {
		InputStream is;
		BitmapFactory.Options options = null;

		try {
			is = getContentResolver().openInputStream(uri);
			options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, options);
			if (is != null)
				is.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			options = null;
		}

		return options;
	}

	/**
	 * Offers the first two items (logged as camera and gallery), an optional delete item when
	 * removal is allowed, and a last cancel item. Clicks are matched by label text, so each label
	 * here must equal the one compared in onClick.
	 */
	private void showSourceDialog() {
		CharSequence[] items = null;

		List<String> tmp_items = new ArrayList<String>();

		if (!this.canRemoveMedia) {
			tmp_items.add("מצלמה");
			tmp_items.add("גלרייה");
			tmp_items.add("ביטול");
		} else {
			tmp_items.add("מצלמה");
			tmp_items.add("גלרייה");
			if (this.imageOnly)
				tmp_items.add("מחיקת תמונה");
			else
				tmp_items.add("מחיקת סרטון");
			tmp_items.add("ביטול");
		}

		items = tmp_items.toArray(new CharSequence[tmp_items.size()]);

		AlertDialog.Builder builder = new AlertDialog.Builder(
				GetFromCameraGallery.this);

		// Outside touches cannot dismiss the dialog, so each way out passes through a handler that
		// sets a result and finishes.
		builder.setCancelable(false);
		if (this.imageOnly)
			builder.setTitle("בחר תמונה מ");
		else
			builder.setTitle("בחר סרטון מ");

		final CharSequence[] _items = items;
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (_items[which].equals("מצלמה")) {
					Log.i("GetFromCameraGallery", "Camera selected");
					if (GetFromCameraGallery.this.imageOnly) {
						Intent cameraIntent = new Intent(
								android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
						// The photo is written to this file instead of being returned in the
						// Intent; onActivityResult depends on outputUri and currentPhotoPath set
						// here.
						outputUri = createImageUri();
						cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
								outputUri);
						startActivityForResult(cameraIntent, 123456);
					} else {
						Intent cameraIntent = new Intent(
								android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
						startActivityForResult(cameraIntent, 654321);
					}
				} else if (_items[which].equals("גלרייה")) {
					Log.i("GetFromCameraGallery", "Gallery selected");
					if (GetFromCameraGallery.this.imageOnly) {
						Intent galleryIntent = new Intent(Intent.ACTION_PICK,
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						startActivityForResult(galleryIntent, 123456);
					} else {
						Intent galleryIntent = new Intent(
								Intent.ACTION_GET_CONTENT);
						galleryIntent.setType("video/*"); 
						startActivityForResult(galleryIntent, 654321);
					}
				} else if (_items[which].equals("מחיקת תמונה")
						|| _items[which].equals("מחיקת סרטון")) {
					dialog.dismiss();
					resultPath = "0";
					// The custom result code 1234321 tells the caller the user asked to delete the
					// media.
					setResult(1234321);
					finish();
				} else {
					dialog.dismiss();
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		});
		AlertDialog ad = builder.show();

		// Back closes the dialog as a cancel; returning true consumes every key, not only Back.
		ad.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
				return true;
			}
		});
	}

	/**
	 * Creates an empty timestamped JPEG in the public Pictures folder under a subfolder named
	 * after the app, records its path, and returns its file Uri. Returns null when the folder
	 * cannot be created or the file cannot be made.
	 */
	public Uri createImageUri() {
		Uri ret = null;

		if (Environment.getExternalStorageState() != null) {
			File albumF = new File(
					Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
					getString(R.string.app_name));
			if (!albumF.exists() && !albumF.mkdirs())
				Log.d("GetImageFromCamera", "failed to create directory");
			else {
				try {
					String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
							Locale.US).format(new Date());
					String imageFileName = getString(R.string.app_name) + "_"
							+ timeStamp + ".jpg";

					File image = new File(albumF + File.separator
							+ imageFileName);
					if (!image.exists())
						image.createNewFile();

					currentPhotoPath = "file://" + image.getAbsolutePath();
					Log.i("image.getAbsolutePath()", currentPhotoPath);

					ret = Uri.fromFile(new File(image.getPath()));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return ret;
	}

	/**
	 * Handle onActivityResult()
	 **/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Some camera apps return no Intent when EXTRA_OUTPUT is used; in that case an Intent
			// is built around the photo file recorded by createImageUri, provided that file
			// exists.
			if (data == null
					&& this.currentPhotoPath != null
					&& new File(this.currentPhotoPath.substring(7,
							this.currentPhotoPath.length())).exists()) {
				Log.d("onActivityResult",
						"if (data == null && mCurrentPhotoPath != null && new File(mCurrentPhotoPath.substring(7, mCurrentPhotoPath.length())).exists())");
				data = new Intent();
				data.setData(Uri.fromFile(new File(currentPhotoPath.substring(7,
						currentPhotoPath.length()))));

				this.tempImagePath = this.currentPhotoPath.substring(7,
						this.currentPhotoPath.length());

				Log.d("onActivityResult", "tempImageFilePath = "
						+ this.tempImagePath);
			} else if (data == null) {
				Log.d("onActivityResult", "if data == null");
				setResult(RESULT_CANCELED);
				finish();
				return;
			} else {
				Log.d("onActivityResult", "else");
				// When the result comes with an Intent, currentPhotoPath takes the value of
				// tempImagePath, which is "0" until a path has been found.
				this.currentPhotoPath = this.tempImagePath;
				if (this.tempImagePath != null)
					Log.d("onActivityResult", "tempImageFilePath = "
							+ this.tempImagePath);
			}

			try {
				/**
				 * Handle result for image capture from the camera or get from
				 * gallery
				 **/
				if (requestCode == 123456) {
					/* Handle result that carries a data Uri */
					if (data.getData() != null) {
						Log.i("onActivityResult",
								"data.getData() = " + data.getData());

						final String[] imageColumns = { MediaStore.Images.Media.DATA,
								MediaStore.Images.Media.WIDTH,
								MediaStore.Images.Media.HEIGHT };

						int columnIndexPath = 0;
						int columnIndexWidth = 1;
						int columnIndexHeight = 2;
						
						int scale, imageWidth = -1, imageHeight = -1;

						Uri selectedImageUri;
						selectedImageUri = data.getData();

						try {
							// Asks the provider for path, width and height together; the indices 0
							// to 2 only pick column names from imageColumns and are then replaced
							// by the cursor's real indices.
							cursor = getContentResolver().query(
									selectedImageUri, imageColumns, null,
									null, null);
							cursor.moveToFirst();

							columnIndexPath = cursor
									.getColumnIndex(imageColumns[columnIndexPath]);
							columnIndexWidth = cursor
									.getColumnIndex(imageColumns[columnIndexWidth]);
							columnIndexHeight = cursor
									.getColumnIndex(imageColumns[columnIndexHeight]);

							Log.i("onActivityResult", "columnIndexPath = "
									+ columnIndexPath);
							Log.i("onActivityResult", "columnIndexWidth = "
									+ columnIndexWidth);
							Log.i("onActivityResult", "columnIndexHeight = "
									+ columnIndexHeight);

							this.tempImagePath = this.cursor
									.getString(columnIndexPath);

							// Without a _data path the Uri is resolved through getPath; if that
							// also fails, the content is copied into the camera output file so
							// that a real path exists for EXIF and decoding.
							if (this.tempImagePath == null
									|| this.tempImagePath.equals("")) {
								Log.i("getPath",
										"if (tempImageFilePath == null || tempImageFilePath.equals(\"\"))");
								this.tempImagePath = getPath(
										GetFromCameraGallery.this,
										selectedImageUri);
								Log.i("getPath", "tempImageFilePath = "
										+ this.tempImagePath);
								if (this.tempImagePath == null) {
									InputStream selectedImageStream;

									selectedImageStream = getContentResolver()
											.openInputStream(data.getData());

									if (this.outputUri == null)
										this.outputUri = createImageUri();

									File outputFile = new File(
											this.outputUri.getPath());

									this.copyStream(selectedImageStream,
											outputFile);

									this.tempImagePath = this.outputUri
											.getPath();

									if (selectedImageStream != null)
										selectedImageStream.close();
								}
							}

							// If the provider gives no size, it is read from the image header
							// instead.
							if (this.cursor.getString(columnIndexWidth) == null
									|| this.cursor.getString(columnIndexHeight) == null) {
								InputStream tmpInputStream;

								tmpInputStream = getContentResolver()
										.openInputStream(selectedImageUri);

								BitmapFactory.Options o = new BitmapFactory.Options();
								o.inJustDecodeBounds = true;
								BitmapFactory
										.decodeStream(tmpInputStream, null, o);

								imageWidth = o.outWidth;
								imageHeight = o.outHeight;

								if (tmpInputStream != null) {
									try {
										tmpInputStream.close();
									} catch (Exception ex) {
									}
								}

								Log.i("DEBUGGING", "NULL -> selectedImageBitmap.getWidth() = " + imageWidth +
												" --- selectedImageBitmap.getHeight() = " + imageHeight);
							} else {
								imageWidth = Integer.parseInt(this.cursor
										.getString(columnIndexWidth));
								imageHeight = Integer.parseInt(this.cursor
										.getString(columnIndexHeight));
							}
							
							scale = computeSampleSize(imageWidth, imageHeight);
							Log.i("DEBUGGING", "imageWidth = "
									+ imageWidth + " imageHeight = " + imageHeight + " -> scale = " + scale);
							this.cursor.close();
						} catch (Exception ex) {
							// Any failure above falls back to a path from getPath when none is
							// known yet, and to a sample size of 8 unless decodeBounds can give
							// dimensions.
							if (this.tempImagePath == null
									|| this.tempImagePath.equals("")
									|| this.tempImagePath.equals("0")) {
								Log.i("getPath",
										"if (tempImageFilePath == null || tempImageFilePath.equals(\"\"))");
								this.tempImagePath = getPath(
										GetFromCameraGallery.this,
										selectedImageUri);
								Log.i("getPath", "tempImageFilePath = "
										+ this.tempImagePath);
							}

							scale = 8;

							if (this.cursor != null && !this.cursor.isClosed())
								this.cursor.close();

							BitmapFactory.Options o = this.decodeBounds(selectedImageUri);
							if (o != null) {
								imageWidth = o.outWidth;
								imageHeight = o.outHeight;

								scale = computeSampleSize(imageWidth,
										imageHeight);
							}

							Log.i("DEBUGGING", "scale = " + scale);
						}

						int minW = -1, minH = -1;

						Matrix matrix = getRotationMatrix(this.tempImagePath);

						float scMax;
						// The size is swapped for sideways EXIF orientations so that the fit is
						// computed on the displayed shape. Example: an upright 3000x4000 image on
						// a screen whose end value is 1920 has 4000 > 3000 and 4000 > 1920, so
						// scMax = 1920/4000 = 0.48.
						if (imageHeight != -1 && imageWidth != -1) {
							if (this.isRotatedSideways(this.tempImagePath)) {
								minW = imageHeight;
								minH = imageWidth;
							} else {
								minW = imageWidth;
								minH = imageHeight;
							}

							if (minH > minW && minH > this.app.getScreenSize().end)
								scMax = (float) this.app.getScreenSize().end / minH;
							else
								scMax = (float) this.app.getScreenSize().start / minW;
						} else
							scMax = -1.0f;

						// The full image is decoded and scaled by scMax with the rotation in one
						// createBitmap; if that runs out of memory, a decode downsampled by scale
						// is used instead.
						if (scMax != -1.0f) {
							try {
								Bitmap tmpBitmap = BitmapFactory
										.decodeFile(this.tempImagePath);

								matrix.postScale(scMax, scMax);
								this.app.setBitmap(Bitmap.createBitmap(tmpBitmap, 0, 0,
										imageWidth, imageHeight, matrix, false));
							} catch (OutOfMemoryError ex) {
								ex.printStackTrace();

								Log.i("DEBUGGING", "scale = " + scale);

								BitmapFactory.Options options = new BitmapFactory.Options();
								options.inSampleSize = scale;
								this.app.setBitmap(BitmapFactory
										.decodeFile(this.tempImagePath, options));

								this.app.setBitmap(Bitmap.createBitmap(this.app.getBitmap(), 0, 0,
										this.app.getBitmap().getWidth(),
										this.app.getBitmap().getHeight(), matrix, true));
							}
						} else {
							Log.i("DEBUGGING", "scale = " + scale);

							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inSampleSize = scale;
							this.app.setBitmap(BitmapFactory
									.decodeFile(this.tempImagePath, options));

							this.app.setBitmap(Bitmap.createBitmap(this.app.getBitmap(), 0, 0,
									this.app.getBitmap().getWidth(),
									this.app.getBitmap().getHeight(), matrix, true));
						}

						try {
							// Written under the name fixed in onCreate, so a second image in the
							// same Activity instance replaces the first.
							File file = new File(getApplicationContext()
									.getFilesDir(), fileName);

							if (!file.exists())
								file.createNewFile();

							resultPath = file.getPath();
							// JPEG quality 60 into the app's private files directory, under the
							// name fixed in onCreate; the file is closed on every path.
							try (FileOutputStream out = new FileOutputStream(
									this.resultPath)) {
								this.app.getBitmap().compress(Bitmap.CompressFormat.JPEG,
										60, out);
							}
						} catch (Exception ex) {
							resultPath = "0";
							ex.printStackTrace();

							setResult(RESULT_CANCELED);
							finish();
						}
					} else {
						// An Intent without a data Uri is taken to mean the photo sits in
						// outputUri; that file is downsampled, rotated by its own EXIF data and
						// recompressed in place.
						this.resultPath = new File(this.outputUri.getPath())
								.getPath();
						int scale = 1;

						BitmapFactory.Options o = this.decodeBounds(this.outputUri);
						// Bounds that cannot be read lead to a fixed sample size of 4.
						if (o == null || o.outWidth == -1 || o.outHeight == -1) {
							scale = 4;
							Log.i("DEBUGGING",
									"if (options == null || options.outWidth == -1 || options.outHeight == -1) -> scale = CHANGED FROM 8 TO 4");
						} else
							scale = computeSampleSize(o.outWidth, o.outHeight);

						Log.i("DEBUGGING", "scale (2) = " + scale);

						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inSampleSize = scale;

						InputStream inputStream;
						inputStream = getContentResolver().openInputStream(
								this.outputUri);

						this.app.setBitmap(BitmapFactory.decodeStream(inputStream,
								null, options));

						inputStream.close();

						Matrix matrix = getRotationMatrix(this.resultPath);
						this.app.setBitmap(Bitmap.createBitmap(this.app.getBitmap(), 0, 0, this.app.getBitmap()
								.getWidth(), this.app.getBitmap().getHeight(), matrix, true));

						FileOutputStream out = new FileOutputStream(
								this.resultPath);
						this.app.getBitmap().compress(Bitmap.CompressFormat.JPEG, 60,
								out);
						out.close();
					}

					// The caller reads the file path from this extra; "0" means no file was
					// written.
					data.putExtra("IMAGE_FILE_PATH", resultPath);
					setResult(Activity.RESULT_OK, data);
					finish();
				}
				/**
				 * Handle result for video capture from the camera or get from
				 * gallery
				 **/
				else if (requestCode == 654321) {
					// DATE_ADDED is in seconds and is multiplied by 1000 for Date; DURATION is in
					// milliseconds, so "125400" is returned as "125". A missing or non-numeric
					// value makes parseLong throw NumberFormatException, and then only VIDEO_PATH
					// is returned, taken from getPath.
					if (data.getData() != null) {
						final String[] videoColumns = { MediaStore.Video.Media.DATE_ADDED,
										MediaStore.Video.Media.DURATION,
										MediaStore.Video.Media.DATA };

						Cursor cursor = getContentResolver().query(data.getData(),
								videoColumns, null, null, null);
						cursor.moveToFirst();
						Date d = new Date();

						try {
							Long creationDate = 1000 * Long.parseLong(cursor
									.getString(cursor
											.getColumnIndex(MediaStore.Video.Media.DATE_ADDED)));
							Long durationMilli = Long.parseLong(cursor.getString(cursor
											.getColumnIndex(MediaStore.Video.Media.DURATION)));
							Long durationSeconds = durationMilli / 1000;

							String videoPath = cursor.getString(cursor
									.getColumnIndex(MediaStore.Video.Media.DATA));

							d.setTime(creationDate);

							data.putExtra("VIDEO_DATE", d.toString());
							data.putExtra("VIDEO_DURATION",
									durationSeconds.toString());
							data.putExtra("VIDEO_PATH", videoPath);
						} catch (NumberFormatException ex) {
							ex.printStackTrace();

							data.putExtra("VIDEO_PATH",
									getPath(this, data.getData()));
						} finally {
							cursor.close();
						}

						setResult(Activity.RESULT_OK, data);
						finish();
					} else {
						// A capture that gives no video is taken as cancelled.
						setResult(RESULT_CANCELED);
						finish();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				this.tempImagePath = "0";
				setResult(RESULT_CANCELED);
				finish();
			}
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Handle onBackPressed()
	 **/
	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	/** Handle onCreate() **/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transparent);

		this.app = (CalteNoApp) getApplication();

		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
				.format(new Date());
		fileName = getString(R.string.app_name) + "_" + timeStamp + ".jpg";

		this.canRemoveMedia = getIntent().getBooleanExtra(
				"CAN_REMOVE_IMAGE_VIDEO", false);
		this.imageOnly = getIntent().getBooleanExtra("IMAGE_NO_VIDEO", true);
		this.saveToGallery = getIntent().getBooleanExtra(
				"SAVE_IMAGE_VIDEO_GALLERY", true);

		this.checkPermissions();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == PERMISSION_REQUEST_CODE) {
			// An empty grantResults array, as for an interrupted request, is handled like a
			// denial; the dialog opens only if every entry is PERMISSION_GRANTED.
			if (grantResults.length > 0) {
				boolean fullGrantedPermissions = true;
				for (int grantResult : grantResults) {
					fullGrantedPermissions &= (grantResult == PackageManager.PERMISSION_GRANTED);
				}

				if (fullGrantedPermissions)
					showSourceDialog();
				else {
					Toast.makeText(
							this,
							"One or more permissions are not granted, Please grant all permissions to be able to use camera.",
							Toast.LENGTH_SHORT).show();
					setResult(RESULT_CANCELED);
					finish();
				}
			} else {
				Toast.makeText(
						this,
						"One or more permissions are not granted, Please grant all permissions to be able to use camera.",
						Toast.LENGTH_SHORT).show();
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	}
}
