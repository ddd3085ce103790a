/*
 * Holds shared state and helpers for a script-backed widget whose properties live in its
 * underlying Lua table. The helpers read an enabled flag and value, turn four-number inset lists
 * into pixel margins, layer gradient properties over the skin's gradient, and keep an ordered,
 * growable child array. The gradient helpers share the gradientInfo field: loadGradient rebuilds
 * it, and getGradientTable and the setters then read or modify it, so loadGradient must run before
 * them. The layout getters read the constrained layout params of the native view and answer -1
 * unless the widget is in VISIBLE_STATE and has such params.
 */
package com.solvavo.api.ui;

import android.os.Build;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import com.solvavo.android.KonyMain;
import com.solvavo.js.api.KonyJSObject;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.Vector;
import internal.ContainerHolder;
import internal.ContainerHost;
import internal.DirectionParser;
import internal.Form;
import internal.GradientInfo;
import internal.GradientStop;
import internal.LayoutNode;
import internal.LayoutSupport;
import internal.LegacyWidgetAnimator;
import internal.LinearLayoutInfo;
import internal.ModernWidgetAnimator;
import internal.PropertyHolder;
import internal.Renderable;
import internal.StopParser;
import internal.StyleFactory;
import internal.TouchState;
import internal.WidgetAnimator;

public abstract class LuaWidget extends KonyJSObject implements PropertyHolder, LayoutNode, Renderable, LayoutSupport.Listener {

    /**
     * Compared against currentState by every layout and opacity getter; any other state makes them
     * answer -1.
     */
    public static int VISIBLE_STATE;
    public int currentState = DEFAULT_MODE;
    public TouchState touchState = null;
    /**
     * enabled and opacityValue change only when loadEnabledAndValue finds both entries with the
     * right types.
     */
    public boolean enabled = false;
    public float opacityValue = 0.0F;
    private float opacity = 1.0F;
    /**
     * Only the first childCount slots of children are valid; the rest is spare capacity grown in
     * steps of 12 by insertChild.
     */
    public int childCount = 0;
    public LuaWidget[] children = null;
    /**
     * Positions skipped by toChildIndex when mapping a visible index to a real one.
     */
    public Vector<Integer> hiddenIndices = new Vector<Integer>();
    /**
     * Only the first entry is read here, by getFirstBinding.
     */
    public ArrayList<AnimationEntry> animations = new ArrayList<AnimationEntry>();

    public static String SKIN_KEY;
    public static String BACKGROUND_COLOR_KEY;
    public static String BORDER_WIDTH_KEY;
    public static String CORNER_RADIUS_KEY;
    public static String BORDER_COLOR_KEY;
    public static String BORDER_COLOR_GRADIENT_KEY;
    public static String IS_VISIBLE_ALT_KEY;
    public static String MARGIN_IN_PIXEL_ALT_KEY;
    /**
     * Rebuilt by loadGradient and then modified in place by setGradientAngle and
     * setGradientColors.
     */
    public GradientInfo gradientInfo = null;

    public LuaWidget parent;

    /**
     * Both entries must be present, non-nil, a Boolean and a Double respectively; otherwise
     * nothing is changed, including when ob is not a table.
     */
    public void loadEnabledAndValue(Object ob) {
        if (ob instanceof LuaTable) {
            LuaTable wrapper = ((LuaTable)ob);
            Object enabledValue = wrapper.getTable("enabled");
            Object numberValue = wrapper.getTable("value");
            if (enabledValue != null && enabledValue != LuaNil.nil && enabledValue instanceof Boolean && numberValue != null && numberValue != LuaNil.nil && numberValue instanceof Double) {
                enabled = (Boolean)enabledValue;
                opacityValue = ((Double)numberValue).floatValue();
            }
        }
    }

    /**
     * A ContainerHolder always counts as interactive; a Form counts only when its type is 1 or 3,
     * and everything else returns false.
     */
    public boolean isInteractive() {
        if ((this instanceof ContainerHolder)) {
            return true;
        } else if ((this instanceof Form)) {
            Form form = (Form) this;
            if (form.getType() == 1 || form.getType() == 3) {
                return true;
            }
        }
        return false;
    }

    /**
     * The table's list must hold at least four Double entries in the order top, left, bottom,
     * right, or the casts throw; fractions are truncated to int before any scaling.
     */
    public int[] parseInsets(Object object, LuaWidget parent, boolean pixel) {
        LuaTable obj = (LuaTable)object;
        int top = (int) ((Double) obj.list.get(0)).floatValue();
        int left = (int) ((Double) obj.list.get(1)).floatValue();
        int bottom = (int) ((Double) obj.list.get(2)).floatValue();
        int right = (int) ((Double) obj.list.get(3)).floatValue();
        int margins[];
        if (pixel) {
            // In pixel mode each value goes through GradientInfo.scale and the parent is not
            // consulted.
            margins = new int[] {GradientInfo.scale(top), GradientInfo.scale(left), GradientInfo.scale(bottom), GradientInfo.scale(right)};
        } else {
            // The reference width starts as the screen width; with a LinearLayoutInfo parent of
            // weight 0.5 on a 1080 screen it becomes 540, so a top of 10 gives 10 * 540 / 100 = 54
            // (integer division).
            int width = KonyMain.getActContext().getScreenWidth();
            if (parent != null) {
                if (parent instanceof LinearLayoutInfo) {
                    width = (int)(width * ((LinearLayoutInfo)parent).getWeight());
                } else {
                    // A paged container with a touch state gets the raw numbers back unscaled,
                    // skipping the percentage step.
                    if (isPagedContainer() && touchState != null) {
                        return new int [] {top, left, bottom, right};
                    }
                }
            }
            // percentages of the reference width
            margins = new int[] {top * width / 100, left * width / 100, bottom * width / 100, right * width / 100};
        }
        return margins;
    }
    
    public LuaWidget getParentWidget() {
        return parent;
    }

    /**
     * The skin gradient is copied first, and the background, angle, radius, mode and stop
     * properties are then laid over the copy. gradientInfo is replaced by a new object on every
     * call, even when null is returned.
     */
    public GradientInfo loadGradient() {
        GradientInfo info = null;
        // A nil skin leaves info null, so copyGradient starts from an empty GradientInfo.
        Object value = super.getTable(SKIN_KEY);
        if (value != LuaNil.nil) {
            info = StyleFactory.parseGradient(value);
        }
        gradientInfo = copyGradient(info);
        boolean changed = false;
        value = super.getTable(BACKGROUND_COLOR_KEY);
        if (value != LuaNil.nil) {
            // A table value is treated as a full linear gradient description, while a string only
            // sets the direction; both clear the target.
            if (value instanceof LuaTable) {
                gradientInfo.setType("linear");
                gradientInfo.setGradient(null, getAngle(value), parseColors(value), parseColorStops(value));
                gradientInfo.setTarget(null);
                changed = true;
            } else if (value instanceof String) {
                int direction = DirectionParser.parseDirection(value);
                gradientInfo.setDirection(direction);
                gradientInfo.setTarget(null);
                changed = true;
            }
        }

        value = super.getTable(BORDER_WIDTH_KEY);
        if (value != LuaNil.nil && value instanceof Double) {
            // A numeric BORDER_WIDTH_KEY value is truncated to int and applied as the angle.
            gradientInfo.setAngle(((Double)value).intValue());
            changed = true;
        }
        value = super.getTable(CORNER_RADIUS_KEY);
        if (value != LuaNil.nil && value instanceof Double) {
            gradientInfo.setRadius(((Double)value).intValue());
            changed = true;
        }
        value = super.getTable(BORDER_COLOR_KEY);
        if (value != LuaNil.nil && value instanceof String) {
            int direction = DirectionParser.parseDirection(value);
            gradientInfo.setMode(direction);
            changed = true;
        }
        value = super.getTable(BORDER_COLOR_GRADIENT_KEY);
        if (value != LuaNil.nil && value instanceof LuaTable) {
            gradientInfo.setGradientStops(null, getAngle(value), parseColors(value), parseColorStops(value));
            changed = true;
        }
        // null is returned only when the skin gave no gradient and none of the property keys
        // applied.
        if (info == null && !changed) {
            return null;
        }
        return gradientInfo;
    }
    
    /**
     * This expects gradientInfo to be set already, for example by loadGradient. When it has no
     * colors, its own table value is returned.
     */
    public Object getGradientTable() {
        int[] colors = gradientInfo.getColors();
        float[] stops = gradientInfo.getColorStops();
        int angle = gradientInfo.getAngle();
        // The returned table carries the angle as a double plus the raw colors and stops arrays
        // under the keys angle, colors and colorStops.
        if (colors != null) {
            LuaTable table = new LuaTable();
            table.setTable("angle", (double)angle);
            table.setTable("colors", colors);
            table.setTable("colorStops", stops);
            return table;
        } else {
            return gradientInfo.getTableValue();
        }
    }

    public Object getProperty2(String name) {
        return getTable(name);
    }
    
    /**
     * The animator is chosen by SDK level (the Modern one from Honeycomb on), used once for this
     * call and not added to animations.
     */
    public void applyGradientStops(LuaTable stops, Object direction, Object numIterations) {
        SparseArray<TreeMap<Float, SparseArray<GradientStop>>> frameData = StopParser.parseStops(stops);
        (KonyMain.sdkVersion >= Build.VERSION_CODES.HONEYCOMB ? new ModernWidgetAnimator(this) : new LegacyWidgetAnimator(this))
                .animate(frameData, true, direction, numIterations);
    }

    /**
     * With forceReturnPercent of -1 the stored marginTop is returned as is; any other value
     * measures it against the parent's content size and container width and returns a Double, so
     * the parent must be a ContainerHost.
     */
    public Object getMarginTop(long forceReturnPercent) { //margin top
        if (currentState != VISIBLE_STATE) {
            return -1;
        }
        View view = getWidget();
        if (view == null) {
            return -1;
        }
        ViewGroup.LayoutParams p = view.getLayoutParams();
        if (p == null || !(p instanceof LayoutSupport.ConstrainedParams)) {
            return -1;
        }
        if (forceReturnPercent == -1) {
            return ((LayoutSupport.ConstrainedParams) p).marginTop;
        }
        return (double) LayoutSupport.Measurer.measure(((LayoutSupport.ConstrainedParams) p).marginTop, ((ContainerHost)getParent()).getContentSize(), getContainerWidth());
    }

    /**
     * Returns -1 instead of the stored opacity whenever the widget is not in VISIBLE_STATE.
     */
    public float getOpacity() {
        if (currentState == VISIBLE_STATE) {
            return this.opacity;
        }
        return -1;
    }

    public WidgetAnimator getFirstBinding() {
        // An empty list yields null rather than throwing.
        if (animations.size() <= 0) {
            return null;
        }
        return animations.get(0).animator;
    }
    
    /**
     * Compares by identity and scans only the first childCount slots, so a stale entry past
     * childCount is never found.
     */
    public int indexOfChild(LuaWidget ref) {
        if (children == null) {
            return -1;
        }
        int size = childCount;
        LuaWidget[] list = children;
        for (int i = 0; i < size; i++) {
            if (list[i] == ref) {
                return i;
            }
        }
        return -1;
    }
    
    public void loadClipView() {
        Object value = super.getTable("clipView");
        // Any non-nil clipView value is cast to LuaTable before use.
        if (value != LuaNil.nil) {
            applyClipToOutline((LuaTable)value);
        }        
    }
    
    /**
     * Same sentinel rules as getMarginTop, but the measured value uses the parent width instead of
     * the container width.
     */
    public Object getMarginLeft(long forceReturnPercent) { //margin left
        if (currentState != VISIBLE_STATE) {
            return -1;
        }
        View view = getWidget();
        if (view == null) {
            return -1;
        }
        ViewGroup.LayoutParams p = view.getLayoutParams();
        if (p == null || !(p instanceof LayoutSupport.ConstrainedParams)) {
            return -1;
        }
        if (forceReturnPercent == -1) {
            return ((LayoutSupport.ConstrainedParams) p).marginLeft;
        }
        return (double) LayoutSupport.Measurer.measure(((LayoutSupport.ConstrainedParams) p).marginLeft, ((ContainerHost)getParent()).getContentSize(), getParentWidth());
    }
    
    public String toDebugString() {
        return super.toString();
    }

    /**
     * Each hidden index at or below the requested index pushes it one place further; with
     * hiddenIndices {1, 3} and index 2 only 1 applies, so 3 is passed on to getAdjustedIndex.
     */
    public int toChildIndex(int index) {
        int valid = index;
        if(!hiddenIndices.isEmpty()){
            for(int i = 0; i < hiddenIndices.size(); i++){
                // The comparison uses the requested index, not the running value, so a hidden
                // index reached only after shifting is not counted.
                if(index >= hiddenIndices.get(i)){
                    valid++; 
                }
             }
        }
        return getAdjustedIndex(valid);
    }

    /**
     * When the override cannot be applied, a fresh parse of the skin gradient is returned and
     * gradientInfo is left unchanged.
     */
    public GradientInfo setGradientAngle(Object value) {
        GradientInfo info = getGradient();
        // The value must be a Double when it is neither null nor nil, or the cast throws.
        if (gradientInfo != null && value != null && value != LuaNil.nil) {
            gradientInfo.setAngle(((Double) value).intValue());
            return gradientInfo;
        }
        return info;
    }

    /**
     * An index above childCount is ignored and nothing is inserted.
     */
    public void insertChild(LuaWidget newChild, int index) {
        if (children == null) {
            children = new LuaWidget[12];
        }
        int size = childCount;
        LuaWidget[] array = children;
        int capacity = array.length;
        if (index == size) {
            // Appending to a full array grows it by 12 first; with capacity and size 12 the new
            // array holds 24 and the child lands at slot 12.
            if (capacity == size) {
                children = new LuaWidget[capacity + 12];
                System.arraycopy(array, 0, children, 0, capacity);
                array = children;
            }
            array[childCount++] = newChild;
            return;
        }
        if (index < size) {
            // When full, the copy leaves a gap at index: inserting at 5 into 12 children copies
            // 0..4 to 0..4 and 5..11 to 6..12, then fills slot 5.
            if (capacity == size) {
                children = new LuaWidget[capacity + 12];
                System.arraycopy(array, 0, children, 0, index);
                System.arraycopy(array, index, children, index + 1, size - index);
                array = children;
            } else {
                // With spare room the tail is shifted right in place; System.arraycopy handles the
                // overlapping ranges.
                System.arraycopy(array, index, array, index + 1, size - index);
            }
            array[index] = newChild;
            childCount++;
            return;
        }
    }
    
    /**
     * Same sentinel rules as getMarginLeft, measured against the parent width.
     */
    public Object getMarginRight(long forceReturnPercent) { //margin right
        if (currentState != VISIBLE_STATE) {
            return -1;
        }
        View view = getWidget();
        if (view == null) {
            return -1;
        }
        ViewGroup.LayoutParams p = view.getLayoutParams();
        if (p == null || !(p instanceof LayoutSupport.ConstrainedParams)) {
            return -1;
        }
        if (forceReturnPercent == -1) {
            return ((LayoutSupport.ConstrainedParams) p).marginRight;
        }
        return (double) LayoutSupport.Measurer.measure(((LayoutSupport.ConstrainedParams) p).marginRight, ((ContainerHost)getParent()).getContentSize(), getParentWidth());
    }

    public Object getGradientValue()
    {
        return super.getTable(BORDER_COLOR_GRADIENT_KEY);
    }
    
    /**
     * The guard makes creation happen once; a clone id is preferred over the plain ID when one
     * exists.
     */
    public void createNativeView(boolean load) {
        if (!nativeViewCreated) {
            String id = getCloneId();
            if (id == null) {
                id = getID();
            }
            nativeView = KonyMain.getViewFactory().createView(this, id, load);
            nativeViewCreated = true;
        }
    }

    /**
     * The skin gradient is parsed afresh and compared with gradientInfo; mode picks the aspect
     * compared, and unknown modes, or either side being null, give false.
     */
    public boolean isGradientDirty(int mode) {
        GradientInfo info = getGradient();
        if (info != null && gradientInfo != null) {
            switch (mode) {
                case 29:
                    return (isGradientChanged(info, gradientInfo));
                case 31:
                    return (hasChangedTransform(info, gradientInfo));
                case 32:
                    return (info.getDirection() != gradientInfo.getDirection());
                case 33:
                    return (info.getColorCount() != gradientInfo.getColorCount());
                case 34:
                    return (info.getFlags() != gradientInfo.getFlags());
                default:
                    return false;
            }
        }
        return false;
    }
    
    /**
     * A non-nil MARGIN_IN_PIXEL_ALT_KEY value must be a Boolean and selects pixel mode; nil keeps
     * percentage mode.
     */
    public int[] parseInsetsWithFlag(Object value, LuaWidget parent) {
        Object obj = super.getTable(MARGIN_IN_PIXEL_ALT_KEY);
        boolean isPixel = false;
        if (obj != LuaNil.nil) {
            isPixel = (Boolean)obj;
        }
        return parseInsets(value, parent, isPixel);
    }
    
    /**
     * A measured result equal to WRAP_CONTENT is replaced by the view's measured width, so callers
     * get a concrete size.
     */
    public Object getSizeOrMeasured(long forceReturnPercent) { //size
        if (currentState != VISIBLE_STATE) {
            return -1;
        }
        View view = getWidget();
        if (view == null) {
            return -1;
        }
        ViewGroup.LayoutParams p = view.getLayoutParams();
        if (p == null || !(p instanceof LayoutSupport.ConstrainedParams)) {
            return -1;
        }        
        if (forceReturnPercent == -1) {
            return ((LayoutSupport.ConstrainedParams) p).size;
        } else {
            double size = (double) LayoutSupport.Measurer.measure(((LayoutSupport.ConstrainedParams) p).size, ((ContainerHost)getParent()).getContentSize(), getContainerWidth());
            if (size == ViewGroup.LayoutParams.WRAP_CONTENT) {
                size = getWidget().getMeasuredWidth();
            }
            return size;
        }
    }

    public GradientInfo getGradient() {
        return StyleFactory.parseGradient(super.getTable(SKIN_KEY));
    }
    
    /**
     * Always returns a new object, never the argument, so later changes to gradientInfo do not
     * touch the parsed skin gradient.
     */
    public  GradientInfo copyGradient(GradientInfo grad) {
        return (grad != null ? new GradientInfo(grad) : new GradientInfo());
    }

    public int isClipEnabled() {
        // The value under IS_VISIBLE_ALT_KEY is unboxed directly, so it must be a Boolean.
        if ((Boolean)super.getTable(IS_VISIBLE_ALT_KEY)) {
            return 1;
        }
        return 0;
    }
    
    /**
     * Follows the same -1 rules as the margin getters and measures the padding against the
     * container width.
     */
    public Object getPaddingTop(long forceReturnPercent) {  //padding top
        if (currentState != VISIBLE_STATE) {
            return -1;
        }
        View view = getWidget();
        if (view == null) {
            return -1;
        }
        ViewGroup.LayoutParams p = view.getLayoutParams();
        if (p == null || !(p instanceof LayoutSupport.ConstrainedParams)) {
            return -1;
        }
        if (forceReturnPercent == -1) {
            return ((LayoutSupport.ConstrainedParams) p).paddingTop;
        }
        return (double) LayoutSupport.Measurer.measure(((LayoutSupport.ConstrainedParams) p).paddingTop, ((ContainerHost)getParent()).getContentSize(), getContainerWidth());
    }
    
    public GradientInfo setGradientColors(int[] colors, int direction, float[] stops) {
        GradientInfo info = getGradient();
        // A negative direction, or missing colors or stops, leaves gradientInfo untouched.
        if (gradientInfo != null && colors != null && stops != null  && direction >= 0) {            
            // The direction is passed in the angle position of setGradientStops.
            gradientInfo.setGradientStops(null, direction, colors, stops);
            return gradientInfo;
        }
        return info;
    }        

    /**
     * Returns the raw weight without measuring; -1 marks the same unavailable cases as the other
     * layout getters.
     */
    public float getLayoutWeight() {
        if (currentState != VISIBLE_STATE) {
            return -1;
        }
        View view = getWidget();
        if (view == null) {
            return -1;
        }
        ViewGroup.LayoutParams p = view.getLayoutParams();
        if (p == null || !(p instanceof LayoutSupport.ConstrainedParams)) {
            return -1;
        }
        return ((LayoutSupport.ConstrainedParams) p).weight;
    }
    
    public void putProperty(Object key, Object value) {
      super.setTable(key, value);
    }
}
