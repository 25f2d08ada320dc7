/*
 * Static helpers that give the game its platform services, reached mostly through the shared
 * GameActivity.INSTANCE, which must be set before they are called. They cover storage and memory
 * reports, browser, mail and share intents, toasts, version and MD5 strings, notification alarms,
 * a composed certificate image and file writes. Notification alarms are keyed by a lazily built
 * table from string ids to integer request codes. scheduleNotification and clearNotifications both
 * build the same broadcast intent, so cancelling matches scheduling. Toasts are posted with
 * runOnUiThread, and most failures are logged and swallowed, leaving a default value.
 */
package com.android.game;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;

/**
 * Has no instance state; its only field is the notification lookup table, which every notification
 * method shares.
 */
public class PlatformUtils
{
	/**
	 * Null until the first notification lookup; after that it holds exactly three ids mapped to 1,
	 * 2 and 3, which serve as PendingIntent request codes.
	 */
	private static HashMap<String,Integer> _notificationMap = null;
	
	private static void lazyInitNotificationMap()
	{
		if(null == _notificationMap)
		{
			// The table is filled in a local and assigned only once all entries are in, so the
			// field goes straight from null to a complete table.
			HashMap<String,Integer> lookup = new HashMap<String,Integer>();
			lookup.put("first_reward_reminder", 1);
			lookup.put("second_reward_reminder", 2);
			lookup.put("crate_ready_reminder", 3);
			_notificationMap = lookup;
		}
	}
	
	/**
	 * Maps a notification id to its request code, e.g. "crate_ready_reminder" gives 3; an
	 * unrecognized id logs a warning and gives 0, so all unknown ids share request code 0.
	 */
	private static int getNotificationIndexByStringId(String stringId)
	{
		int result = 0;
		lazyInitNotificationMap();
		if(_notificationMap.containsKey(stringId))
		{
			result = _notificationMap.get(stringId);
		}
		else
		{
			GameActivity.logDebug("# WARNING: PlatformUtils: getNotificationIndexByStringId: don't know what "+stringId+" is.");
		}
		return result;
	}
	
	/**
	 * Reverse lookup by a linear scan of the keys; index 2 gives "second_reward_reminder", and an
	 * index not in the table logs a warning and gives "unknown".
	 */
	private static String getNotificationStringIdByIndex(int index)
	{
		String result = "unknown";
		lazyInitNotificationMap();
		if(_notificationMap.containsValue(index))
		{
			Set<String> keys = _notificationMap.keySet();
			for(String key : keys)
			{
				// The Integer from the map is unboxed here, so values are compared, not
				// references.
				if(_notificationMap.get(key) == index)
				{
					result = key;
					break;
				}
			}
		}
		else
		{
			GameActivity.logDebug("# WARNING: PlatformUtils: getNotificationStringIdByIndex: unknown index: "+index);
		}
		return result;
	}
	
	/**
	 * Shows a long toast when free external storage is below 100 MB; otherwise it only logs.
	 */
	public static void doFreeSpaceCheck()
	{
        boolean isLow = false;
        
        try
        {
        	File tExtDir = Environment.getExternalStorageDirectory();
            Log.i("GameActivity", "PlatformUtils::doFreeSpaceCheck tExtDir: " + tExtDir.getPath());
            
            StatFs stat_ext = new StatFs(tExtDir.getPath());
            // Block size and free block count are widened to long before multiplying so large
            // volumes don't overflow int; e.g. 4096-byte blocks times 51,200 free blocks is
            // 209,715,200 bytes, which divided by 1,048,576 is 200 MB, so not low.
            long megAvailableExt = ((long)stat_ext.getBlockSize()*(long)stat_ext.getFreeBlocks())/(1024*1024);
            Log.i("GameActivity", "PlatformUtils::doFreeSpaceCheck megAvailable: " + megAvailableExt + " tExtDir: " + tExtDir.getPath());
            isLow = megAvailableExt < 100;
        }
        catch(Error e)
        {
        	// Only Errors are caught here; storage is then treated as not low and no toast
        	// appears.
        	isLow = false;
        }
        
        Log.i("GameActivity", "PlatformUtils::doFreeSpaceCheck isLow: " + isLow);
        if (isLow)
        {
            // A Toast must be made on a thread with a Looper, so the message is posted to the
            // activity's UI thread.
            GameActivity.INSTANCE.runOnUiThread
            (new Runnable()
             {
                 public void run()
                 {
                	 Toast.makeText(GameActivity.INSTANCE.getApplicationContext(), "Your device is low on storage. This game might not run correctly until you free up some space.", Toast.LENGTH_LONG).show();
                 }
             } );
        }
	}
	
    /**
     * Opens the URL in whatever app handles ACTION_VIEW for it; startActivity throws
     * ActivityNotFoundException when no app does.
     */
    public static void navigateToURL(String pURL)
    {
    	Log.i("GameActivity", "# navigateToURL: " + pURL);

    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pURL));
    	GameActivity.INSTANCE.startActivity(browserIntent);
    }
    
    public static void launchEmailTo(String to)
    {
    	// ACTION_SENDTO with a mailto: URI limits the choice to mail apps, with the recipient
    	// already filled in.
    	Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
    	GameActivity.INSTANCE.startActivity(intent);
    }

    /**
     * Uses the same free-space calculation as doFreeSpaceCheck and returns whole megabytes as a
     * decimal string, or "0" when an Error is caught.
     */
    public static String getFreeMB()
    {
        String meg = "0";
        try
        {
        	File tExtDir = Environment.getExternalStorageDirectory();
            Log.i("GameActivity", "tExtDir: " + tExtDir.getPath());
            
            StatFs stat_ext = new StatFs(tExtDir.getPath());
            long megAvailableExt = ((long)stat_ext.getBlockSize()*(long)stat_ext.getFreeBlocks())/(1024*1024);
            Log.i("GameActivity", "megAvailableExt: " + megAvailableExt + ": " + tExtDir.getPath());
            meg = String.valueOf(megAvailableExt);
        }
        catch(Error e)
        {
        	
        }
        return meg;
    }

    /**
     * Plain-text share: the URL is appended to the text after a blank line, and the system chooser
     * lets the user pick the target app.
     */
    public static void share(String shareText, String shareUrl, String subject)
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText+"\n\n"+shareUrl);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.setType("text/plain");
        GameActivity.INSTANCE.startActivity(Intent.createChooser(sendIntent, "Share Captain Planet"));
    }
    
    /**
     * Image share: the text is sent without a URL, and the JPEG to attach is looked up by name in
     * the app's directory on external storage.
     */
    public static void share(String shareText, String shareUrl, String subject, String fileName)
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        // Hack to get path.
		String tFilePath = Environment.getExternalStorageDirectory()
			+ "/Android/data/"
			+ GameActivity.INSTANCE.getApplicationInfo().packageName
			+ "/files/"
			+ fileName;
        
        sendIntent.setType("image/jpeg");
        Uri uri = Uri.fromFile(new File(tFilePath));
		sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
		
        GameActivity.INSTANCE.startActivity(Intent.createChooser(sendIntent, "Share Captain Planet"));
    }
	
	/**
	 * Same as the four-argument share, except that the path is built with getPath() and no MIME
	 * type is set on the intent.
	 */
	public static void shareWithFileName(String shareText, String subject, String fileName)
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        // Hack to get path.
		String tFilePath = Environment.getExternalStorageDirectory().getPath()+"/Android/data/"+GameActivity.INSTANCE.getApplicationInfo().packageName+"/files/"+fileName;
        
        Uri uri = Uri.fromFile(new File(tFilePath));
		sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
		
        GameActivity.INSTANCE.startActivity(Intent.createChooser(sendIntent, "Share Captain Planet"));
    }
    
    /**
     * Joins the two strings as "title: message" in one long toast, posted to the UI thread for the
     * same Looper reason as in doFreeSpaceCheck.
     */
    public static void showMessage(String titleString, String messageString)
    {
        GameActivity.INSTANCE.runOnUiThread
        (new Runnable()
         {
             public void run()
             {
            	 Toast.makeText(GameActivity.INSTANCE.getApplicationContext(), titleString+": "+messageString, Toast.LENGTH_LONG).show();
             }
         } );
    }
    
    public static void trackUpsightEventWithParameters(String eventName, String jsonParameters)
    {
    }
    
    private static String mem2string(long memory)
    {
    	String result = ""+(memory/1);
    	return result;
    }

	/**
	 * Only logs the runtime heap figures and the system's available and total RAM in megabytes; it
	 * returns nothing and does not act on low memory.
	 */
	public static void doLowMemoryCheck()
    {
		// Memory stats.
        Log.i("GameActivity", "doLowMemoryCheck");
        Log.i("GameActivity", "maxMemory: "+Runtime.getRuntime().maxMemory());
        Log.i("GameActivity", "totalMemory: "+Runtime.getRuntime().totalMemory());
        Log.i("GameActivity", "freeMemory: "+Runtime.getRuntime().freeMemory());
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager)GameActivity.INSTANCE.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);
        long availableMegs = memoryInfo.availMem/(1024*1024);
        long totalMegs = memoryInfo.totalMem/(1024*1024);
        Log.i("GameActivity", "availableMemory: "+availableMegs+", "+totalMegs);
    }
	
	/**
	 * Returns versionName, plus "." and versionCode when revisionIncluded is true, e.g. "1.4" and
	 * 27 give "1.4.27"; any exception leaves the empty string.
	 */
	public static String getApplicationVersion(boolean revisionIncluded)
	{
		String v = "";
		try
		{
			PackageInfo pInfo = GameActivity.INSTANCE.getPackageManager().getPackageInfo(GameActivity.INSTANCE.getPackageName(), 0);
			v = pInfo.versionName;
			if(revisionIncluded)
			{
				v = v+"."+pInfo.versionCode;
			}
		}
		catch(Exception e)
		{
		}
		return v;
	}
	
	/**
	 * Schedules a broadcast that fires timeInSecondsFromNow later and carries the message and data
	 * as extras; data also picks the request code.
	 */
	public static void scheduleNotification(String message, String data, long timeInSecondsFromNow)
	{
		GameActivity.logDebug("PlatformUtils: scheduleNotification");
		GameActivity.logDebug("PlatformUtils: scheduleNotification message: "+message);
		GameActivity.logDebug("PlatformUtils: scheduleNotification data: "+data);
		GameActivity.logDebug("PlatformUtils: scheduleNotification timeInSecondsFromNow: "+timeInSecondsFromNow);

		// clearNotifications builds an intent with the same action and category; PendingIntent
		// matching ignores extras, so both sides resolve to the same PendingIntent for a given
		// request code.
		Intent notificationIntent = new Intent("android.media.action.CAPTAIN_PLANET_DISPLAY_NOTIFICATION");
        notificationIntent.addCategory("android.intent.category.DEFAULT");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
		notificationIntent.putExtra("message", message);
		notificationIntent.putExtra("data", data);
		
		int notificationIndex = getNotificationIndexByStringId(data);
		GameActivity.logDebug("PlatformUtils: scheduleNotification: notificationIndex: "+notificationIndex);
		
		// FLAG_UPDATE_CURRENT reuses the PendingIntent for this request code with the new extras,
		// so scheduling the same data again replaces the earlier alarm instead of adding a second
		// one.
		PendingIntent broadcast = PendingIntent.getBroadcast(GameActivity.INSTANCE.getApplicationContext(), notificationIndex, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Calendar cal = Calendar.getInstance();
		
		long timeInMillis = cal.getTimeInMillis();
		// timeInSecondsFromNow is a long, so the product is computed in long; e.g. 3600 seconds
		// adds 3,600,000 ms to the current wall-clock time.
		timeInMillis += timeInSecondsFromNow*1000;
		GameActivity.logDebug("PlatformUtils: scheduleNotification timeInMillis: "+timeInMillis);
		
		AlarmManager alarmManager = (AlarmManager)GameActivity.INSTANCE.getSystemService(Context.ALARM_SERVICE);

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		{
    		// RTC_WAKEUP counts in wall-clock time and wakes the device when the alarm is due.
    		alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, broadcast);
		}
		else
		{
			if(alarmManager != null)
			{
				// From KitKat, set() is inexact, so setExact keeps the requested time.
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, broadcast);
			}
			else
			{
				GameActivity.logDebug("PlatformUtils: scheduleNotification: missing alarmManager");
			}
		}
	}
    
    public static void logNotifications()
    {
    	GameActivity.logDebug("PlatformUtils::logNotifications");
    }
    
	/**
	 * Removes the posted notification with id 1 and cancels the pending alarms for request codes
	 * 1, 2 and 3.
	 */
	public static void clearNotifications()
	{
		// The loop below reads the table, so the table must exist even if nothing has been
		// scheduled yet.
		lazyInitNotificationMap();
		
		GameActivity.logDebug("PlatformUtils::clearNotifications");
		
		NotificationManager notificationManager = (NotificationManager)GameActivity.INSTANCE.getSystemService(Context.NOTIFICATION_SERVICE);
		if(notificationManager != null)
		{
			notificationManager.cancel(1);
		}
		
		Intent notificationIntent = new Intent("android.media.action.CAPTAIN_PLANET_DISPLAY_NOTIFICATION");
        notificationIntent.addCategory("android.intent.category.DEFAULT");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
		
		// Cancel the pending alarm for every known notification index.
		for(int notificationIndex : _notificationMap.values())
		{
			// Rebuilt with the same request code and intent as scheduleNotification so that
			// AlarmManager finds and cancels that alarm; request code 0, used for unknown ids, is
			// not in the table and is not cancelled by this loop.
			PendingIntent broadcast = PendingIntent.getBroadcast(GameActivity.INSTANCE.getApplicationContext(), notificationIndex, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			AlarmManager alarmManager = (AlarmManager)GameActivity.INSTANCE.getSystemService(Context.ALARM_SERVICE);
			if(alarmManager != null)
			{
				alarmManager.cancel(broadcast);
			}
		}
	}
	
	public static void clearBadge()
	{
		GameActivity.logDebug("PlatformUtils::clearBadge");
	}

	/**
	 * Returns the lowercase hex MD5 of the string's US-ASCII bytes.
	 */
	public static String md5(final String s) {
		final String MD5 = "MD5";
		try {
			// Create MD5 Hash
			MessageDigest digest = MessageDigest
					.getInstance(MD5);
			byte[] bytes = s.getBytes(Charset.forName("US-ASCII"));
			digest.update(bytes, 0, bytes.length);
			byte[] magnitude = digest.digest();
			BigInteger bi = new BigInteger(1, magnitude);
			// BigInteger drops leading zero bytes, so the output is padded to two hex digits per
			// digest byte: 16 bytes give "%032x".
			String hash = String.format("%0" + (magnitude.length << 1) + "x", bi);
			return hash;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// On failure fall back to the first 16 characters of the input.
		return s.substring(0, s.length() < 16 ? s.length() : 16);
	}

	/**
	 * Returns the platform API level, e.g. 19 on KitKat, after logging it.
	 */
	public static int getOSVersion()
	{
		int version = Build.VERSION.SDK_INT;
		Log.d("GameActivity", "PlatformUtils::getOSVersion version: "+version);
		return version;
	}

	/**
	 * Renders the labels onto a transparent 1488 by 1198 text layer. It then draws that layer at
	 * half size and tilted onto the bundled certificate image. The result is written as
	 * share/certificate.png in the app cache directory.
	 */
	public static void generateShareImage
	(
		String title,
		String abbr,
		String thisIsToCertifyLabel,
		String name,
		String isBetterThanLabel,
		String friendsName,
		String playingLabel,
		String footer,
		String url
	)
	{
		int width = 1488;
		int height = 1198;

		Bitmap textBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas textCanvas = new Canvas(textBitmap);

		Typeface titleTypeface = Typeface.create(Typeface.SERIF, Typeface.BOLD);
		Typeface deviceTypeface = Typeface.SERIF;

		float x;
		float y;

		Typeface safeFontBoldTypeface = Typeface.create("Thonburi-Bold", Typeface.BOLD);

		Rect bounds = new Rect();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		// Title, drawn with an offset light copy behind it.
		String titleString = title.toUpperCase();
		TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.rgb(237, 232, 223));
		textPaint.setTextSize(56);
		textPaint.setTypeface(titleTypeface);
		x = 108;
		y = 120;
		// Wraps the title at 1036 px and draws it twice: first in the light colour shifted by (1,
		// 2), then in black at (108, 120), which gives a shadow.
		StaticLayout textLayout = new StaticLayout(titleString, textPaint,
				1036, Layout.Alignment.ALIGN_NORMAL, 1.f, 0.f, false);
		textCanvas.save();
		textCanvas.translate(x+1, y+2);
		textLayout.draw(textCanvas);
		textCanvas.restore();
		textPaint.setColor(Color.BLACK);
		textCanvas.save();
		textCanvas.translate(x, y);
		textLayout.draw(textCanvas);
		textCanvas.restore();

		// Abbreviation
		x = 1188;
		y = 192;
		int borderWidth = 172;

		// Shadow
		paint.setColor(Color.rgb(237, 232, 223));
		paint.setTextSize(48);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(titleTypeface);
		paint.getTextBounds(abbr, 0, abbr.length(), bounds);
		// Centred in a 172 px box that starts at x 1188, so the centre is 1274; bounds.top is
		// negative, so y - bounds.top puts the tops of the glyphs at y, e.g. a top of -35 at y 192
		// gives a baseline of 227.
		textCanvas.drawText(abbr, x+2+0.5f*borderWidth, y+4-bounds.top, paint);
		paint.setColor(Color.BLACK);
		textCanvas.drawText(abbr, x+0.5f*borderWidth, y-bounds.top, paint);

		// This is to certify that
		y = 356;
		width = 1488;
		paint.setColor(Color.BLACK);
		paint.setTextSize(40);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(deviceTypeface);
		paint.getTextBounds(thisIsToCertifyLabel, 0, thisIsToCertifyLabel.length(), bounds);
		// Each centred line uses x = 744, half of the 1488 px layer, and the same y - bounds.top
		// rule, so y marks the top of the text.
		textCanvas.drawText(thisIsToCertifyLabel, 0.5f*width, y-bounds.top, paint);

		// Name
		y = 420;
		width = 1488;
		paint.setColor(Color.rgb(44, 56, 117));
		paint.setTextSize(44);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(safeFontBoldTypeface);
		paint.getTextBounds(name, 0, name.length(), bounds);
		textCanvas.drawText(name, 0.5f*width, y-bounds.top, paint);

		// IS BETTER THAN
		y = 504;
		width = 1488;
		paint.setColor(Color.BLACK);
		paint.setTextSize(40);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(deviceTypeface);
		paint.getTextBounds(isBetterThanLabel, 0, isBetterThanLabel.length(), bounds);
		textCanvas.drawText(isBetterThanLabel, 0.5f*width, y-bounds.top, paint);

		// FRIENDS NAME
		y = 572;
		width = 1488;
		paint.setColor(Color.rgb(44, 56, 117));
		paint.setTextSize(44);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(safeFontBoldTypeface);
		paint.getTextBounds(friendsName, 0, friendsName.length(), bounds);
		textCanvas.drawText(friendsName, 0.5f*width, y-bounds.top, paint);

		// Playing label
		y = 656;
		width = 1488;
		paint.setColor(Color.BLACK);
		paint.setTextSize(40);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(deviceTypeface);
		paint.getTextBounds(playingLabel, 0, playingLabel.length(), bounds);
		textCanvas.drawText(playingLabel, 0.5f*width, y-bounds.top, paint);

		// Footer
		y = 920;
		width = 1488;

		// The footer is upper-cased like the title; the URL below keeps its case.
		String captainPlanetFooterString = footer.toUpperCase();
		paint.setColor(Color.BLACK);
		paint.setTextSize(40);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(deviceTypeface);
		paint.getTextBounds(captainPlanetFooterString, 0, captainPlanetFooterString.length(), bounds);
		textCanvas.drawText(captainPlanetFooterString, 0.5f*width, y-bounds.top, paint);

		// URL
		y = 996;
		width = 1488;
		paint.setColor(Color.BLACK);
		paint.setTextSize(40);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(deviceTypeface);
		paint.getTextBounds(url, 0, url.length(), bounds);
		textCanvas.drawText(url, 0.5f*width, y-bounds.top, paint);

		///////////////////////////////////////////////////////////

		AssetManager assetManager = GameActivity.INSTANCE.getAssets();
		Bitmap certificateBitmap = null;
		InputStream is = null;
		try {
			is = assetManager.open("share_certificate.png");
			certificateBitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e1) {
			Log.d("GameActivity", "PlatformUtils::generateShareImage");
			e1.printStackTrace();
		}

		// The result takes the certificate's size and pixel config, so the output matches the
		// asset and not the text layer.
		Bitmap resultBitmap = Bitmap.createBitmap(certificateBitmap.getWidth(), certificateBitmap.getHeight(), certificateBitmap.getConfig());
		Canvas resultCanvas = new Canvas(resultBitmap);

		Matrix matrix = new Matrix();
		resultCanvas.drawBitmap(certificateBitmap, matrix, null);
		resultCanvas.save();

		// Rotates 7 degrees counter-clockwise about the certificate's centre; the translate that
		// follows is applied in the rotated frame.
		resultCanvas.rotate(-7, 0.5f*resultBitmap.getWidth(), 0.5f*resultBitmap.getHeight());

		resultCanvas.translate(65, 62);

		// Draw the text layer at half size onto the rotated certificate.
		Rect fullrect = new Rect(0, 0, textBitmap.getWidth()-1, textBitmap.getHeight()-1);
		// Half size: (int)744 - 1 = 743 wide and (int)599 - 1 = 598 high, drawn from a source
		// rectangle spanning 0..1487 by 0..1197.
		int rectwidth = (int)(0.5f*textBitmap.getWidth()) - 1;
		int rectheight = (int)(0.5f*textBitmap.getHeight()) - 1;
		Rect halfrect = new Rect(0, 0, rectwidth, rectheight);

		resultCanvas.drawBitmap(textBitmap, fullrect, halfrect, null);
		resultCanvas.restore();

		///////////////////////////////////////////////////////////

		// Cache folder path.
		String filePath = GameActivity.INSTANCE.getCacheDir().getAbsolutePath();

		try
		{
			File tFile = new File(filePath+"/share/certificate.png");
			OutputStream fOutputStream = new FileOutputStream(tFile);
			// PNG is lossless, so the quality argument 80 has no effect; write failures are only
			// logged, and the caller gets no signal.
			resultBitmap.compress(Bitmap.CompressFormat.PNG, 80, fOutputStream);
			fOutputStream.close();
		}
		catch(Exception e)
		{
			Log.d("GameActivity", "PlatformUtils::generateShareImage");
			e.printStackTrace();
		}
	}

	/**
	 * A new CPFileDataWriteAsync is created for each call and given the path first and the data
	 * second.
	 */
	public static void writeFileDataToDiskAsyncJava(String filePath, String fileData)
	{
		CPFileDataWriteAsync fdwa = new CPFileDataWriteAsync();
		fdwa.execute(filePath, fileData);
	}
}
