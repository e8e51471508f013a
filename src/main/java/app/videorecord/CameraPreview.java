package app.videorecord;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * A SurfaceView that shows the preview of a Camera.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
        /**
         * The camera can be replaced through setCamera or restartPreview, and every preview call
         * uses whichever camera the field holds at that moment.
         */
        private Camera camera;
        private SurfaceHolder holder;

        public CameraPreview(Context context, Camera camera) {
            super(context);

            this.camera = camera;

            // Install a SurfaceHolder.Callback so we get notified when the
            // underlying surface is created and destroyed.
            this.holder = getHolder();
            this.holder.addCallback(this);
            this.holder.setSizeFromLayout();
            // Push-buffer surfaces are needed for camera preview on old API levels; newer
            // platforms ignore this setting.
            this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        /**
         * The preview is stopped on the old camera before the new one is swapped in, then the
         * holder is attached and the preview started on the new camera. Nothing happens if the
         * surface does not exist yet. A null argument makes the start fail, and that failure is
         * only logged.
         */
        public void restartPreview(Camera camera){
            if (holder.getSurface() == null){
              // preview surface does not exist
              return;
            }
            
            // stop preview before making changes
            try {
                this.camera.stopPreview();
            } catch (Exception e){
              // ignore: tried to stop a non-existent preview
            }
            
            setCamera(camera);

            // start preview with new settings
            try {
                this.camera.setPreviewDisplay(holder);
                this.camera.startPreview();
            } catch (Exception e){
                Log.d(VIEW_LOG_TAG, "Error starting camera preview: " + e.getMessage());
            }
        }

        public void setCamera(Camera camera) {
          this.camera = camera;
        }

        /**
         * Without a camera no preview starts here; restartPreview can supply one later.
         */
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                if (this.camera != null) {
                    this.camera.setPreviewDisplay(holder);
                    this.camera.startPreview();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(VIEW_LOG_TAG, "error opening preview");
            }
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            // empty. Take care of releasing the Camera preview in your activity.
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            // Every size or format change restarts the preview with the current camera.
            this.restartPreview(camera);
        }

    }
