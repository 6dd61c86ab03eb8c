/*
 * Gathers static helpers for a comic library app: format checks, folder listing, preparing
 * RAR-signature comics for conversion, bitmap drawing, sharing and debug logging. convertComics is
 * the main flow. It walks a folder and keeps files that both isComicFile and isRarArchive accept.
 * It then works out a target path for each one, empties a temp folder in the app data dir with
 * TempFileFilter, checks free space, and hands the lists and prepared dialogs to a ConversionTask2
 * thread. getConvertedFiles and getFirstComic read the same mirror layout, external storage plus
 * "/CTrim" plus the source's absolute path, that convertComics computes target paths in. Most
 * methods catch their own exceptions and route them through logError or reportException, which
 * hand text to writeDebugLog before reporting.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.core.app.NotificationCompat;

import com.android.comictrim.Home;
import com.comic.trim.R;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

public class ComicUtils {

	
	/**
	 * Packs each listed file into one archive and names each entry by the text after the last "/",
	 * so folder structure is dropped. Two inputs with the same base name make putNextEntry throw,
	 * and the method then returns false. Any failure, including a missing input, is logged and
	 * yields false, and the partly written archive file stays on disk.
	 */
	public static boolean zipFiles(String[] _files, String zipFileName) {
		BufferedInputStream origin = null;
		ZipOutputStream out = null;
		try  {
			FileOutputStream dest = new FileOutputStream(new File(zipFileName));
			out = new ZipOutputStream(new BufferedOutputStream(dest));
			byte data[] = new byte[1024];
			String unmodifiedFilePath = "";
			for (int i = 0; i < _files.length; i++) {
				unmodifiedFilePath = _files[i];
				FileInputStream fi = new FileInputStream(unmodifiedFilePath);
				origin = new BufferedInputStream(fi, 1024);

				ZipEntry entry = new ZipEntry(unmodifiedFilePath.substring(unmodifiedFilePath.lastIndexOf("/") + 1));
				out.putNextEntry(entry);
				int count;
				while ((count = origin.read(data, 0, 1024)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();
			}
			// Closing here writes the end of the archive; the finally block closes again quietly,
			// which only matters on the failure path.
			out.close();
		} catch(Exception e) {
			logError("zip", e);
			return false;
		} finally {
			IOUtils.closeQuietly(origin);
			IOUtils.closeQuietly(out);
		}
		return true;
	}
	
	/**
	 * Posts one high-priority notification that opens Home when tapped, but only while the
	 * activity is finishing, so calls from a running activity do nothing. The fixed id 0 makes
	 * each new post replace the previous one, and auto-cancel removes it on tap.
	 */
	public static void addNotification(Activity context) {
		try {
			if (context.isFinishing()) {
				NotificationCompat.Builder mBuilder =
						new NotificationCompat.Builder(context, "");
				mBuilder.setSmallIcon(R.drawable.notif);
				mBuilder.setContentTitle(context.getString(R.string.app_name));
				mBuilder.setContentText(context.getString(R.string.new_message));
				mBuilder.setDefaults(Notification.DEFAULT_ALL);
				mBuilder.setPriority(Notification.PRIORITY_HIGH);
				Intent myIntent = new Intent(context, Home.class);
				PendingIntent pIntent =
						PendingIntent.getActivity(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				mBuilder.setAutoCancel(true);
				mBuilder.setContentIntent(pIntent);
				NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				if (mNotifyMgr != null) {
					mNotifyMgr.notify(0, mBuilder.build());

				}
			}
		}
		catch (Exception e) {
			logError("addNotification", e);
		}
	}
	
	/**
	 * Scans a folder tree for RAR-signature comics and starts a ConversionTask2 thread with them
	 * behind a progress dialog. Every early stop shows one message through the shared error
	 * builder and returns. Files whose computed target already exists are skipped, and if none
	 * remain a notice dialog is shown instead. The run is refused unless free space both in the
	 * temp folder and in the partition holding path's parent exceeds twice the total size of the
	 * files to convert.
	 */
	@SuppressWarnings("deprecation")
	public static void convertComics(final Activity context, String path) {
		boolean needsSdcard = false;
		File dir = new File(path);
 
        // One builder is reused for every early-exit error and only its message changes; the empty
        // cancel handler suffices because dialog buttons dismiss the dialog on their own.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.conversion_error));  
        builder.setCancelable(false);  
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {  
               public void onClick(DialogInterface dialog, int whichButton) {
            	   
               }  
        }); 
//		Start convertion section
        File[] files = null;
        // Stays empty if the lookup below fails, but that path returns before the temp folder is
        // built from it.
        String cachePath = "";
        try { 
//        	Collect all files and folders under the given path
        	Collection<File> foldersAndFiles = FileUtils.listFilesAndDirs(dir, TrueFileFilter.TRUE, TrueFileFilter.TRUE);

//        	Retrieves all files in folder
     		files = foldersAndFiles.toArray(new File[foldersAndFiles.size()]);
     		
//     		Get the application data folder location
     		cachePath = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
        }
        catch(Exception e) {
        	// Failure to list the tree or to read the data dir ends the whole call; isDestroyed
        	// keeps the dialog from being shown on a dead activity.
        	logError("extractAllFolder 1", e);
 			builder.setMessage(context.getString(R.string.conversion_error)); 
 			AlertDialog alert1 = builder.create();
			if (!context.isDestroyed()) {
				alert1.show();
			}
			return;
     	}

//		Strip all non cbr/rar files from list 
		final ArrayList<String> cbrList = new ArrayList<String>();
		final ArrayList<String> allFiles = new ArrayList<String>();
		if (files != null) {
			for (File file : files) {
				try {
					// The extension check inside isComicFile plus the RAR signature check mean
					// that only files named like comics and carrying a RAR header are queued,
					// whatever their extension.
					if (ComicUtils.isComicFile(file) && isRarArchive(file)) {

						String ext = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf(".") + 1);
						String newExt = ".cbz";
						if (ext.toLowerCase().equals("cbz")) {
							newExt = ".zip";
						} 
						
						// Swaps the extension: "/a/b/c.cbr" has ext "cbr" and becomes
						// "/a/b/c.cbz", while a RAR-signature "c.cbz" becomes "c.zip" so that it
						// cannot map onto itself.
						String newPath = file.getAbsolutePath().substring(0, (file.getAbsolutePath().length() - (ext.length() + 1))) + newExt;
						
						File newFile = new File(newPath);
						// These are substring tests, not prefix tests. A target outside both the
						// external storage and system roots is remapped to external storage +
						// "/CTrim" + its original parent, so "/x/y/c.cbz" goes to
						// ".../CTrim/x/y/c.cbz", and needsSdcard records that at least one file
						// moved.
						if (!(newFile.getAbsolutePath().contains(Environment.getExternalStorageDirectory().getAbsolutePath())) && !(newFile.getAbsolutePath().contains(Environment.getRootDirectory().getAbsolutePath()))) {
							File externalFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CTrim" + newFile.getParent());
							if (externalFolder.exists() || externalFolder.mkdirs()) {
								newPath = externalFolder.getAbsolutePath() + "/" + newFile.getName();
								needsSdcard = true;
							} else {
								builder.setMessage(context.getString(R.string.conversion_error_write)); 
								AlertDialog alert1 = builder.create();
								if (!context.isDestroyed()) {
									alert1.show();
								}
								return;
							}
						}

						// One over-long target path aborts the whole run, not just that file.
						if (newPath.length() > 255) {
							builder.setMessage(context.getString(R.string.conversion_error_filename_length)); 
							AlertDialog alert1 = builder.create();
							if (!context.isDestroyed()) {
								alert1.show();
							}
							return;
						}

						File convertedComic = new File(newPath);
						// An existing target means the file is skipped; cbrList and allFiles grow
						// together, so each source and its target share an index.
						if (!convertedComic.exists()) {
							cbrList.add(file.getAbsolutePath());
							allFiles.add(newPath);
						}
					}
				} catch (Exception e ) {
					// An error on one file is logged and the scan continues with the next.
					logError("extractAllFolder", e);
				}
			}
		}
		

		// The temp folder is recreated empty on each run: TempFileFilter deletes its contents as a
		// side effect of listFiles, after which the empty folder can be deleted and made again.
		File folder = new File(cachePath + "/temp");

		folder.listFiles(new TempFileFilter());

		folder.delete();

		folder.mkdir();
 
		// Sums only the files still to convert; for 300 MB of queued files both free-space figures
		// must exceed 600 MB.
		long folderFreeSpace = folder.getFreeSpace();
		long fileSize  = 0;
		for (String cbr : cbrList) fileSize += new File(cbr).length();
		long partitionFreeSpace =  new File ((new File(path)).getParent()).getFreeSpace();

		if (folderFreeSpace > fileSize * 2 && partitionFreeSpace > fileSize * 2) {
			try {
				final ProgressDialog progressBar = new ProgressDialog(context);
				progressBar.setTitle(context.getString(R.string.conversion));
				progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressBar.setCancelable(false);
				progressBar.setSecondaryProgress(1);

				AlertDialog.Builder finished = new AlertDialog.Builder(context);
				finished.setTitle(context.getString(R.string.conversion_complete));
				finished.setCancelable(false);
				finished.setMessage(context.getString(R.string.conversion_complete_message_2));
				finished.setPositiveButton(R.string.ok, new OpenListListener(cbrList));
				finished.setNegativeButton(R.string.cancel, new CancelListener());
				final AlertDialog finishedAlert = finished.create();

				final AlertDialog.Builder error = new AlertDialog.Builder(context);
				error.setTitle(context.getString(R.string.conversion_error));  
				error.setCancelable(false);
				error.setNegativeButton(R.string.cancel, new ErrorDismissListener());
				final AlertDialog errorAlert = error.create();
				
				final AlertDialog.Builder convertedToExternalStorage = new AlertDialog.Builder(context);
				convertedToExternalStorage.setTitle(context.getString(R.string.conversion_complete));
				convertedToExternalStorage.setCancelable(false);
				convertedToExternalStorage.setMessage(context.getString(R.string.conversion_complete_message_sdcard));
				convertedToExternalStorage.setPositiveButton(R.string.ok, new SdcardInfoListener());
				final AlertDialog convertedToExternalStorageAlert = convertedToExternalStorage.create();
				
				final boolean needsSdcardFinal = needsSdcard;									

				final AlertDialog.Builder noCbr = new AlertDialog.Builder(context);
				noCbr.setTitle(context.getString(R.string.attention));
				noCbr.setCancelable(false);
				noCbr.setMessage(context.getString(R.string.no_cbr_found));
				noCbr.setPositiveButton(R.string.ok, new NoCbrListener());
				final AlertDialog noCbrAlert = noCbr.create();
				
				progressBar.setProgress(0);  
				// The thread starts before the dialog is shown, and the cancel button receives the
				// thread so that CancelButtonListener can act on it.
				if (cbrList.size() > 0) {
					Thread t = new Thread(new ConversionTask2(cbrList, context, progressBar, folder, allFiles, needsSdcardFinal, convertedToExternalStorageAlert, finishedAlert, errorAlert));

					progressBar.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new CancelButtonListener(t));
					t.start();
					progressBar.show();
				} else if (!context.isDestroyed()) { 
					noCbrAlert.show();
				}
			} catch (Exception e) {
				logError("progress", e); 
			}
		}
		else { 
			builder.setMessage(context.getString(R.string.conversion_error_free_space)); 
			AlertDialog alert = builder.create();
			if (!context.isDestroyed()) {
				alert.show();
			}
		}
		
	}

	/**
	 * Reports whether the file's first four bytes equal either signature listed below. A file
	 * shorter than four bytes keeps zero bytes in the buffer and never matches. Missing paths and
	 * directories return false without opening anything, and read errors are logged, the path is
	 * written to a debug file and false is returned.
	 */
	public static boolean isZipArchive(File filePath) {  

		try {
			if(filePath.exists() == false || filePath.isFile() == false)
				return false;	

			byte[] expectedStartHeader =	new byte[] { (byte) 0x50, (byte) 0x4b, 
					(byte) 0x03, (byte) 0x04, };
			byte[] expectedEndHeader =	new byte[] { (byte) 0x50, (byte) 0x4b,  
					(byte) 0x07, (byte) 0x08, }; //zip local file header and data descriptor signatures

			FileInputStream inputStream = new FileInputStream(filePath);
			byte[] fileStart = new byte[4]; 
			inputStream.read(fileStart);
			inputStream.close();

			if (Arrays.equals(fileStart, expectedStartHeader) || Arrays.equals(fileStart, expectedEndHeader)) {
				return true;
			}
			else {
				return false;
			}
		} catch (Exception e) {
			logError("isZipArchive", e);
			writeFileName("isZipArchive.txt", filePath);
		}
		return false;
	}

	/**
	 * Returns every regular file below directory at any depth with no filtering, since both
	 * filters accept everything; directories themselves are left out. Returns null, not an empty
	 * collection, when the path is not a directory or the listing fails.
	 */
	public static Collection<File> listComicFiles(String directory) { 
		File dir = new File(directory); 
		try {

			if (!dir.isDirectory()) { 
				return null;
			}
			return FileUtils.listFiles(new File(directory), TrueFileFilter.TRUE, TrueFileFilter.INSTANCE);
		}
		catch(Exception e) {
			return null;
		}
	}

	/**
	 * Recursively lists files whose name contains name, ignoring case. It wraps name as
	 * "(.+|)name(.+|)" so that the regex matches the whole file name: "ale" matches both
	 * "Tales.cbz" and "ALE". Because name is inserted as a regex, characters such as "." or "("
	 * keep their regex meaning, and a malformed pattern lands in the catch and returns null.
	 */
	public static Collection<File> findFilesMatching(String path, String name) { 
		File dir = new File(path);

		try {

			if (!dir.isDirectory()) { 
				return null;
			}
			name = "(.+|)" + name + "(.+|)";
			return FileUtils.listFiles(dir, new RegexFileFilter(name, IOCase.INSENSITIVE), TrueFileFilter.INSTANCE);
		} catch (Exception e) { 
			return null;
		}
	}

	/**
	 * Hands the message to writeDebugLog first. With Home.debugErrors set, ignorable zip errors
	 * stop there and others go to ErrorReporter; otherwise the stack trace is printed.
	 */
	public static void reportException(Exception e) {

		ComicUtils.writeDebugLog("exception.txt", "" + e.getMessage());
		if (Home.debugErrors) {
			
			if (isIgnorableException(e))
				return;
			
			ErrorReporter.reportException(e);
		}
		else {
			e.printStackTrace();
		}
	}

	/**
	 * Same routing as reportException but for a plain message: debug file first, then
	 * ErrorReporter or a logcat warning.
	 */
	public static void logMessage(String e) {
		ComicUtils.writeDebugLog("log.txt", "" + e);
		if (Home.debugErrors) {
			ErrorReporter.reportMessage(e);
		}
		else {
			Log.w("Attenzione", e);
		}
	}

	/**
	 * Writes "message - exception message" as one line to log_exception.txt. It then either
	 * reports both to ErrorReporter, skipping ignorable zip errors, or writes a logcat warning and
	 * the stack trace. The message is the only context, and the call sites here pass a label
	 * naming their method.
	 */
	public static void logError(String message, Exception e) {
		ComicUtils.writeDebugLog("log_exception.txt", message + " - " + e.getMessage());
		if (Home.debugErrors) {
			
			if (isIgnorableException(e))
				return;
			
			ErrorReporter.reportMessage(message);
			ErrorReporter.reportException(e);
		}
		else {
			Log.w("Attenzione", message);
			e.printStackTrace();
		}
	}

	/**
	 * Appends a block to a debug file: two lines holding a single space, a start line naming
	 * folder, one line per file, then an end line. No newline follows the end line, so the next
	 * append to the same file continues on that line. Writes nothing unless Home.debugLog is set
	 * and the debug folder exists or can be made.
	 */
	public static void writeFileList(String fileName, File folder, Collection<File> files) {
		if (Home.debugLog) {
			File folder1 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CTrim/Debug");
			if (folder1.exists() || folder1.mkdirs()) {
				try {
					String filePath = folder1.getAbsolutePath() + "/" + fileName;
					BufferedWriter wr;
					wr = new BufferedWriter(new FileWriter(filePath, true));
					wr.append(" ");
					wr.newLine();
					wr.append(" ");
					wr.newLine();
					wr.append("INIZIO LISTA DI " + folder.toString());
					wr.newLine();
					for (File file : files) { 
						wr.append(file.toString());
						wr.newLine();
					}
					wr.append("FINE LISTA DI " + folder.toString());
					wr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Appends one line holding the path of parent; the format checks use it to record files that
	 * failed.
	 */
	public static void writeFileName(String fileName, File parent) {
		if (Home.debugLog) {
			File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CTrim/Debug");
			if (folder.exists() || folder.mkdirs()) {
				try {
					String filePath = folder.getAbsolutePath() + "/" +  fileName;
					BufferedWriter wr;
					wr = new BufferedWriter(new FileWriter(filePath, true));
					wr.append(parent.toString());
					wr.newLine();
					wr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Opens the file in append mode, so it keeps growing across runs; a write error only prints a
	 * stack trace and never reaches the caller.
	 */
	public static void writeDebugLog(String fileName, String text) {
		if (Home.debugLog) { 
			File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CTrim/Debug");
			if (folder.exists() || folder.mkdirs()) {
				try {
					String filePath = folder.getAbsolutePath() + "/" + fileName;
					BufferedWriter wr;
					wr = new BufferedWriter(new FileWriter(filePath, true));
					wr.append(text);
					wr.newLine();
					wr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Deletes the cached cover named by hashing name, passing the result through sanitizeFileName
	 * and adding ".jpg", inside the app data dir; a missing file is not an error.
	 */
	public static void removeCover(Context c, String name) {
		try { 
			String cachePath = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).applicationInfo.dataDir; 
			name = sanitizeFileName(HashUtil.hash(name));
			File cachedImageFile = new File(cachePath + "/" + name + ".jpg");
			if (cachedImageFile.exists() && cachedImageFile.isFile()) {
				cachedImageFile.delete();
			}
		} catch (Exception e) {
			logError("removeAllCovers", e);
		}
 	}


	/**
	 * Strips "/" and a set of symbols so that the result is one flat file name. The "/CTrim"
	 * replacement runs first because removing "/" would stop it from matching. Example: "a
	 * b(1)#.cbz" becomes "ab1.cbz"; null is returned unchanged.
	 */
	public static String sanitizeFileName(String fileName) {
		if (fileName != null) {
			if (fileName.contains("/CTrim")) {
				fileName = fileName.replace("/CTrim", "/Comic Trim Conversions");
			}

			fileName = fileName.replace("/", "");
			fileName = fileName.replace(" ", "");
			fileName = fileName.replace("(", "");
			fileName = fileName.replace(")", "");
			fileName = fileName.replace("<", "");
			fileName = fileName.replace(">", "");
			fileName = fileName.replace("#", "");
			fileName = fileName.replace("$", "");
			fileName = fileName.replace("%", "");
			fileName = fileName.replace("&", "");
			fileName = fileName.replace("@", "");
		}

		return fileName;
	}


	/**
	 * Writes bmp as a JPEG at quality 100 to a fixed "share.jpg", overwriting any earlier share,
	 * then asks the media scanner to index it. The send chooser is built in the scan callback
	 * because that is where the content URI for the file arrives. The callback runs later, so
	 * context must still be able to start activities then. If the folder cannot be made, an
	 * exception carrying the localized error text is thrown.
	 */
	public static void shareBitmap (final Context context, final ComicInfo f, Bitmap bmp) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CTrim");
		if (file.exists() || file.mkdirs()){

			file = new File(file, "share.jpg");
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
			fileOutputStream.close();
			
			MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{ "image/jpeg" }, new MediaScannerConnection.OnScanCompletedListener(){ 
		
				@Override
				public void onScanCompleted(String path, Uri uri) { 
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.send_by_comic_trim));
					intent.putExtra(Intent.EXTRA_SUBJECT, f.title);
			    	intent.setType("image/jpeg");
			    	intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			    	context.startActivity(Intent.createChooser(intent, context.getString(R.string.sending)));
				} });

		}
		else {
			throw new Exception(context.getString(R.string.fb_error)); 
		}
	}  

	/**
	 * Shows dialog only while the activity is not destroyed, since showing a dialog on a destroyed
	 * activity throws.
	 */
	public static void showDialogSafely(Activity context, AlertDialog dialog) {
		if (!context.isDestroyed()) {
			dialog.show();
		}
	}

	/**
	 * Draws a stroke of color around the edges of resource itself, so resource must be mutable. An
	 * immutable bitmap makes the Canvas constructor throw, and the input is then returned as it
	 * is. The rectangle is inset by half the stroke because a stroke is centered on its path: with
	 * borderSize 10 the edges sit at 5, and the band covers pixels 0 to 10.
	 */
	public static Bitmap addBorder(Bitmap resource, int color, int borderSize) { 
		try {
			int width = resource.getWidth();
			int height  = resource.getHeight();

			Paint  paint = new Paint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setColor(color);

			Canvas  canvas  = new Canvas(resource);
			canvas.drawBitmap(resource, 0, 0, paint);
			paint.setStrokeWidth(borderSize);
			canvas.drawRect(borderSize / 2  , borderSize / 2 , width - borderSize / 2, height - borderSize / 2, paint); 
			return Bitmap.createBitmap(resource, 0, 0, width, height);
		} catch (Exception e) {
			logError("addBorderNoBigger", e);
			return resource;
		} 
	}

	/**
	 * Decides by extension only, ignoring case: rar, cbr, pdf, cbz and zip pass. A name without a
	 * dot gives an empty extension and false, and a null name throws inside the try and also ends
	 * in false after being logged.
	 */
	public static boolean isComicExtension(String fileName) {

		try {
			int extensionDotIndex = fileName.lastIndexOf(".");
			String extension = (extensionDotIndex >= 0) ? fileName.substring(extensionDotIndex+1) : "";
			if (extension.equalsIgnoreCase("rar") || extension.equalsIgnoreCase("cbr") || extension.equalsIgnoreCase("pdf") || extension.equalsIgnoreCase("cbz") || extension.equalsIgnoreCase("zip")) {
				return true;
			}
			return false;
		} catch (Exception e) {
			ComicUtils.writeDebugLog("checkComicExtension.txt", fileName);
		}
		return false;
	} 
	
//	Do not report common exceptions
	public static boolean isIgnorableException(Exception ex) {
		// A ZipException made without a message prints as its class name. Any exception whose
		// string contains that name therefore counts, whether it is of that type or only mentions
		// it in its message. ZipFormatException is checked the same way.
		boolean ignorable = false;
		
		ZipException ze = new ZipException();
		if (ex.toString().contains(ze.toString())) {
			ignorable = true;
		}
		else {
			ZipFormatException ze2 = new ZipFormatException();
			if (ex.toString().contains(ze2.toString())) {
				ignorable = true;
			}
		}
		
		return ignorable;
	}

	
	/**
	 * Returns a new ARGB_8888 bitmap of the given size filled with one color; a width or height of
	 * zero or less makes createBitmap throw, and nothing here catches it.
	 */
	public static Bitmap createColorBitmap(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(color);
        canvas.drawRect(0, 0, width, height, paint);
        return bitmap;
    }

	/**
	 * Replaces characters one by one: "v1.0 #2" becomes "v1*0 _2"; null passes through.
	 */
	public static String escapeFolderName(String name) {
		if (name != null) {
			name = name.replace(".", "*");
			name = name.replace("#", "_");
			name = name.replace("$", "_");
			name = name.replace("[", "_");
			name = name.replace("]", "_");
		}
		return name;
	}

	/**
	 * Empties futureDir recursively through TempFileFilter and then deletes it; the result
	 * reflects only that final delete.
	 */
	public static boolean deleteFolder(File futureDir) {
		futureDir.listFiles(new TempFileFilter());
		return futureDir.delete();
	}

	/**
	 * Uses the system density rather than a context's, and truncates: 10 dp at density 2.625 gives
	 * 26.25, returned as 26.
	 */
	public static int dpToPx(int dp) { 
	    DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
	    int px = (int)(dp * displayMetrics.density);
	    return px;
	}

	/**
	 * Returns the bitmap of a BitmapDrawable directly. Any other drawable, such as a vector, is
	 * drawn into a new 300 by 300 bitmap inset by borderSize on every side, so borderSize 20 gives
	 * bounds 20 to 280.
	 */
	public static Bitmap getResourceBitmap(Context context, int resID, int borderSize) {
		Drawable circle = getDrawableCompat(context, resID);
		if (circle instanceof BitmapDrawable) {
			return ((BitmapDrawable) circle).getBitmap();
		} else {
			Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			circle.setBounds(borderSize, borderSize, canvas.getWidth() - borderSize, canvas.getHeight() - borderSize);
			circle.draw(canvas);
			return bitmap;
		}
	}

	/**
	 * Returns the first run of digits in str without its leading zeros, or "" when there is no
	 * digit or when str consists only of digits. For "abc012def" the first digit is at 3 and the
	 * first non-digit at 6, giving "012" and then "12". "abc123" stops at the end and gives "123",
	 * "0777" gives "", and "a000" gives "" once all the zeros are stripped.
	 */
	public static String extractNumber(final String str) {
		String value = "";
		try {
			if (str.length() > 0) {
				int indexOfFirstDigit = 0;
				while (!Character.isDigit(str.charAt(indexOfFirstDigit))) {
					indexOfFirstDigit++;
					if (indexOfFirstDigit == str.length()) {
						return "";
					}
				}
				int indexOfFirstNotDigit = indexOfFirstDigit;
				while (Character.isDigit(str.charAt(indexOfFirstNotDigit))) {
					indexOfFirstNotDigit++;
					if (indexOfFirstNotDigit == str.length()) {
						break;
					}
				}

				boolean startWithDigit = indexOfFirstDigit == 0;
				boolean entirelyDigits = indexOfFirstNotDigit == str.length();

				if (startWithDigit & entirelyDigits) {
					return "";
				}

				value = str.substring(indexOfFirstDigit, indexOfFirstNotDigit);
				while (value.startsWith("0")) {
					value = value.substring(1);
				}
			}
		}
		catch (Exception e) {
			logError("extractNumber", e);
		}
		return value;
	}

	/**
	 * Builds a display title from a file name: it keeps the text before the first "(", turns "_"
	 * and "." into spaces, drops "#", then cuts at the first number. "Hero_Tales_012 (x).cbr"
	 * becomes "Hero Tales 012", then "Hero Tales COMICTRIM", then "Hero Tales". A leading number
	 * is removed instead, so "12_Tales" gives "Tales". When only numbers are left, the leading
	 * digits of the raw name are returned, so "012" gives "012". An empty name gives "" and any
	 * exception gives null.
	 */
	public static String generateTitle(String name) {
		String title = "";
		try {
			if (name.length() > 0) {
				title = name;
				if (name.contains("(")) {
					title = name.substring(0, name.indexOf('('));
				}
				title = title.replaceAll("_", " ")
						.replaceAll("\\.", " ")
						.replaceAll("#", "")
						.trim()
						.replaceAll("\\d+", "COMICTRIM");
				if (title.contains("COMICTRIM")) {
					if (title.indexOf("COMICTRIM") > 0) {
						title = title.substring(0, title.indexOf("COMICTRIM"));
					}
					else {
						title = title.replace("COMICTRIM", "");
						if (title.contains("COMICTRIM")) {
							title = title.substring(0, title.indexOf("COMICTRIM"));
						}
					}
				}
				title = title.trim();
				// Strips one hyphen at each end, left over from separators: "Tales - 5" is cut to
				// "Tales - ", trimmed to "Tales -", and then loses the hyphen.
				if (title.startsWith("-")) {
					title = title.substring(1);
				}

				if (title.endsWith("-")) {
					title = title.substring(0, title.length() - 1);
				}

				if (title.replaceAll("COMICTRIM", "").trim().equals("")) {
					int index = 0;
					String value = "";
					while (Character.isDigit(name.charAt(index))) {
						value += name.charAt(index);
						index++;
						if (index == name.length()) {
							break;
						}
					}
					return value;
				} else {
					title = title.trim();
				}
			}
		} catch (Exception e) {
			logError("generateTitle", e);
			return null;
		}
		return title;
	}

	/**
	 * Crops the top-left square whose side is the shorter dimension and masks it to a circle: a
	 * 400 by 300 input gives a 300 by 300 output that keeps only the pixels inside the circle of
	 * radius 150. The circle is drawn first, and SRC_IN then keeps the source only where that
	 * circle has alpha.
	 */
	public static Bitmap toCircleBitmap(Bitmap bitmap) {
		int size = bitmap.getWidth() > bitmap.getHeight() ? bitmap.getHeight() : bitmap.getWidth();
		Bitmap output = Bitmap.createBitmap(size,
				size, Bitmap.Config.ARGB_8888);
		try {
			Canvas canvas = new Canvas(output);
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, size, size);
			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			canvas.drawCircle(size / 2,
					size / 2,
					size / 2,
					paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return output;
	}

	/**
	 * Returns the backing bitmap of a BitmapDrawable and otherwise renders the drawable at its
	 * intrinsic size. A drawable without an intrinsic size reports -1, which makes createBitmap
	 * throw; that is logged and null is returned.
	 */
	public static Bitmap getBitmapFromDrawable(Drawable drawable) {
		try {
			if (drawable instanceof BitmapDrawable) {
				BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
				return bitmapDrawable.getBitmap();
			}

			Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
			return bitmap;
		} catch (Exception e) {
			logError("getBitmapFromDrawable", e);
		}
		return null;
	}

	/**
	 * Uses the theme-aware Context.getColor where available and the older Resources call
	 * otherwise; a failure is reported and 0, fully transparent, is returned.
	 */
	public static int getColorCompat(Context context, int resID) {
		try {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				return context.getColor(resID);
			} else {
				return context.getResources().getColor(resID);
			}
		} catch (Exception e) {
			reportException(e);
		}
		return 0;
	}

	/**
	 * Lists source merged with its mirror folder under external storage + "/CTrim". If source
	 * already lies inside the mirror, the prefix is removed first so that both parts refer to the
	 * original folder. When there is no mirror folder, or it is empty, the listing of source is
	 * returned unchanged.
	 */
	public static File[] getConvertedFiles(File source) {
		try {
			String cbrPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CTrim";
			String filePath = source.getAbsolutePath();
			if (filePath.contains(cbrPath)) {
				source = new File(filePath.replace(cbrPath, ""));
			}

			File convertedFiles = new File(cbrPath + source.getAbsolutePath() + "/");

			if (!convertedFiles.exists()) {
				return source.listFiles();
			}

			File[] cbrFiles = convertedFiles.listFiles();

			if (cbrFiles == null || cbrFiles.length <= 0) {
				return source.listFiles();
			}

//			Don't show source CBR file if it has already been converted
			File[] files = source.listFiles();
			// Each source file that shares a base name with a converted file is replaced by new
			// File("") rather than removed, so the array keeps its length and order. "/x/c.cbr" is
			// hidden by "c.cbz" in the mirror, which then appears at the end.
			for (File cbrFile : cbrFiles) {
				int i1 = 0;
				for (File f : files) {
					if (cbrFile.isFile() && f.isFile() && cbrFile.getName().lastIndexOf(".") != -1 && f.getName().lastIndexOf(".") != -1) {
						if (cbrFile.getName().substring(0, cbrFile.getName().lastIndexOf(".")).equals(f.getName().substring(0, f.getName().lastIndexOf(".")))) {
							files[i1] = new File("");
						}
					}
					i1++;
				}
			}

//			Merge source path with converted path
			File[] combine = Arrays.copyOf(files, files.length + cbrFiles.length);
			System.arraycopy(cbrFiles, 0, combine, files.length, cbrFiles.length);
			return combine;
		} catch (Exception ex) {
			logError("getConverted", ex);
		}

		// Reached after an exception; source may already be the folder with the prefix removed.
		return source.listFiles();
	}

	/**
	 * Same pattern as getColorCompat: the platform call on newer releases and the AppCompat
	 * manager, a restricted API and hence the suppression, on older ones; a failure is reported
	 * and null returned.
	 */
	@SuppressLint("RestrictedApi")
	public static Drawable getDrawableCompat(Context context, int resID) {
		try {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				return context.getDrawable(resID);
			} else {
				return AppCompatDrawableManager.get().getDrawable(context, resID);
			}
		} catch (Exception e) {
			reportException(e);
		}
		return null;
	}

	/**
	 * Returns the first file, from a recursive listing, that isComicFile accepts, searching the
	 * mirror folder under "/CTrim" before the original folder. The order within each folder is
	 * whatever the listing yields. If neither folder holds a comic, null is returned; a null
	 * listing ends in the catch, which logs it before null is returned.
	 */
	public static File getFirstComic(File source) {
		try {
			String cbrPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CTrim";
			String filePath = source.getAbsolutePath();
			if (filePath.contains(cbrPath)) {
				source = new File(filePath.replace(cbrPath, ""));
			}

			File convertedFiles = new File(cbrPath + source.getAbsolutePath() + "/");

			if (convertedFiles.exists()) {
				Collection<File> cbrFiles = listComicFiles(convertedFiles.toString());

				for (File ff : cbrFiles) {
					if (isComicFile(ff)) {
						return ff;
					}
				}
			}

//			Fall back to the source folder
			Collection<File> files = listComicFiles(source.toString());
			for (File ff : files) {
				if (isComicFile(ff)) {
					return ff;
				}
			}

		} catch (Exception ex) {
			logError("getFistComic", ex);
		}

		return null;
	}

	/**
	 * Gets the full physical display size in pixels from getRealSize, which does not subtract the
	 * system bars.
	 */
	public static Point getRealDisplaySize(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getRealSize(size);
		return size;
	}


	/**
	 * Calls StorageManager's hidden getVolumePaths through reflection, and the null argument
	 * stands for no arguments. Any failure, including the method being absent, is logged and null
	 * is returned.
	 */
	public static String[] getVolumePaths(Context context) {
		try {
			StorageManager storage = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			Method getVolumePathsMethod = StorageManager.class.getMethod("getVolumePaths");
			return (String[]) getVolumePathsMethod.invoke(storage, null);

		} catch (Exception e) {
			logError("getVolumes", e);
		}
		return null;
	}

	/**
	 * A file with a comic extension must also carry a RAR, ZIP or PDF signature. Anything else,
	 * directories included, counts only if it is a folder of pictures, and null gives false.
	 */
	public static Boolean isComicFile(File file) {
		if (file != null) {
			if (isComicExtension(file.getName())) { 
				return isRarArchive(file) || isZipArchive(file) || isPdfArchive(file);
			}

			return isPictureFolder(file);
		}
		return false;
	}

	/**
	 * A directory counts once an image-named entry has readable bounds, which decodes only the
	 * header and not the pixels. Entries are examined in listing order, and a comic-named entry
	 * met before any readable image makes the result false. Images that fail to decode leave
	 * outWidth and outHeight at -1 and are skipped.
	 */
	public static boolean isPictureFolder(File file) {
		try {
			if (file.exists() && file.isDirectory()) {
				File[] files = file.listFiles();
				if (files == null) {
					return false;
				}
				for (File f : files) {
					if (ComicUtils.isPicture(f.getName())) {
						BitmapFactory.Options bmp = new BitmapFactory.Options();
						bmp.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(f.toString(), bmp);

						if (bmp.outWidth == -1 && bmp.outHeight == -1) {

						}
						else {
							return true;
						}

					}
					else if (isComicExtension(f.getName())) {
						return false;
					}
				}
			}
		} catch (Exception e) {
			logError("isDirArchive", e);
			writeFileName("isDirArchive.txt", file);
		}
		return false;
	}

	/**
	 * Same check as isZipArchive but against the five-byte signature below; files shorter than
	 * five bytes never match.
	 */
	public static boolean isPdfArchive(File filePath) {  

		try {
			if(filePath.exists() == false || filePath.isFile() == false)
				return false;	

			byte[] expectedStartHeader =	new byte[] { (byte) 0x25, (byte) 0x50, 
					(byte) 0x44, (byte) 0x46, (byte) 0x2d, }; 

			FileInputStream inputStream = new FileInputStream(filePath);
			byte[] fileStart = new byte[5]; 
			inputStream.read(fileStart);
			inputStream.close();

			if (Arrays.equals(fileStart, expectedStartHeader)) {
				return true;
			}
			else {
				return false;
			}
		} catch (Exception e) {
			logError("isPdfArchive", e);
			writeFileName("isPdfArchive.txt", filePath);
		}
		return false;
	}

	/**
	 * Tests the extension, ignoring case, against jpg, jpeg, png and webp, and rejects names
	 * starting with "__MACOSX". lastIndexOf returning -1 becomes 0, which marks a name without a
	 * dot.
	 */
	public static boolean isPicture(String fileName) {
		try {
			if (!fileName.startsWith("__MACOSX")) {
				int extensionDotIndex = fileName.lastIndexOf(".") + 1;
				if (extensionDotIndex > 0) {
					String extension = fileName.substring(extensionDotIndex);
					if (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg") || extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("webp")) {
						return true;
					}
					else {
						return false;
					}
				}
			}
		} catch (Exception e) {
			logError("isPicture", e);
		}
		return false;
	}

	/**
	 * Accepts a file whose first seven bytes equal the signature below and whose flag word passes
	 * a bit test. The flag is bytes 10 and 11 read big-endian, so 0x01 and 0x05 give 0x0105. It
	 * passes when bit 0x100 is clear or bit 0x1 is set, and 0x0105 passes through its low bit.
	 * Files shorter than twenty bytes leave zeros there, so the flag is 0 and passes.
	 */
	public static Boolean isRarArchive(File filePath) {

		try {
			if (filePath == null || filePath.exists() == false || filePath.isFile() == false)
				return false;

			byte[] expectedStartHeader = new byte[]{(byte) 0x52, (byte) 0x61, (byte) 0x72,  (byte) 0x21,  (byte) 0x1A,  (byte) 0x07,  (byte) 0x00}; //RAR signature (7 bytes)

			FileInputStream inputStream = new FileInputStream(filePath);
			byte[] fileStart = new byte[20];
			inputStream.read(fileStart);
			inputStream.close();
			Short flag = (short) ((((fileStart[10] & 0xff) << 8) | ((fileStart[11] & 0xff))));
			fileStart = Arrays.copyOfRange(fileStart, 0, 7);

			if (Arrays.equals(fileStart, expectedStartHeader) && ((flag & 256) == 0 || ((flag & 1) != 0))) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			logError("isRarArchive", e);
			writeFileName("isRarArchive.txt", filePath);
		}
		return false;
	} 

	// Deletes each file it is shown, a folder with all it holds, and accepts none
	public static class TempFileFilter implements FileFilter {

		@Override
		public boolean accept(File file) {
			// File.delete cannot remove a directory that still has entries, so the filter recurses
			// first; returning false keeps the listing empty because only the deletion matters.
			if (file.isDirectory()) {
				file.listFiles(this);
			}
			file.delete();
			return false;
		}
	}
}
