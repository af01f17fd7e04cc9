/*
 * Plays raw sound resources one after another through a single MediaPlayer, queuing IDs as
 * strings. Play appends an ID and starts playback only when the queue was empty. The completion
 * callback drops the finished head, releases the player and starts the new head, so the queue
 * drains in order. One static lock guards the queue and the player across callers and the
 * callback; Stop clears the queue.
 */
package com.fw.mongoose4g.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SoundPlay implements MediaPlayer.OnCompletionListener {

	private static SoundPlay _object;
	private Context content;
	private MediaPlayer mp;
	private List<String> soundQueue;
	/**
	 * Static, so one lock guards both GetInstance and the shared instance's queue and player.
	 */
	private static Lock lockHelper = new ReentrantLock();

	public static SoundPlay GetInstance(Context Content) {
		lockHelper.lock();
		if (_object == null)
			_object = new SoundPlay(Content);
		lockHelper.unlock();
		return _object;
	}

	public SoundPlay(Context Content) {
		this.content = Content;
		this.soundQueue = new LinkedList<String>();	
	}

	public void Play(int mediaID) {
		lockHelper.lock();
		this.soundQueue.add(String.valueOf(mediaID));
		Log.i("SoundPlay", "Count:" + soundQueue.size());
		// A size of 1 means nothing was playing; otherwise the ID waits, e.g. with [a] playing,
		// Play(b) gives size 2 and b starts from onCompletion.
		if (this.soundQueue.size() == 1) {
			mp = MediaPlayer.create(content, mediaID);
			mp.setOnCompletionListener(this);
			mp.start();
		}
		
		lockHelper.unlock();
	}

	public void Stop() {
		lockHelper.lock();
		if (this.soundQueue != null && this.soundQueue.size() > 0)
			this.soundQueue.clear();
		if (mp != null && mp.isPlaying()) {
			mp.stop();
			mp.release();
			mp = null;
		}
		lockHelper.unlock();
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		Log.i("onCompletion", "onCompletion");
		lockHelper.lock();
		// The head is the sound that just finished, so after removal the new head, if any, plays
		// next.
		if (this.soundQueue != null && this.soundQueue.size() > 0)
			this.soundQueue.remove(0);
		mp.release();
		mp = null;
		if (this.soundQueue.size() > 0) {
			mp = MediaPlayer.create(content,
					Integer.parseInt(this.soundQueue.get(0)));
			mp.setOnCompletionListener(this);
			mp.start();
		}
		lockHelper.unlock();
	}
}
