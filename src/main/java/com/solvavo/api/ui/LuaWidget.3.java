/*
 * Drives animated transitions and layout adjustments for a script-facing UI widget whose options
 * and callbacks arrive as Lua tables. playTransition reads the option table, picks an effect by
 * name and builds either a property-animator set (on API level Honeycomb and above) or a view
 * Animation. View animations go through startViewAnimation, which applies delay, duration and
 * curve options and attaches a listener. That listener reports start and end to the native
 * AnimationCallback and posts the script's own started and ended functions to the main handler.
 * The currentState field is shared by all of these paths: the script callbacks, the animation
 * start, the finish hook and pending-widget registration only happen while it equals STATE_ACTIVE.
 * The remaining helpers adjust position, height, visibility and child indexes against the Android
 * view tree.
 */
package com.solvavo.api.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import com.solvavo.android.KonyMain;
import com.solvavo.js.api.KonyJSObject;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;
import internal.AnimationCallback;
import internal.AnimationFactory;
import internal.CollapseAnimation;
import internal.ContainerHolder;
import internal.ContainerWidget;
import internal.FlipAnimation;
import internal.Form;
import internal.GradientInfo;
import internal.LayoutContainer;
import internal.LayoutNode;
import internal.PropertyHolder;
import internal.Renderable;
import internal.ReverseInterpolator;
import internal.RotationAnimation;
import internal.TableUtils;

/**
 * The "height" animations hand this object to ObjectAnimator, which finds the property through an
 * int setter named for it, so this type must expose a setHeight(int) that the animator can reach.
 */
public abstract class LuaWidget extends KonyJSObject implements PropertyHolder, LayoutNode, Renderable, LayoutContainer.Listener {
    public static String ANIM_CALLBACKS_KEY;
    public static String FLIPCCW_KEY;
    public static String ANIM_STARTED_KEY;
    public static String FADE_KEY;
    public static String HEIGHT_KEY;
    public static String FLIPCW_KEY;
    public static String ANIM_DELAY_KEY;
    public static String DEFAULT_KEY;
    public static String EXPAND_KEY;
    public static String ANIM_EFFECT_KEY;
    public static String ANIM_DURATION_KEY;
    public static String NONE_KEY;
    public static String COLLAPSE_KEY;
    public static String ANIM_ENDED_KEY;
    public static String REVEAL_KEY;
    public static String ANIM_CURVE_KEY;
    public static String ANIMATION_ID_ALT_KEY;
    /**
     * currentState is compared with this value before starting a view animation, sending script
     * callbacks, running onAnimationFinished and registering as pending.
     */
    public static int STATE_ACTIVE;
    /**
     * Used as the duration for the animation sets built from the ANIMATION_ID_ALT_KEY option.
     */
    public static int DEFAULT_TIMEOUT;
    /**
     * Written by captureAnimationState just before each view animation, and only on API level
     * Honeycomb and above.
     */
    private int savedHeight;
    private float savedAlpha;
    public int currentState = LuaWidget.DEFAULT_MODE;
    /**
     * When true, registerForPending skips this widget even while it is active.
     */
    public boolean ignoreClone = false;

    /**
     * Reads ANIMATION_ID_ALT_KEY first and ANIM_EFFECT_KEY second; each effect branch that starts
     * something returns at once. If the effect key is absent, the callback still gets onStart and
     * then onEnd straight away. The backward flag flips the rotation sign of the flip effects and
     * is passed on to the players.
     */
    private void playTransition(LuaTable options, AnimationCallback callback, boolean backward) {
        View widget = getWidget();
        // LuaNil.nil marks an absent key; a present value is cast to String, so a non-string value
        // fails with a ClassCastException.
        Object animId = options.getTable(ANIMATION_ID_ALT_KEY);
        if (animId != LuaNil.nil) {
            String animName = (String) animId;
            if (animName.equalsIgnoreCase(COLLAPSE_KEY)) {
                AnimationSet animSet = new AnimationSet(KonyMain.getActivityContext(), null);
                // Measuring with AT_MOST the parent's width and an UNSPECIFIED height gives the
                // widget a measured height that fits its content before CollapseAnimation is
                // built. Here getParent() is called without a null check.
                widget.measure(View.MeasureSpec.makeMeasureSpec(getParent().getWidget().getMeasuredWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                animSet.addAnimation(new CollapseAnimation(widget, false));
                animSet.setDuration(DEFAULT_TIMEOUT);
                applyAnimationOptions(animSet, options);
            } else if (animName.equalsIgnoreCase(EXPAND_KEY)) {
                AnimationSet animSet = new AnimationSet(KonyMain.getActivityContext(), null);
                widget.measure(View.MeasureSpec.makeMeasureSpec(getParent().getWidget().getMeasuredWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                animSet.addAnimation(new CollapseAnimation(widget, true));
                animSet.setInterpolator(new LinearInterpolator());
                animSet.setDuration(DEFAULT_TIMEOUT);
                applyAnimationOptions(animSet, options);
            }
        }
        // Effects are matched without regard to case in this order: fade, reveal, flip clockwise,
        // flip counter-clockwise, the four literal rotations, collapse, expand,
        // default/none/empty, and finally the factory.
        Object animEffect = options.getTable(ANIM_EFFECT_KEY);
        if (animEffect != LuaNil.nil) {
            String effectName = (String) animEffect;
            if (effectName.equalsIgnoreCase(FADE_KEY)) {
                // On API levels below Honeycomb, fade builds nothing here and drops through to
                // AnimationFactory.createAnimation further down.
                if (KonyMain.apiLevel >= Build.VERSION_CODES.HONEYCOMB) {
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.play(ObjectAnimator.ofFloat(getWidget(), "alpha", 1.0f, 0.0f));
                    playAnimationDefault(animatorSet, options, callback, backward);
                    return;
                }
            } else if (!effectName.equalsIgnoreCase(REVEAL_KEY)) {
                if (effectName.equalsIgnoreCase(FLIPCW_KEY)) {
                    if (KonyMain.apiLevel >= Build.VERSION_CODES.HONEYCOMB) {
                        AnimatorSet animatorSet = new AnimatorSet();
                        // For FLIPCW, rotationY goes to -90 going forward and to +90 when
                        // backward; FLIPCCW swaps the signs. While rotating, the view shrinks to
                        // 0.4 of its width and 0.9 of its height.
                        animatorSet.playTogether(backward ? ObjectAnimator.ofFloat(getWidget(), "rotationY", 0.0f, 90.0f) : ObjectAnimator.ofFloat(getWidget(), "rotationY", 0.0f, -90.0f), ObjectAnimator.ofFloat(getWidget(), "scaleX", 1.0f, 0.4f), ObjectAnimator.ofFloat(getWidget(), "scaleY", 1.0f, 0.9f));
                        // The pivot is placed at the centre using integer division, so a measured
                        // width of 301 puts it at 150.
                        widget.setPivotX(widget.getMeasuredWidth() / 2);
                        widget.setPivotY(widget.getMeasuredHeight() / 2);
                        playAnimationDefault(animatorSet, options, callback, backward);
                        return;
                    }
                    // Without a parent the width stays 0, so the widget is measured with AT_MOST
                    // 0.
                    int parentWidth = 0;
                    if (getParent() != null) {
                        parentWidth = getParent().getWidget().getMeasuredWidth();
                    }
                    widget.measure(View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    AnimationSet animSet = new AnimationSet(KonyMain.getActivityContext(), null);
                    // Below Honeycomb, the FlipAnimation itself is started; the AnimationSet that
                    // wraps it is never passed on.
                    FlipAnimation anim = backward ? new FlipAnimation(widget, 0, 90) : new FlipAnimation(widget, 0, -90);
                    animSet.addAnimation(anim);
                    startViewAnimation(anim, options, callback, backward);
                    return;
                }
                if (effectName.equalsIgnoreCase(FLIPCCW_KEY)) {
                    if (KonyMain.apiLevel >= Build.VERSION_CODES.HONEYCOMB) {
                        AnimatorSet animatorSet = new AnimatorSet();
                        animatorSet.playTogether(backward ? ObjectAnimator.ofFloat(getWidget(), "rotationY", 0.0f, -90.0f) : ObjectAnimator.ofFloat(getWidget(), "rotationY", 0.0f, 90.0f), ObjectAnimator.ofFloat(getWidget(), "scaleX", 1.0f, 0.4f), ObjectAnimator.ofFloat(getWidget(), "scaleY", 1.0f, 0.9f));
                        widget.setPivotX(widget.getMeasuredWidth() / 2);
                        widget.setPivotY(widget.getMeasuredHeight() / 2);
                        playAnimationDefault(animatorSet, options, callback, backward);
                        return;
                    }
                    int parentWidth = 0;
                    if (getParent() != null) {
                        parentWidth = getParent().getWidget().getMeasuredWidth();
                    }
                    widget.measure(View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    AnimationSet animSet = new AnimationSet(KonyMain.getActivityContext(), null);
                    FlipAnimation anim = backward ? new FlipAnimation(widget, 0, -90) : new FlipAnimation(widget, 0, 90);
                    animSet.addAnimation(anim);
                    startViewAnimation(anim, options, callback, backward);
                    return;
                }
                // The four rotation names are matched as literals. The CCW variants wrap the same
                // RotationAnimation in a ReverseInterpolator, but if ANIM_CURVE_KEY is present
                // startViewAnimation replaces that interpolator with its own.
                if (effectName.equalsIgnoreCase("Rotate0To90CW")) {
                    AnimationSet animSet = new AnimationSet(KonyMain.getActivityContext(), null);
                    RotationAnimation anim = new RotationAnimation(widget, 0, 90);
                    animSet.addAnimation(anim);
                    startViewAnimation(anim, options, callback, backward);
                    return;
                }
                if (effectName.equalsIgnoreCase("Rotate0To90CCW")) {
                    AnimationSet animSet = new AnimationSet(KonyMain.getActivityContext(), null);
                    RotationAnimation anim = new RotationAnimation(widget, 0, 90);
                    animSet.addAnimation(anim);
                    animSet.setInterpolator(new ReverseInterpolator());
                    startViewAnimation(animSet, options, callback, backward);
                    return;
                }
                if (effectName.equalsIgnoreCase("RotateFrom90To0CW")) {
                    AnimationSet animSet = new AnimationSet(KonyMain.getActivityContext(), null);
                    // Starts at -90 degrees and turns back to 0.
                    RotationAnimation anim = new RotationAnimation(widget, -90, 0);
                    animSet.addAnimation(anim);
                    startViewAnimation(animSet, options, callback, backward);
                    return;
                }
                if (effectName.equalsIgnoreCase("RotateFrom90To0CCW")) {
                    AnimationSet animSet = new AnimationSet(KonyMain.getActivityContext(), null);
                    RotationAnimation anim = new RotationAnimation(widget, -90, 0);
                    animSet.addAnimation(anim);
                    animSet.setInterpolator(new ReverseInterpolator());
                    startViewAnimation(animSet, options, callback, backward);
                    return;
                }
                if (effectName.equalsIgnoreCase(COLLAPSE_KEY)) {
                    int parentWidth = 0;
                    if (getParent() != null) {
                        parentWidth = getParent().getWidget().getMeasuredWidth();
                    }
                    widget.measure(View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    // The animator drives this object's "height" from the view's current height
                    // down to 0, and this widget is passed to playAnimation as the animation
                    // target.
                    if (KonyMain.apiLevel >= Build.VERSION_CODES.HONEYCOMB) {
                        AnimatorSet animatorSet = new AnimatorSet();
                        animatorSet.play(ObjectAnimator.ofInt(this, "height", getWidget().getHeight(), 0));
                        playAnimation(animatorSet, options, callback, backward, this);
                        return;
                    }
                    AnimationSet animSet = new AnimationSet(KonyMain.getActivityContext(), null);
                    CollapseAnimation anim = new CollapseAnimation(widget, false);
                    animSet.addAnimation(anim);
                    startViewAnimation(animSet, options, callback, backward);
                    return;
                }
                if (effectName.equalsIgnoreCase(EXPAND_KEY)) {
                    int parentWidth = 0;
                    if (getParent() != null) {
                        parentWidth = getParent().getWidget().getMeasuredWidth();
                    }
                    widget.measure(View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    if (KonyMain.apiLevel >= Build.VERSION_CODES.HONEYCOMB) {
                        AnimatorSet animatorSet = new AnimatorSet();
                        // Grows "height" from 0 to getTargetHeight().
                        animatorSet.play(ObjectAnimator.ofInt(this, "height", 0, getTargetHeight()));
                        playAnimation(animatorSet, options, callback, backward, this);
                        return;
                    }
                    AnimationSet animSet = new AnimationSet(KonyMain.getActivityContext(), null);
                    CollapseAnimation anim = new CollapseAnimation(widget, true);
                    animSet.addAnimation(anim);
                    startViewAnimation(animSet, options, callback, backward);
                    return;
                }
                // Default, none and the empty string mean no animation. The callback gets onStart
                // and onEnd in that order, on the calling thread.
                if (effectName.equalsIgnoreCase(DEFAULT_KEY) || effectName.equalsIgnoreCase(NONE_KEY) || effectName.equalsIgnoreCase("")) {
                    if (callback != null) {
                        callback.onStart();
                        callback.onEnd();
                        return;
                    }
                    return;
                }
                // Any other name is first looked up as an AnimatorSet. If the factory returns
                // null, or the API level is below Honeycomb, control falls through to the view
                // Animation below.
                if (KonyMain.apiLevel >= Build.VERSION_CODES.HONEYCOMB) {
                    AnimatorSet animatorSet = AnimationFactory.createAnimatorSet(effectName);
                    if (animatorSet != null) {
                        playAnimationDefault(animatorSet, options, callback, backward);
                        return;
                    }
                }
            } else if (KonyMain.apiLevel >= Build.VERSION_CODES.HONEYCOMB) {
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.play(ObjectAnimator.ofFloat(getWidget(), "alpha", 0.0f, 1.0f));
                playAnimationDefault(animatorSet, options, callback, backward);
                return;
            }
            // If the factory returns null, startViewAnimation only captures state and returns, so
            // neither the callback nor any script function is ever invoked.
            Animation animation = AnimationFactory.createAnimation(effectName);
            startViewAnimation(animation, options, callback, backward);
        } else if (callback != null) {
            callback.onStart();
            callback.onEnd();
        }
    }

    private void startViewAnimation(Animation animation, LuaTable options, final AnimationCallback callback, final boolean backward) {
        // Runs before the null check, so the saved height and alpha are refreshed even when there
        // is nothing to animate.
        captureAnimationState();
        if (animation == null) {
            return;
        }
        double d = 0.0d;
        Object delayObj = options.getTable(ANIM_DELAY_KEY);
        // Delay is given in seconds and becomes milliseconds, so 0.25 gives 250. An absent or
        // negative value gives 0. The value is cast to Double, so it must be numeric.
        if (delayObj != LuaNil.nil && (d = ((Double) delayObj).doubleValue()) >= 0.0d) {
            animation.setStartOffset((long) (1000.0d * d));
        } else {
            animation.setStartOffset(0L);
        }
        Object durationObj = options.getTable(ANIM_DURATION_KEY);
        // Same conversion as the delay: 1.5 gives 1500 ms. An absent or negative value defaults to
        // 1000 ms.
        if (durationObj != LuaNil.nil && (d = ((Double) durationObj).doubleValue()) >= 0.0d) {
            animation.setDuration((long) (1000.0d * d));
        } else {
            animation.setDuration(1000L);
        }
        Object interpolatorObj = options.getTable(ANIM_CURVE_KEY);
        if (interpolatorObj != LuaNil.nil) {
            // The curve code is truncated to an int, so 2.7 becomes 2. Code 0 accelerates, 1
            // decelerates, 2 does both, and any other code is linear. When backward is set, the
            // chosen curve is wrapped in ReverseInterpolator. Without the key, the animation keeps
            // whatever interpolator it already had.
            int type = ((Double) interpolatorObj).intValue();
            Interpolator interpolator = null;
            switch (type) {
                case 0:
                    interpolator = backward ? new ReverseInterpolator(new AccelerateInterpolator()) : new AccelerateInterpolator();
                    break;
                case 1:
                    interpolator = backward ? new ReverseInterpolator(new DecelerateInterpolator()) : new DecelerateInterpolator();
                    break;
                case 2:
                    interpolator = backward ? new ReverseInterpolator(new AccelerateDecelerateInterpolator()) : new AccelerateDecelerateInterpolator();
                    break;
                default:
                    interpolator = backward ? new ReverseInterpolator(new LinearInterpolator()) : new LinearInterpolator();
                    break;
            }
            animation.setInterpolator(interpolator);
        }
        // Setting this listener replaces any listener already set on the animation object.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation2) {
                // The native callback hears about the start first; only after that is the script's
                // started function queued.
                Object animStartedCallback;
                if (callback != null) {
                    callback.onStart();
                }
                Object animationCallbacks = options.getTable(LuaWidget.ANIM_CALLBACKS_KEY);
                if (animationCallbacks != LuaNil.nil) {
                    animStartedCallback = ((LuaTable) animationCallbacks).getTable(LuaWidget.ANIM_STARTED_KEY);
                } else {
                    animStartedCallback = null;
                }
                // The null check covers a missing callbacks table; LuaNil.nil covers a missing
                // started entry. Both are skipped while the widget is inactive.
                if (animStartedCallback != null && animStartedCallback != LuaNil.nil && LuaWidget.this.currentState == LuaWidget.STATE_ACTIVE) {
                    // The main-thread handler receives the script function as obj and this widget
                    // in the bundle under "key0".
                    Message msg = Message.obtain();
                    msg.what = 1;
                    msg.obj = animStartedCallback;
                    Bundle data = new Bundle(1);
                    data.putSerializable("key0", LuaWidget.this);
                    msg.setData(data);
                    KonyMain.getMainHandler().sendMessage(msg);
                }
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                Object animEndedCallback;
                // On end the order is: the script's ended message is queued, the native onEnd
                // runs, and then onAnimationFinished is posted.
                Object animationCallbacks = options.getTable(LuaWidget.ANIM_CALLBACKS_KEY);
                if (animationCallbacks != LuaNil.nil) {
                    animEndedCallback = ((LuaTable) animationCallbacks).getTable(LuaWidget.ANIM_ENDED_KEY);
                } else {
                    animEndedCallback = null;
                }
                if (animEndedCallback != null && animEndedCallback != LuaNil.nil && LuaWidget.this.currentState == LuaWidget.STATE_ACTIVE) {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    msg.obj = animEndedCallback;
                    Bundle data = new Bundle(1);
                    data.putSerializable("key0", LuaWidget.this);
                    msg.setData(data);
                    KonyMain.getMainHandler().sendMessage(msg);
                }
                if (callback != null) {
                    callback.onEnd();
                }
                // Posting runs onAnimationFinished in a later pass of the view's message loop,
                // after this end handling has returned, and the active state is checked again at
                // that time.
                LuaWidget.this.getWidget().post(new Runnable() {
                    @Override
                    public void run() {
                        if (LuaWidget.this.currentState == LuaWidget.STATE_ACTIVE) {
                            LuaWidget.this.onAnimationFinished();
                        }
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }
        });
        // An inactive widget keeps the configured animation and listener, but since the animation
        // never starts, no start or end callback ever runs.
        if (this.currentState == STATE_ACTIVE) {
            getWidget().startAnimation(animation);
        }
    }

    private void captureAnimationState() {
        // getAlpha exists only from Honeycomb on; below that, the saved fields keep their previous
        // values.
        if (KonyMain.apiLevel >= Build.VERSION_CODES.HONEYCOMB) {
            this.savedHeight = getTargetHeight();
            this.savedAlpha = getWidget().getAlpha();
        }
    }

    /**
     * Returns true at the first index where a color or a stop position differs, then checks
     * orientation. The loop runs over gI1's color count and indexes the other arrays by the same
     * positions. If gI1 has no colors, the result is false without looking at orientation. For
     * example, colors [red, blue] against [red, green] returns true at index 1.
     */
    private boolean hasChangedTransform(GradientInfo gI1, GradientInfo gI2) {
        int[] colors1 = gI1.getColors();
        int[] colors2 = gI2.getColors();
        float[] positions1 = gI1.getPositions();
        float[] positions2 = gI2.getPositions();
        if (colors1 != null) {
            for (int i = 0; i < colors1.length; i++) {
                if (colors1[i] != colors2[i] || positions1[i] != positions2[i]) {
                    return true;
                }
            }
            if (gI1.getOrientation() != gI2.getOrientation()) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Adds getTop up the parent chain until the parent is the root view, whose own offset is left
     * out. A view at top 10 inside a container at top 40 that sits directly under the root gives
     * 50. Each parent is cast to View.
     */
    private int getAbsoluteTop(View v) {
        if (v.getParent() == v.getRootView()) {
            return v.getTop();
        }
        return v.getTop() + getAbsoluteTop((View) v.getParent());
    }

    // Adds this widget to the current form's pending widgets.
    private void registerForPending() {
        // A widget is added only when tracking is on, a current form exists, the widget is active
        // and ignoreClone is false.
        if (KonyMain.trackPendingWidgets && Form.getCurrentForm() != null && this.currentState == STATE_ACTIVE && !this.ignoreClone) {
            Form.pendingWidgets.add(this);
        }
    }

    // Shifts the index past extra container children found up to it.
    private int getAdjustedIndex(int i) {
        // A Form uses its layout's container view only if that view is a LayoutContainer; a
        // ContainerHolder uses its own container. Anything else gets the index back unchanged.
        LayoutContainer parent = null;
        if (this instanceof Form) {
            ViewGroup vg = ((Form) this).formLayout.getContainerView();
            if (vg instanceof LayoutContainer) {
                parent = (LayoutContainer) vg;
            }
        } else if (this instanceof ContainerHolder) {
            parent = ((ContainerHolder) this).getLayoutContainer();
        }
        if (parent != null) {
            int childCount = parent.getChildCount();
            // Each ExtraView seen raises i, which lets the scan go further. With children [Extra,
            // A, B] and i = 1, j = 0 makes i equal to 2, j = 1 and j = 2 pass, and the result is
            // 2, which points at B.
            for (int j = 0; i >= j && j < childCount; j++) {
                View v = parent.getChildAt(j);
                if (v instanceof ContainerWidget.ExtraView) {
                    i++;
                }
            }
        }
        return i;
    }

    public static void setTableEntry(LuaWidget luaWidget, Object key, Object value) {
        // Static form of setProperty, taking the widget explicitly.
        luaWidget.setProperty(key, value);
    }

    public void setHorizontalOffset(float offset) {
        if (KonyMain.apiLevel >= Build.VERSION_CODES.HONEYCOMB) {
            // setX is given the layout left plus the offset, so the offset is relative to where
            // layout placed the view. Below Honeycomb the content is scrolled instead, the offset
            // is truncated to an int, and the vertical scroll is kept.
            getWidget().setX(offset + getWidget().getLeft());
        } else {
            getWidget().scrollTo((int) offset, getWidget().getScrollY());
        }
    }

    public void applyPercentHeight() {
        // The height value is a percentage of the parent's measured height: 50 with a parent of
        // 800 gives 400, and 33.3 with a parent of 100 truncates to 33. getParent() must be
        // non-null, and the parent should already be measured.
        Object height = TableUtils.coerceValue(super.getTable(HEIGHT_KEY), 1);
        if (height != null && height != LuaNil.nil) {
            double h = ((Double) height).doubleValue() / 100.0d;
            double parentHeight = getParent().getWidget().getMeasuredHeight();
            applyHeight((int) (h * parentHeight));
        }
    }

    public void applyVisibility(int visibility) {
        // Only VISIBLE maps to true; INVISIBLE and GONE both become false.
        setVisibility(visibility == View.VISIBLE);
    }
}
