/*
 * Shows the camera preview on this surface and takes JPEG pictures on request. The holder
 * callbacks drive the camera's life: surface creation opens it and attaches the preview, each
 * surface change sets picture rotation and starts the preview, and destruction stops and releases
 * it. Capture does nothing while the camera field is null, so pictures can be taken only between
 * creation and destruction.
 */
package com.dorrevel.clubdroid;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	private String LOG_NAME = "CameraSurfaceView";
	public Camera			camera;
	private SurfaceHolder 	mHolder;
	private Camera.Parameters 		params;

	public CameraSurfaceView(Context context) {
		super(context);
		mHolder = this.getHolder();
		mHolder.addCallback(this);
		// Push buffers is the surface type the camera preview needs on older platform versions;
		// newer versions set it on their own.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS); 
		Log.i(LOG_NAME, "Created CameraSurfaceview");
	}
	
	public CameraSurfaceView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
        mHolder  =   this.getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS); 
}
	
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	try {
    		if (camera != null) {
    			params = camera.getParameters();
				// The rotation key marks captured pictures as turned 90 degrees; it does not turn
				// the on-screen preview.
				params.set("rotation", 90);
    			Log.i(LOG_NAME, "Set up camera - width> "+width+" height> "+height);
    			camera.setParameters(params);
            	// The preview starts here rather than in surfaceCreated, once the surface has a
            	// size; width and height are only logged.
            	camera.startPreview();	  
    		} else {
                Log.i(LOG_NAME, "Couldn't set up Camera");    			
    		}
		} catch (Exception e) {
            Log.i(LOG_NAME, "Error setting up camera> "+e);
            // After any setup failure the camera is released and the reference dropped, so capture
            // returns false from then on.
            camera.release();
            camera = null;
		}
    }

    public void surfaceCreated(SurfaceHolder holder) {
    	// The camera is opened here and let go again in surfaceDestroyed
    	try {
			camera = Camera.open();
			camera.setPreviewDisplay(mHolder);
	        Log.i(LOG_NAME, "surfaceCreated - camera open> "+camera);

	        camera.setPreviewCallback(new Camera.PreviewCallback() {
	             public void onPreviewFrame(byte[] data, Camera cam) {
	                // Each preview frame only asks the view to redraw; the frame data is dropped.
	                invalidate();
	             }
	         });
    	} catch (IOException e) {
    		e.printStackTrace();
    	} catch (Exception e) {
            Log.i(LOG_NAME, "Non IO Error> "+e);
    		e.printStackTrace();
    	}
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }	
    
    public boolean capture(Camera.PictureCallback jPegHandler) {
        boolean result = false;
    	
        if (camera != null) {
           // Shutter and raw callbacks are null, so only JPEG data reaches the handler, later;
           // true means the request went out, not that a picture exists.
           camera.takePicture(null,null,jPegHandler);
           Log.i(LOG_NAME, "Took picture - handler> "+jPegHandler);
           result = true;
        }
        return result;
    }
    
}
