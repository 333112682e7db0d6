package com.norbezo.jarvis.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.norbezo.jarvis.gif.GifDecoder;

public class JarvisGifImageView extends ImageView {

	private boolean mIsPlayingGif = false;
	private Thread loopThread;
	private Bitmap mTmpBitmap;
	
	final Handler mHandler = new Handler();

	/**
	 * Runs on the handler's thread; skips a recycled frame and does nothing once playback has
	 * stopped.
	 */
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			if(mTmpBitmap != null && !mTmpBitmap.isRecycled() && mIsPlayingGif){
				setImageBitmap(mTmpBitmap);
			}
		}
	};	
	
	public JarvisGifImageView(Context context) {
		super(context);
		_init(context, null, 0);
	}

	public JarvisGifImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_init(context, attrs, 0);
	}

	public JarvisGifImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_init(context, attrs, defStyle);
	}

	private void _init(Context context, AttributeSet attrs, int defStyle) {
	}
	
	public void playGif(){
		playGif(null);
	}
	
	public void playGif(final GifDecoder gifDecoder){
		// Playback starts only with a non-null decoder and when nothing is playing; stopGif first
		// interrupts any leftover loop thread. The loop thread keeps the decoder it started with.
		if(gifDecoder != null && !mIsPlayingGif){
			stopGif();
			mIsPlayingGif = true;
			loopThread = new Thread(new Runnable() {
				public void run() {
					int n = gifDecoder.getFrameCount();
					// A loop count of 0 repeats forever; otherwise the <= test gives ntimes + 1
					// passes, e.g. 2 gives 3.
					final int ntimes = gifDecoder.getLoopCount();
					int repetitionCounter = 0;
					do {
						for (int i = 0; i < n && mIsPlayingGif; i++) {
							mTmpBitmap = gifDecoder.getFrame(i);
							int t = gifDecoder.getDelay(i);
	
							// An interrupt, here or during sleep, comes from stopGif: this thread
							// ends even if a new playback has already set mIsPlayingGif again.
							if (Thread.interrupted()) return;
							mHandler.post(mUpdateResults);
	
							try {
								Thread.sleep(t);
							} catch (InterruptedException e) {
								return;
							}
						}
	
						if (ntimes != 0) {
							repetitionCounter++;
						}
					} while (mIsPlayingGif && repetitionCounter <= ntimes);
				}
			});
			loopThread.start();
		}
		
	}
	
	public void stopGif(){
		// The flag is cleared before the interrupt so a thread woken from sleep exits on its next
		// check.
		mIsPlayingGif = false;
		if(loopThread != null){
			loopThread.interrupt();
			loopThread = null;
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		stopGif();
		super.finalize();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopGif();
	}

}
