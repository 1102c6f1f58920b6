/*
 * Provides static, app-wide audio: one SoundPool for short effects and one MediaPlayer for
 * background music. init creates the pool and requests audio focus once per process, so it must
 * run before load, unload, play or mute. The mute flag blocks effect playback and music starts.
 * mute pauses music and records whether music was playing, so that unmute can resume it.
 */
package com.brarezo.library;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

/**
 * Basic sound manager for music and SFX.
 */
public class SoundManager {
	private static SoundPool m_pool;
	private static AudioManager m_manager;
	private static boolean m_init = false;
	private static MediaPlayer mCurMusic;
	private static boolean mMute;
	private static boolean mMusicPaused;
	private static int mLastStreamID;
	private static boolean m_hasAudioFocus;

	@TargetApi(8)
	public static void init(Activity activity) {
		/* init audio framework */
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		if (!m_init) {
			m_init = true;
			// Up to 4 effect streams can play at once.
			m_pool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);

			m_manager = (AudioManager) activity
					.getSystemService(Context.AUDIO_SERVICE);

			/* acquire audio focus */
			try {
				/* may throw exception if we're on prefroyo */
				AudioManager.class.getMethod("requestAudioFocus",
						AudioManager.OnAudioFocusChangeListener.class,
						int.class, int.class);
				m_hasAudioFocus = m_manager.requestAudioFocus(
						new AudioManager.OnAudioFocusChangeListener() {

							@Override
							public void onAudioFocusChange(int focusChange) {
								Log.d("AUDIOFOCUS", "Focus changed " + focusChange);
								// Gain codes are positive and loss codes negative, so any loss
								// blocks later resumeMusic calls.
								m_hasAudioFocus = focusChange > 0;
							}
						}, AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
				Log.d("AUDIOFOCUS", "Request " + m_hasAudioFocus);
			} catch (Throwable e) {
				m_hasAudioFocus = true;
			}
		}

		// Runs on every init call, not just the first, so any previous music is always released.
		stopMusic();
		mMute = false;
	}

	public static int load(Context context, int resID) {
		return m_pool.load(context, resID, 1);
	}

	public static void unload(int id) {
		m_pool.unload(id);
	}

	public static void play(int id) {
		if (!mMute) {
			// The effect plays at full volume, priority 1, with no loop and normal rate. Its
			// stream id is kept so mute can stop it.
			mLastStreamID = m_pool.play(id, 1, 1, 1, 0, 1);
		}
	}

	public static void prepareMusic(Context context, int resId) {
		prepareMusic(context, resId, false);
	}

	public static void prepareMusic(Context context, int resId, boolean loop) {
		try {
			if (mCurMusic != null) {
				stopMusic();
			}
			mMusicPaused = false;
			// MediaPlayer.create returns null on failure, and the resulting exception is caught
			// and logged below.
			mCurMusic = MediaPlayer.create(context, resId);
			mCurMusic.setLooping(loop);
		} catch (Exception ex) {
			Log.e("SoundManager", "Error starting BGM", ex);
		}
	}

	public static void resumeMusic() {
		try {
			if (m_hasAudioFocus && mCurMusic != null && !mCurMusic.isPlaying()) {
				// While muted, the track is marked as paused so that unmute starts it instead.
				if (mMute) {
					mMusicPaused = true;
				} else {
					mCurMusic.start();
				}
			}
		} catch (Exception ex) {
			Log.e("SoundManager", "Error starting BGM", ex);
		}
	}

	public static void playMusic(Context context, int resId) {
		prepareMusic(context, resId);
		resumeMusic();
	}

	public static void playMusic(Context context, int resId, boolean loop) {
		prepareMusic(context, resId, loop);
		resumeMusic();
	}

	public static boolean pauseMusic() {
		try {
			if (mCurMusic != null && mCurMusic.isPlaying()) {
				mCurMusic.pause();
				return true;
			}
		} catch (Exception ex) {
			Log.e("SoundManager", "Error pausing BGM", ex);
		}

		return false;
	}

	public static void stopMusic() {
		if (mCurMusic != null) {
			try {
				mCurMusic.stop();
			} catch (Exception ex) {
				Log.e("SoundManager", "Error stopping BGM", ex);
			}
			try {
				mCurMusic.release();
			} catch (Exception ex) {
				Log.e("SoundManager", "Error releasing BGM", ex);
			}
			mCurMusic = null;
		}
	}

	public static boolean isMuted() {
		return mMute;
	}

	public static void mute() {
		// pauseMusic returns true only if music was actually playing, so unmute resumes only in
		// that case.
		mMusicPaused = pauseMusic();
		// Only the most recently started effect stream is stopped.
		m_pool.stop(mLastStreamID);
		mMute = true;
	}

	public static void unmute() {
		mMute = false;
		if (mMusicPaused) {
			resumeMusic();
			mMusicPaused = false;
		}
	}
}
