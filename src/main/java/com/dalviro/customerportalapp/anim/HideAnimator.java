/*
 * Hides views by playing a loaded animation resource on each one and setting it to GONE when that
 * view's animation ends. animateMany staggers a group: the registered listeners hear a start only
 * from the first view's animation and an end only from the last view's. animateView acts only on a
 * view that is VISIBLE and passes all three callbacks to the listeners. Listeners are added with
 * addAnimationListener and apply to every later call.
 */
package com.dalviro.customerportalapp.anim;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.ArrayList;
import java.util.List;

public class HideAnimator implements ViewAnimator
{
    private final Context context;
    private final int animResId;
    private final List<Animation.AnimationListener> animationListeners;

    public HideAnimator(final Context context, final int animResId)
    {
        this.context = context;
        this.animResId = animResId;
        this.animationListeners = new ArrayList<>();
    }

    @Override
    public void animateMany(final long animSpacing, final View... views)
    {
        for (int i = 0; i < views.length; i++)
        {
            final View view = views[i];
            // Each view gets its own Animation instance, because one instance can't carry
            // different start offsets.
            Animation anim = AnimationUtils.loadAnimation(context, animResId);
            // The offset grows with the position: a spacing of 100 ms over three views gives 0,
            // 100 and 200 ms.
            anim.setStartOffset(i * animSpacing);

            // With a single view it is both first and last, so the listeners get both callbacks;
            // an empty array starts nothing and calls no listener.
            boolean isFirst = i == 0;
            boolean isLast = i == views.length - 1;

            anim.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    if (isFirst)
                    {
                        for (Animation.AnimationListener listener : animationListeners)
                        {
                            listener.onAnimationStart(animation);
                        }
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // Each view is hidden as its own animation ends, even though the listeners are
                    // told only once.
                    view.setVisibility(View.GONE);

                    if (isLast)
                    {
                        for (Animation.AnimationListener listener : animationListeners)
                        {
                            listener.onAnimationEnd(animation);
                        }
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }
            });

            view.startAnimation(anim);
        }
    }

    @Override
    public void animateView(View view)
    {
        // Views that are already INVISIBLE or GONE are left alone, and the listeners are not
        // called.
        if (view.getVisibility() == View.VISIBLE)
        {
            Animation anim = AnimationUtils.loadAnimation(context, animResId);
            anim.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    for (Animation.AnimationListener listener : animationListeners)
                    {
                        listener.onAnimationStart(animation);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // The listeners run before the view is set to GONE, so they still see it
                    // visible.
                    for (Animation.AnimationListener listener : animationListeners)
                    {
                        listener.onAnimationEnd(animation);
                    }
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                    for (Animation.AnimationListener listener : animationListeners)
                    {
                        listener.onAnimationRepeat(animation);
                    }
                }
            });

            view.startAnimation(anim);
        }
    }

    @Override
    public ViewAnimator addAnimationListener(Animation.AnimationListener listener)
    {
        // Listeners are kept for the life of this animator and returned for chaining.
        this.animationListeners.add(listener);
        return this;
    }
}
