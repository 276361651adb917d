/*
 * Shows one image, read from the "imageurl" value of the saved state or the launching intent, in a
 * zoomable view with zoom-in and zoom-out buttons. onCreate connects a DynamicZoomControl, a
 * LongPressZoomListener and the view to one shared zoom state, and shows a placeholder drawable.
 * onResume starts a background ImageLoadingThread only when no bitmap is held yet. That thread
 * shows a loading dialog through the handler, fetches the bitmap, passes it to setBitmap and hides
 * the dialog. The bitmap is handed over across configuration changes through
 * onRetainNonConfigurationInstance, so a rotation reuses it instead of loading it again.
 */
package com.zenveria.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.zenveria.android.media.DynamicZoomControl;
import com.zenveria.android.media.ImageZoomControls;
import com.zenveria.android.media.ImageZoomView;
import com.zenveria.android.media.LongPressZoomListener;
import com.zenveria.android.ui.DrawableManager;
import com.zenveria.android.ui.ZenveriaActivity;
import com.zenveria.android.utils.CustomThread;

public class ImageViewActivity extends ZenveriaActivity{
	
	//vars
	private String imgUrl = null;
	/**
	 * The zoom objects are created only when a URL is present; the activity finishes before they
	 * are needed otherwise.
	 */
	private DynamicZoomControl mZoomControl;
	private LongPressZoomListener mZoomListener;
	private ImageZoomView mZoomView;
	
	/**
	 * Last bitmap handed to setBitmap. While it is null, each onResume starts a new loading
	 * thread.
	 */
	private Bitmap bitmap;
	
	//dialog ids
	private static final int DIALOG_LOADING_IMAGE = 14;

	//message types
	private static final int MSG_HIDE_DIALOG_LOADING_IMAGE = 0x0;
	private static final int MSG_SHOW_DIALOG_LOADING_IMAGE = 0x1;
	
	//threads
	private ImageLoadingThread imageLoadingThread;

	/**
	 * Built as a field, so it is tied to the thread that constructs the activity. Messages from
	 * the loading thread therefore show and hide the dialog on that thread.
	 */
	private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Tracer tracer = Tracer.getTracer("ChannelActivity.handler.handleMessage()"+msg);
				try{
					switch(msg.what) {
						case MSG_HIDE_DIALOG_LOADING_IMAGE:{
							// Any IllegalArgumentException from removing the dialog is ignored, so
							// a hide message does no harm when the dialog is not there.
							try{removeDialog(DIALOG_LOADING_IMAGE);}catch (IllegalArgumentException e) {}
							break;
						}
						case MSG_SHOW_DIALOG_LOADING_IMAGE:{
							showDialogSafe(DIALOG_LOADING_IMAGE);
							break;
						}
					}
				}catch(Exception e){
					Zenveria.error("ChannelActivity.handler:"+e);
					e.printStackTrace();
				}
				tracer.logTrace();
			}
	};

	
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.image_view);

        Bundle bundleToUse = null;
        
        // Saved state is used first, because onSaveInstanceState writes the same "imageurl" key;
        // the intent extras are used only on a fresh start.
        if(savedInstanceState!=null){
        	bundleToUse = savedInstanceState;
        }
        else{
        	bundleToUse = getIntent().getExtras();
        }
        
        if(bundleToUse!=null){
			imgUrl = bundleToUse.getString("imageurl");
		}

        // With no URL the activity finishes and returns early, before the retained bitmap is read.
        if (imgUrl != null) {
	        //show the image in the zoom view
			mZoomView = (ImageZoomView) findViewById(R.id.web_image_view);
			ImageZoomControls zoomControls = (ImageZoomControls) findViewById(R.id.web_image_layout);
			//Zoom controls (buttons) zoom in functionality
			zoomControls.setOnZoomInClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 20^0.1 is about 1.349, so each tap zooms in by about 35% around the centre
					// (0.5, 0.5). Zoom out uses 20^-0.1, about 0.741, so one tap in and one tap
					// out cancel out.
					mZoomControl.zoom((float) Math.pow(20f, 0.1f), 0.5f, 0.5f);
					mZoomControl.startFling(0.0f, 0.0f);
					mZoomListener.prolongZoomControls();
				}
			});
			//Zoom out
			zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mZoomControl.zoom((float) Math.pow(20f, -0.1f), 0.5f, 0.5f);
					mZoomControl.startFling(0.0f, 0.0f);
					mZoomListener.prolongZoomControls();
				}
			});

			Zenveria.getDrawableManager().setCurrentlyVisible("imageview");
			
			mZoomView.setImageResource(R.drawable.defaultthumb_large);
			
			// The button listeners above read mZoomControl and mZoomListener only when clicked.
			// Assigning them here, after registration, is therefore enough.
			mZoomControl = new DynamicZoomControl();
			mZoomListener = new LongPressZoomListener(getApplicationContext(), zoomControls);
			mZoomListener.setZoomControl(mZoomControl);
			zoomControls.setZoomState(mZoomControl.getZoomState());
			zoomControls.setLongPressZoomListener(mZoomListener);
			mZoomView.setZoomState(mZoomControl.getZoomState());
			mZoomView.reloadImage();
			mZoomView.setTheOnTouchListener(mZoomListener);
			// The aspect quotient is read from the view after reloadImage has run on the
			// placeholder.
			mZoomControl.setAspectQuotient(mZoomView.getAspectQuotient());
			
			resetZoomState();
        } else {
        	finish();
        	return;
        }
        
        // This is non-null only when a previous instance returned a bitmap before a configuration
        // change. A non-null bitmap is shown at once and keeps onResume from loading again.
        setBitmap((Bitmap) getLastNonConfigurationInstance());
    }
    
    @Override
    protected void onResume() {
		super.onResume();
		
        if (bitmap == null) {
	        imageLoadingThread = new ImageLoadingThread(imgUrl);
	        imageLoadingThread.start();
        }
	}

    @Override
    public Object onRetainNonConfigurationInstance() {
        return bitmap;
    }
    
	@Override
    protected void onPause() {
    	super.onPause();
		// If the thread stops before setBitmap runs, bitmap stays null and the next onResume
		// starts a fresh thread for the same URL.
		if (imageLoadingThread != null) {
			imageLoadingThread.interrupt();
		}
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    outState.putString("imageurl",imgUrl);
	}
	
	/**
	 * The loading dialog hides its image and cancel button. Cancelling it, for example with the
	 * back key, finishes the activity.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {	
		Dialog dialog = null;
		switch (id) {
			case DIALOG_LOADING_IMAGE: {
				dialog = new Dialog(this);
				dialog.setContentView(R.layout.loading_media);
				dialog.setTitle(R.string.loading);
				ImageView loadingImage = (ImageView) dialog.findViewById(R.id.image);
				loadingImage.setVisibility(View.GONE);
				Button cancelBtn = (Button) dialog.findViewById(R.id.cancel);			
				cancelBtn.setVisibility(View.GONE);
				
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}		
		return dialog;
	}
	
	/**
	 * Loads one URL. perform sends the show-dialog message, fetches the bitmap, stores it and then
	 * sends the hide message, in that order.
	 */
	class ImageLoadingThread extends CustomThread {
		private String url;
		public ImageLoadingThread(String url) {
			super("ImageLoadingThread("+url+")");
			this.url = url;
		}
		
		@Override
		protected void perform() throws InterruptedException {
			handler.sendEmptyMessage(MSG_SHOW_DIALOG_LOADING_IMAGE);
			Bitmap bmp = DrawableManager.getBitmapDoc(url);
			// setBitmap posts the view update to the handler, so the image is set on the handler's
			// thread.
			setBitmap(bmp);
			handler.sendEmptyMessage(MSG_HIDE_DIALOG_LOADING_IMAGE);
		}
	}
	
	/**
	* Dismiss dialogs
	*/
	@Override
	protected void dismissDialogs() {
		super.dismissDialogs();
		// Adds the loading dialog to the base dismissal. The IllegalArgumentException raised when
		// it was never shown is ignored.
		try{dismissDialog(DIALOG_LOADING_IMAGE);}catch(IllegalArgumentException e){}
    }
	
	/**
	 * Stores the bitmap. Only a non-null bitmap is posted to the zoom view; null just clears the
	 * field.
	 */
	private void setBitmap(Bitmap bmp) {
		bitmap = bmp;
		if (bitmap != null) {
			handler.post(new Runnable() {
				public void run() {
					mZoomView.setImage(bitmap);
				}
			});
		}
	}
	
	/**
	 * Centres the pan at (0.5, 0.5), sets zoom to 1 and notifies observers, so the view and the
	 * controls redraw from the reset state.
	 */
	private void resetZoomState() {
		mZoomControl.getZoomState().setPanX(0.5f);
		mZoomControl.getZoomState().setPanY(0.5f);
		mZoomControl.getZoomState().setZoom(1f);
		mZoomControl.getZoomState().notifyObservers();
	}

}
