/*
 * Stand-in for the phone's display surface under Robolectric, whose own SurfaceView shadow never
 * creates a surface and hands out no canvas. This holder draws into a Bitmap the size of the view:
 * give() fires surfaceCreated then surfaceChanged, lockCanvas paces the render thread to about 60
 * frames a second as a display would, and snapshot() copies the last posted frame.
 */
package com.brarezo.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

@Implements(SurfaceView.class)
public class ShadowDrawingSurfaceView extends ShadowSurfaceView {
	private static final long FRAME_MS = 16;

	@RealObject
	private SurfaceView mView;
	private final BitmapHolder mHolder = new BitmapHolder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return mHolder;
	}

	/** Gives the view a surface of its laid-out size. */
	public void give() {
		mHolder.mBitmap = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(),
				Bitmap.Config.ARGB_8888);
		for (SurfaceHolder.Callback c : mHolder.mCallbacks) {
			c.surfaceCreated(mHolder);
		}
		for (SurfaceHolder.Callback c : mHolder.mCallbacks) {
			c.surfaceChanged(mHolder, PixelFormat.RGBA_8888, mView.getWidth(), mView.getHeight());
		}
	}

	/** Waits until the render thread has posted n more frames. */
	public void awaitFrames(int n) {
		long target = mHolder.mFrames + n;
		long end = System.currentTimeMillis() + 10000;
		while (mHolder.mFrames < target) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("render thread posted no frame");
			}
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/** A copy of the last posted frame. */
	public Bitmap snapshot() {
		mHolder.mLock.lock();
		try {
			return mHolder.mBitmap.copy(Bitmap.Config.ARGB_8888, false);
		} finally {
			mHolder.mLock.unlock();
		}
	}

	private static class BitmapHolder implements SurfaceHolder {
		final CopyOnWriteArrayList<Callback> mCallbacks = new CopyOnWriteArrayList<Callback>();
		final ReentrantLock mLock = new ReentrantLock();
		volatile Bitmap mBitmap;
		volatile long mFrames;
		private long mLastFrame;

		public void addCallback(Callback callback) {
			mCallbacks.add(callback);
		}

		public void removeCallback(Callback callback) {
			mCallbacks.remove(callback);
		}

		public boolean isCreating() {
			return false;
		}

		public void setType(int type) {
		}

		public void setFixedSize(int width, int height) {
		}

		public void setSizeFromLayout() {
		}

		public void setFormat(int format) {
		}

		public void setKeepScreenOn(boolean screenOn) {
		}

		public Canvas lockCanvas() {
			return lockCanvas(null);
		}

		public Canvas lockCanvas(Rect dirty) {
			if (mBitmap == null) {
				return null;
			}
			long wait = mLastFrame + FRAME_MS - System.currentTimeMillis();
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			mLock.lock();
			return new Canvas(mBitmap);
		}

		public void unlockCanvasAndPost(Canvas canvas) {
			mLastFrame = System.currentTimeMillis();
			mFrames++;
			mLock.unlock();
		}

		public Rect getSurfaceFrame() {
			return mBitmap == null ? new Rect() : new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		}

		public Surface getSurface() {
			return null;
		}
	}
}
