/*
 * Common contract for hiding and showing views: one view, a staggered group, chained listeners.
 */
package com.dalviro.customerportalapp.anim;

import android.view.View;
import android.view.animation.Animation;

public interface ViewAnimator
{
    void animateMany(long animSpacing, View... views);

    void animateView(View view);

    ViewAnimator addAnimationListener(Animation.AnimationListener listener);
}
