/*
 * Base class for script-driven widgets that keeps property values in its script table, mirrors
 * layout keys into FlexParams fields on the Android view, and turns MotionEvents into script
 * callbacks. Property writes reach setLayoutProperty, which decodes each value and stores it as
 * layout bits, a callback reference, an opacity or a transform store, then requests layout or
 * registers a pending update. handleTouchEvent reads the callbacks stored there. It runs the
 * start, move, end or cancel function at once with view-relative coordinates, and posts drag data
 * with parent-relative coordinates to the main handler. applyLongValue and applyCustomData do
 * nothing unless the widget is in STATE_ACTIVE and has a view.
 */
package com.solvavo.api.ui;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.js.api.KonyJSObject;
import com.solvavo.vm.Function;
import com.solvavo.vm.KonyJSException;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;
import internal.FlexLayout;
import internal.FlexLayout.FlexListener;
import internal.FlexLayout.FlexMath;
import internal.FlexLayout.FlexParams;
import internal.ContainerHost;
import internal.LayoutNode;
import internal.PropertyHolder;
import internal.Renderable;
import internal.TableUtils;
import internal.ValueStore;
import internal.ViewUtils;

/**
 * Subclasses supply the Android view through getWidget(). Several methods here, including
 * getMeasuredHeight, applyPercentWidth, handleTouchEvent and parts of setLayoutProperty, use that
 * view without a null check, so they assume one exists.
 */
public abstract class LuaWidget extends KonyJSObject implements PropertyHolder, LayoutNode, Renderable, FlexListener {
    public static String rightKey = "right";
    public static String SET_ENABLED_KEY = "setenabled";
    public static String ON_DRAG_KEY = "onDrag";
    /**
     * The key constants from here down have no initializer in this class, so they are null unless
     * assigned elsewhere. setLayoutProperty compares keys against them by reference.
     */
    public static String CENTER_X_KEY;
    public static String ANCHOR_POINT_KEY;
    public static String MAX_WIDTH_KEY;
    public static String HEIGHT_KEY;
    public static String DO_LAYOUT_KEY;
    public static String MAX_HEIGHT_KEY;
    public static String OPACITY_KEY;
    public static String BOTTOM_KEY;
    public static String LEFT_KEY;
    public static String Z_INDEX_KEY;
    public static String TRANSFORM_KEY;
    public static String MIN_WIDTH_KEY;
    public static String WIDTH_KEY;
    public static String MIN_HEIGHT_KEY;
    public static String CENTER_Y_KEY;
    public static String TOP_KEY;
    /**
     * currentState is compared with this value, and the view-changing apply methods return early
     * in any other state.
     */
    public static int STATE_ACTIVE;
    public Function onTouchCancelCallback;
    public Function onDragCallback;
    public Function onTouchMoveCallback;
    /**
     * attachToParent uses the parent only when it implements ContainerHost.
     */
    public LuaWidget parentWidget;
    public Function onTouchEndCallback;
    /**
     * setLayoutProperty writes into these params, where each dimension is held as long bits and
     * NaN bits mean the value is unset.
     */
    public FlexParams layoutParams;
    public Function doLayoutCallback;
    public Function onTouchStartCallback;
    public int currentState = LuaWidget.DEFAULT_MODE;
    /**
     * handleTouchEvent checks this flag only when no setenabled value is stored.
     */
    public Boolean visibleFlag = Boolean.TRUE;
    /**
     * Set to true the first time an opacity table supplies a value; nothing in this class clears
     * it.
     */
    private boolean hasFloatScale = false;
    private float opacity = 1.0f;
    /**
     * Holds the transform store, which is replaced on every transform write.
     */
    private Object customData = new ValueStore();
    /**
     * True from a DOWN until the next UP or CANCEL. A release with no earlier press therefore runs
     * no end or cancel callback.
     */
    private boolean isAttached = false;
    /**
     * Raised for the duration of copyPropertiesFrom.
     */
    private boolean ignoreScriptEvents = false;
    private String cachedId = null;

    public void handleTouchEvent(MotionEvent motionEvent) {
        Object table = this.getTable(SET_ENABLED_KEY);
        // A stored setenabled overrides visibleFlag and must be a Boolean. For example,
        // setenabled=true with visibleFlag=false still processes the event. If setenabled is nil
        // and visibleFlag is false, the event is dropped.
        if ((table != LuaNil.nil && !((Boolean) table).booleanValue()) || (table == LuaNil.nil && !this.visibleFlag.booleanValue())) {
            return;
        }
        int action = motionEvent.getAction();
        String touchType = "";
        Function function = null;
        boolean initCause = false;
        // Any action other than DOWN, UP, MOVE and CANCEL leaves touchType empty and selects no
        // callback, but the drag message below is still sent.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchType = "1";
                // A DOWN starts a new gesture: it clears cachedId and marks the widget as pressed,
                // which later lets UP or CANCEL pick a callback.
                this.cachedId = null;
                this.isAttached = true;
                if (this.onTouchStartCallback != null) {
                    function = this.onTouchStartCallback;
                }
                break;
            // CANCEL is reported like UP, as touch type "3", but runs the cancel callback when
            // one is set, else the end callback.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchType = "3";
                // Without a prior DOWN, neither callback is chosen, but touch type "3" is still
                // sent to the drag callback below.
                if (this.isAttached) {
                    this.isAttached = false;
                    if (this.onTouchEndCallback != null) {
                        function = this.onTouchEndCallback;
                    }
                    if (action == MotionEvent.ACTION_CANCEL && this.onTouchCancelCallback != null) {
                        function = this.onTouchCancelCallback;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                touchType = "2";
                if (this.onTouchMoveCallback != null) {
                    function = this.onTouchMoveCallback;
                }
                break;
            default:
                break;
        }

        // The callback runs synchronously on the calling thread with (widget, x, y). The
        // coordinates are relative to this view and truncated, so x=12.8 becomes 12.
        if (function != null) {
            try {
                KonyMain.getActivityContext().prepareForCallback();
                function.execute(new Object[]{this, TableUtils.wrapInt((int) motionEvent.getX()), TableUtils.wrapInt((int) motionEvent.getY())});
            } catch (Exception e) {
                KonyApplication.getLogger().log(2, "LuaWidget", Log.getStackTraceString(e));
                String stackTrace = "";
                if (e instanceof KonyJSException) {
                    KonyJSException jsEx = (KonyJSException) e;
                    Throwable javaEx = jsEx.getCoreException();
                    if (javaEx != null) {
                        StackTraceElement[] stackElements = javaEx.getStackTrace();
                        // Only the top frame of the core Java exception is included, ahead of the
                        // JS stack.
                        stackTrace = "\n Native Stacktrace: \n" + stackElements[0] + "\n *************** ";
                        initCause = true;
                    }
                    stackTrace += "\nJS Stacktrace: \n" + jsEx.stackTrace();
                    LuaError luaError = new LuaError(("Error in JavaScript callback invocation at " + jsEx.getMessage()) + stackTrace, 605);
                    // The original stack trace is attached only when a core exception was found.
                    if (initCause) {
                        luaError.setOriginalStackTrace(jsEx.getStackTrace());
                    }
                    throw luaError;
                }
            }
        }

        // The drag callback receives every action, including unrecognized ones with an empty touch
        // type. Its coordinates are shifted by the view's left and top, so they are in the
        // parent's space: left=50 and x=10 give 60. The handler runs it later, not inside this
        // call.
        if (this.onDragCallback != null) {
            try {
                Message message = Message.obtain();
                message.what = 1;
                message.obj = this.onDragCallback;
                Bundle bdl = new Bundle(4);
                bdl.putSerializable("hideProgress", true);
                bdl.putSerializable("key0", this);
                bdl.putSerializable("key1", TableUtils.wrapInt(this.getWidget().getLeft() + (int) motionEvent.getX()));
                bdl.putSerializable("key2", TableUtils.wrapInt(this.getWidget().getTop() + (int) motionEvent.getY()));
                bdl.putSerializable("key3", touchType);
                message.setData(bdl);
                KonyMain.getMainHandler().sendMessage(message);
            } catch (Exception e) {
                KonyApplication.getLogger().log(2, "LuaWidget", Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Serialize.
     */
    public String serialize(LuaTable table) {
        // Passes null as the second argument of serializeWith.
        return serializeWith(table, null);
    }

    // Default no-op; subclasses may override.
    public void onHostAttached() {
    }

    public int[] getPadding() {
        // Returns a new zero-filled four-element array on every call, so callers may change it
        // without affecting others.
        return new int[4];
    }

    @Override
    public Object getProperty(String key) {
        // Calling super.getTable reads the raw table and skips any override of getTable in
        // subclasses.
        return super.getTable(key);
    }

    public int getMeasuredHeight() {
        return getWidget().getMeasuredHeight();
    }

    public LuaTable getOffsetFrom(Object xyTable, Object widget) {
        if (widget instanceof LuaWidget) {
            // The offset is computed by widget, relative to this widget. A non-widget yields
            // null.
            return ((LuaWidget) widget).computeOffsetFromWidget(xyTable, this);
        }
        return null;
    }

    public LuaWidget attachToParent() {
        // Returns null when there is no parent or the parent is not a container. Otherwise the
        // child is attached with a null second argument and the parent is returned.
        if (parentWidget == null || !(parentWidget instanceof ContainerHost)) {
            return null;
        }
        ((ContainerHost) parentWidget).attachChild(this, null);
        return parentWidget;
    }

    public void setProperty(Object obj, Object obj2, Object obj3) {
        setPropertyValue(obj, obj2, obj3, true);
    }

    public void swapLeftRight() {
        // Only the raw table entries are swapped. layoutParams.leftBits and rightBits keep their
        // old values until those keys pass through setLayoutProperty again.
        Object left = super.getTable(LEFT_KEY);
        super.setTable(LEFT_KEY, super.getTable(rightKey));
        super.setTable(rightKey, left);
    }

    public void applyPercentWidth() {
        // Element 1 of the width value is read as a percentage of the parent's measured width, so
        // it must be a Double and the parent must already be measured. For example, 25.0 with a
        // parent 400 wide gives 100 px, and 33.3 of 100 truncates to 33.
        Object basicWidth = TableUtils.getAt(super.getTable(WIDTH_KEY), 1);
        if (basicWidth != null && basicWidth != LuaNil.nil) {
            int parentSize = getParent().getWidget().getMeasuredWidth();
            setPixelWidth((int) (((Double) basicWidth) / 100.0 * parentSize));
        }
    }

    public void applyLongValue(Object val, long type) {
        if (currentState != STATE_ACTIVE) {
            return;
        }
        View view = getWidget();
        if (view == null) {
            return;
        }
        // Only FlexParams carry widthBits, and only widthBits is written. A type of -1 means val
        // is already an encoded Long. Any other type means val is a Float that
        // FlexMath.encodeFloat encodes with that type.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null || !(params instanceof FlexParams)) {
            return;
        }
        // Set the widthBits
        if (type == -1) {
            ((FlexParams) params).widthBits = (Long) val;
        } else {
            ((FlexParams) params).widthBits = FlexMath.encodeFloat((double) (Float) val, type);
        }
    }

    public void copyPropertiesFrom(LuaWidget obj) {
        // Holds the lock on this widget while 15 layout keys are copied. Opacity, callbacks and
        // setenabled are not copied. applyLayoutParams then pushes the copied values to the view.
        synchronized (this) {
            ignoreScriptEvents = true;
            setTable(WIDTH_KEY, obj.getTable(WIDTH_KEY));
            setTable(HEIGHT_KEY, obj.getTable(HEIGHT_KEY));
            setTable(LEFT_KEY, obj.getTable(LEFT_KEY));
            setTable(rightKey, obj.getTable(rightKey));
            setTable(TOP_KEY, obj.getTable(TOP_KEY));
            setTable(BOTTOM_KEY, obj.getTable(BOTTOM_KEY));
            setTable(MIN_WIDTH_KEY, obj.getTable(MIN_WIDTH_KEY));
            setTable(MAX_WIDTH_KEY, obj.getTable(MAX_WIDTH_KEY));
            setTable(MIN_HEIGHT_KEY, obj.getTable(MIN_HEIGHT_KEY));
            setTable(MAX_HEIGHT_KEY, obj.getTable(MAX_HEIGHT_KEY));
            setTable(Z_INDEX_KEY, obj.getTable(Z_INDEX_KEY));
            setTable(CENTER_X_KEY, obj.getTable(CENTER_X_KEY));
            setTable(CENTER_Y_KEY, obj.getTable(CENTER_Y_KEY));
            setTable(TRANSFORM_KEY, obj.getTable(TRANSFORM_KEY));
            setTable(ANCHOR_POINT_KEY, obj.getTable(ANCHOR_POINT_KEY));
            // now we need to make sure that we apply the layout params
            applyLayoutParams();

            // The flag is lowered only after applyLayoutParams returns normally.
            ignoreScriptEvents = false;
        }
    }

    public void applyCustomData(Object val) {
        if (currentState != STATE_ACTIVE) {
            return;
        }
        View view = getWidget();
        if (view == null) {
            return;
        }
        // On releases below Honeycomb (API 11), transforms are not applied to the view.
        if (KonyMain.sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
            return;
        }

        // Values that are not a ValueStore are ignored.
        if (val instanceof ValueStore) {
            ViewUtils.applyValueStore(view, (ValueStore) val);
        }
    }

    // 9221120237041090560L is the bit pattern of NaN and marks an unset layout value.
    public void setLayoutProperty(Object key, Object obj2) {
        // Keys are compared with ==, so a caller must pass the same String instance as the
        // constant, or an interned literal for the touch keys. Equal text built at runtime falls
        // through to the final else and is ignored. Only the ten dimension branches fall through
        // to registerForPending; every other branch returns early.
        if (key == WIDTH_KEY) {
            if (obj2 != LuaNil.nil) {
                // FlexMath.toLongBits encodes the script value. Nil stores the NaN bits, which
                // marks the dimension as unset.
                layoutParams.widthBits = FlexMath.toLongBits(obj2);
            } else {
                layoutParams.widthBits = 9221120237041090560L;
            }
        } else if (key == HEIGHT_KEY) {
            if (obj2 != LuaNil.nil) {
                layoutParams.heightBits = FlexMath.toLongBits(obj2);
            } else {
                layoutParams.heightBits = 9221120237041090560L;
            }
        } else if (key == LEFT_KEY) {
            if (obj2 != LuaNil.nil) {
                layoutParams.leftBits = FlexMath.toLongBits(obj2);
            } else {
                layoutParams.leftBits = 9221120237041090560L;
            }
        } else if (key == rightKey) {
            if (obj2 != LuaNil.nil) {
                layoutParams.rightBits = FlexMath.toLongBits(obj2);
            } else {
                layoutParams.rightBits = 9221120237041090560L;
            }
        } else if (key == TOP_KEY) {
            if (obj2 != LuaNil.nil) {
                layoutParams.topBits = FlexMath.toLongBits(obj2);
            } else {
                layoutParams.topBits = 9221120237041090560L;
            }
        } else if (key == BOTTOM_KEY) {
            if (obj2 != LuaNil.nil) {
                layoutParams.bottomBits = FlexMath.toLongBits(obj2);
            } else {
                layoutParams.bottomBits = 9221120237041090560L;
            }
        } else if (key == MIN_WIDTH_KEY) {
            if (obj2 != LuaNil.nil) {
                layoutParams.minWidthBits = FlexMath.toLongBits(obj2);
            } else {
                layoutParams.minWidthBits = 9221120237041090560L;
            }
        } else if (key == MAX_WIDTH_KEY) {
            if (obj2 != LuaNil.nil) {
                layoutParams.maxWidthBits = FlexMath.toLongBits(obj2);
            } else {
                layoutParams.maxWidthBits = 9221120237041090560L;
            }
        } else if (key == MIN_HEIGHT_KEY) {
            if (obj2 != LuaNil.nil) {
                layoutParams.minHeightBits = FlexMath.toLongBits(obj2);
            } else {
                layoutParams.minHeightBits = 9221120237041090560L;
            }
        } else if (key == MAX_HEIGHT_KEY) {
            if (obj2 != LuaNil.nil) {
                layoutParams.maxHeightBits = FlexMath.toLongBits(obj2);
            } else {
                layoutParams.maxHeightBits = 9221120237041090560L;
            }
        } else if (key == Z_INDEX_KEY) {
            // Element 1 is truncated to an int, so 2.9 becomes 2. A missing element gives -1.
            Object zIndex = TableUtils.getAt(obj2, 1);
            if (zIndex != null) {
                layoutParams.zIndexBits = ((Double) zIndex).intValue();
            } else {
                // Set the default value
                layoutParams.zIndexBits = -1;
            }
            // Inside a paged container the parent layout is flagged as pending
            if (isPagedContainer() && getWidget().getParent() instanceof FlexLayout) {
                ((FlexLayout) getWidget().getParent()).pendingLayout = true;
            }
            // z-index requests layout at once and skips registerForPending.
            getWidget().requestLayout();
            return;
        } else if (key == CENTER_X_KEY) {
            if (obj2 != LuaNil.nil) {
                // Center values only update the params: no layout is requested and nothing is
                // registered as pending.
                layoutParams.centerXBits = FlexMath.toLongBits(obj2);
            } else {
                layoutParams.centerXBits = 9221120237041090560L;
            }
            return;
        } else if (key == CENTER_Y_KEY) {
            if (obj2 != LuaNil.nil) {
                layoutParams.centerYBits = FlexMath.toLongBits(obj2);
            } else {
                layoutParams.centerYBits = 9221120237041090560L;
            }
            return;
        } else if (key == DO_LAYOUT_KEY) {
            // Nil leaves the previous layout callback in place; only a non-nil value replaces it.
            if (obj2 != null && obj2 != LuaNil.nil) {
                doLayoutCallback = (Function) obj2;
            }
            return;
        } else if (key == ON_DRAG_KEY) {
            // Setting any touch or drag callback installs the touch listener. Clearing one only
            // nulls the field and leaves the listener installed.
            if (obj2 == null || obj2 == LuaNil.nil) {
                onDragCallback = null;
            } else {
                onDragCallback = (Function) obj2;
                setupTouchListener();
            }
            return;
        } else if (key == "onTouchStart") {
            if (obj2 == null || obj2 == LuaNil.nil) {
                onTouchStartCallback = null;
            } else {
                onTouchStartCallback = (Function) obj2;
                setupTouchListener();
            }
            return;
        } else if (key == "onTouchMove") {
            if (obj2 == null || obj2 == LuaNil.nil) {
                onTouchMoveCallback = null;
            } else {
                onTouchMoveCallback = (Function) obj2;
                setupTouchListener();
            }
            return;
        } else if (key == "onTouchEnd") {
            if (obj2 == null || obj2 == LuaNil.nil) {
                onTouchEndCallback = null;
            } else {
                onTouchEndCallback = (Function) obj2;
                setupTouchListener();
            }
            return;
        } else if (key == "onTouchCancel") {
            if (obj2 == null || obj2 == LuaNil.nil) {
                onTouchCancelCallback = null;
            } else {
                onTouchCancelCallback = (Function) obj2;
                setupTouchListener();
            }
            return;
        } else if (key == OPACITY_KEY) {
            if (obj2 != null && obj2 != LuaNil.nil) {
                // Element 1 becomes the opacity, so {0.4} gives 0.4. If the value is not nil but
                // has no element 1, the previous opacity is applied again unchanged.
                Object scaleValue = TableUtils.getAt(obj2, 1);
                if (scaleValue != null) {
                    hasFloatScale = true;
                    opacity = ((Double) scaleValue).floatValue();
                }
            } else {
                // Nil resets the widget to fully opaque but leaves hasFloatScale as it was.
                opacity = 1.0f;
            }
            applyOpacity(opacity);
            return;
        } else if (key == TRANSFORM_KEY) {
            // Anything that is not a ValueStore, nil included, is replaced by a new empty store,
            // so writing nil clears the transform.
            if (ViewUtils.isValueStore(obj2)) {
                customData = obj2;
            } else {
                customData = new ValueStore();
            }

            ((ValueStore) customData).bindHost(this);

            applyCustomData(customData);
            return;
        } else if (key == ANCHOR_POINT_KEY) {
            // anchor points
            if (obj2 instanceof LuaTable) {
                LuaTable table = (LuaTable) obj2;
                Object value = null;

                // Each axis falls back to 0.5 on its own. For example, {x={0}} gives anchorX 0 and
                // anchorY 0.5.
                value = TableUtils.getAt(table.getTable("x"), 1);
                if (value != null) {
                    layoutParams.anchorX = ((Double) value).floatValue();
                } else {
                    layoutParams.anchorX = 0.5f;
                }
                value = TableUtils.getAt(table.getTable("y"), 1);
                if (value != null) {
                    layoutParams.anchorY = ((Double) value).floatValue();
                } else {
                    layoutParams.anchorY = 0.5f;
                }
            } else {
                // A value that is not a table resets both axes to the center.
                layoutParams.anchorX = 0.5f;
                layoutParams.anchorY = 0.5f;
            }

            getWidget().requestLayout();
            return;
        } else {
            // Keys not matched above are ignored.
            return;
        }
        // Only the ten dimension branches (width, height, the four edges, and min and max width
        // and height) reach this call.
        registerForPending();
    }
}
