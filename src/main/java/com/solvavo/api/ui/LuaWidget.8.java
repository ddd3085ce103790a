/*
 * Base class for scripted UI widgets that keep their properties in an inherited Lua-style table
 * (read with getTable) and push them onto the Android View returned by getWidget. Most setters act
 * only while currentState equals STATE_ACTIVE, and the layout setters also need the view to carry
 * LayoutParamsExt params. loadCallbacks reads touch callbacks and settings from the table, then
 * sets up the matrix copy, custom data, alpha and touch tracking. Running animations are kept in a
 * list that startAnimation and cancelAnimations drain from the front. postProperty sends writes
 * made off the main thread over to it, and buildAccessibilityText joins spoken text from a
 * settings table.
 */
package com.solvavo.api.ui;

import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.js.api.KonyJSObject;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;

import java.util.ArrayList;
import java.util.Vector;

import internal.AccessibilityHelper;
import internal.AnimationHandler;
import internal.AnimationRunner;
import internal.ContainerHolder;
import internal.ContainerHost;
import internal.CustomDataStore;
import internal.EventMessageFactory;
import internal.EventNames;
import internal.FeatureFlags;
import internal.LayoutNode;
import internal.PropertyHolder;
import internal.Renderable;
import internal.TableUtils;
import internal.TransitionInfo;
import internal.ViewPivot;
import internal.WidgetLayout.LayoutListener;
import internal.WidgetLayout.LayoutParamsExt;
import internal.WidgetLayout.TimeUtils;

/**
 * Abstract: subclasses supply applyVisibility and applyLayoutState, and the view that every
 * getWidget call here reads.
 */
public abstract class LuaWidget extends KonyJSObject implements PropertyHolder, LayoutNode, Renderable, LayoutListener {
    /**
     * State values
     */
    public static int DEFAULT_MODE;
    /**
     * currentState is compared against these: the setters act only on STATE_ACTIVE, and
     * onVisibilityChanged ignores DEFAULT_MODE.
     */
    public static int STATE_ACTIVE;
    /**
     * Callback keys
     */
    public static String ON_DRAG_KEY = "onDrag";
    /**
     * If the table has any entry under this key, loadCallbacks starts touch tracking.
     */
    public static String WIDGET_SWIPE_MOVE_KEY;
    /**
     * isNamedTarget compares these two values without regard to case and treats a match as meaning
     * no target.
     */
    public static String NONE_KEY;
    public static String NO_EFFECT_KEY;
    /**
     * Accessibility keys
     */
    public static String HINT_KEY;
    /**
     * buildAccessibilityText reads these keys; label, value and hint are joined in that order.
     */
    public static String A11Y_LABEL_KEY;
    public static String A11Y_VALUE_KEY;
    public static String A11Y_HINT_KEY;
    public static String A11Y_HIDDEN_KEY = "a11yHidden";
    public static String DEFAULT_KEY;

    /**
     * Takes the value DEFAULT_MODE holds when the instance is created, not any later value.
     */
    public int currentState = DEFAULT_MODE;

    /**
     * When true, canAnimate returns false whatever the global flags say.
     */
    public boolean isClipped = false;
    public boolean isAccessible = false;
    public LayoutParamsExt layoutParams;
    /**
     * Below API 11, setWidgetAlpha applies alpha only when this is true.
     */
    private boolean hasFloatScale = false;
    public Matrix transformMatrix = null;
    private float opacity = 1.0f;
    /**
     * Read by updateAlpha together with savedVisibility; visibility is applied first, then this
     * alpha.
     */
    private float pendingAlpha;
    /**
     * Declared as Object but cast to CustomDataStore in loadCallbacks, so it must keep that type.
     */
    private Object customData = new CustomDataStore();
    // Child tracking info
    public int childCount = 0;
    /**
     * Only the first childCount slots are in use; removeChildAt shifts the later ones down and
     * nulls the freed tail slot.
     */
    public LuaWidget[] children = null;
    public boolean isInitialized = false;
    /**
     * Holds the TouchTracker that initTouchTracking registers with the gesture event.
     */
    public AnimationHandler actionHandler = null;

    /**
     * Tracks active animations
     */
    public ArrayList<WidgetType> animations = new ArrayList<WidgetType>();
    /**
     * Callback references
     */
    public Function onTouchCancelCallback, onDragCallback, onTouchStartCallback, onTouchMoveCallback, onTouchEndCallback;
    /**
     * While true, startAnimation does not end a running animation before it starts another.
     */
    public boolean bindingActive = false;
    public boolean animationEnded = false;
    private int savedVisibility;

    /**
     * <i>Tests whether the table's {@link #DEFAULT_KEY} entry holds a usable value</i>
     *
     * @return True if the entry is set and is neither one of the excluded values
     * nor an empty string, false if not
     */
    public boolean isNamedTarget(Object animSetting) {
        // The casts to LuaTable and String assume the table entry holds a string whenever it is
        // not nil.
        if (animSetting != null && animSetting != LuaNil.nil) {
            Object entry = ((LuaTable) animSetting).getTable(DEFAULT_KEY);
            if (entry != LuaNil.nil) {
                String name = (String) entry;
                // For example, an entry equal to NONE_KEY in any letter case gives false, and so
                // does an empty string.
                return !name.equalsIgnoreCase(NONE_KEY) &&
                        !name.equalsIgnoreCase(NO_EFFECT_KEY) && !name.equalsIgnoreCase("");
            }
        }
        return false;
    }

    /**
     * <i> Re-applies the widget's current layout params </i>
     */
    public void refreshLayoutParams() {
        View widget = getWidget();
        if (widget == null) return;
        ViewGroup.LayoutParams params = widget.getLayoutParams();
        // Setting the same params object again makes the View request a new layout, so changed
        // fields take effect.
        if (params != null && params instanceof LayoutParamsExt) widget.setLayoutParams(params);
    }

    /**
     * With skin -1, val must be a Long and is stored as it is; otherwise it must be a Float, which
     * TimeUtils.scaleDuration scales by skin. The call does nothing when inactive, when there is
     * no view, or when the params are not LayoutParamsExt. setLayoutDelay, setLayoutSpacing,
     * setLayoutSize and setLayoutOffset follow the same pattern for other fields.
     */
    public void setLayoutTiming(Object val, long skin) {
        if (currentState != STATE_ACTIVE) return;
        View widget = getWidget();
        if (widget == null) return;
        ViewGroup.LayoutParams params = widget.getLayoutParams();
        if (params == null || !(params instanceof LayoutParamsExt)) return;
        ((LayoutParamsExt) params).duration = skin == -1 ? (Long) val : TimeUtils.scaleDuration((Float) val, skin);
    }

    public void removeChildAt(int idx) {
        if (children == null) return;
        LuaWidget[] childSet = children;
        int childSize = childCount;
        // Example: with childCount 4 and idx 1, arraycopy moves slots 2 and 3 down to 1 and 2,
        // slot 3 is set to null, and childCount becomes 3. An index past the end is ignored.
        if (idx == childSize - 1) childSet[--childCount] = null;
        else if (idx >= 0 && idx < childSize) {
            System.arraycopy(childSet, idx + 1,
                    childSet, idx, childSize - idx - 1);
            childSet[--childCount] = null;
        }
    }

    public void postProperty(Object key, Object value) {
        // Compares this thread with the main looper's thread to decide between applying now and
        // posting.
        boolean isUIThread = Thread.currentThread() == Looper.getMainLooper().getThread();
        if (isUIThread) {
            applyProperty(key, value);
            return;
        }
        // Apply the property on the main thread
        KonyMain.runOnMainThread(EventMessageFactory.create(this, key, value));
    }

    /**
     * <i>Applies the stored visibility and alpha of the view (API 11+)</i>
     */
    public void updateAlpha() {
        // Has no effect below API 11, where View.setAlpha does not exist.
        if (KonyMain.apiLevel >= Build.VERSION_CODES.HONEYCOMB) {
            applyVisibility(this.savedVisibility);
            getWidget().setAlpha(this.pendingAlpha);
        }
    }

    public void setLayoutDelay(Object val, long skin) {
        if (currentState != STATE_ACTIVE) return;
        View widget = getWidget();
        if (widget == null) return;
        ViewGroup.LayoutParams params = widget.getLayoutParams();
        if (params == null || !(params instanceof LayoutParamsExt)) return;
        ((LayoutParamsExt) params).delay = skin == -1 ? (Long) val : TimeUtils.scaleDuration((Float) val, skin);
    }

    public void applyShadowProperties() {
        // Elevation and outlines exist only from Lollipop on, so older devices skip both.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        Object elevationValue = super.getTable("shadowDepth");
        // Numbers in the table are Doubles and are cut down to int, so a depth of 4.7 becomes 4.
        if (elevationValue != LuaNil.nil) setElevation(((Double) elevationValue).intValue());
        Object outlineValue = super.getTable("shadowType");
        if (outlineValue != LuaNil.nil) setOutlineType(((Double) outlineValue).intValue());
    }

    public void applyTransition(LuaTable transitionSets, TransitionInfo transitionInfo) {
        if (transitionSets == null) return;
        // A null table is ignored, and the transition is always played with the flag false.
        playTransition(transitionSets, transitionInfo, false);
    }

    public void setLayoutSpacing(Object val, long skin) {
        if (currentState != STATE_ACTIVE) return;
        View widget = getWidget();
        if (widget == null) return;
        ViewGroup.LayoutParams params = widget.getLayoutParams();
        if (params == null || !(params instanceof LayoutParamsExt)) return;
        ((LayoutParamsExt) params).startTime = skin == -1 ? (Long) val : TimeUtils.scaleDuration((Float) val, skin);
    }

    public void trackEvent(String description, String alternateText) {
        // Posts the event only while accessibility is enabled, so otherwise the call does nothing.
        if (AccessibilityHelper.isEnabled()) {
            AccessibilityHelper.postEvent(this, description, alternateText);
        }
    }

    /**
     * <i>Registers a single-finger, continuous gesture used for touch tracking;
     * does nothing if already registered</i>
     */
    public void initTouchTracking() {
        if (this.isInitialized) return;
        LuaTable options = new LuaTable();
        // Numbers go into the table as Doubles, the same type the shadow and pivot reads cast to.
        options.setTable("fingers", 1.0d);
        options.setTable("continuousEvents", true);
        this.actionHandler = new TouchTracker();
        dispatchEvent(EventNames.GESTURE, options, this.actionHandler);
        // Set after dispatch, so a later call does not register a second tracker.
        this.isInitialized = true;
    }

    public void updatePivot(Object pivot) {
        // Pivots need View pivot support, so the call does nothing below API 11 or when inactive.
        if (currentState != STATE_ACTIVE || KonyMain.apiLevel < Build.VERSION_CODES.HONEYCOMB) return;
        // A non-table pivot is ignored. layoutParams must be set before a table is passed in.
        if (pivot instanceof LuaTable) {
            View widget = getWidget();
            LuaTable pivotTable = (LuaTable) pivot;
            // Horizontal pivot, centered by default
            Object obj;
            // Reads entry 1 of the x value as a fraction of the width; for example, 0.25 puts the
            // pivot a quarter of the way across, and a missing value gives 0.5, the center.
            obj = TableUtils.getIndexed(pivotTable.getTable("x"), 1);
            if (obj != null) layoutParams.pivotX = ((Double) obj).floatValue();
            else layoutParams.pivotX = 0.5f;
            // Vertical pivot, centered by default
            obj = TableUtils.getIndexed(pivotTable.getTable("y"), 1);
            if (obj != null) layoutParams.pivotY = ((Double) obj).floatValue();
            else layoutParams.pivotY = 0.5f;
            ViewPivot.setPivot(widget, layoutParams.pivotX, layoutParams.pivotY);
        }
    }

    public void setLayoutSize(Object val, long skin) {
        if (currentState != STATE_ACTIVE) return;
        View widget = getWidget();
        if (widget == null) return;
        ViewGroup.LayoutParams params = widget.getLayoutParams();
        if (params == null || !(params instanceof LayoutParamsExt)) return;
        ((LayoutParamsExt) params).sizeValue = skin == -1 ? (Long) val : TimeUtils.scaleDuration((Float) val, skin);
    }

    /**
     * Returns a new table holding the input's entries 2, 1, 0 and 3, in that order
     */
    public Object reverseOrder(Object input) {
        // Example: entries a, b, c, d give c, b, a, d. The input needs at least four list entries,
        // or get throws.
        LuaTable outTable = new LuaTable();
        Vector hlist = ((LuaTable) input).list;
        outTable.add(hlist.get(2));
        outTable.add(hlist.get(1));
        outTable.add(hlist.get(0));
        outTable.add(hlist.get(3));
        return outTable;
    }

    /**
     * <i>Tests whether animations can run for this widget</i>
     *
     * @return True if animations can run, false if not
     */
    public boolean canAnimate() {
        // All three must hold: platform support, not clipped, and the feature flag.
        return KonyMain.animationSupported && !isClipped &&
                (FeatureFlags.ANIMATIONS_ENABLED);
    }

    /**
     * <i>Load provided callbacks</i>
     */
    public void loadCallbacks() {
        // onDrag
        Object dragCallback = super.getTable(ON_DRAG_KEY);
        // Each callback found calls setupTouchListener, so that call can run up to five times. A
        // missing key resets the field to null, so reloading clears any stale callback.
        if (dragCallback != LuaNil.nil) {
            this.onDragCallback = (Function) dragCallback;
            setupTouchListener();
        } else {
            this.onDragCallback = null;
        }
        Object startCallback = super.getTable("onTouchStart");
        if (startCallback != LuaNil.nil) {
            this.onTouchStartCallback = (Function) startCallback;
            setupTouchListener();
        } else {
            this.onTouchStartCallback = null;
        }
        Object moveCallback = super.getTable("onTouchMove");
        if (moveCallback != LuaNil.nil) {
            this.onTouchMoveCallback = (Function) moveCallback;
            setupTouchListener();
        } else {
            this.onTouchMoveCallback = null;
        }
        Object endCallback = super.getTable("onTouchEnd");
        if (endCallback != LuaNil.nil) {
            this.onTouchEndCallback = (Function) endCallback;
            setupTouchListener();
        } else {
            this.onTouchEndCallback = null;
        }
        Object cancelCallback = super.getTable("onTouchCancel");
        if (cancelCallback != LuaNil.nil) {
            this.onTouchCancelCallback = (Function) cancelCallback;
            setupTouchListener();
        } else {
            this.onTouchCancelCallback = null;
        }
        // Keep a copy of the widget's current matrix (API 11+)
        if ((isInteractive() || isPagedContainer()) && KonyMain.apiLevel >= Build.VERSION_CODES.HONEYCOMB) {
            this.transformMatrix = new Matrix(getWidget().getMatrix());
        }
        // Attach the custom data store once layout params are available
        if ((isInteractive() || isPagedContainer()) && this.layoutParams != null)
            ((CustomDataStore) this.customData).attachTo(this);

        // Applies the stored opacity; setWidgetAlpha ignores it while inactive.
        setWidgetAlpha(this.opacity);
        // Bind custom data
        bindCustomData(this.customData);
        // Start touch tracking when the gesture key is set
        if (super.getTable(WIDGET_SWIPE_MOVE_KEY) != LuaNil.nil)
            initTouchTracking();
    }

    /**
     * A nil handle or a state other than active does nothing.
     */
    public void startAnimation(Object handleObject, Object callback, Object context, boolean runCallback) {
        if (handleObject == LuaNil.nil) return;
        if (currentState == STATE_ACTIVE) {
            SparseArray handle = (SparseArray) handleObject;
            // If an animation is running and no binding is active, the first one is ended: with
            // runCallback it is stopped, otherwise removed. The new handle is then created but not
            // run here. With nothing running, only paged containers and ContainerHolder widgets
            // create a handle, and it runs only if runCallback is true.
            if (this.animations != null && animations.size() > 0 && !bindingActive) {
                // An animation is already running: end it before starting the new one
                if (runCallback) stopAnimation(this.animations.get(0), false);
                else removeAnimation(this.animations.get(0), true);
                KonyApplication.getLogger().log(0, "LuaWidget", "animation called again when one is running");
                createAnimationHandle(handle, callback, context);
            } else if (isPagedContainer() || this instanceof ContainerHolder) {
                AnimationRunner runner = createAnimationHandle(handle, callback, context);
                if (runCallback) runner.runAnimation(handle, runCallback, callback, context);
            }
        }
    }

    public void setLayoutOffset(Object val, long skin) {
        if (currentState != STATE_ACTIVE) return;
        View widget = getWidget();
        if (widget == null) return;
        ViewGroup.LayoutParams params = widget.getLayoutParams();
        if (params == null || !(params instanceof LayoutParamsExt)) return;
        ((LayoutParamsExt) params).offsetValue = skin == -1 ? (Long) val : TimeUtils.scaleDuration((Float) val, skin);
    }

    public void notifyScrollPosition(LuaWidget scrollParent) {
        // Propagate the event if this is the parent scroll
        if (scrollParent instanceof ContainerHost) {
            // Scroll-enabled and lock settings come from this widget's own table, not from
            // scrollParent.
            Object sEnabled = super.getTable(ContainerHolder.SCROLL_ENABLED);
            Object cObj;
            boolean canScroll;
            // Rule: if scrolling is enabled, propagation follows the lock entry, and is false when
            // that entry is missing. If scrolling is not enabled or not set, it always propagates.
            // For example, enabled true with no lock entry means the children are not visited.
            if (sEnabled != LuaNil.nil && (cObj = TableUtils.getIndexed(sEnabled, 0)) != null && (Boolean) cObj) {
                Object lockObject = super.getTable(ContainerHolder.SCROLL_LOCKED);
                Object lObj;
                if (lockObject != LuaNil.nil && (lObj = TableUtils.getIndexed(lockObject, 0)) != null) {
                    canScroll = (Boolean) lObj;
                } else {
                    canScroll = false;
                }
            } else {
                canScroll = true;
            }
            if (canScroll) forEachChild(scrollParent);
        }

        // Notify the widget's scroll position callback
        Object callback = scrollParent.getTable("onScrollWidgetPosition");
        if (callback != LuaNil.nil) {
            // Widget position within its parent and on screen
            View nativeViewTrack = scrollParent.getWidget();
            // getX and getY give the position within the parent, including translation, rounded to
            // whole pixels.
            int offsetX = Math.round(nativeViewTrack.getX());
            int offsetY = Math.round(nativeViewTrack.getY());
            int[] positionCoordinate = new int[2];
            nativeViewTrack.getLocationOnScreen(positionCoordinate);
            int absoluteX = positionCoordinate[0];
            int absoluteY = positionCoordinate[1];
            // Subtracts the status bar height so the screen Y is measured from below the status
            // bar.
            absoluteY -= KonyMain.statusBarHeight;

            // Instantiate a callback delegate
            Message message = Message.obtain();
            // The message carries the script function, and the app's main message handler invokes
            // it with the bundled arguments.
            message.what = 1;
            message.obj = (Function) callback;

            // Callback arguments; no progress indicator, keyboard kept open
            Bundle bg = new Bundle(1);
            bg.putSerializable("key0", scrollParent);
            bg.putSerializable("key1", TableUtils.wrapInt(absoluteX));
            bg.putSerializable("key2", TableUtils.wrapInt(absoluteY));
            bg.putSerializable("key3", TableUtils.wrapInt(offsetX));
            bg.putSerializable("key4", TableUtils.wrapInt(offsetY));
            bg.putSerializable("hideProgress", true);
            bg.putSerializable("keepVKBOpen", true);
            message.setData(bg);

            KonyMain.getMessageHandler().sendMessage(message);
        }
    }

    public void setWidgetAlpha(float alpha) {
        if (currentState != STATE_ACTIVE) return;
        View widget = getWidget();
        // A NaN alpha is ignored rather than passed to the view.
        if (widget == null || Float.isNaN(alpha)) return;
        if (KonyMain.apiLevel >= Build.VERSION_CODES.HONEYCOMB) {
            // Pass the request through API 11 method
            widget.setAlpha(alpha);
        } else if (this.hasFloatScale) applyAlpha(widget, alpha);
    }

    public void resetTranslationX() {
        View widget = getWidget();
        if (widget == null) return;
        widget.setTranslationX(0);
    }

    /**
     * <i>Set the view accessibility flag</i>
     *
     * @param isAccessible Flag to set accessibility
     */
    public void setAccessible(boolean isAccessible) {
        this.isAccessible = isAccessible;
    }

    public void setTopOffset(float v) {
        if (KonyMain.apiLevel >= Build.VERSION_CODES.HONEYCOMB) {
            // On API 11 and later this sets Y to top plus v, which gives a translation of v; older
            // versions scroll the content to v instead.
            getWidget().setY(v + getWidget().getTop());
        } else getWidget().scrollTo(getWidget().getScrollX(), (int) v);
    }

    @Override
    public void onAnimationCleared() {
        this.animationEnded = false;
    }

    public abstract void applyVisibility(int visibility);

    @Override
    public void onVisibilityChanged(int visMask) {
        // Changes while in DEFAULT_MODE are ignored; otherwise the state is refreshed.
        if (currentState == DEFAULT_MODE) return;
        refreshState();
    }

    public abstract void applyLayoutState(int active);

    public void onCustomEvent(Object event, int type, Object params) {
    }

    public void onDataSet(Object data) {
    }

    /**
     * <i>Removes all active animations</i>
     *
     * @param invokeRemove Flag passed on to each removal
     */
    public void cancelAnimations(boolean invokeRemove) {
        if (this.animations != null) {
            // The loop ends only because removeAnimation takes the element out of the list; each
            // pass removes the current first entry.
            while (this.animations.size() > 0) {
                removeAnimation(this.animations.get(0), invokeRemove);
            }
        }
    }

    public String getBadgeText() {
        Object o = super.getTable("badgetext");
        // Returns null when no badge text is set; a non-nil entry must be a String.
        if (o == LuaNil.nil) {
            return null;
        }
        return (String) o;
    }

    public void onPropertyCleared(Object index) {
    }

    /**
     * <i>Test whether a gesture can be attached to this view</i>
     *
     * @return False by default
     */
    public boolean supportsGestures() {
        return false;
    }

    /**
     * Accessibility
     */
    public String buildAccessibilityText(LuaTable settings, String fallbackTxt) {
        // A null table gives an empty string. HINT_KEY alone, when present, is the whole result.
        // Otherwise a hidden flag of true gives null, and any other case joins label (or
        // fallbackTxt), value and hint with no separator. For example, label "Save", value "on"
        // and hint "tap" give "Saveontap".
        if (settings == null) return "";
        String returnTxt = "";
        Object temp = settings.getTable(HINT_KEY);
        if (temp != LuaNil.nil) returnTxt += (String) temp;
        else {
            temp = settings.getTable(A11Y_HIDDEN_KEY);
            if (temp != LuaNil.nil && (Boolean) temp) {
                return null;
            }
            temp = settings.getTable(A11Y_LABEL_KEY);
            if (temp != LuaNil.nil) returnTxt += (String) temp;
            else if (fallbackTxt != null) returnTxt += fallbackTxt;
            temp = settings.getTable(A11Y_VALUE_KEY);
            if (temp != LuaNil.nil) returnTxt += (String) temp;
            temp = settings.getTable(A11Y_HINT_KEY);
            if (temp != LuaNil.nil) returnTxt += (String) temp;
        }
        return returnTxt;
    }
}
