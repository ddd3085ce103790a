/*
 * Connects a script-side property table, read and written through the inherited getTable and
 * setTable, to an Android View. Subclasses supply identity and the widget tree. applyLayoutParams
 * and applyFlexTable copy layout, opacity, transform and anchor properties into FlexLayoutParams
 * and fields. The dimension, gradient, color-stop, animation, visibility and offset helpers later
 * read those values or the live view. Most of these paths first compare currentState with
 * STATE_ACTIVE or DEFAULT_MODE, and cleanup drops the view references and flags again.
 */
package com.solvavo.api.ui;
import android.graphics.Matrix;
import android.os.Build;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import com.solvavo.android.KonyMain;
import com.solvavo.js.api.KonyJSObject;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.Vector;
import internal.AnimationCallback;
import internal.AnimationFrame;
import internal.AnimationHandler;
import internal.AnimationParser;
import internal.ContainerHolder;
import internal.ContainerHost;
import internal.FlexLayout;
import internal.GradientInfo;
import internal.LayoutNode;
import internal.LegacyWidgetAnimator;
import internal.ModernWidgetAnimator;
import internal.PropertyHolder;
import internal.PropertyStore;
import internal.Renderable;
import internal.TableUtils;
import internal.TouchState;

public abstract class LuaWidget extends KonyJSObject implements PropertyHolder, LayoutNode, Renderable, FlexLayout.FlexChild {

    /**
     * currentState is compared against this: the dimension getters and setVisibilityWithAnimation
     * only do their work when it matches.
     */
    public static int STATE_ACTIVE;

    /**
     * Initial value of currentState; the delayed visibility callbacks and computeOffsetFromWidget
     * treat a widget in this state as having nothing to update.
     */
    public static int DEFAULT_MODE;

    /**
     * Property names looked up through getTable in applyLayoutParams, applyAnimation and
     * setVisibilityWithAnimation; of these, only rightKey has a literal value here.
     */
    public static String LEFT_KEY;
    public static String rightKey = "right";
    public static String TOP_KEY;
    public static String BOTTOM_KEY;

    public static String MIN_WIDTH_KEY;
    public static String MAX_WIDTH_KEY;
    public static String MAX_HEIGHT_KEY;
    public static String DEFAULT_VALUE_KEY;
    public static String DO_LAYOUT_KEY;

    public static String TRANSFORM_KEY;
    public static String OPACITY_KEY;
    public static String MIN_HEIGHT_KEY;
    public static String Z_INDEX_KEY;
    public static String WIDTH_KEY;
    public static String HEIGHT_KEY;
    public static String CENTER_X_KEY;
    public static String CENTER_Y_KEY;
    public static String ANCHOR_POINT_KEY;
    public static String IS_VISIBLE_ALT_KEY;
    public static String ANIMATION_KEY;
    public static String ANIMATION_CONFIG_ALT_KEY;
    public static String ANIMATION_CALLBACKS_KEY;
    public static String ANIMATION_CALLBACKS_ALT_KEY;
    public static String ANIM_DELAY_KEY;

    /**
     * Starts in DEFAULT_MODE, so the dimension getters return -1 until the state is set to
     * STATE_ACTIVE.
     */
    public int currentState = DEFAULT_MODE;

    public View nativeView = null;
    public TouchState touchState = null;
    public View.OnTouchListener touchListener;
    public boolean isAnimating = false;
    public boolean retainFlexPositionProperties = false;
    public boolean retainContentAlignment = false;
    public LuaWidget parentWidget;
    public FlexLayout.FlexLayoutParams flexLayoutParams;
    public boolean flexPropertiesSet = false;
    /**
     * Set together with opacity when OPACITY_KEY yields a value; cleanup clears this flag but
     * leaves opacity as it was.
     */
    private boolean hasFloatScale = false;
    public Matrix transformMatrix = null;
    private float opacity = 1;

    public Function doLayoutCallback;

    /**
     * Replaced by the TRANSFORM_KEY value only when that value is neither LuaNil.nil nor null, so
     * an absent key keeps the previous transform.
     */
    private Object transform = new PropertyStore();
    /**
     * When true, cleanup also releases child widgets and drops actionHandler.
     */
    public boolean bindingActive = false;
    public AnimationHandler actionHandler = null;
    public GradientInfo gradient = null;

    /**
     * A flex parent reports its own flex width, while any other parent reports its measured width,
     * which Android leaves at 0 until the parent has been measured. A detached view gives 0, but
     * getWidget must not return null here.
     */
    public int getParentWidth() {
        int parentWidth = 0;
        if (isInFlexLayout() && this.getWidget().getParent() instanceof FlexLayout) {
            parentWidth = ((FlexLayout) this.getWidget().getParent()).getFlexWidth();
        } else {
            parentWidth = this.getWidget().getParent() != null ? ((ViewGroup) this.getWidget().getParent()).getMeasuredWidth() : 0;
        }
        return parentWidth;
    }

    /**
     * Gives -1 unless the widget is active, has a view and carries FlexLayoutParams. A param of
     * -1L returns the stored minWidth unconverted as a long. Any other value converts it to pixels
     * against the parent's container size and width. The parent returned by getParent must
     * implement ContainerHost.
     */
    public Object getLayoutDimension(long param) {
        if (currentState == STATE_ACTIVE) {
            View nativeView = getWidget();
            if (nativeView == null) {
                return -1;
            }
            ViewGroup.LayoutParams params = nativeView.getLayoutParams();
            if (params != null && params instanceof FlexLayout.FlexLayoutParams) {
                if (param == -1L) {
                    return ((FlexLayout.FlexLayoutParams) params).minWidth;
                }
                double dimen = FlexLayout.FlexUtils.computePixels(((FlexLayout.FlexLayoutParams) params).minWidth, ((ContainerHost) this.getParent()).getContainerSize(), getParentWidth());
                return dimen;
            }
        }
        return -1;
    }

    /**
     * Same gating and -1 results as getLayoutDimension, but for the bottom value, resolved against
     * getGrandparentWidth instead of the parent width.
     */
    public Object getParentLayoutDimension(long param) {
        if (currentState == STATE_ACTIVE) {
            View nativeView = getWidget();
            if (nativeView == null) {
                return -1;
            }
            ViewGroup.LayoutParams params = nativeView.getLayoutParams();
            if (params != null && params instanceof FlexLayout.FlexLayoutParams) {
                if (param == -1L) {
                    return ((FlexLayout.FlexLayoutParams) params).bottom;
                }
                double dimen = FlexLayout.FlexUtils.computePixels(((FlexLayout.FlexLayoutParams) params).bottom, ((ContainerHost) this.getParent()).getContainerSize(), getGrandparentWidth());
                return dimen;
            }
        }
        return -1;
    }

    public Object getDefaultValue() {
        return super.getTable(DEFAULT_VALUE_KEY);
    }

    public int[] getZeroInsets() {
        return new int[] {0,0,0,0};
    }

    /**
     * getGradient is called first and its result is returned unchanged unless the gradient field,
     * both arrays and a non-negative direction are all present. In that case the field itself is
     * switched to a linear type with the given stops and returned.
     */
    public GradientInfo createLinearGradient(int[] colors, int direction, float[] stopOffsets) {
        GradientInfo baseGradient = getGradient();
        if(gradient!=null && stopOffsets!=null && colors!=null) {
            if(direction>=0) {
                gradient.setType("linear");
                gradient.setStops(null, direction, colors, stopOffsets);
                gradient.setExtend(null);
                return gradient;
            }
        }
        return baseGradient;
    }

    /**
     * Stops written as a script list are percentages, so {0, 50, 100} becomes {0.0, 0.5, 1.0}.
     * Each element must be a Double, or the cast throws. A non-table colorStops value is cast
     * directly to float[]. Without that key the result is null.
     */
    public float[] parseColorStops(Object colorSpec) {
        float[] colorStops = null;
        if (colorSpec instanceof LuaTable && ((LuaTable)colorSpec).map.containsKey("colorStops")) {
            Object stops = ((LuaTable)colorSpec).map.get("colorStops");
            if (stops instanceof LuaTable) {
                Vector vector = ((LuaTable)stops).list;
                colorStops = new float[vector.size()];
                for (int counter = 0; counter < vector.size(); counter++) {
                    colorStops[counter] = ((Double) vector.get(counter)).floatValue() / 100.0f;
                }
            } else {
                colorStops = (float[]) ((LuaTable)colorSpec).map.get("colorStops");
            }
        }
        return colorStops;
    }

    /**
     * Copies the inherited stateFlags field by assignment, so the two widgets share the source's
     * current value afterwards.
     */
    public void setStateFrom(LuaWidget source) {
        this.stateFlags = source.stateFlags;
    }

    /**
     * Does nothing when ANIMATION_KEY is nil. Otherwise, config and callbacks are read from their
     * own keys and passed through untouched, and the animator is chosen by platform level: API 11
     * (Honeycomb) and later use ModernWidgetAnimator.
     */
    public void applyAnimation() {
        Object animConfig = super.getTable(ANIMATION_KEY);
        if (animConfig != LuaNil.nil) {
            Object config = super.getTable(ANIMATION_CONFIG_ALT_KEY);
            Object callbacks = super.getTable(ANIMATION_CALLBACKS_KEY);
            // The TreeMap keeps each group's frames ordered by ascending Float key.
            SparseArray<TreeMap<Float, SparseArray<AnimationFrame>>> animationsMap = AnimationParser.parseAnimations((LuaTable) animConfig);
            (KonyMain.sdkVersion >= Build.VERSION_CODES.HONEYCOMB ? new ModernWidgetAnimator(this) : new LegacyWidgetAnimator(this))
                    .startAnimations(animationsMap, true, config, callbacks);
        }
    }

    /**
     * The two retain flags are taken for any widget, and only Boolean values change them. Flex
     * position reset and callback normalization happen only for flex containers. The normalized
     * value is written back into the caller's flexTable, and flexPropertiesSet marks that this
     * ran.
     */
    public void applyFlexTable(LuaTable flexTable) {
        if (flexTable == null) {
            return;
        }

        Object value = flexTable.getTable("retainFlexPositionProperties");
        if (value != LuaNil.nil && value instanceof Boolean) {
            retainFlexPositionProperties = (Boolean) value;
        }

        value = flexTable.getTable("retainContentAlignment");
        if (value != LuaNil.nil && value instanceof Boolean) {
            retainContentAlignment = (Boolean) value;
        }

        if (!isFlexContainer()) {
            return;
        }

        resetFlexPosition();

        value = flexTable.getTable(ANIMATION_CALLBACKS_ALT_KEY);
        if (value != LuaNil.nil) {
            Object normalized = normalizeFlexValue(value);
            flexTable.setTable(ANIMATION_CALLBACKS_ALT_KEY, normalized);
        }
        flexPropertiesSet = true;
    }

    /**
     * Params are created once with WRAP_CONTENT in both directions and bound to this widget. After
     * that, every key overwrites its field only when present, so calling again with fewer
     * properties keeps the earlier values.
     */
    public void applyLayoutParams() {
        if (flexLayoutParams == null) {
            flexLayoutParams = new FlexLayout.FlexLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            flexLayoutParams.attachWidget(this);
        }
        Object widthProp = super.getTable(WIDTH_KEY);
        if (widthProp != LuaNil.nil) {
            flexLayoutParams.width = FlexLayout.FlexUtils.parseFlexNumber(widthProp);
        }
        Object heightProp = super.getTable(HEIGHT_KEY);
        if (heightProp != LuaNil.nil) {
            flexLayoutParams.height = FlexLayout.FlexUtils.parseFlexNumber(heightProp);
        }
        Object prop = super.getTable(LEFT_KEY);
        if (prop != LuaNil.nil) {
            flexLayoutParams.left = FlexLayout.FlexUtils.parseFlexNumber(prop);
        }
        prop = super.getTable(rightKey);
        if (prop != LuaNil.nil) {
            flexLayoutParams.right = FlexLayout.FlexUtils.parseFlexNumber(prop);
        }
        prop = super.getTable(TOP_KEY);
        if (prop != LuaNil.nil) {
            flexLayoutParams.top = FlexLayout.FlexUtils.parseFlexNumber(prop);
        }
        prop = super.getTable(BOTTOM_KEY);
        if (prop != LuaNil.nil) {
            flexLayoutParams.bottom = FlexLayout.FlexUtils.parseFlexNumber(prop);
        }
        prop = super.getTable(MIN_WIDTH_KEY);
        if (prop != LuaNil.nil) {
            flexLayoutParams.minWidth = FlexLayout.FlexUtils.parseFlexNumber(prop);
        }
        prop = super.getTable(MAX_WIDTH_KEY);
        if (prop != LuaNil.nil) {
            flexLayoutParams.maxWidth = FlexLayout.FlexUtils.parseFlexNumber(prop);
        }
        prop = super.getTable(MIN_HEIGHT_KEY);
        if (prop != LuaNil.nil) {
            flexLayoutParams.minHeight = FlexLayout.FlexUtils.parseFlexNumber(prop);
        }
        prop = super.getTable(MAX_HEIGHT_KEY);
        if (prop != LuaNil.nil) {
            flexLayoutParams.maxHeight = FlexLayout.FlexUtils.parseFlexNumber(prop);
        }
        // zIndex is truncated toward zero, so 2.7 becomes 2. A null lookup result leaves the
        // previous zIndex.
        prop = super.getTable(Z_INDEX_KEY);
        if (prop != LuaNil.nil) {
            Object value = TableUtils.getTableValue(prop, 1);
            if (value != null) {
                flexLayoutParams.zIndex = ((Double) value).intValue();
            }
        }
        prop = super.getTable(CENTER_X_KEY);
        if (prop != LuaNil.nil) {
            flexLayoutParams.centerX = FlexLayout.FlexUtils.parseFlexNumber(prop);
        }
        prop = super.getTable(CENTER_Y_KEY);
        if (prop != LuaNil.nil) {
            flexLayoutParams.centerY = FlexLayout.FlexUtils.parseFlexNumber(prop);
        }
        prop = super.getTable(DO_LAYOUT_KEY);
        if (prop != LuaNil.nil) {
            // The value must be a Function, or the cast throws.
            doLayoutCallback = (Function) prop;
        }
        prop = super.getTable(OPACITY_KEY);
        if (prop != LuaNil.nil) {
            Object value = TableUtils.getTableValue(prop, 1);
            if (value != null) {
                hasFloatScale = true;
                opacity = ((Double) value).floatValue();
            }
        }
        prop = super.getTable(TRANSFORM_KEY);
        if (prop != LuaNil.nil && prop != null) {
            transform = prop;
        }
        // When an anchor table is given, each missing axis falls back to 0.5. Without an anchor
        // table, both anchors keep their previous values.
        prop = super.getTable(ANCHOR_POINT_KEY);
        if (prop != LuaNil.nil && prop instanceof LuaTable) {
            LuaTable anchorTable = (LuaTable) prop;
            Object value = TableUtils.getTableValue(anchorTable.getTable("x"), 1);
            if (value != null) {
                flexLayoutParams.anchorX = ((Double) value).floatValue();
            } else {
                flexLayoutParams.anchorX = 0.5f;
            }
            value = TableUtils.getTableValue(anchorTable.getTable("y"), 1);
            if (value != null) {
                flexLayoutParams.anchorY = ((Double) value).floatValue();
            } else {
                flexLayoutParams.anchorY = 0.5f;
            }
        }
    }

    public boolean canPropagateChildrenToParent() {
        return true;
    }

    /**
     * super.setTable runs KonyJSObject's implementation, so any setTable override in this class or
     * a subclass is skipped.
     */
    @Override
    public void setRawTable(String key, Object value) {
        super.setTable(key, value);
    }

    /**
     * The visibility flag is stored before the state check, so an inactive widget still records it
     * without touching the view.
     */
    public void setVisibilityWithAnimation(final boolean isVisible, final Object animTable) {
        super.setTable(IS_VISIBLE_ALT_KEY, new Boolean(isVisible));
        if (currentState != LuaWidget.STATE_ACTIVE) {
            return;
        }

        // With an animation table, the delay key is read as seconds and converted to milliseconds
        // (0.25 gives 250). The key is then zeroed in the caller's table, so applyAnimationTable,
        // which receives that same table, does not wait a second time.
        if (isTableValue(animTable)) {
            long delay = 0;
            LuaTable table = (LuaTable) animTable;
            if (table.getTable(ANIM_DELAY_KEY) != LuaNil.nil) {
                delay = (long)(((Double) table.getTable(ANIM_DELAY_KEY)) * 1000.0);
                table.setTable(ANIM_DELAY_KEY, 0.0);
            }

            if (parentWidget != null) {
                parentWidget.resetChildTable(this);
            }

            // The callback checks the state again because the widget may have returned to
            // DEFAULT_MODE during the delay.
            getWidget().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (currentState == LuaWidget.DEFAULT_MODE) {
                        return;
                    }
                    // A widget being shown is made visible before it animates, so the animation
                    // can be seen. A widget being hidden stays visible until onAnimationEnd, and
                    // is hidden then only if it is still active.
                    if (isVisible) {
                        setVisibility(isVisible);
                    }
                    final View view = getWidget();
                    // Deferring to the next pre-draw runs the animation after layout, when the
                    // view's position and size are known.
                    view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            if (currentState == LuaWidget.DEFAULT_MODE) {
                                view.getViewTreeObserver().removeOnPreDrawListener(this);
                                return false;
                            }

                            applyAnimationTable((LuaTable) animTable, new AnimationCallback() {
                                @Override
                                public void onAnimationEnd() {
                                    if (currentState == LuaWidget.STATE_ACTIVE) {
                                        if (!isVisible) {
                                            setVisibility(isVisible);
                                        }
                                    }
                                }

                                @Override
                                public void onAnimationCancel() {

                                }
                            });

                            // The listener removes itself, so it cancels one frame's draw at most.
                            view.getViewTreeObserver().removeOnPreDrawListener(this);

                            return false;
                        }
                    });

                    // Requesting layout makes a traversal, and with it the pre-draw callback,
                    // occur even if nothing else changed.
                    if (currentState == LuaWidget.STATE_ACTIVE) {
                        getWidget().requestLayout();
                    }
                }
            }, delay);
        } else {
            // Without an animation table, visibility changes at once with no delay and no parent
            // reset.
            setVisibility(isVisible);
        }
    }

    /**
     * Gives null unless both arguments have the right types, neither widget is in DEFAULT_MODE and
     * the table holds both x and y. The x offset is resolved against this view's width and the y
     * offset against its height. The container size comes from this widget, a fixed value, or the
     * parent, in that order of checks.
     */
    public LuaTable computeOffsetFromWidget(Object xyTable, Object referenceWidget) {
        if (xyTable instanceof LuaTable && referenceWidget instanceof LuaWidget) {
            LuaTable offsetTable = (LuaTable) xyTable;
            LuaWidget refWidget = (LuaWidget) referenceWidget;
            if (currentState != LuaWidget.DEFAULT_MODE && refWidget.currentState != LuaWidget.DEFAULT_MODE) {
                if (offsetTable != null && offsetTable.getTable("x") != LuaNil.nil && offsetTable.getTable("y") != LuaNil.nil) {
                    int offsetX, offsetY;
                    // Taking this branch also requires this widget to implement ContainerHost, or
                    // the cast throws.
                    if (this instanceof ContainerHolder) {
                        long offsetXNum = FlexLayout.FlexUtils.parseFlexNumber(offsetTable.getTable("x"));
                        long offsetYNum = FlexLayout.FlexUtils.parseFlexNumber(offsetTable.getTable("y"));
                        offsetX = (int) FlexLayout.FlexUtils.computePixels(offsetXNum, ((ContainerHost)this).getContainerSize(), this.getWidget().getWidth());
                        offsetY = (int) FlexLayout.FlexUtils.computePixels(offsetYNum, ((ContainerHost)this).getContainerSize(), this.getWidget().getHeight());
                    } else if (!(parentWidget instanceof ContainerHolder)) {
                        long offsetXNum = FlexLayout.FlexUtils.parseFlexNumber(offsetTable.getTable("x"));
                        long offsetYNum = FlexLayout.FlexUtils.parseFlexNumber(offsetTable.getTable("y"));
                        // fixed reference size when no flex container is involved
                        offsetX = (int) FlexLayout.FlexUtils.computePixels(offsetXNum, 268435456L, this.getWidget().getWidth());
                        offsetY = (int) FlexLayout.FlexUtils.computePixels(offsetYNum, 268435456L, this.getWidget().getHeight());
                    } else {
                        long offsetXNum = FlexLayout.FlexUtils.parseFlexNumber(offsetTable.getTable("x"));
                        long offsetYNum = FlexLayout.FlexUtils.parseFlexNumber(offsetTable.getTable("y"));
                        offsetX = (int) FlexLayout.FlexUtils.computePixels(offsetXNum, ((ContainerHost)parentWidget).getContainerSize(), this.getWidget().getWidth());
                        offsetY = (int) FlexLayout.FlexUtils.computePixels(offsetYNum, ((ContainerHost)parentWidget).getContainerSize(), this.getWidget().getHeight());
                    }
                    int targetAbsX = getAbsoluteLeft(refWidget.getWidget());
                    int targetAbsY = getAbsoluteTop(refWidget.getWidget());
                    int selfAbsX = getAbsoluteLeft(this.getWidget());
                    int selfAbsY = getAbsoluteTop(this.getWidget());
                    LuaTable offsetResult = new LuaTable();
                    // The result is selfAbs + offset - targetAbs. For example, self left 100,
                    // offset 20 and target left 50 give x = 70.
                    offsetResult.setTable("x", TableUtils.toLuaNumber((targetAbsX - selfAbsX - offsetX) * -1));
                    offsetResult.setTable("y", TableUtils.toLuaNumber((targetAbsY - selfAbsY - offsetY) * -1));
                    return offsetResult;
                }
            }
        }
        return null;
    }

    /**
     * Releases the native view, touch handling, gradient and matrix, and clears the pending-layout
     * and animating flags. currentState, opacity, transform and flexLayoutParams keep their
     * values.
     */
    public void cleanup() {
        hasFloatScale = false;
        transformMatrix = null;
        setLayoutPending(false);
        touchListener = null;
        nativeView = null;
        touchState = null;
        gradient = null;
        isAnimating = false;
        if (bindingActive) {
            releaseChildren();
            actionHandler = null;
        }
        bindingActive = false;
    }

    /**
     * This base version gives no copy, so callers must handle a null result.
     */
    @Override
    public LuaWidget createClone() {
        return null;
    }

    /**
     * getParent's result is cast to ContainerHost by both dimension getters, so parents used there
     * must implement it.
     */
    public abstract String getID();

    public abstract LuaWidget getParent();

    public abstract LuaWidget getChildWidget(String key);

    public abstract ArrayList<LuaWidget> getChildWidgets();
}
