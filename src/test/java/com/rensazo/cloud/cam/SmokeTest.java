package com.rensazo.cloud.cam;

import android.graphics.Bitmap;
import android.view.SurfaceView;

import com.rensazo.cloud.cam.stubs.Phone;
import com.rensazo.cloud.cam.stubs.ShadowPhoneSurfaceView;
import com.rensazo.cloud.cam.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void mask() throws Exception {
        Phone phone = Phone.boot();
        RuntimeEnvironment.getApplication().getSharedPreferences("com.stephentuso.welcome", 0).edit().putBoolean("Initial welcome screen", true).commit();
        Preferences p = Preferences.getInstance(RuntimeEnvironment.getApplication());
        p.setLogin("camera@example.com"); p.setPassword("secret"); p.setViewInformationShown(true); p.setShowMotionMask(true);
        phone.start();
        phone.waitFor(4000);
        System.out.println(phone.screen());
        SurfaceView sv = phone.top().findViewById(R.id.motionPreview_surfaceView);
        Bitmap b = ((ShadowPhoneSurfaceView) Shadow.extract(sv)).posted();
        System.out.println("posted " + b);
        if (b != null) { int n = 0; for (int x = 0; x < b.getWidth(); x++) for (int y = 0; y < b.getHeight(); y++) if (b.getPixel(x, y) != 0) n++; System.out.println("nonzero " + n + " of " + b.getWidth() * b.getHeight()); }
        phone.shot(new java.io.File("target/phone/mask.png"));
        phone.shutdown();
    }
}
