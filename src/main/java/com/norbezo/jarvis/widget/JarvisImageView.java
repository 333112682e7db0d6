package com.norbezo.jarvis.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;

import com.norbezo.jarvis.R;
import com.norbezo.jarvis.cache.JarvisCarrierWorkerTask;
import com.norbezo.jarvis.cache.JarvisDecodeCarrier;
import com.norbezo.jarvis.cache.JarvisImageSize;
import com.norbezo.jarvis.cache.JarvisSimpleCarrierCache;

import java.net.URL;
import java.util.ArrayList;

/**
 * Frame holding a placeholder, the main image, a progress bar and a retry button from
 * layout_jarvis_image_view; every load waits for the first measure so it can use the measured
 * size.
 */
public class JarvisImageView extends FrameLayout implements OnClickListener {

	private static final String TAG = "JarvisImageView";

	
	/*
	 * private interface, used for the images measuring
	 */
	private interface OnMeasureComplete {

		public void onMeasureComplete();

	}
	
	public interface OnImageLoadComplete{
		
		public void onImageLoadComplete(boolean error);
		
	}
	
	/**
	 * Bit flags tested by haveFormat. For sizing, NATURAL wins over SQUARE_WIDTH, then
	 * SQUARE_HEIGHT; for scale type, FIT wins over CENTER_INSIDE, then CENTER_CROP.
	 */
	public static final int FLAG_FORMAT_SQUARE_WIDTH = 0x1;  //0b00000001;
	public static final int FLAG_FORMAT_SQUARE_HEIGHT = 0x2; //0b00000010;
	public static final int FLAG_FORMAT_NATURAL = 0x4;       //0b00000100;
	public static final int FLAG_FORMAT_FIT = 0x8;           //0b00001000;
	public static final int FLAG_FORMAT_CENTER_INSIDE = 0x10;//0b00010000;
	public static final int FLAG_FORMAT_CENTER_CROP = 0x20;  //0b00100000;
		
	
	public static final int FLAG_FAKE_DECODE_ONLY_WIDTH = 0x1;  // 0b00000001;
	public static final int FLAG_FAKE_DECODE_ONLY_HEIGHT = 0x2; // 0b00000010;
	public static final int FLAG_FAKE_DECODE_HALF_SIZE =   0x4; // 0b00000100;
	public static final int FLAG_FAKE_DECODE_QUARTER_SIZE =0x8; // 0b00001000;
	
		
	// resource to load as placeholder
	private int placeholderRes = 0;
	
	// url of the placeholder
	private URL placeholderUrl = null;
	// placeholder bitmap, if setted the placeholderRes and the placeholderUrl are not used
	private Bitmap placeholderBitmap = null;
	

	// fake decode rules
	private int fakeDecodeRules = 0;
	
	// main handler
	private Handler mHandler = new Handler();
	
	// placeholder imageview
	private JarvisTouchImageView placeholder = null;
	// main imageview to show
	private JarvisTouchImageView image = null;
	// progress bar view
	private ProgressBar progress = null;
	// error btn
	private Button errorBtn = null;

	private boolean imageSetted = false;
	private boolean progressEnabled = true;
	private boolean animationEnabled = true;
	
	// check if this view was measured
	private boolean measured = false;

	private JarvisImageSize imageSize = null;
	
	private JarvisCarrierWorkerTask myTask;		// main loading task
	private JarvisCarrierWorkerTask myPlaceholderTask;   // in case of url placeholder, i'll use a different task

	// callback list for the measuring phase
	private ArrayList<OnMeasureComplete> measureListeners = new ArrayList<OnMeasureComplete>();
	
	// animation used to favor the transition from placeholder to image
	private Animation fadeIn;
	private Animation fadeOut;

	
	// entry point for custom callbacks
	private OnImageLoadComplete mOnImageLoadComplete = null;
	
	private int mFormat = FLAG_FORMAT_NATURAL;


	public JarvisImageView(Context context) {
		super(context);
		_init(context, null);
	}

	public JarvisImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_init(context, attrs);
	}

	public JarvisImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_init(context, attrs);
	}

	/*
	 * initialization of all the views parameters, the default values are getted here
	 */
	
	private boolean canRetry = true;
	
	private boolean decodeOriginalSize = false;
	
	/**
	 * -1 means the real bounds are unknown; loadBitmap resets them and onRealImageBounds sets
	 * them.
	 */
	private int realImageWidth = -1;
	private int realImageHeight = -1;

	private float progressRangeStart = 0;
	/**
	 * Worked out once from the initial start: with start 0 the range is 100, so updateProgress
	 * passes pos straight through.
	 */
	private float progressRange = (100 - progressRangeStart*2);
	
	private boolean zoomable = false;
	
	private void _init(Context context, AttributeSet attrs) {
		
		float minZoom = -1;
		float maxZoom = -1;
		
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.JarvisImageView);
			mFormat = a.getInteger(R.styleable.JarvisImageView_format, FLAG_FORMAT_NATURAL);
			animationEnabled = a.getBoolean(R.styleable.JarvisImageView_animationEnabled, true);
			progressEnabled = a.getBoolean(R.styleable.JarvisImageView_progressEnabled, true);
			decodeOriginalSize = a.getBoolean(R.styleable.JarvisImageView_decodeOriginalSize, false);
			zoomable = a.getBoolean(R.styleable.JarvisImageView_zoomable, false);
			
			// -1 means the attribute was absent; the image's own zoom limits are then kept.
			minZoom = a.getFloat(R.styleable.JarvisImageView_minZoom, -1);
			maxZoom = a.getFloat(R.styleable.JarvisImageView_maxZoom, -1);
			fakeDecodeRules = a.getInt(R.styleable.JarvisImageView_fakeDecodeRules, 0);
			a.recycle();
		}

		// The frame draws nothing itself; its children still draw.
		setWillNotDraw(true);
		setWillNotCacheDrawing(true);
		setDrawingCacheEnabled(false);

		// Inflated with no parent, so the root's XML layout params are dropped and addView applies
		// defaults.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_jarvis_image_view, null);
		addView(view);

		// The placeholder is never zoomable; only the main image follows the zoomable setting.
		placeholder = (JarvisTouchImageView) findViewById(R.id.jarvis_image_view_placeholder);
		placeholder.setZoomable(false);
		image = (JarvisTouchImageView) findViewById(R.id.jarvis_image_view_image);
		
		if(minZoom != -1){
			image.setMinZoom(minZoom);
		}
		
		if(maxZoom != -1){
			image.setMaxZoom(maxZoom);
		}
		
		progress = (ProgressBar) findViewById(R.id.jarvis_image_view_progress);
		errorBtn = (Button) findViewById(R.id.jarvis_image_view_error); 
		errorBtn.setOnClickListener(this);
		
		fadeIn = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
		fadeIn.setFillAfter(true);
		fadeIn.setDuration(250);
		fadeIn.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {}
		});
		
		fadeOut = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
		fadeOut.setFillAfter(true);
		fadeOut.setDuration(250);
		
		
		setProgressEnabled(progressEnabled);
	}

	/**
	 * Each queued callback runs once, in order, then the list is emptied.
	 */
	private void callAndClearMeasureListeners() {
		if(measureListeners != null){
			for (OnMeasureComplete callback : measureListeners) {
				callback.onMeasureComplete();
			}
			
			measureListeners.clear();
		}
	}

	@Override
	protected void onMeasure(int wms, int hms) {
		// NATURAL, SQUARE_WIDTH and SQUARE_HEIGHT size the view; without them it takes the specs.
		measureImages(wms, hms);
	}
	
	// honor the format setted by the user
	private void measureImages(int wms, int hms) {
		// get the size modes
		boolean wmeasureMe = MeasureSpec.getMode(wms) != MeasureSpec.EXACTLY;
		// AT_MOST or UNSPECIFIED marks a side that may be derived from the image's aspect ratio.
		boolean hmeasureMe = MeasureSpec.getMode(hms) != MeasureSpec.EXACTLY;
		
		ScaleType sType = getScaleTypeFromFormat();
		
		if (haveFormat(FLAG_FORMAT_NATURAL)) {

			int width = MeasureSpec.getSize(wms);
			int height = MeasureSpec.getSize(hms);
			
			// if the real image bounds are not yet known, we force the first spec size, otherwise we can modify it
			if(realImageWidth != -1 && realImageHeight != -1){
				// if we need to measure the images dynamically
				if(hmeasureMe && !wmeasureMe){
					// if zoom is enabled the scaleType is ignored.
					if(!zoomable){
						// we force the scaleType to the choosed one
						image.setScaleType(sType);
						placeholder.setScaleType(sType);
					}
					// we need to measure the height
					hms = MeasureSpec.makeMeasureSpec(realImageHeight * width / realImageWidth, MeasureSpec.EXACTLY);
				}else if(wmeasureMe && !hmeasureMe){
					// if zoom is enabled the scaleType is ignored.
					if(!zoomable){
						// we force the scaleType to the choosed one
						image.setScaleType(sType);
						placeholder.setScaleType(sType);
					}
					// we need to measure the width
					wms = MeasureSpec.makeMeasureSpec(realImageWidth * height / realImageHeight, MeasureSpec.EXACTLY);
				}else{
					// if zoom is enabled the scaleType is ignored.
					if(!zoomable){
						// we force the scaleType to the choosed one
						image.setScaleType(sType);
						placeholder.setScaleType(sType);
					}
				}
			}
			// if not, we force the spec size on the height
			else{
				// if zoom is enabled the scaleType is ignored.
				if(!zoomable){
					// we force the scaleType to the choosed one
					image.setScaleType(sType);
					placeholder.setScaleType(sType);
				}
				// Until bounds are known the box is square, e.g. 320 wide gives 320 high.
				hms = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			}
			
			super.onMeasure(wms, hms);
			
		} else if (haveFormat(FLAG_FORMAT_SQUARE_WIDTH)) {
			
			// if zoom is enabled the scaleType is ignored.
			if(!zoomable){
				// we force the scaleType to the choosed one
				image.setScaleType(sType);
				placeholder.setScaleType(sType);
			}
			
			// Reusing the width spec for height makes the view square on its width.
			super.onMeasure(wms, wms);

		} else if (haveFormat(FLAG_FORMAT_SQUARE_HEIGHT)) {
			
			// if zoom is enabled the scaleType is ignored.
			if(!zoomable){
				// we force the scaleType to the choosed one
				image.setScaleType(sType);
				placeholder.setScaleType(sType);
			}
			
			super.onMeasure(hms, hms);
		
		} else {
			
			// only scale flags: the view takes the given specs
			if(!zoomable){
				image.setScaleType(sType);
				placeholder.setScaleType(sType);
			}
			
			super.onMeasure(wms, hms);
		}

		// Every measure rebuilds imageSize and then releases pending loads, which read that size.
		measured = true;
		
		// set the image size
		imageSize = new JarvisImageSize(getMeasuredWidth(), getMeasuredHeight(), fakeDecodeRules);
		
		callAndClearMeasureListeners();
	}
	
	
	
	public void setDecodeOriginalSize(boolean original){
		decodeOriginalSize = original;
	}
	

	public void setFakeDecodeRules(int rules){
		fakeDecodeRules = rules;
		// set the image size
		imageSize = new JarvisImageSize(getMeasuredWidth(), getMeasuredHeight(), fakeDecodeRules);		
	}
	

	public void setImageBitmap(Bitmap bmp, boolean animation){
		image.setImageBitmap(bmp);
		fadeInAnim(animation);
		setSetted(true);
	}
	
	
	public void showCarrier(JarvisDecodeCarrier cr, boolean animation){
		if(cr.isMovie()){
			image.playGif(cr.gifDecoder);
		}else{
			image.setImageBitmap(cr.bitmap);
		}
		
		fadeInAnim(animation);
		setSetted(true);
	}
	
	/**
	 * With no image shown, the flag is only stored; setSetted(true) applies it later.
	 */
	public void setZoomable(boolean touchable){
		zoomable = touchable;
		if(isSetted()){
			image.setZoomable(zoomable);
		}
	}
	
	public void setMinZoom(float minZoom){
		image.setMinZoom(minZoom);
	}
	
	public void setMaxZoom(float maxZoom){
		image.setMaxZoom(maxZoom);
	}
	
	public void removeImage(){
		removeImage(false);
	}
	
	/**
	 * Also stops any GIF and clears the placeholder; setSetted(false) shows the progress bar
	 * again.
	 */
	public void removeImage(boolean animation){
		image.setImageBitmap(null);
		image.stopGif();
		clearPlaceholder();
		fadeInAnim(animation);
		setSetted(false);
	}
	
	/**
	 * true hides placeholder, progress and error; false shows progress and turns zoom off.
	 */
	public void setSetted(boolean setted){
		imageSetted = setted;
		if(imageSetted){
			clearPlaceholder();
			hideProgress();
			hideError();
			if(zoomable){
				image.setZoomable( zoomable );
			}
		}else{
			showProgress();
			image.setZoomable( false );
		}
			
	}
	
	public boolean isSetted(){
		return imageSetted;
	}
	
	private void fadeInAnim(boolean animation){
		if(animation && animationEnabled){
			image.startAnimation(fadeIn);
		}
	}
	
	public void showProgress() {
		if(progressEnabled){
			progress.setVisibility(View.VISIBLE);
			progress.setProgress(0);
			progress.setIndeterminate(true);
		}
	}

	public void hideProgress() {
		progress.setVisibility(View.GONE);
		progress.setProgress(0);
	}

	public void updateProgress(int pos) {
		if(progressEnabled){
			if (progress.getVisibility() != View.VISIBLE) {
				showProgress();
			}
			
			// Maps pos (0-100) into the range, e.g. start 0 and pos 42 give 42; any value above 0
			// ends the indeterminate state.
			int progress_pos = Math.round( progressRangeStart + ((float)pos * progressRange/100.0f) );
			
			if(progress_pos > 0){
				progress.setIndeterminate(false);
			}
			progress.setProgress(progress_pos);
		}
	}
	
	
	public void showError(){
		// First failure per load clears the whole shared carrier cache and retries once after 250
		// ms; a later failure shows the retry button.
		if (canRetry && currentUrl != null){
			JarvisSimpleCarrierCache.getInstance().clear();
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					loadBitmap(currentUrl, mOnImageLoadComplete);
					// Must follow loadBitmap, which sets canRetry back to true.
					canRetry = false;
				}
			}, 250);
		}else{
			errorBtn.setVisibility(View.VISIBLE);
		}
	}
	
	
	public void hideError(){
		errorBtn.setVisibility(View.GONE);
	}

	/*
	 * set all the bounding booleans
	 */
	
	public void setFormat(int format){
		mFormat = format;
	}
		
	public void setAnimationEnabled(boolean enabled) {
		animationEnabled = enabled;
	}

	public void setProgressEnabled(boolean enabled) {
		progressEnabled = enabled;
		if(!enabled){
			hideProgress();
		}else{
			showProgress();
		}
	}

	/*
	 * call to set a bitmap
	 */
	public void loadBitmap(final URL url){
		loadBitmap(url, null);
	}
	
	private URL currentUrl;
	
	/**
	 * Bounds are reset and a layout requested so NATURAL falls back to a square box until the new
	 * image reports its size.
	 */
	public void loadBitmap(final URL url, final OnImageLoadComplete callback) {
		canRetry = true;
		currentUrl = url;
		mOnImageLoadComplete = callback;
		// a load still waiting for the first measure is replaced by this one
		measureListeners.clear();
		realImageWidth = -1;
		realImageHeight = -1;
		hideError();
		requestLayout();
		// This view's tasks for another URL are cancelled; one already loading this URL is kept.
		cancelPotentialWork(url);
		removeImage(false);
		showPlaceholder();
		// The task is built only once imageSize exists; if the view was already measured the
		// callback runs at once.
		measureListeners.add(new OnMeasureComplete() {
			@Override
			public void onMeasureComplete() {
				
				myTask = JarvisCarrierWorkerTask.preload(url, decodeOriginalSize, JarvisImageView.this, imageSize);
				myTask.setProgressEnabled(progressEnabled);
				myTask.setOnImageLoadCompleteListener(mOnImageLoadComplete);
			}
		});
		
		if(measured) callAndClearMeasureListeners();

	}
	
	
	private void loadPlaceholder(final URL url){
		cancelPotentialWork(url);
		measureListeners.add(new OnMeasureComplete() {
			@Override
			public void onMeasureComplete() {
				myPlaceholderTask = JarvisCarrierWorkerTask.preload(url, false, JarvisImageView.this, imageSize, true);
				myPlaceholderTask.setProgressEnabled(false);
			}
		});
		
		if(measured) callAndClearMeasureListeners();
	}
	
	public void setPlaceholderResource(int res){
		placeholderRes = res;
	}
	
	public void setPlaceholderUrl(URL placeholder){
		placeholderUrl = placeholder;
	}
	
	public void setPlaceholderBitmap(Bitmap bitmap){
		placeholderBitmap = bitmap;
	}
	
	void showPlaceholder(){
		clearPlaceholder();
		// A bitmap placeholder wins, then a URL, then the resource.
		if(placeholderRes != 0 && placeholderUrl == null && placeholderBitmap == null){
			placeholder.setImageResource(placeholderRes);
		}else if(placeholderBitmap != null){
			placeholder.setImageBitmap(placeholderBitmap);
		}else if(placeholderUrl != null){
			loadPlaceholder(placeholderUrl);
		}
	}

	public void showPlaceholderBitmap(Bitmap bmp) {
		if(!isSetted()){
			placeholder.setImageBitmap(bmp);
		}else{
			clearPlaceholder();
		}
	}

	public void showPlaceholderCarrier(JarvisDecodeCarrier cr) {
		if(!isSetted()){
			if(!cr.isMovie()){
				placeholder.setImageBitmap(cr.bitmap);
			}else{
				placeholder.playGif(cr.gifDecoder);
			}
		}else{
			clearPlaceholder();
		}
	}	
	
	void clearPlaceholder() {
		placeholder.stopGif();
		placeholder.setImageBitmap(null);
	}

	public Drawable getDrawable(){
		return image.getDrawable();
	}
	
	public Bitmap getBitmap(){
		// Assumes a BitmapDrawable; any other drawable type throws ClassCastException.
		BitmapDrawable bm = (BitmapDrawable) image.getDrawable();
		return bm != null ? bm.getBitmap() : null;
	}
	
	
	/*
	 * helper function, used to cancel the disk and network task
	 */
	
	public void cancelPotentialWork(URL data) {
		// data must be non-null; a task for the same URL is left running so repeated loads reuse
		// it.
		if (myTask != null && !data.equals(myTask.getData())) {
			myTask.cancel(true);
			myTask = null;
		}
		
		if(myPlaceholderTask != null && !data.equals(myPlaceholderTask.getData())){
			myPlaceholderTask.cancel(true);
			myPlaceholderTask = null;
		}
	}
	
	public void onRealImageBounds(int width, int height){
		realImageWidth = width;
		realImageHeight = height;
		
		image.setRealImageDimensions(realImageWidth, realImageHeight);
		placeholder.setRealImageDimensions(realImageWidth, realImageHeight);
		
		// Layout is requested through the handler, on the thread that created this view.
		mHandler.post(new Runnable() {
			public void run() {
				JarvisImageView.this.requestLayout();
			}
		});
	}
	


	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.jarvis_image_view_error){
			// let's retry manually
			if (myTask != null){
				// Retries the last main task's URL; does nothing if no task was ever created.
				loadBitmap(myTask.getData(), mOnImageLoadComplete);
			}
		}
	}
	
	
	

	private boolean haveFormat(int flag){
		// True only when every bit of flag is set in mFormat.
		return (mFormat & flag) == flag;
	}
	
	
	private ScaleType getScaleTypeFromFormat(){
		// With none of the three scale flags set, FIT_XY is used.
		return haveFormat(FLAG_FORMAT_FIT) ? ScaleType.FIT_XY :
			   haveFormat(FLAG_FORMAT_CENTER_INSIDE) ? ScaleType.CENTER_INSIDE :
			   haveFormat(FLAG_FORMAT_CENTER_CROP) ? ScaleType.CENTER_CROP :
				ScaleType.FIT_XY;
	}

}
