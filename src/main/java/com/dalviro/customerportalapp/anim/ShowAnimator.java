/*
 * Reveals views by playing a loaded animation resource on each one and setting it to VISIBLE as it
 * runs. animateMany staggers a group by start offset, and the registered listeners hear a start
 * only from the first view's animation and an end only from the last view's. animateView acts only
 * on a view that isn't VISIBLE and passes all three callbacks to the listeners. Listeners added
 * with addAnimationListener apply to every later call and are never removed.
 */
package com.dalviro.customerportalapp.anim;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.ArrayList;
import java.util.List;

public class ShowAnimator implements ViewAnimator
{
    private final Context context;
    private final int animResId;
    private final List<Animation.AnimationListener> animationListeners;

    public ShowAnimator(final Context context, final int animResId)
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
            // A separate Animation per view lets each one carry its own start offset.
            Animation anim = AnimationUtils.loadAnimation(context, animResId);
            // A view's offset is its position times the spacing, for example 0, 50 and 100 ms for
            // a spacing of 50 ms.
            anim.setStartOffset(i * animSpacing);

            boolean isFirst = i == 0;
            // A single view counts as both first and last, so the listeners get both start and end
            // from it.
            boolean isLast = i == views.length - 1;

            anim.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    // Visibility is set from this view's own start callback rather than up front
                    // for the whole group.
                    view.setVisibility(View.VISIBLE);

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
                    // Set again at the end, so the view is left VISIBLE when its animation
                    // finishes.
                    view.setVisibility(View.VISIBLE);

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
        // A view that is already VISIBLE is skipped, and no listener is called.
        if (view.getVisibility() != View.VISIBLE)
        {
            Animation anim = AnimationUtils.loadAnimation(context, animResId);
            anim.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    // The listeners are told of the start before the view becomes VISIBLE.
                    for (Animation.AnimationListener listener : animationListeners)
                    {
                        listener.onAnimationStart(animation);
                    }

                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    for (Animation.AnimationListener listener : animationListeners)
                    {
                        listener.onAnimationEnd(animation);
                    }

                    view.setVisibility(View.VISIBLE);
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
        // Returns this so the constructor and the listener calls can be chained.
        this.animationListeners.add(listener);
        return this;
    }
}
