// Stand-in for the Lottie animation view (com.airbnb.lottie): no animation; "playing" shows its drawable, "stopped" hides it.
package com.airbnb.lottie;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class LottieAnimationView extends ImageView {
    private boolean animating;

    public LottieAnimationView(Context context) {
        this(context, null);
    }

    public LottieAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageAlpha(0);
    }

    /** Is animating. */
    public boolean e() {
        return animating;
    }

    /** Stop. */
    public void f() {
        animating = false;
        setImageAlpha(0);
    }

    /** Play. */
    public void g() {
        animating = true;
        setImageAlpha(255);
    }
}
