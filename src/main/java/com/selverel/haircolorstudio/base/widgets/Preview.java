package com.selverel.haircolorstudio.base.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.selverel.utils.DeviceInfo;
import com.selverel.utils.DialogUtils;

import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;

/**
 * Camera view that opens a camera, sizes itself to the chosen preview size and hands each preview
 * frame to mFrameCapture when one is set.
 */
class Preview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG         = "CameraPreview";
    SurfaceHolder               mHolder;
    public Camera               mCamera;
    public Bitmap               thepic;
    public Bitmap               cameraBits;
    public boolean              started          = false;
    public boolean              needstop         = false;

    int                         previewW         = 0;
    int                         previewH         = 0;
    public boolean              sizeKnown        = false;
    Camera.Size                 optimalSize      = null;
    boolean                     sizeComputed     = false;
    int                         computedWidth, computedHeight;

    int                         numberOfBuffers  = 1;
    
    public interface Capture{
    	public void onStarted();
    	public void onSizeChanged();
    	public void capture();
    }
    
    public interface FrameCapture {
    	public void onFrameCapture(byte[] data, final int w, final int h);
    }
    public FrameCapture mFrameCapture = null;

    // delegate
    public Capture delegate = null;
    public int cam_to_use = -1;

	/**
	 * The camera opens here, before any surface exists. A negative camNum lets openCamera pick the
	 * camera index.
	 */
	Preview(Context context, int camNum) {
        
        super(context);
        cam_to_use = camNum;

        
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        openCamera();
    }
	
    /**
     * Hands out the stored picture once: the field is cleared, so a second call returns null until
     * thepic is set again.
     */
    public Bitmap getPic(){
    	Bitmap r = thepic;
    	thepic = null;
    	return r;
    }

    public void capture(){
    	mCamera.takePicture(null, null, null, new Camera.PictureCallback() {
    		@Override
    		public void onPictureTaken(byte[] data, Camera camera)
            {
            }
    	});    	
    }
    
    /**
     * Opens only while mCamera is null, so repeated calls keep the same camera. Throws when the
     * device reports no cameras. computeSize keeps being retried until it succeeds once.
     */
    public void openCamera(){
    	if( mCamera == null ){
	        int cams = DeviceInfo.getCameraCount(); 
	        if( cams == 0) throw new RuntimeException("there are no cameras");
	    	    	    	
	    	if( cam_to_use < 0 ){
		        // try to get back camera on tablets
				if( cams >= 2 ){
					// The chosen index is written back to cam_to_use, so a camera reopened after
					// stopPreview is the same one.
					cam_to_use = 1;
				}else{
					cam_to_use = 0;
				}
	    	}
		
	    	mCamera = Camera.open(cam_to_use);	
	        setupOrientation();
    	}
        if( !sizeComputed )
        	computeSize();
    }
    // you need to know if cameras video data is the width and height, or height/width swapped depending on whether
    // your device is in landscape or portrait mode.
    //
    boolean swapWidthHeight(){

        Display display = ((WindowManager) getContext().getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(DeviceInfo.screenSize() > 21 ) return false;
        // portrait mode (or weird phone)
        if( display.getRotation() == Surface.ROTATION_0 ) {
        	return false;
        }

        if(display.getRotation() == Surface.ROTATION_90) {
        	return true;
        }
        if( display.getRotation() == Surface.ROTATION_180 ){
        	return false;
        }
        if( display.getRotation() == Surface.ROTATION_270 ){
        	return true;
        }

    	return false;
    }
    
    /**
     * Needs an open mCamera. ROTATION_0 turns the preview by 90 degrees. ROTATION_90 and
     * ROTATION_180 keep the camera default. ROTATION_270 turns it by 90 or 180 degrees depending
     * on screen size.
     */
    public void setupOrientation(){
    	Display display = ((WindowManager) 
    			getContext().getSystemService(
    					Context.WINDOW_SERVICE)).getDefaultDisplay();

        Log.d(Preview.TAG, "screen orientation = " + display.getOrientation());
    	
    	if( display.getRotation() == Surface.ROTATION_0   ){
    		mCamera.setDisplayOrientation(90);
    	}
    	
    	if( display.getRotation() == Surface.ROTATION_90  ){
    	}
    	
    	if( display.getRotation() == Surface.ROTATION_180 ){
    	}
    	
    	if( display.getRotation() == Surface.ROTATION_270 ){
    		// large screens use 90, smaller ones are turned upside down
        	if(DeviceInfo.screenSize() > 21 ){
        		mCamera.setDisplayOrientation(90);
        		return;
        	}else{
        		mCamera.setDisplayOrientation(180);
        		return;
        	}
    	}
    }
    
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, acquire the camera and tell it where
        // to draw.
        try {
        	openCamera();
            mCamera.setPreviewDisplay(holder);
        } catch (Exception exception) {
        	if( mCamera != null ) mCamera.release();
            mCamera = null;
        	Log.d(TAG, Log.getStackTraceString(exception));
        	DialogUtils.makeToast("???");
        }
    }

    /**
     * stopPreview also releases the camera; the next surfaceCreated reopens it through openCamera.
     */
    public void cameraEnd(){
    	stopPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Surface will be destroyed when we return, so stop the preview
        // and release the camera.
        cameraEnd();
    }

    /**
     * Only the last loop assigns optimalSize, so the result is the size with the largest
     * height/width ratio, and the first one wins a tie. For 1280x720 (0.5625) and 640x480 (0.75),
     * 640x480 is picked. An empty list gives null. Double.MIN_VALUE is the smallest positive
     * double, so any positive ratio beats it.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        Log.i("Camera Preview", "starting getOptimalPreviewSize");
	      for (Iterator<Camera.Size> iterator = sizes.iterator(); iterator.hasNext();) {
	            Camera.Size size =  iterator.next();
	            Log.i("Camera Preview","sizes dump:"+size.width + ", " + size.height);
	        }

        double targetRatio = -1;
        if(w > 0 && h > 0 )
        	targetRatio =  (double) w / h;

        int targetHeight = h;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(size.height - targetHeight) < minDiff) {
                minDiff = Math.abs(size.height - targetHeight);
            }
        }
        

        if( optimalSize == null ){
	        minDiff = Double.MAX_VALUE;
	        for (Camera.Size size : sizes) {
	            if (Math.abs((double)size.height/(double)size.width - targetRatio) < minDiff) {
	                minDiff = Math.abs((double)size.height/(double)size.width - targetRatio);
	            }
	        }
        }
        
        // pick the size with the largest height/width ratio
        if( optimalSize == null ){
	        minDiff = Double.MIN_VALUE;
	        for (Camera.Size size : sizes) {
	            double ratio = (double)size.height/(double)size.width;
	            if( ratio > minDiff ){
	            	optimalSize = size;
	            	minDiff = ratio;
	            }
	        }
        }
        
        return optimalSize;
    }
    
    

	/**
	 * Scales the preview so its height fills the screen width. For a 640x480 preview on a 720-wide
	 * screen, scale = 480/720 = 0.667, giving 720x960 before any swap. Returns false when there
	 * is no camera or no size.
	 */
	public boolean computeSize() {

		if( mCamera != null ){
	        Camera.Parameters parameters = mCamera.getParameters();
	        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
	      
	        optimalSize = getOptimalPreviewSize(sizes, 0, 0);

	        if( optimalSize == null ){
	        	DialogUtils.makeToast("Could not get optimal size for camera");
	        	return false;
	        }else{
		        Log.i(Preview.TAG, "optimal size: " + optimalSize.width + ", " + optimalSize.height);
	        }
	        
			int targetWidth = DeviceInfo.getScreenWidth();
			float scale = (float)optimalSize.height/targetWidth;
			
		        
		    ViewGroup.LayoutParams params = getLayoutParams();
		    int _width = Math.round(optimalSize.height / scale);
			int  _height = Math.round(optimalSize.width / scale);
			
		    if( swapWidthHeight() ){
		        int h = _height;
		        _height = _width;
		        _width = h;
		    }
		    
		    computedHeight = _height;
		    computedWidth = _width;
		    // The size counts as computed only once there are layout params to apply it to, so a
		    // call before layout (from the constructor) is repeated later.
		    sizeComputed = params != null;
		    
		    // Params are rewritten only when both the width and the height differ from the
		    // computed ones.
		    if( params != null && _width != params.width && _height != params.height ){
			    sizeComputed = true;
			    params.width = _width;
			    params.height = _height;
			    
			    // make sure this layout params are applied atleast one
			    getParent().requestLayout();
			    ((View) getParent()).forceLayout();
		    }
		    
		   Log.d(TAG, "Computed size = " + computedWidth + ", " + computedHeight );
           return true;
        }else{
        	return false;
        }
	}
	
	
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Now that the size is known, set up the camera parameters and begin
        // the preview.
        if (mCamera != null) {    	
            // check if we found the optimal size yet, otherwise compute it
	        if( !sizeComputed ){
	        	if( !computeSize() )
	        		return;
	        }
	        
	        // A new size or format while the preview runs stops the preview (keeping the camera),
	        // so the parameters are applied and the preview starts again below.
	        if( started ){
	        	mCamera.stopPreview();
	        	started = false;
	        }

	        Camera.Parameters parameters = mCamera.getParameters();
	        parameters.setPreviewSize(optimalSize.width, optimalSize.height);	
    		parameters.setJpegQuality(100);
    		
    		// The first supported mode in this order wins, so ON is preferred to AUTO; with no
    		// supported modes the default stays.
    		String[] prefferedFlashes = {Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_AUTO};
    		List<String> supportedFlashes = parameters.getSupportedFlashModes();
    		if( supportedFlashes != null){
		    	for( String s : prefferedFlashes ){
		    		if( supportedFlashes.contains(s) ){
		    			Log.d(TAG, "flash mode = " + s);
		    			parameters.setFlashMode(s);
		    			break;
		    		}
		    	}
    		}
    		
    		// Same rule: the first supported focus mode in this order is used.
    		String[] prefferedFocuses = {Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
    										Camera.Parameters.FOCUS_MODE_EDOF,
    										Camera.Parameters.FOCUS_MODE_INFINITY,
    										};
    		List<String> supportedFocuses = parameters.getSupportedFocusModes();
    		if( supportedFocuses != null){
		    	for( String s : prefferedFocuses ){
		    		if( supportedFocuses.contains(s) ){
		    			Log.d("CV", "focus mode = " + s);
		    			parameters.setFocusMode(s);
		    			break;
		    		}
		    	}
    		}
	        
	        // Parameters must be applied before startPreview so the preview uses optimalSize.
	        mCamera.setParameters(parameters);

	        if( !started ){
	    		startPreview();
		        started = true;
	        }
        }
    }
    
    // Return a buffer large enough for the preview callback
    public byte[] newCallbackBuffer(){
        if (mCamera == null)return null;
    	Camera.Parameters p = mCamera.getParameters();
    	Camera.Size s = p.getPreviewSize();
        int format = p.getPreviewFormat();
        int bits = ImageFormat.getBitsPerPixel(format);
        int bytes = 2;
		Log.i(TAG, "new buffer created bits = "+bits + " for format "+format);
        
		return new byte[ s.width * s.height * bytes ];
    }
    
    public void startPreview() {

        // Important: Call startPreview() to start updating the preview
        // surface. Preview must be started before you can take a picture.

		if (mCamera != null) {
			// The buffered callback is installed only if mFrameCapture is set before the preview
			// starts. Frames arrive only while a buffer is queued, and onPreviewFrame re-queues
			// this single buffer.
			if(mFrameCapture != null){
		    	mCamera.setPreviewCallbackWithBuffer(null);
				mCamera.setPreviewCallbackWithBuffer(this);
				mCamera.addCallbackBuffer(newCallbackBuffer());	
			}
			
	    	mCamera.startPreview();
	    	needstop = true;
		}
    }
    

    /**
     * Callbacks are cleared before stopping and releasing, so no frame reaches a released camera.
     * mCamera is nulled so openCamera opens it again.
     */
    public void stopPreview() {
        // Call stopPreview() to stop updating the preview surface.
    	// Important: Call release() to release the camera for use by other
        // applications.
        if( mCamera != null ){
			started = false;

			mCamera.setPreviewCallbackWithBuffer(null);
	        mCamera.stopPreview();
	        mCamera.setPreviewCallback(null);
	        mCamera.release();		
	        mCamera = null;
		}
    }
    
    
    // gets called as frames come in, passes the frame to the frame capture listener and returns the buffer
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera)
    {
    	if(mFrameCapture != null){
			Camera.Parameters p = camera.getParameters();
			Camera.Size s = p.getPreviewSize();
			mFrameCapture.onFrameCapture(data, s.width, s.height);
			  
		}
		mCamera.addCallbackBuffer(data);
    }
    
    

    /**
     * Runs on the timer thread and moves the capture onto the UI thread. The view's context must
     * be an Activity or the cast throws.
     */
    public class takepicktask extends TimerTask{
    	public Preview delegate;
    	@Override
    	public void run(){
    		takepickrunnable run = new takepickrunnable();
    		run.delegate = delegate;
    		Activity act = (Activity) delegate.getContext();
    		act.runOnUiThread(run);
    	}
    }

    public class takepickrunnable implements Runnable{
    	Preview delegate;
    	
        @Override
        public void run() {
       		if( delegate.delegate != null )
    		delegate.delegate.capture();
        }
    }

}
