/*
 * Shows a camera preview with an overlay frame, takes a photo when the button is tapped,
 * post-processes it by mode and hands the JPEG bytes to a listener on the main thread. newInstance
 * packs the access info and mode into arguments, and onCreate reads them back. setArgs must run
 * before onCreateView, because initCamera uses the activity and the result is posted through the
 * handler that setActivity creates. At a tap, the click listener stores the overlay and preview
 * geometry in fields, and onPictureTaken later reads those fields through cutIdcardImage, so the
 * two must stay in step.
 */
package com.cytalin.face.livenessdetectionviewsdk.imagecapturer;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytalin.camerasdk.CameraManager;
import com.cytalin.camerasdk.PhotoModule;
import com.cytalin.face.livenessdetectorsdk.datatype.AccessInfo;
import com.cytalin.face.livenessdetectorsdk.livenessdetector.configs.ApplicationParameters;
import com.cytalin.face.livenessdetectorsdk.utilities.algorithms.DetectedRect;
import com.cytalin.face.livenessdetectorsdk.utilities.algorithms.FaceDetectionUtil;
import com.cytalin.face.idcardcaptorsdk.utilities.ImageUtil;
import com.cytalin.face.livenessdetectorsdk.utilities.utils.LogUtil;
import com.cytalin.face.livenessdetectorsdk.utilities.utils.PackageNameManager;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONException;

public class CaptureImageFragment extends Fragment implements View.OnTouchListener, CameraManager.CameraPictureCallback {
    public static final String TAG = CaptureImageFragment.class.getSimpleName();
    private AccessInfo accessInfo;
    /**
     * One of the CAPTURE_MODE_* values; it picks the camera facing, the layout and the
     * post-processing; stays 0 (ID card front) when no arguments are given.
     */
    private int mode = 0;
    private Activity activity;
    /**
     * Called once per captured picture, on the handler's looper; it must be set before the button
     * is tapped.
     */
    private OnImageCapturedEventListener imageCapturedListener;

    private ImageButton takePictureButton;
    private ImageView skeletonImageView;
    private View previewView;

    private PhotoModule photoModule = new PhotoModule();

    /**
     * Overlay frame bounds in parent coordinates, taken at the moment of the tap.
     */
    private int skeletonLeft;
    private int skeletonRight;
    private int skeletonTop;
    private int skeletonBottom;

    /**
     * A rectangle of preview-size dimensions centred on the preview view, used as the origin for
     * mapping the frame into the picture.
     */
    private int cropLeft;
    private int cropRight;
    private int cropTop;
    private int cropBottom;

    private int previewWidth;
    private int previewHeight;

    public static final int CAPTURE_MODE_IDCARD_FRONT = 0;
    public static final int CAPTURE_MODE_IDCARD_BACK = 1;
    public static final int CAPTURE_MODE_SELFIE = 2;
    public static final int CAPTURE_MODE_BACK_CAMERA = 3;

    private View rootView;
    /**
     * Bound to the activity's main looper in setActivity, so listener calls run on the UI thread.
     */
    private Handler handler;

    /**
     * The access info travels as its toString text and is parsed back with fromJsonString in
     * onCreate, so that text must be valid JSON for the round trip.
     */
    public static CaptureImageFragment newInstance(AccessInfo accessInfo, int mode) {

        CaptureImageFragment fragment = new CaptureImageFragment();
        Bundle args = new Bundle();
        args.putString("accessInfo", accessInfo.toString());
        args.putInt("mode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must be called before the fragment view is created, since initCamera dereferences the
     * activity.
     */
    public void setArgs(Activity activity, OnImageCapturedEventListener imageCapturedListener) {
        setActivity(activity);
        setOnDatabaseImageCapturedEventListener(imageCapturedListener);
    }

    /**
     * Every layout, id, string and drawable is looked up by name in this package at runtime, so a
     * renamed resource resolves to id 0 instead of failing at build time.
     */
    private String packageName = PackageNameManager.getPackageName();

    public void setActivity(Activity activity) {
        this.activity = activity;
        this.handler = new Handler(activity.getMainLooper());
    }

    public void setOnDatabaseImageCapturedEventListener(OnImageCapturedEventListener imageCapturedListener) {
        this.imageCapturedListener = imageCapturedListener;
    }

    /**
     * Must run after rootView is inflated. For each camera whose facing matches the mode it writes
     * extras onto the activity intent; the loop does not break, so the last matching index is the
     * one left in the intent.
     */
    private void initCamera() {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        //确定调用哪个摄像头
        int cameraEmphasized = 0;
        final int numberOfCameras = Camera.getNumberOfCameras();
        if (mode == CAPTURE_MODE_IDCARD_FRONT || mode == CAPTURE_MODE_IDCARD_BACK) {
            cameraEmphasized = Camera.CameraInfo.CAMERA_FACING_BACK;
        } else if (mode == CAPTURE_MODE_SELFIE) {

            cameraEmphasized = Camera.CameraInfo.CAMERA_FACING_FRONT;

        } else if (mode == CAPTURE_MODE_BACK_CAMERA){
            cameraEmphasized = Camera.CameraInfo.CAMERA_FACING_BACK;
        }

        for (int i = 0; i < numberOfCameras; ++i) {
            Camera.getCameraInfo(i, info);
            if (info.facing == cameraEmphasized) {
                this.activity.getIntent().putExtra("android.intent.extras.CAMERA_FACING", i);
                this.activity.getIntent().putExtra("max-picture-size", 1920);
                this.activity.getIntent().putExtra("target-preview-ratio", 1.77F);
            }
        }

        int cameraPreviewViewId = getResources().getIdentifier("cytalin_face_cameraPreviewView", "id", packageName);
        previewView = rootView.findViewById(cameraPreviewViewId);
        previewView.setOnTouchListener(this);
        // The extras above are already on the activity's intent when the activity is passed to
        // init; this fragment is then registered as the shutter data callback, which is how
        // onPictureTaken is reached.
        photoModule.init(this.activity, previewView);
        photoModule.setPlaneMode(true, false);
        photoModule.onStart();
        photoModule.setShutterRawDataCallback(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If parsing fails, the exception skips the mode read, so mode stays 0 even when a
        // different one was passed.
        try {
            if (getArguments() != null) {
                accessInfo = AccessInfo.fromJsonString(getArguments().getString("accessInfo"));
                mode = getArguments().getInt("mode");
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "JSONException", e);
        }
    }

    /**
     * The resume, pause and stop callbacks forward the fragment lifecycle to the PhotoModule.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (photoModule != null) {
            photoModule.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (photoModule != null) {
            photoModule.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (photoModule != null) {
            photoModule.onStop();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Defaults to the ID card frame id; the selfie and back camera modes share one layout and
        // switch to the face frame.
        int skeletonImageViewId = getResources().getIdentifier("cytalin_face_idcardSkeletonImageView", "id", packageName);
        if (mode == CAPTURE_MODE_IDCARD_FRONT || mode == CAPTURE_MODE_IDCARD_BACK) {
            rootView = inflater.inflate(getResources().getIdentifier("cytalin_database_image_fanpai", "layout", packageName), container, false);
            skeletonImageViewId = getResources().getIdentifier("cytalin_face_idcardSkeletonImageView", "id", packageName);
        } else if (mode == CAPTURE_MODE_SELFIE) {
            rootView = inflater.inflate(getResources().getIdentifier("cytalin_database_image_leiizhengjianzhao", "layout", packageName), container, false);
            skeletonImageViewId = getResources().getIdentifier("cytalin_face_faceSkeletonImageView", "id", packageName);
        } else if (mode == CAPTURE_MODE_BACK_CAMERA) {
            rootView = inflater.inflate(getResources().getIdentifier("cytalin_database_image_leiizhengjianzhao", "layout", packageName), container, false);
            skeletonImageViewId = getResources().getIdentifier("cytalin_face_faceSkeletonImageView", "id", packageName);
        }
        this.skeletonImageView = (ImageView) rootView.findViewById(skeletonImageViewId);
        this.takePictureButton = (ImageButton) rootView.findViewById(getResources().getIdentifier("cytalin_face_takePictureButton", "id", packageName));
        this.takePictureButton.setOnClickListener(this.takePictureListener);
        initCamera();

        // Hint text and frame drawable are replaced only for the two ID card modes; the other
        // modes keep whatever the layout defines.
        if (mode == CAPTURE_MODE_IDCARD_BACK) {
            ((TextView) rootView.findViewById(getResources().getIdentifier("cytalin_face_hintTextView", "id", packageName))).setText(getResources().getIdentifier("cytalin_face_database_image_hint_back", "string", packageName));
            skeletonImageView.setImageResource(getResources().getIdentifier("cytalin_face_idcard_shade_skeleton_minimum1", "drawable", packageName));
        } else if (mode == CAPTURE_MODE_IDCARD_FRONT) {
            ((TextView) rootView.findViewById(getResources().getIdentifier("cytalin_face_hintTextView", "id", packageName))).setText(getResources().getIdentifier("cytalin_face_database_image_hint_front", "string", packageName));
            skeletonImageView.setImageResource(getResources().getIdentifier("cytalin_face_idcard_shade_skeleton_minimum2", "drawable", packageName));
        }


        return rootView;
    }

    /**
     * Snapshots geometry before capturing. Example: a preview view from 0 to 1080 by 0 to 1920
     * with preview size 1080x1920 gives centre (540, 960) and a crop rectangle of 0..1080 by
     * 0..1920.
     */
    private View.OnClickListener takePictureListener = new View.OnClickListener() {

        public void onClick(View view) {
            LogUtil.i(TAG, "用户按了拍摄按钮");
            skeletonBottom = skeletonImageView.getBottom();
            skeletonLeft = skeletonImageView.getLeft();
            skeletonRight = skeletonImageView.getRight();
            skeletonTop = skeletonImageView.getTop();

            Point previewSize = photoModule.getPreviewSize();
            previewWidth = previewSize.x;
            previewHeight = previewSize.y;

            int previewCenterX = (previewView.getLeft() + previewView.getRight()) / 2;
            int previewCenterY = (previewView.getTop() + previewView.getBottom()) / 2;

            cropLeft = previewCenterX - previewWidth / 2;
            cropRight = previewCenterX + previewWidth / 2;
            cropTop = previewCenterY - previewHeight / 2;
            cropBottom = previewCenterY + previewHeight / 2;


            photoModule.captureWithCallBack(false);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the PhotoModule when the fragment leaves its activity.
        photoModule.onDestory();
    }

    /**
     * Maps screen rows to bitmap columns and screen columns, counted from the crop's right edge,
     * to bitmap rows, treating the picture as a quarter turn from the screen. Example: crop
     * 0..1080 by 0..1920, frame left 90, right 990, top 400, bottom 1000, bitmap 1920x1080 gives
     * x=400, y=90, w=600, h=900. Bitmap.createBitmap throws if the region leaves the bitmap.
     */
    public Bitmap cutIdcardImage(Bitmap bitmap) {

        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();


        int x = (int) (originalWidth * ((double) (skeletonTop - cropTop) / previewHeight));// start x
        int y = (int) (originalHeight * ((double) (cropRight - skeletonRight) / previewWidth));// start y
        int w = (int) (originalWidth * ((double) (skeletonBottom - skeletonTop)) / previewHeight);// width
        int h = (int) (originalHeight * ((double) (skeletonRight - skeletonLeft)) / previewWidth);// height

        bitmap = Bitmap.createBitmap(bitmap, x, y, w, h);
        return bitmap;
    }

    @Override
    public void onPictureTaken(byte[] data, CameraManager.CameraProxy camera) {

        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 stores 2 bytes per pixel, half the memory of ARGB_8888; the image has no alpha
        // anyway.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);


        List<DetectedRect> dets = null;
        boolean hasFace = false;

        if (mode == CAPTURE_MODE_IDCARD_FRONT || mode == CAPTURE_MODE_IDCARD_BACK) {

            bitmap = cutIdcardImage(bitmap);
            // Crops wider than 1925 px are scaled to ID_CARD_UPLOAD_IMAGE_WIDTH, and the height
            // keeps the aspect ratio, e.g. a 2400x1500 crop gets 0.625 times that width as its
            // height.
            if (bitmap.getWidth() > 1925) {

                int newWidth = ApplicationParameters.ID_CARD_UPLOAD_IMAGE_WIDTH;
                int newHeight = (int) (newWidth / (float) bitmap.getWidth() * bitmap.getHeight());

                if (1 == (newHeight & 0x0000001)) {
                    --newHeight;
                }

                if (1 == (newWidth & 0x0000001)) {
                    --newWidth;
                }
                bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
            }

            // After any scaling, both sides are forced even, e.g. 601x901 becomes 600x900, and
            // getSubBitmap is called only when a side actually changed.
            int newHeight = bitmap.getHeight();
            int newWidth = bitmap.getWidth();

            if ((newHeight & 0x0000001) == 1) {
                --newHeight;
            }
            if ((newWidth & 0x0000001) == 1) {
                --newWidth;
            }

            if (newHeight != bitmap.getHeight() || newWidth != bitmap.getWidth()) {
                bitmap = ImageUtil.getSubBitmap(bitmap, newWidth, newHeight);
            }

            // Only the first detected face is judged. A face whose right edge lies in the left
            // half is rejected (width 600, right 280: 560 < 600), and then one smaller than
            // REGISTER_IMAGE_MIN_FACE_PIXEL in either side is rejected; hasFace stays true only
            // when both checks pass.
            dets = FaceDetectionUtil.DetectAndroid(bitmap);

            String errMsg = "";
            if (!dets.isEmpty()) {
                errMsg = "检测成功";
                hasFace = true;
                DetectedRect dr = dets.get(0);

                if (dr.rect.right * 2 < bitmap.getWidth()) {
                    errMsg = "未对准摄像瞄准框";
                    hasFace = false;
                } else if (dr.rect.width() < ApplicationParameters.REGISTER_IMAGE_MIN_FACE_PIXEL
                        || dr.rect.height() < ApplicationParameters.REGISTER_IMAGE_MIN_FACE_PIXEL) {
                    errMsg = "上传图像中的人脸太小";
                    LogUtil.e(TAG, "should bigger than 140");
                    LogUtil.e(TAG, "Current size: " + dr.rect.width() + " * " + dr.rect.height());
                    hasFace = false;
                }
            } else {
                LogUtil.w(TAG, "no face on image");
                errMsg = "上传图像中没有人脸";
            }

        } else if (mode == CAPTURE_MODE_BACK_CAMERA || mode == CAPTURE_MODE_SELFIE) {

            android.hardware.Camera.CameraInfo info =
                    new android.hardware.Camera.CameraInfo();
            int numberOfCameras = android.hardware.Camera.getNumberOfCameras();
            int cameraEmphasized = mode == CAPTURE_MODE_BACK_CAMERA ?
                    Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            // Stops at the first camera with the wanted facing; if none matches, info keeps the
            // last camera inspected.
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == cameraEmphasized) {
                    break;
                }
            }

            Display display = this.activity.getWindowManager().getDefaultDisplay();
            int rotation = display.getRotation();
            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }
            // The front formula, which also applies whenever only one camera exists, mirrors the
            // compensation. Example: front orientation 270 at rotation 0 gives 270, then
            // (360-270)%360 = 90. Back orientation 90 at rotation 0 gives 90.
            int rotateAngle = 0;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT || numberOfCameras == 1) {
                rotateAngle = (info.orientation + degrees) % 360;
                rotateAngle = (360 - rotateAngle) % 360;
            } else {  // back-facing
                rotateAngle = (info.orientation - degrees + 360) % 360;
            }

            // The extra 180 is added without a modulo, so the angle passed ranges from 180 to 450.
            bitmap = ImageUtil.getRotateBitmap(bitmap, rotateAngle + 180);
        }


        // A JPEG above 600 KiB is rebuilt from a bitmap at a quarter of each side (1/16 of the
        // pixels) at quality 25. One above 200 KiB is recompressed at full size at quality 25, and
        // smaller ones are kept as they are, e.g. 700 KiB takes the first branch and 300 KiB the
        // second.
        byte[] jpegByteArray;
        jpegByteArray = ImageUtil.convertBitmapToJPEGByteArray(bitmap,
                ApplicationParameters.USER_REGISTRATION_UPLOAD_IMAGE_QUALITY);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        if (jpegByteArray.length > 600 * 1024) {
            Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 4, bitmap.getHeight() / 4, false)
                    .compress(Bitmap.CompressFormat.JPEG, 25, stream);
            jpegByteArray = stream.toByteArray();
        } else if (jpegByteArray.length > 200 * 1024) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 25, stream);
            jpegByteArray = stream.toByteArray();
        }

        // Final copies let the Runnable capture the values. hasFace is set only in the ID card
        // modes, so the selfie and back camera modes always deliver a null rectangle, and get(0)
        // is reached only when a face passed.
        final byte[] finalJpegByteArray = jpegByteArray;
        final boolean finalHasFace = hasFace;
        final List<DetectedRect> finalDets = dets;
        handler.post(new Runnable() {
            @Override
            public void run() {
                imageCapturedListener.OnImageCaptured(finalJpegByteArray, finalHasFace ? finalDets.get(0) : null);
            }
        });
    }

    /**
     * Any touch on the preview asks for autofocus; returning false leaves the event unconsumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        photoModule.autoFocus();
        return false;
    }

}
