import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytalin.face.example.ExampleActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

/** Runs the example app; as its front camera, plays frames of a still face, then a moving one. */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
  @Test
  public void run() throws Exception {
    ShadowLog.stream = System.out;
    Camera.CameraInfo front = new Camera.CameraInfo();
    front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    front.orientation = 270;
    // Registered as camera 0, so the activity's search for a front camera, which starts at id 0,
    // stops here.
    ShadowCamera.addCameraInfo(0, front);
    ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
    TextView screen = (TextView) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
    String shown = "";
    // At most 400 rounds of 50 ms, about 20 seconds, or until the result text appears; n counts
    // only the frames fed.
    for (int i = 0, n = 0; i < 400 && !shown.startsWith("Liveness"); i++) {
      String now = screen.getText().toString();
      if (!now.equals(shown)) System.out.println("SCREEN: " + (shown = now));
      // Frames are fed only once the camera is open. The modulo binds to 20 * (n - 20) alone: n =
      // 31 centres the face at 420, n = 32 back at 200.
      if (app.camera != null) {
        // a still face for 20 frames, then it moves 20 pixels a frame
        shadowOf(app.camera).invokePreviewCallback(face(n < 20 ? 200 : 200 + 20 * (n - 20) % 240));
        n++;
      }
      Thread.sleep(50);
      // Runs what was posted to the main looper, the controller's handler among it.
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** A bright disc (the face) on a darker background, centred at x = cx. */
  private static byte[] face(int cx) {
    // NV21 at 640x480 is 307200 luma bytes, then 153600 interleaved chroma bytes.
    byte[] nv21 = new byte[640 * 480 * 3 / 2];
    // Chroma stays at 128, the neutral value, so the image is grey.
    Arrays.fill(nv21, (byte) 128);
    for (int i = 0; i < 640 * 480; i++) {
      int dx = i % 640 - cx, dy = i / 640 - 240;
      // The disc has a radius of 100 pixels around (cx, 240), the vertical centre.
      nv21[i] = (byte) (dx * dx + dy * dy < 100 * 100 ? 200 : 90);
    }
    return nv21;
  }
}
