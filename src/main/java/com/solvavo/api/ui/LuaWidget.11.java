/*
 * An abstract widget base whose properties live in a Lua table. setTable always stores the value
 * through the superclass and then either forwards layout keys to onLayoutPropertyChanged or,
 * outside the default mode, schedules animation keys on the main thread. getTable maps the parent
 * key to the live parentWidget and builds a frame table from layoutState when not in default mode.
 * It returns createDefaultValue for null or nil results once widgetType is set. The inner
 * DragHandler turns a three-phase horizontal swipe into translationX changes clamped to configured
 * boundaries, and on release snaps to a matching keyframe and posts its callback to the main
 * handler.
 */
package com.solvavo.api.ui;

import android.os.Bundle;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import com.solvavo.android.KonyMain;
import com.solvavo.js.api.KonyJSObject;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;
import internal.AnimationHandler;
import internal.ContainerHost;
import internal.FlexLayout;
import internal.GradientStop;
import internal.KeyframeAnimation;
import internal.LayoutNode;
import internal.PropertyHolder;
import internal.Renderable;
import internal.TableSerializer;
import internal.TableUtils;
import java.util.Hashtable;
import java.util.TreeMap;

public abstract class LuaWidget extends KonyJSObject implements PropertyHolder, LayoutNode, Renderable, FlexLayout.FlexChild {

    /**
     * Property names are interned and then compared with these keys by ==, so a key matches only
     * when its field holds the same interned string; only rightKey gets a value here.
     */
    public static String WIDTH_KEY;
    public static String HEIGHT_KEY;

    public static String LEFT_KEY;
    public static String rightKey = "right";
    public static String TOP_KEY;
    public static String BOTTOM_KEY;
    public static String FRAME_KEY;

    public static String CENTER_X_KEY;
    public static String CENTER_Y_KEY;

    public static String ANIMATE_NOW_ALT_KEY;

    public static String ANIMATION_KEY;

    /**
     * Receives onChildSwiped from DragHandler on the focused widget and is passed to
     * animator.serialize when a swipe callback is posted.
     */
    public ContainerHost bindings;
    private WidgetType widgetType;
    public static int DEFAULT_MODE;

    /**
     * Copies DEFAULT_MODE when the instance is created; a later change to the static does not
     * change this field.
     */
    public int currentState = DEFAULT_MODE;
    /**
     * When non-null, serializes the view's styles into the table sent with a swipe callback.
     */
    public TableSerializer animator;
    /**
     * Holds the latest gesture config once a move passes the swipe threshold; the end of the swipe
     * sets it back to null.
     */
    public LuaTable config;

    /**
     * Non-null layoutState is needed before setTable forwards layout keys, and it supplies the
     * frame read outside the default mode.
     */
    public FlexLayout.LayoutState layoutState;

    public static String PARENT_KEY;

    public static String TRANSLATE_POS_KEY;

    public static String TRANSLATE_KEY;

    public static String TRANSLATE_RANGE_KEY;
    public static String SWIPE_RIGHT_KEY;
    public static String SWIPE_LEFT_KEY;
    public static String WIDGET_SWIPE_MOVE_KEY;

    public static String MIN_WIDTH_KEY;
    public static String MAX_WIDTH_KEY;
    public static String MAX_HEIGHT_KEY;
    public static String TRANSLATION_X_KEY;
    public static String GESTURE_STATE_KEY;
    public static String X_BOUNDARIES_KEY;
    public static String MIN_DELTA_SWIPE_KEY;
    public static String CALLBACK_KEY;
    public LuaWidget parentWidget;
    /**
     * Shared by every widget: the first swiped target, then narrowed with getCommonParent on each
     * later gesture.
     */
    public static LuaWidget focusedWidget;

    public static String opacityKey;

    @Override
    public void setTable(Object key, Object value) {
        super.setTable(key, value);
        // A key that is not a String throws ClassCastException; intern makes the identity checks
        // below valid.
        final String name = ((String) key).intern();
        // The value is stored by super.setTable in every case. In default mode, layout keys are
        // forwarded only once layoutState is set. Outside it, layout keys get no callback and
        // only animation keys are applied, on the main thread.
        if (currentState == DEFAULT_MODE){
        	if (layoutState != null && (name == WIDTH_KEY || name == HEIGHT_KEY || name == LEFT_KEY
                    || name == rightKey || name == TOP_KEY || name == BOTTOM_KEY
                    || name == MIN_WIDTH_KEY
                    || name == MAX_WIDTH_KEY
                    || name == opacityKey
                    || name == MAX_HEIGHT_KEY
                    || name == CENTER_X_KEY
                    || name == CENTER_Y_KEY)) {
                onLayoutPropertyChanged(name, value);
            }
        	return;
        }
        else if (name == ANIMATE_NOW_ALT_KEY || name == ANIMATION_KEY) {
            // setTableEntry runs later on the main thread with the captured name and value, after
            // this call has returned.
            KonyMain.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                     setTableEntry(LuaWidget.this, name, value);
                }
            });
        }
    }

    public void setParent(LuaWidget parent) {
        this.parentWidget = parent;
        // Only the parent's ID or nil is stored in the table; getTable turns a non-nil entry back
        // into the parentWidget object.
        super.setTable(PARENT_KEY, parent == null ? LuaNil.nil : parent.getID());
    }

    public abstract void setFocus();

    @Override
    public Object getTable(Object key) {
        String name = ((String) key).intern();
        Object value;
        // The stored ID only marks that a parent exists; the returned value is the widget
        // reference.
        if (name == PARENT_KEY) {
            value = super.getTable(key);
            if (value != LuaNil.nil) {
                value = parentWidget;
            }
        }else if (name == FRAME_KEY) {
            // Outside the default mode the frame comes from the last layout pass
            if (currentState != DEFAULT_MODE) {
                // A new table is built on each read, so edits to it do not reach the widget.
                // Without layoutState or its frame, all four entries are 0.0.
                LuaTable frame = new LuaTable();
                value = frame;

                int x = 0;
                int y = 0;
                int width = 0;
                int height = 0;
                if (layoutState != null && layoutState.frame != null) {
                    x = TableUtils.toInt(layoutState.frame.x);
                    y = TableUtils.toInt(layoutState.frame.y);
                    width = TableUtils.toInt(layoutState.frame.width);
                    height = TableUtils.toInt(layoutState.frame.height);
                }
                frame.setTable("x", (double) x);
                frame.setTable("y", (double) y);
                frame.setTable("width", (double) width);
                frame.setTable("height", (double) height);
            }else {
                key = FRAME_KEY;
                value = super.getTable(key);
            }
        }else {
            value = super.getTable(key);
        }

        // Both Java null and LuaNil.nil count as missing, but defaults apply only when widgetType
        // is set.
        if (widgetType != null && (value == null || value == LuaNil.nil)){
           return createDefaultValue(name, value);
        }

        return value;
    }

    public abstract Object getProperty(String key);

    public abstract Hashtable getProperties();

    public abstract View getWidget();

    public abstract int getWidth();

    public abstract void setWeight();

    public abstract void setVisibility(boolean val);
    public abstract void setEnabled(boolean val);
    public abstract void setFontColor(Object value[]);

    public abstract void handleOrientationChange(int curOrientation);

    public abstract String getType();


    /**
     * Groups a keyframe animation with its per-key gradient stops (ordered by Float), a color
     * array and extra data.
     */
    public class KeyframeData {
        public KeyframeAnimation animator;
        public Object data;
        public Object colorArray;
        public SparseArray<TreeMap<Float, SparseArray<GradientStop>>> keyframes;

        public KeyframeData(KeyframeAnimation animator,
        		SparseArray<TreeMap<Float, SparseArray<GradientStop>>> keyframes, Object colorArray, Object data) {
            this.animator = animator;
            this.colorArray = colorArray;
            this.data = data;
            this.keyframes = keyframes;
        }
    }

    /**
     * Moves a widget horizontally while it is swiped and, when the swipe ends,
     * settles it according to the swipe rules set on the widget.
     */
    public class DragHandler implements AnimationHandler {

        /**
         * Both bounds default to 0, so without boundaries every position clamps to 0 and each move
         * returns early at the threshold check.
         */
        public double rangeStart = 0;
        public double rangeEnd = 0;
        private double currentPosition = 0;
        private boolean translateEnabled = false;
        /**
         * Overwritten at swipe start by the rules' value resolved through toPixels.
         */
        private double minSwipeDelta = 30;

        /**
         * The min check runs first, so when min exceeds max the result is max; for example
         * clamp(50, 0, 40) gives 40.
         */
        private double clamp(double position, double min, double max) {
            if (position < min) {
                position = min;
            }
            if (position > max) {
                position = max;
            }
            return position;
        }

        /**
         * Direction comes from comparing the start position with the final one: a start of 0 and a
         * position of -80 selects the left-swipe list. Returns the first keyframe, in list order,
         * whose inclusive range holds the position, or null when the direction list is nil or
         * nothing matches.
         */
        private LuaTable findKeyframe(LuaWidget target, double position, LuaTable rules) {
            Object swipe = currentPosition > position ?  rules.getTable(SWIPE_LEFT_KEY) : rules.getTable(SWIPE_RIGHT_KEY);
            if (swipe != LuaNil.nil) {
                LuaTable swipes = (LuaTable) swipe;
                int n = swipes.size();
                for (int x = 0; x < n; x++) {
                    LuaTable keyframe = (LuaTable) swipes.list.get(x);
                    Object range = keyframe.getTable(TRANSLATE_RANGE_KEY);
                    if (range != LuaNil.nil) {
                        double start = toPixels(target, ((LuaTable) range).list.get(0));
                        double end = toPixels(target, ((LuaTable) range).list.get(1));
                        if (start <= position && position <= end) {
                            return keyframe;
                        }
                    }
                }
            }
            return null;
        }

        private double toPixels(LuaWidget target, Object value) {
            // Units are resolved against the parent's layout width and getParentWidth2; a parent
            // that is not a ContainerHost throws ClassCastException.
            return FlexLayout.Units.resolve(FlexLayout.Units.parse(value), ((ContainerHost) target.getParent()).getLayoutWidth(),  target.getParentWidth2());
        }

        @Override
        public void onGesture(LuaWidget target, LuaTable config) {
            // Without swipe-move rules the gesture is ignored and no state changes.
            if (target.getTable(WIDGET_SWIPE_MOVE_KEY) != LuaNil.nil) {
                if (focusedWidget == null) {
                    focusedWidget = target;
                } else {
                    // Narrows using the enclosing widget of this handler, not the gesture target.
                    focusedWidget = LuaWidget.getCommonParent(LuaWidget.this, focusedWidget);
                }
                LuaTable rules = (LuaTable) target.getTable(WIDGET_SWIPE_MOVE_KEY);

                View widget = target.getWidget();

                // 1 starts a swipe, 2 moves it, 3 ends it
                int state = (Integer) config.getTable(GESTURE_STATE_KEY);
                 // A gesture state that is not an Integer throws ClassCastException; values other
                 // than 1, 2 and 3 do nothing.
                 if (state == 1) {
                    if (rules.getTable(X_BOUNDARIES_KEY) != LuaNil.nil) {
                        LuaTable boundaries = (LuaTable) rules.getTable(X_BOUNDARIES_KEY);
                        rangeStart = toPixels(target, boundaries.list.get(0));
                        rangeEnd = toPixels(target, boundaries.list.get(1));
                    }

                     if (rules.getTable(TRANSLATE_KEY) != LuaNil.nil) {
                         translateEnabled = (Boolean) rules.getTable(TRANSLATE_KEY);
                     }

                     if (rules.getTable(MIN_DELTA_SWIPE_KEY) != LuaNil.nil) {
                         minSwipeDelta = toPixels(target, rules.getTable(MIN_DELTA_SWIPE_KEY));
                     }

                     // The start translation is the base for non-container targets and the place
                     // the view returns to when no keyframe matches.
                     currentPosition = widget.getTranslationX();
                } else if (state == 2) {
                    double delta = Double.parseDouble(config.getTable(TRANSLATION_X_KEY).toString());
                    double currentTranslation = widget.getTranslationX();
                    // Non-containers add the reported translation to the start position;
                    // containers add it to the current translation. With a start of 20 and a delta
                    // of 15, a non-container gets 35, and a container already at 35 gets 50.
                    if (!(target instanceof ContainerHost)) {
                        delta += currentPosition;
                    } else {
                        delta += currentTranslation;
                    }
                    // With boundaries of -200 and 0, a delta of -250 clamps to -200. With
                    // minSwipeDelta 30, a position of -20 is dropped while -40 passes.
                    double position = clamp(delta, rangeStart, rangeEnd);
                    // Movements within the minimum swipe distance are ignored
                    if (position == 0 || position < 0 && position >= -minSwipeDelta || position > 0 && position <= minSwipeDelta) {
                        return;
                    }
                    // The config is kept once the threshold is passed, even when translateEnabled is
                    // false and nothing moves; state 3 clears it.
                    LuaWidget.this.config = config;
                    if (!translateEnabled ) {
                        return;
                    }
                    // focusedWidget is always non-null here, because it was set at the top of this
                    // call.
                    if (focusedWidget.bindings != null ) {
                        focusedWidget.bindings.onChildSwiped(target);
                    }
                    widget.setTranslationX((float) position);
                }else if(state == 3) {
                    // The stored config is cleared before any keyframe work, so it is gone even
                    // when no keyframe matches.
                    LuaWidget.this.config = null;
                    double delta = 0;
                   // The release event may omit the translation, and then the delta is 0, so the
                   // position falls back to the start or current translation.
                   if (config.getTable(TRANSLATION_X_KEY) != LuaNil.nil) {
                       delta = Double.parseDouble(config.getTable(TRANSLATION_X_KEY).toString());
                   }
                    double currentTranslation = widget.getTranslationX();
                    if (!(target instanceof ContainerHost)) {
                        delta += currentPosition;
                    } else {
                        delta += currentTranslation;
                    }
                    double position = clamp(delta, rangeStart, rangeEnd);
                    LuaTable keyframe = findKeyframe(target, position, rules);
                    if (keyframe != null) {
                        // The snap needs a translate position stored as a String; any other type
                        // throws ClassCastException.
                        if (keyframe.getTable(TRANSLATE_POS_KEY) != LuaNil.nil) {
                            widget.setTranslationX((float) toPixels(target, (String) keyframe.getTable(TRANSLATE_POS_KEY)));
                            // translateEnabled is read through toString, so a Boolean true or any case
                            // of the string "true" enables it; anything else disables it.
                            translateEnabled = Boolean.parseBoolean(keyframe.getTable(TRANSLATE_KEY).toString());
                        }
                        // The callback is posted whether or not the keyframe snapped the view.
                        Object callback = keyframe.getTable(CALLBACK_KEY);
                        if (callback != LuaNil.nil) {
                            LuaTable styles = null;
                            if(animator != null){
                                styles = animator.serialize(widget, bindings, true);
                            }

                            // what 1 carries the callback as obj; the bundle holds this widget
                            // under key0 and, only when an animator exists, the serialized styles
                            // under key1.
                            Message msg = Message.obtain();
                            msg.what = 1;
                            msg.obj = callback;
                            Bundle extra = new Bundle(3);
                            extra.putSerializable("key0", LuaWidget.this);
                            if (styles != null) {
                                extra.putSerializable("key1", styles);
                            }
                            msg.setData(extra);
                            KonyMain.getMainHandler().sendMessage(msg);
                        }
                    } else {
                        // No keyframe holds the final position, so the view returns to its
                        // translation at swipe start.
                        widget.setTranslationX((float)currentPosition);
                    }
                }
           }
        }
    }


    public enum WidgetType {
        BOX,
        LABEL,
        BUTTON,
        IMAGE,
        IMAGE2,
        LINK,
        RICHTEXT,
        TEXTFIELD2,
        LINE,
        FLEX,
        TEXTAREA2,
        CALENDER,
        SLIDER,
        PICKERVIEW,
        SWITCH,
        LISTBOX;

        public static WidgetType fromName(String name) {
            // Matches constant names exactly and is case-sensitive; an unknown name throws
            // IllegalArgumentException and null throws NullPointerException.
            return valueOf(WidgetType.class, name);
        }
    }


}
