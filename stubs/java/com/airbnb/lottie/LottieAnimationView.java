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

    public boolean isAnimating() {
        return animating;
    }

    public void cancelAnimation() {
        animating = false;
        // Hides it; Lottie pauses on its frame.
        setImageAlpha(0);
    }

    public void playAnimation() {
        animating = true;
        setImageAlpha(255);
    }
}
