/*
 * Connects script-side widget objects to the Android View each one wraps, applying property
 * changes, opacity, elevation, outlines and clipping to that view. Two animation paths are driven
 * by script tables: property animations through an AnimatorSet, and the "Collapse"/"Expand" view
 * animations through an AnimationSet. Shared static keys are compared by reference, and the static
 * mode values are compared with the per-instance currentState. Work that touches the view
 * (starting animations, firing script callbacks) happens only when currentState equals
 * STATE_ACTIVE. Script callbacks run either directly or as messages on the KonyMain handler. A
 * static helper sends accessibility announcements by choosing a source view from several
 * fallbacks.
 */
package com.solvavo.api.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.accessibility.AccessibilityRecordCompat;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.js.api.KonyJSObject;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;

import java.util.ArrayList;
import java.util.TreeMap;
import internal.EventSource;
import internal.LuaStack;
import internal.LegacyWidgetAnimator;
import internal.ModernWidgetAnimator;
import internal.GradientInfo;
import internal.GradientStop;
import internal.InterpolatorWrapper;
import internal.PropertyHolder;
import internal.CollapseAnimation;
import internal.AnimationBridge;
import internal.AnimationEventHandler;
import internal.LayoutNode;
import internal.Renderable;
import internal.TableUtils;
import internal.EventDispatcher;
import internal.AnimationState;
import internal.ActivityProvider;
import internal.OutlineFactory;
import internal.ContainerHost;
import internal.TransformValue;

public abstract class LuaWidget extends KonyJSObject implements PropertyHolder, LayoutNode, Renderable, EventSource.Listener {
    public static int DEFAULT_OFFSET;
    public static int DEFAULT_TIMEOUT;
    public static int DEFAULT_MODE;
    public static int STATE_ACTIVE;

    public static String ANIM_DELAY_KEY;

    public static String ANIM_CURVE_KEY;

    public static String ANIMATE_NOW_ALT_KEY;

    public static String ANIM_STARTED_KEY;

    public static String ANIM_ENDED_KEY;

    public static String ANIM_CALLBACKS_KEY;

    public static String ANCHOR_POINT_KEY;

    public static String WIDTH_KEY;

    public static String HEIGHT_KEY;

    public static String ANIMATION_KEY;

    public static String ANIMATION_EVENTS_ALT_KEY;

    public static String ANIMATION_ID_ALT_KEY;

    public static String TRANSFORM_KEY;

    public static String DELAY_KEY;

    public static String DURATION_KEY;

    public static String ANIM_DURATION_KEY;

    public AnimationState animationState;
    public ContainerHost container;
    public EventDispatcher eventDispatcher;
    /**
     * Copies DEFAULT_MODE's value when the instance is created, so a later setDefaultState call
     * does not change the state of widgets that already exist.
     */
    public int currentState = DEFAULT_MODE;
    /**
     * Holds every handle made by createAnimationHandle until removeAnimation takes it out, so
     * handles stay reachable while they run.
     */
    public ArrayList<AnimationEntry> animations = new ArrayList<>();

    /**
     * Ties one animation handle to its keyframes (an int-keyed table of float-ordered maps of
     * gradient stops) plus opaque color and data payloads, so removeAnimation can stop the handle
     * and release the keyframes together.
     */
    public class AnimationEntry {
        public AnimationBridge animator;
        public Object colorArray;
        public SparseArray<TreeMap<Float, SparseArray<GradientStop>>> keyframes;
        public Object data;

        public AnimationEntry(final AnimationBridge animator,
                final SparseArray<TreeMap<Float, SparseArray<GradientStop>>> keyframes,
                Object arr, Object data) {
            this.animator = animator;
            this.colorArray = arr;
            this.data = data;
            this.keyframes = keyframes;
        }
    }

    /**
     * Returns the given value unchanged unless the key is the transform or anchor-point key,
     * matched by reference and not by equals. The transform key gets a fresh TransformValue and
     * the anchor point gets a centred {x=0.5, y=0.5} table. The dispatcher is told about the key
     * only when the result is non-nil and both eventDispatcher and animationState are set.
     */
    private Object createDefaultValue(String key, Object value) {
        Object defVal = value;
        if (key == TRANSFORM_KEY) {
            defVal = new TransformValue();
        } else if (key == ANCHOR_POINT_KEY) {
            defVal = new LuaTable();
            ((LuaTable) defVal).setTable("x", 0.5d);
            ((LuaTable) defVal).setTable("y", 0.5d);
        }

        if (defVal != LuaNil.nil && defVal != null && eventDispatcher != null && animationState != null) {
            eventDispatcher.dispatch(getWidgetType(), key);
        }
        return defVal;
    }

    /**
     * Has no effect while the widget is in the default mode. The key is interned so the reference
     * comparisons below can match the shared static key constants.
     */
    private void setProperty(Object key, Object value) {
        if (currentState == DEFAULT_MODE) {
            return;
        }
        Object keyname = ((String) key).intern();
        if (keyname == ANIMATE_NOW_ALT_KEY && value != LuaNil.nil) {
            LuaTable animationTable = (LuaTable) value;
            loadFromTable(animationTable);
        }
        if (keyname == ANIMATION_KEY && value != LuaNil.nil) {
            resetLayout();
        }

        // Width is a percentage of the parent's measured width, e.g. 50.0 with a parent measured
        // at 400 px gives 0.5 * 400 = 200 px, truncated toward zero. The value must be a Double
        // and the parent must already be measured, otherwise the result is 0.
        if (keyname == WIDTH_KEY && value != LuaNil.nil) {
            setWidthValue((int) (((Double) value / 100) * getParent().getWidget().getMeasuredWidth()));
        }

        if (keyname == HEIGHT_KEY && value != LuaNil.nil) {
            setHeightValue((int) (((Double) value / 100) * getParent().getWidget().getMeasuredHeight()));
        }

    }

    /**
     * The widget must be a ContainerHost. The list length is read once, so the children list must
     * not shrink while visitChild runs.
     */
    private void forEachChild(LuaWidget widget) {
        ArrayList<LuaWidget> childlist = ((ContainerHost) widget).children;
        for (int i = 0, len = childlist.size(); i < len; i++) {
            visitChild(childlist.get(i));
        }
    }

    // When the widget belongs to another container, that container is refreshed and this widget is used instead
    private LuaWidget resolveWidget(LuaWidget widget) {
        if (widget.container != null && widget.container != container) {
            widget.container.refreshLayout();
            return this;
        }
        return widget;
    }

    /**
     * Static entry point to resolveWidget, for callers that only hold the owning widget.
     */
    public static LuaWidget resolveWidgetFor(LuaWidget owner, LuaWidget widget) {
        return owner.resolveWidget(widget);
    }

    /**
     * Does nothing below Lollipop, where View.setElevation does not exist, or before a view is
     * attached. The value is converted to pixels first.
     */
    private void setElevation(int elevationValue) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        View widget = getWidget();
        if (widget != null) {
            widget.setElevation(GradientInfo.toPixels(elevationValue));
        }
    }

    /**
     * Only changes the static mode used for new instances and for the default-mode check in
     * setProperty. It does not change the currentState of existing widgets.
     */
    public static void setDefaultState(int defaultState) {
        DEFAULT_MODE = defaultState;
    }

    /**
     * Applies opacity down the whole view tree. A ViewGroup's children are handled before its own
     * background. Images get both drawable and background faded, and text views get their text
     * colours and background faded.
     */
    private void applyAlpha(View view, float opacity) {

        // Opacity runs from 0 to 1 and is scaled to a percentage before clamping, e.g. 0.5 becomes
        // 50.
        int opacValue = (int) (opacity * 100);
        View childView;
        int alpha = toAlpha(opacValue);
        if (view instanceof ViewGroup) {
            ViewGroup selView = (ViewGroup) view;
            for (int j = 0; j < selView.getChildCount(); j++) {
                childView = selView.getChildAt(j);
                applyAlpha(childView, opacity);
            }
            if (selView.getBackground() == null) {
                return;
            }

            selView.getBackground().setAlpha(alpha);

        } else if (view instanceof ImageView) {
            ImageView imgView = (ImageView) view;
            if (imgView.getDrawable() != null) {

                imgView.getDrawable().setAlpha(alpha);
            }
            if (imgView.getBackground() == null) {
                return;
            }
            imgView.getBackground().setAlpha(alpha);

        } else if (view instanceof TextView && !(view instanceof EditText)) {
            TextView textView = (TextView) view;
            ColorStateList textcolor = textView.getTextColors();
            textView.setTextColor(textcolor.withAlpha(alpha));
            if (textView.getBackground() == null) {
                return;
            }
            textView.getBackground().setAlpha(alpha);
        } else if (view instanceof EditText) {
            EditText textView = (EditText) view;
            ColorStateList textcolor = textView.getTextColors();
            textView.setTextColor(textcolor.withAlpha(alpha));
            if (textView.getBackground() == null) {
                return;
            }
            textView.getBackground().setAlpha(alpha);
        }

    }

    /**
     * Clamps the percentage to 0..100 and maps it onto 0..255 with integer division, e.g. 50 gives
     * 12750 / 100 = 127, and 150 is clamped to 100 and gives 255.
     */
    private static int toAlpha(int opacValue) {
        opacValue = (opacValue < 0) ? 0 : opacValue;
        opacValue = (opacValue > 100) ? 100 : opacValue;

        return opacValue * 255 / 100;
    }

    /**
     * Plays the set on the widget's own view by passing a null target.
     */
    private void playAnimationDefault(AnimatorSet animated, LuaTable config, final AnimationEventHandler eventLogger, final boolean supportAnimatorLegacy) {
        playAnimation(animated, config, eventLogger, supportAnimatorLegacy, null);
    }

    /**
     * Type 1 selects the plain view bounds and type 2 the padded bounds. Any other number falls
     * back to the background shape. Does nothing below Lollipop or without a view.
     */
    private void setOutlineType(int outlineType) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        View widget = getWidget();
        if (widget != null) {
            ViewOutlineProvider outlineProvider;
            if (outlineType == 1) {
                outlineProvider = ViewOutlineProvider.BOUNDS;
            } else if (outlineType == 2) {
                outlineProvider = ViewOutlineProvider.PADDED_BOUNDS;
            } else {
                // any other value
                outlineProvider = ViewOutlineProvider.BACKGROUND;
            }
            widget.setOutlineProvider(outlineProvider);
        }
    }

    /**
     * Builds an outline from the clip table's entries and turns on clipping to it, so the view's
     * drawing is cut to that shape. Needs Lollipop and an existing view.
     */
    private void applyClipToOutline(LuaTable clipTable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        View widget = getWidget();
        if (widget != null) {
            ViewOutlineProvider outlineProvider = OutlineFactory.createOutline(clipTable.map, this);
            widget.setOutlineProvider(outlineProvider);
            widget.setClipToOutline(true);
        }
    }

    /**
     * Adds each ancestor's left offset until the parent is the root view, e.g. a view at left 10
     * inside a parent at left 30 that sits directly under the root gives 40. The view must be
     * attached under that root.
     */
    private int getAbsoluteLeft(View view) {
        return (view.getParent() == view.getRootView()) ? view
                .getLeft() : view.getLeft()
                + getAbsoluteLeft((View) view.getParent());
    }

    /**
     * Only the names "Collapse" and "Expand" (case-insensitive) build an animation. Any other name
     * returns without animating, and a nil name does nothing.
     */
    private void applyAnimationTransition(LuaTable config) {
        View widget = getWidget();
        Object animId = config.getTable(ANIMATION_ID_ALT_KEY);
        if (animId != LuaNil.nil) {
            String animName = (String) animId;
            AnimationSet animSet;
            if (animName.equalsIgnoreCase("Collapse")) {
                animSet = new AnimationSet(KonyMain.getActivityContext(), null);
                // Re-measures the view, up to the parent's width and with unconstrained height, so
                // its measured size is current before the animation is built.
                widget.measure(
                        View.MeasureSpec.makeMeasureSpec(getParent().getWidget()
                                        .getMeasuredWidth(),
                                View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(0,
                                View.MeasureSpec.UNSPECIFIED));
                animSet.addAnimation(new CollapseAnimation(widget, false));

            } else if (animName.equalsIgnoreCase("Expand")) {
                animSet = new AnimationSet(KonyMain.getActivityContext(), null);
                widget.measure(
                        View.MeasureSpec.makeMeasureSpec(getParent().getWidget()
                                        .getMeasuredWidth(),
                                View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(0,
                                View.MeasureSpec.UNSPECIFIED));
                animSet.addAnimation(new CollapseAnimation(widget, true));
                // Only the expand variant sets a linear interpolator; collapse keeps the
                // AnimationSet default.
                animSet.setInterpolator(new LinearInterpolator());
            } else {
                return;
            }
            // DEFAULT_TIMEOUT is only the starting duration, because applyAnimationOptions
            // replaces it when the table has a duration entry.
            animSet.setDuration(DEFAULT_TIMEOUT);
            applyAnimationOptions(animSet, config);
        }
    }

    /**
     * Unlike playAnimation, delay and duration are used as raw millisecond numbers without
     * scaling, e.g. a delay of 300.0 becomes a 300 ms start offset.
     */
    private void applyAnimationOptions(Animation animation, LuaTable config) {
        if (animation == null) {
            return;
        }
        Object delay = config.getTable(DELAY_KEY);
        if (delay != LuaNil.nil) {
            animation.setStartOffset(((Double) delay).intValue());
        }
        Object duration = config.getTable(DURATION_KEY);
        if (duration != LuaNil.nil) {
            animation.setDuration(((Double) duration).intValue());
        }
        Object events = config.getTable(ANIMATION_EVENTS_ALT_KEY);
        final Object animationStart;
        final Object animationEnd;
        // Listeners are attached only when an events table exists. Each script callback gets the
        // widget as its single argument, and an exception it throws is logged at level 2 instead
        // of stopping the animation.
        if (events != LuaNil.nil) {
            LuaTable eventTable = (LuaTable) events;
            animationEnd = eventTable.getTable("animationEnd");
            animationStart = eventTable.getTable("animationStart");

            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {
                    if (animationStart != null && animationStart != LuaNil.nil) {
                        try {
                            ((Function) animationStart).execute(new Object[]{LuaWidget.this});
                        } catch (Exception e) {
                            KonyApplication.getLogger().log(2,
                                    "LuaWidget",
                                    Log.getStackTraceString(e));
                        }
                    }
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    if (animationEnd != null && animationEnd != LuaNil.nil) {
                        try {
                            ((Function) animationEnd).execute(new Object[]{LuaWidget.this});
                        } catch (Exception e) {
                            KonyApplication.getLogger().log(2,
                                    "LuaWidget",
                                    Log.getStackTraceString(e));
                        }
                    }
                }

            });
        }
        // The animation is configured in every state but only started on the view while the widget
        // is active.
        if (currentState == STATE_ACTIVE) {
            getWidget().startAnimation(animation);
        }
    }

    /**
     * Picks the Animator-based handle from API 14 (Ice Cream Sandwich) onward and the legacy
     * handle below that. The entry is recorded in animations before the handle is returned.
     */
    private AnimationBridge createAnimationHandle(SparseArray<TreeMap<Float, SparseArray<GradientStop>>> keyframes, Object colorArray, Object data) {
        AnimationBridge animhandler;
        if (KonyMain.apiLevel >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            animhandler = new ModernWidgetAnimator(this);
        } else {
            animhandler = new LegacyWidgetAnimator(this);
        }
        AnimationEntry animation = new AnimationEntry(animhandler, keyframes, colorArray, data);
        animations.add(animation);
        return animhandler;
    }

    private void playAnimation(AnimatorSet animated,
                               LuaTable config, final AnimationEventHandler eventLogger,
                               final boolean supportAnimatorLegacy, Object target) {
        // Runs even when there is no animator set, so the state is recorded before the null check.
        captureAnimationState();
        if (animated == null) {
            return;
        }
        // Delay is given in seconds and converted to milliseconds, e.g. 0.25 gives 250 ms. A null
        // or negative value leaves a delay of 0.
        Object delay = TableUtils.getOrDefault(
                config.getTable(ANIM_DELAY_KEY), 1);
        long delaytokeep = 0;
        if (delay != null && ((Double) delay).doubleValue() >= 0) {
            delaytokeep = (long) (1000 * ((Double) delay).doubleValue());
        }
        animated.setStartDelay(delaytokeep);

        Object duration = TableUtils.getOrDefault(config
                .getTable(ANIM_DURATION_KEY), 1);
        // Duration is converted from seconds the same way. A null or negative value falls back to
        // one second.
        if (duration != null && ((Double) duration).doubleValue() >= 0) {
            animated.setDuration((long) (1000 * ((Double) duration)
                    .doubleValue()));
        } else {
            animated.setDuration(1000L);
        }
        Object curve = TableUtils.getOrDefault(config
                .getTable(ANIM_CURVE_KEY), 1);
        TimeInterpolator interpolator;
        // Curve codes: 0 accelerate, 1 decelerate, 2 accelerate-then-decelerate, and any other
        // code or a missing curve is linear. With supportAnimatorLegacy each interpolator is
        // wrapped in InterpolatorWrapper.
        if (curve != null) {
            switch (((Double) curve).intValue()) {
                case 0:
                    interpolator = supportAnimatorLegacy ? new InterpolatorWrapper(new AccelerateInterpolator())
                            : new AccelerateInterpolator();
                    break;
                case 1:
                    interpolator = supportAnimatorLegacy ? new InterpolatorWrapper(new DecelerateInterpolator())
                            : new DecelerateInterpolator();
                    break;
                case 2:
                    interpolator = supportAnimatorLegacy ? new InterpolatorWrapper(new AccelerateDecelerateInterpolator())
                            : new AccelerateDecelerateInterpolator();
                    break;
                default:
                    interpolator = supportAnimatorLegacy ? new InterpolatorWrapper(new LinearInterpolator())
                            : new LinearInterpolator();
                    break;
            }
        } else {
            interpolator = supportAnimatorLegacy ? new InterpolatorWrapper(new LinearInterpolator())
                    : new LinearInterpolator();
        }
        animated.setInterpolator(interpolator);

        animated.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationCancel(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {

                // The callbacks table is read when the animation ends, not when it is set up, so
                // changes the script makes to the table in the meantime take effect.
                Object animationCallbacks = config
                        .getTable(ANIM_CALLBACKS_KEY);
                Object animationEnded = null;
                if (animationCallbacks != LuaNil.nil) {
                    animationEnded = ((LuaTable) animationCallbacks)
                            .getTable(ANIM_ENDED_KEY);
                }
                if (animationEnded != null && animationEnded != LuaNil.nil) {
                    if (currentState == STATE_ACTIVE) {
                        // The script callback is sent to the KonyMain handler as message type 1,
                        // with the widget stored under "key0", instead of being run on the
                        // animator thread. It is sent only while the widget is active.
                        Message msg = Message.obtain();
                        msg.what = 1;
                        msg.obj = animationEnded;
                        Bundle data = new Bundle(1);
                        data.putSerializable("key0", LuaWidget.this);
                        msg.setData(data);
                        KonyMain.getHandler().sendMessage(msg);
                    }
                }
                // The finish hook is posted to the view's queue and checks the state again when it
                // runs, so a widget that becomes inactive meanwhile is skipped.
                getWidget().post(new Runnable() {
                    public void run() {
                        if (currentState == STATE_ACTIVE) {
                            onAnimationFinished();
                        }
                    }
                });
                if (eventLogger != null) {
                    eventLogger.onEnd();
                }
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            @Override
            public void onAnimationStart(Animator arg0) {

                if (eventLogger != null) {
                    eventLogger.onStart();
                }
                Object animationCallbacks = config.getTable(ANIM_CALLBACKS_KEY);
                Object animationStarted = null;
                if (animationCallbacks != LuaNil.nil) {
                    animationStarted = ((LuaTable) animationCallbacks).getTable(ANIM_STARTED_KEY);
                }
                if (animationStarted != null && animationStarted != LuaNil.nil) {
                    if (currentState == STATE_ACTIVE) {
                        Message msg = Message.obtain();
                        msg.what = 1;
                        msg.obj = animationStarted;
                        Bundle data = new Bundle(1);
                        data.putSerializable("key0", LuaWidget.this);
                        msg.setData(data);
                        KonyMain.getHandler().sendMessage(msg);
                    }
                }
            }
        });

        // Targets the widget's view unless a target is given, and starts only while active.
        // Otherwise the configured set is left unstarted.
        if (currentState == STATE_ACTIVE) {
            if (target == null) {
                animated.setTarget(getWidget());
            } else {
                animated.setTarget(target);
            }
            animated.start();
        }
    }


    /**
     * A null entry is a no-op. The entry leaves the list before it is stopped, and its keyframes
     * are dropped afterwards so they can be freed.
     */
    private void removeAnimation(AnimationEntry animation, boolean revert) {
        if (animation != null) {
            animations.remove(animation);
            stopAnimation(animation, revert);
            if (animation.keyframes != null) {
                animation.keyframes = null;
            }
        }
    }

    /**
     * For "ms_gradient" the colours and stops are compared position by position over the old
     * colours' length, then the angle. Any other type is compared only by size.
     */
    private boolean isGradientChanged(GradientInfo oldInfo,
                                      GradientInfo newInfo) {
        int[] colors;
        float[] stops;
        if (oldInfo.getType().equals("ms_gradient")) {
            colors = oldInfo.getColors();
            int[] newcolors = newInfo.getColors();
            stops = oldInfo.getStops();
            float[] newstops = newInfo.getStops();
            // Expects the new colour and stop arrays, and the old stops, to be at least as long as
            // the old colours. When the old colours are null, only the angle decides.
            if (colors != null) {
                for (int j = 0; j < colors.length; j++) {
                    if ((colors[j] != newcolors[j])
                            || (stops[j] != newstops[j])) {
                        return true;
                    }
                }
            }
            if (oldInfo.getAngle() != newInfo.getAngle()) {
                return true;
            }
        } else {
            if (oldInfo.getSize() != newInfo.getSize()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends nothing when accessibility is off, the text is null or no KonyMain activity context
     * exists.
     */
    public static void announceAccessibility(String resource, View source) {
        Context context = KonyMain.getAppContext();
        AccessibilityManager _aManger = (AccessibilityManager) context
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (!_aManger.isEnabled()) {
            return;
        }
        if (resource == null) {
            return;
        }
        KonyMain _actContext = KonyMain.getActContext();
        if (_actContext == null) {
            return;
        }
        View _announceAccessibilityView = source;
        // The source view is chosen in order: the given view, the current activity's root view,
        // the view of the widget passed as first argument on the current LuaStack, then the
        // activity's content view.
        if (_announceAccessibilityView == null && ActivityProvider.hasActivity()) {
            _announceAccessibilityView = ActivityProvider.getActivity().getRootView();
        }
        /*
         * if _announceAccessibilityView is null means still no useful source
         * Get current widget from stack
         */
        if (_announceAccessibilityView == null) {
            final Object[] penv = LuaStack.getCurrentArgs();
            if (penv != null && penv.length > 0 && penv[0] != null) {
                // get Widget
                _announceAccessibilityView = ((LuaWidget) penv[0]).getWidget();

            }
        }
        /*
         * if _announceAccessibilityView is null means still no useful source
         * Get content view of Activity
         */
        if (_announceAccessibilityView == null) {
            _announceAccessibilityView = _actContext.getContentView();
        }

        /* If still source is null means not a valid source don't dispatch event */
        if (_announceAccessibilityView == null) {
            return;
        }
        // API levels below 16 (Jelly Bean) have no announcement event type, so a focus event
        // carries the text there instead.
        AccessibilityEvent ev = AccessibilityEvent
                .obtain((KonyMain.apiLevel < Build.VERSION_CODES.JELLY_BEAN) ? (AccessibilityEvent.TYPE_VIEW_FOCUSED)
                        : (AccessibilityEvent.TYPE_ANNOUNCEMENT));
        ev.getText().add(resource);
        ev.setEnabled(true);
        ev.setClassName(_announceAccessibilityView.getClass().getName());
        ev.setPackageName(KonyMain.getActContext().getPackageName());
        // Wrapping the event lets the compat record attach the chosen view as the event's source
        // before it is sent.
        AccessibilityRecordCompat record = new AccessibilityRecordCompat(ev);
        record.setSource(_announceAccessibilityView);
        _aManger.sendAccessibilityEvent(ev);

    }

}
