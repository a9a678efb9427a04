/*
 * On a thread with no looper, the animation is set only when the main looper runs the post, not at
 * once as on a device.
 */
package jp.co.weltalin.android.maps.ads;

import android.os.Handler;
import android.os.Looper;
import android.view.animation.Animation;
import android.widget.ImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowView;

/**
 * A plain stand-in for the device's view animation (the host's part). On a device a worker thread
 * may start an animation on an image view that is not attached yet, and it runs from the first
 * frame; Robolectric's animation runner needs a Looper on the calling thread, so this shadow hands
 * such a start to the main looper.
 */
@Implements(ImageView.class)
public class ShadowWorkerAnimatedView extends ShadowView {

    @Implementation
    protected void setAnimation(final Animation animation) {
        if (Looper.myLooper() != null) {
            super.setAnimation(animation);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    ShadowWorkerAnimatedView.super.setAnimation(animation);
                }
            });
        }
    }
}
