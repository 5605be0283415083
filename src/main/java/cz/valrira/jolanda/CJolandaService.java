package cz.valrira.jolanda;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

/**
 * Plays sound assets on a background handler thread. Every request arrives as a start intent
 * carrying REQUEST_CODE.
 */
public class CJolandaService extends Service {

	// properties
	private MediaPlayerManager mPlayer;
	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;
	private static final String REQUEST_CODE = "cz.valrira.jolanda.CJolandaService.REQUEST_CODE";
	private static final String FILENAME = "cz.valrira.jolanda.CJolandaService.FILENAME";
	private static final int RQCODE_NOTHING = 0;
	private static final int RQCODE_PLAY = 1;
	private static final int RQCODE_GENERATOR_START = 2;
	private static final int RQCODE_GENERATOR_STOP = 3;
	private static final int RQCODE_FOREGROUND = 4;
	private static final int RQCODE_BACKGROUND = 5;
	/**
	 * Static so isGeneratorRunning works without binding. It is reset in both onCreate and
	 * onDestroy.
	 */
	private static boolean GeneratorMode;

	/*
	 * Notification ID can be used to update the notification.
	 */
	private static final int NOTIFICATION_ID = 1;

	// Data
	private int LastIdx;

	List<DatabaseItem> Playlist;

	public static void playFile(Context _ctx, String _fileName) {
		_ctx.startService(getPlayIntent(_ctx, _fileName));
	}

	public static PendingIntent getPlayFilePendingIntent(Context _ctx, Uri _uri, String _fileName) {
		// Extras are not compared when PendingIntents are matched, so with request code 0 these
		// differ only by the data URI.
		return PendingIntent.getService(_ctx, 0, getPlayIntent(_ctx, _uri, _fileName), 0);
	}

	public static void startGenerator(Context _ctx) {
		Intent i = new Intent(_ctx, CJolandaService.class).putExtra(REQUEST_CODE, RQCODE_GENERATOR_START);
		_ctx.startService(i);
	}

	public static void stopGenerator(Context _ctx) {
		Intent i = new Intent(_ctx, CJolandaService.class).putExtra(REQUEST_CODE, RQCODE_GENERATOR_STOP);
		_ctx.startService(i);
	}

	public static void startForeground(Context _ctx) {
		Intent i = new Intent(_ctx, CJolandaService.class).putExtra(REQUEST_CODE, RQCODE_FOREGROUND);
		_ctx.startService(i);
	}

	public static void stopForeground(Context _ctx) {
		Intent i = new Intent(_ctx, CJolandaService.class).putExtra(REQUEST_CODE, RQCODE_BACKGROUND);
		_ctx.startService(i);
	}

	public static boolean isGeneratorRunning() {
		return GeneratorMode;
	}

	@Override
	public void onCreate() {
		mPlayer = MediaPlayerManager.getInstance();
		mPlayer.create();
		GeneratorMode = false;

		// handleMessage runs on this thread, not the main thread.
		HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	}

	@Override
	public int onStartCommand(Intent _intent, int _flags, int _startId) {
		Log.w("jolanda", "service starting");

		Message msg = mServiceHandler.obtainMessage();
		// The start id is kept so that stopSelf(startId) stops the service only if no newer start
		// request arrived.
		msg.arg1 = _startId;
		msg.obj = _intent;
		mServiceHandler.sendMessage(msg);

		// The service is not restarted after being killed, so a running generator is not resumed.
		return Service.START_NOT_STICKY;

	}

	@Override
	public IBinder onBind(Intent _intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// The handler thread ends with the service; a refused stopSelf leaves both running.
		mServiceLooper.quit();
		mPlayer.free();
		GeneratorMode = false;
		Log.w("jolanda", "service done");
	}

	private static Intent getPlayIntent(Context _ctx, String _fileName) {
		return getPlayIntent(_ctx, null, _fileName);
	}

	private static Intent getPlayIntent(Context _ctx, Uri _uri, String _fileName) {
		return new Intent(_ctx, CJolandaService.class).setData(_uri).putExtra(REQUEST_CODE, RQCODE_PLAY)
				.putExtra(FILENAME, _fileName);
	}

	/**
	 * Picks a random playlist index other than LastIdx. The pick is repeated until it differs,
	 * unless the playlist holds only one item.
	 */
	private void playSomething() {
		int idx;
		do {
			idx = (int) (Math.random() * Playlist.size());
		} while (idx == LastIdx && Playlist.size() > 1); // do not play again the last piece of music
		LastIdx = idx;
		String fileName = Playlist.get(idx).getFileName();
		try {
			// Asset names are resolved under the "sound/" folder.
			mPlayer.playAsset(this, "sound/" + fileName);
		} catch (IOException e) {
			Toast.makeText(this, getString(R.string.toast_sound_load_error), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Pomocna vnitrni trida ServiceHandleru.
	 * 
	 */
	// Handler that receives messages from the thread
	private final class ServiceHandler extends Handler implements MediaPlayer.OnCompletionListener {

		private int mCurrentTaskId;

		public ServiceHandler(Looper _looper) {
			super(_looper);
			mCurrentTaskId = -1;
			// Completion callbacks from the shared player are delivered to this handler.
			mPlayer.setOnCompletionListener(this);
		}

		@Override
		public void handleMessage(Message _msg) {

			Intent intent = (Intent) _msg.obj;
			// Intents without a request code fall to the default branch, which stops the service.
			int rqCode = intent.getIntExtra(REQUEST_CODE, RQCODE_NOTHING);

			switch (rqCode) {
				case RQCODE_PLAY:
					String fn = intent.getStringExtra(FILENAME);
					try {
						// Locked on the handler, like the synchronized onCompletion, so the task
						// id is never read mid-update.
						synchronized (this) {
							mPlayer.playAsset(CJolandaService.this, "sound/" + fn);
							mCurrentTaskId = _msg.arg1;
						}
					} catch (IOException e) {
						Toast.makeText(CJolandaService.this, getString(R.string.toast_sound_load_error), Toast.LENGTH_SHORT)
								.show();
					}
					break;
				case RQCODE_GENERATOR_START:
					if (!GeneratorMode) {
						Log.w("jolanda", "starting generator");
						// -1 matches no index, so the first track may be any item.
						LastIdx = -1;
						Playlist = DBDriver.getAllData();
						GeneratorMode = true;
						playSomething();
					} else {
						Log.w("jolanda", "generator already running, nothing to do");
					}
					break;
				case RQCODE_GENERATOR_STOP:
					if (GeneratorMode) {
						Log.w("jolanda", "stopping generator");
						GeneratorMode = false;
						mPlayer.stop();
						stopSelf(_msg.arg1);
					} else {
						Log.w("jolanda", "cannot stop not running generator, nothing to do");
					}
					break;
				case RQCODE_FOREGROUND:
					NotificationCompat.Builder mBuilder =
							new NotificationCompat.Builder(CJolandaService.this)
									.setSmallIcon(R.drawable.ic_launcher)
									.setContentTitle(getText(R.string.ntf_title))
									.setContentText(getText(R.string.ntf_text));

					// Creates an explicit intent for an Activity in your app
					Intent resultIntent = new Intent(CJolandaService.this, MainActivity.class);

					// The stack builder object will contain an artificial back stack for the
					// started Activity.
					// This ensures that navigating backward from the Activity leads out of
					// your app to the Home screen.
					TaskStackBuilder stackBuilder = TaskStackBuilder.create(CJolandaService.this);
					// Adds the Intent to the back stack
					stackBuilder.addNextIntent(resultIntent);
					// Gets a PendingIntent containing the entire back stack
					PendingIntent resultPendingIntent =
							stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
					mBuilder.setContentIntent(resultPendingIntent);

					// Because the ID remains unchanged, the existing notification is updated.
					startForeground(NOTIFICATION_ID, mBuilder.build());

					break;
				case RQCODE_BACKGROUND:
					// true also removes the notification.
					stopForeground(true);
					break;
				default:
					Log.w("jolanda", "unknown request, stopping");
					stopSelf(_msg.arg1);
			}
			Log.w("jolanda", "message handled");
		}

		/** Pro callback z medialplayeru */
		@Override
		public synchronized void onCompletion(MediaPlayer mp) {
			Log.w("jolanda", "playback completed");
			// In generator mode the next track starts after a 140 ms pause. Otherwise the service
			// stops with the start id of the last successful play request.
			if (GeneratorMode) {
				try {
					Thread.sleep(140);
				} catch (InterruptedException e) {
				}
				Log.w("jolanda", "playing next one");
				playSomething();
			} else {
				Log.w("jolanda", "stopping");
				stopSelf(mCurrentTaskId);
			}
		}

	}

}
