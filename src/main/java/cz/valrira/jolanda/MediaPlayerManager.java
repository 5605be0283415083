/*
 * Keeps one shared MediaPlayer for playing sound files from the app's assets. getInstance creates
 * the singleton lazily. create must run before playAsset, which otherwise throws, and free
 * releases the player so that a later create builds a new one. playAsset resets the player before
 * each file, so a new sound cuts off the previous one.
 */
package cz.valrira.jolanda;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

// This class just holds the player for reuse
class MediaPlayerManager {
	private static MediaPlayerManager Instance = null;
	private MediaPlayer	Player = null;
	private boolean		AdjustVolume = true;

	private MediaPlayerManager() {
		Player = null;
	}
	
	static MediaPlayerManager getInstance() {
		if (Instance == null)
			Instance = new MediaPlayerManager();

		return Instance;
	}
	
	void create() {
		if (Player == null)
			Player = new MediaPlayer();
	}
	
	void free() {
		if (Player != null) {
			Player.release();
			Player = null;
		}
	}
	
	void setOnCompletionListener(MediaPlayer.OnCompletionListener _listener) {
		if (Player != null)
			Player.setOnCompletionListener(_listener);
	}

	synchronized void playAsset(Context _ctx, String _path) throws IOException {
		AssetFileDescriptor afd = _ctx.getAssets().openFd(_path);
		try {
			if (Player != null) {
				Player.reset();
				Player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				Player.prepare();
				// Volume is set once, on the first play that gets this far, and later plays skip
				// the call.
				if (AdjustVolume) {
					Player.setVolume(1, 1);
					AdjustVolume = false;
				}
				Player.start();
			}
			else
				throw new InternalError("INTE: MediaPlayerManager not initialized");
		} finally {
			// The player keeps its own copy of the descriptor.
			afd.close();
		}
	}
	
	synchronized void stop() {
		if (Player != null) {
			Player.reset();
		}
	}
}
