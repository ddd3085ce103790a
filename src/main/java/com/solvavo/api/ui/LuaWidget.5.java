/*
 * Base widget class that carries script-side property writes over to an Android View.
 * applyProperty is the central path: it does nothing while currentState equals DEFAULT_MODE.
 * Otherwise it forwards writes for container-hosted widgets to updateProperty and reports the
 * change to eventDispatcher as a one-entry table. It then dispatches by key to per-property hooks,
 * and the hooks defined in this class have empty bodies. Other methods read back layout
 * parameters, build and adjust GradientInfo, install a touch listener once, copy touch and layout
 * keys from a table, and register the widget with its container. State shared across these methods
 * includes currentState, parentWidget, gradientInfo, animations and touchListener.
 */
package com.solvavo.api.ui;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import com.solvavo.android.KonyMain;
import com.solvavo.js.api.KonyJSObject;
import com.solvavo.vm.JSNull;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TreeMap;
import internal.Form;
import internal.ValueUtils;
import internal.LayoutContainer;
import internal.LuaStack;
import internal.GradientInfo;
import internal.RootWidget;
import internal.GradientStop;
import internal.PropertyHolder;
import internal.AnimationTarget;
import internal.LayoutNode;
import internal.Renderable;
import internal.ContainerHolder;
import internal.AnimationHandler;
import internal.EventDispatcher;
import internal.AnimationState;
import internal.CollectionWidget;
import internal.TypeChecks;
import internal.LinearLayoutInfo;
import internal.ContainerHost;

public abstract class LuaWidget extends KonyJSObject implements PropertyHolder, LayoutNode, Renderable, LayoutContainer.LayoutCallback {

    //Define keys
    public static String BACKGROUND_COLOR_KEY;
    public static String BORDER_COLOR_KEY;
    public static String WIDTH_KEY;
    public static String TRANSFORM_KEY;
    public static String HEIGHT_KEY;
    public static String LEFT_KEY;
    public static String TOP_KEY;
    public static String OPACITY_KEY;
    public static String BOTTOM_KEY;
    public static String rightKey = "right";
    public static String BORDER_COLOR_GRADIENT_KEY;
    public static String BORDER_WIDTH_KEY;
    public static String ANCHOR_POINT_KEY;
    public static String CORNER_RADIUS_KEY;
    public static String ON_DRAG_KEY = "onDrag";
    public static String MIN_WIDTH_KEY;
    public static String MAX_WIDTH_KEY;
    public static String MIN_HEIGHT_KEY;
    public static String MAX_HEIGHT_KEY;
    public static String Z_INDEX_KEY;
    public static String DO_LAYOUT_KEY;
    public static String CENTER_X_KEY;
    public static String CENTER_Y_KEY;
    public static String TEXT_KEY;
    public static String ID_KEY;
    public static String CONTAINER_WEIGHT_ALT_KEY;
	public static String WIDGET_SWIPE_MOVE_KEY;

    /**
     * Takes the value DEFAULT_MODE holds when the object is built. While the two stay equal,
     * applyProperty ignores every write, including events and hooks.
     */
    public int currentState = DEFAULT_MODE;
    public boolean isPressed = false;
    public AnimationState animationState;

    //Define constants
    public static int DEFAULT_MODE;
    public static int STATE_ACTIVE;
    public static int DEFAULT_OFFSET;
    public EventDispatcher eventDispatcher;
    public LuaWidget parentWidget;
    public boolean ignoreClone = false;
    public boolean isAccessible = false;
    public boolean bindingActive = false;
    public ContainerHost bindings;
    public AnimationHandler customData = null;
    private boolean ignoreScriptEvents = false;
    
    /**
     * Starts at 1 and is raised to 2 by attachTo when a container widget has a LuaStack among its
     * ancestors. This class never lowers it back to 1.
     */
    public int layerCount=1;

    /**
     * refreshGradient replays only the entry at index 0.
     */
    public ArrayList<AnimationEntry> animations = new ArrayList<>();
    
    /**
     * Holds the arguments for one later applyKeyframes call. The keyframes are keyed per index,
     * then ordered by Float position through the TreeMap.
     */
    public class AnimationEntry{
    	public AnimationTarget animator;
    	public SparseArray<TreeMap<Float, SparseArray<GradientStop>>> keyframes;
    	public Object data;
    	public Object colorArray;
    	
    	public AnimationEntry(AnimationTarget animator, SparseArray<TreeMap<Float, SparseArray<GradientStop>>> keyframes, Object colorArray,  Object data){
    		this.animator = animator;
    		this.colorArray = colorArray;
    		this.data = data;
    		this.keyframes = keyframes;
    	}
    }

    /**
     * Key identity decides the branch, and only the first matching branch in the if/else chain
     * runs. The updateProperty call and the event notification happen in addition to that branch,
     * not instead of it.
     */
    public void applyProperty (Object key, Object value) {
        if (currentState == DEFAULT_MODE)
            return;
        if (this instanceof ContainerHolder || isPagedContainer()) {
            updateProperty(key, value);
        }
        // Only the key/value pair being written goes into the event table. LuaNil.nil becomes
        // JSNull.jsNull, so the listener sees a null rather than the Lua nil marker.
        if (!ignoreScriptEvents && eventDispatcher != null && animationState != null) {
            LuaTable table = new LuaTable();
            if (value == LuaNil.nil) {
                table.setTable(key, JSNull.jsNull);
            } else table.setTable(key, value);

            eventDispatcher.dispatchPropertyChange(this, animationState, table);
            // A key that is not a String throws ClassCastException here. The interned type name is
            // compared with == against the literal "CollectionView".
            String keyName = ((String) key).intern();

            // A CollectionView parent is told about every child change except cloneId writes, and
            // nothing is sent while ignoreClone is set.
            if (getParent() != null && getParent().getType().intern() == "CollectionView" &&
                    !keyName.equalsIgnoreCase("cloneId") && !ignoreClone) {
                ((CollectionWidget) getParent()).onChildPropertyChanged(this);
            }
        }
        if (key == BACKGROUND_COLOR_KEY) {
            // A value that fails TypeChecks clears the background by passing LuaNil.nil. A table
            // is read as a gradient with colors, angle and stops, and a string is parsed as a
            // single color. A parse exception is swallowed, which leaves the background unchanged.
            if (TypeChecks.isValid(value)) {
                if (value instanceof LuaTable) {
                    onBackgroundChange(getColors(value), getAngle(value), parseColorStops(value));
                } else if (value instanceof String) {
                    try {
                        onBackgroundColorChange(ValueUtils.parseColor(value));
                    } catch (Exception e1) {
                    }
                }
            } else {
            	onBackgroundColorChange(LuaNil.nil);
			}
            
        } else if (key == BORDER_COLOR_GRADIENT_KEY && value != LuaNil.nil && value instanceof LuaTable) { 
            onIndexedChange(getColors(value), getAngle(value), parseColorStops(value));
        } else if (key == BORDER_WIDTH_KEY && value != LuaNil.nil && value instanceof Double) {
            onLayoutChange(value);
        } else if (key == BORDER_COLOR_KEY && value != LuaNil.nil) {
            // Same pattern as the background color: invalid clears, valid is parsed, and a parse
            // error is ignored.
            if (TypeChecks.isValid(value)) {
                try {
                    onBorderColorChange(ValueUtils.parseColor(value));
                } catch (Exception e1) {
                }
            } else {
                onBorderColorChange(LuaNil.nil);
            }
        } else if (key == CORNER_RADIUS_KEY && value != LuaNil.nil && value instanceof Double) {
            onPropertyChange(value);
        } else if (key == "clipView" && value != LuaNil.nil) {
            // Assumes these values are a LuaTable and Doubles. Another type throws
            // ClassCastException, and the Doubles are truncated to int.
            applyClipToOutline((LuaTable) value);
        } else if (key == "shadowDepth" && value != LuaNil.nil) {
            setElevation(((Double) value).intValue());
        } else if (key == "shadowType" && value != LuaNil.nil) {
            setOutlineType(((Double) value).intValue());
        } else if (key == "blur" && value != LuaNil.nil) {
            loadEnabledAndValue(value);
        } else if (key == WIDGET_SWIPE_MOVE_KEY) {
		    // A non-nil value starts the animations. A nil value releases the children, drops
		    // customData and unbinds from bindings, but only when a binding was active. Either way
		    // bindingActive ends up false.
		    if (value != LuaNil.nil) {
			    activateAnimations();
		    } else {
			    if(bindingActive) {
			    	releaseChildren();
				    customData = null;
				    if (bindings != null) {
					    bindings.unbindWidget(this);
				    }
				}
				bindingActive = false;
		    }
	    }
    }

    public int getState() {
        return currentState;
    }

    /** Implemented by Widgets. **/
    public void onIndexedChange(Object changeGradient, int angle, Object indexColorGradient) {
    }
    
    /** Implemented by Widgets. **/
    public void onStringChange(String transformX, String transitionY) {
    }

    /**
     * The id string is mapped to a numeric view id, and only a positive result is applied. Any
     * other result leaves the view's existing id in place.
     */
    public void applyViewId(View view) {
        String s = super.getTable(ID_KEY).toString();
        int iValue = KonyMain.getViewId(s);
        if (iValue > 0)
            view.setId(iValue);
    }

    /** Implemented by Widgets. **/
    public void onPropertyChange(Object value) {
    }

    public View getView() {
        return getWidget();
    }

    /** Attach this widget to the specified container. **/
    public void attachTo (LuaWidget container) {
        if (container != null) {
            container.putProperty((this instanceof RootWidget) ? getTable(ID_KEY) : super.getTable(ID_KEY), this);
            if (container instanceof Form && (isContainerWidget(this)))
                ((Form) container).registerContainer(this);
        }
        if (container == null && getParent() instanceof Form && isContainerWidget(this))
            ((Form) getParent()).unregisterContainer(this);

        if (isContainerWidget(this)) {
            // Walks up the ancestors through getParent until it returns null. It marks a second
            // layer if any ancestor is a LuaStack.
            while (container != null) {
                if (container instanceof LuaStack) {
                    layerCount = 2;
                }
                container = container.getParent();
            }
        }
    }


    public int getVisibility (boolean visible) {
        if (visible) return View.VISIBLE;
        // A hidden widget keeps its space (INVISIBLE) only when it is pressed and DEFAULT_OFFSET
        // is 1. Otherwise it is removed from layout (GONE).
        return (isPressed && DEFAULT_OFFSET == 1) ? View.INVISIBLE : View.GONE;
    }

    //method to define/update weight
    public void applyWeight (float weight) {
        // Weight is stored only under a LinearLayoutInfo parent whose orientation is 0 and whose
        // weightEnabled flag is set. Going through Float.toString avoids widening noise: 0.1f
        // widened directly gives 0.10000000149011612, but through the string it gives 0.1.
        if (getParent() instanceof LinearLayoutInfo && ((LinearLayoutInfo) getParent()).orientation == 0 && ((LinearLayoutInfo) getParent()).weightEnabled) {
            super.setTable(CONTAINER_WEIGHT_ALT_KEY, Double.parseDouble(Float.toString(weight)));
            setWeight();
        }
    }

    public String getType2() {
        return TEXT_KEY;
    }

    public boolean isPagedContainer() {
        if (parentWidget instanceof ContainerHolder)
            return true;
        // Uses the parentWidget field rather than getParent(). A Form counts only in layout modes
        // 1 and 3.
        return (parentWidget instanceof Form && ((((Form) parentWidget).getLayoutMode() == 1) || ((((Form) parentWidget).getLayoutMode()) == 3)));

    }

    /**
     * The exclude argument is not read. When an animation table is set, it is re-applied with a
     * null second argument.
     */
    public void resetChildTable (LuaWidget exclude) {
        Object animTable = getAnimationTable();
        if (animTable != null && animTable != LuaNil.nil)
            applyAnimationTable((LuaTable) getAnimationTable(), null);
    }


    public void setupTouchListener() {
        // Idempotent: the listener is created and attached only once per widget.
        if (touchListener != null)
            return;
        touchListener = new View.OnTouchListener() {


            @Override
            public boolean onTouch (View view, MotionEvent event) {
                // With accessibility on, cancel events are not forwarded, and false is returned so
                // the view still handles the touch. Otherwise the event is consumed unless the
                // view is clickable or is an EditText, which lets those views run their own click
                // and text handling.
                if (isAccessible) {
                    if (event.getAction() != MotionEvent.ACTION_CANCEL)
                        handleTouchEvent(event);
                    return false;
                } else {
                    handleTouchEvent(event);
                    return !view.isClickable() && !(view instanceof EditText);
                }
            }
        };
        getWidget().setOnTouchListener(touchListener);
    }

    public void onLayoutChange (Object value) {
    }

    // get the angle
    public int getAngle (Object value) {
        // A table with an "angle" entry yields that Double truncated, so 45.9 gives 45. A table
        // without one gives -1, and a non-table gives 0. A non-Double angle throws
        // ClassCastException.
        if (value instanceof LuaTable) {
            Hashtable map = ((LuaTable) value).map;
            if (map.containsKey("angle")) {
            	double i = (Double)map.get("angle");
                return (int) i;
            }else {
            	return -1;
            }
        }
        return 0;
    }


    public View.OnTouchListener touchListener;

    public GradientInfo gradientInfo = null;

    // get the gradient
    public GradientInfo setGradientAngle (Object value) {
        // getGradient() always runs first. Its result is returned when no gradient is cached or
        // the value is null or nil. Otherwise the cached gradientInfo takes the new Integer angle
        // and its stored shader is cleared.
        GradientInfo info = getGradient();
        if (gradientInfo == null || value == null || value == LuaNil.nil) {
            return info;
        }
        Integer angle = (Integer) value;
        gradientInfo.setAngle(angle);
        gradientInfo.setShader(null);
        return gradientInfo;
    }

    // build the gradient table
    public Object buildGradientTable () {
        // gradientInfo must be non-null here. The angle is stored as a double to match Lua's
        // number type.
        int colors[] = gradientInfo.getColors();
        float loc[] = gradientInfo.getColorStops();
        int angle = gradientInfo.getAngle();
        LuaTable luaTable = new LuaTable();
        // The color and stop arrays go into the table as Java arrays, not converted to Lua tables.
        luaTable.setTable("angle", (double) angle);
        luaTable.setTable("colors", colors);
        luaTable.setTable("colorStops", loc);
        return luaTable;
    }

    public void refreshGradient() {
		if(animations.size() > 0) {
			AnimationEntry entry = animations.get(0);
			// Replays the first entry's keyframes only for widgets inside a container host, with
			// false as the second argument.
			if(entry != null && entry.animator != null && (isPagedContainer() || this instanceof ContainerHolder) ) {
				entry.animator.applyKeyframes(entry.keyframes, false, entry.colorArray, entry.data);
			}
		}
	}
    
    /** 
     * Get Layout param values. 
     * @param mode
     * @return Calculated value
     */
    public Object getLayoutParamValue(long mode){    	
    	// Returns -1 unless the widget is active, has a view, and carries
    	// LayoutContainer.LayoutParams. Mode -1L returns the raw dimension. Any other mode
    	// converts that dimension to pixels using the parent's reference size and the width from
    	// getParentWidth, and it requires the parent to be a ContainerHost.
    	if(currentState == STATE_ACTIVE){
	        View widget = getWidget();
	        if(widget != null){
	            ViewGroup.LayoutParams layoutParams = widget.getLayoutParams();
	            if(layoutParams != null && (layoutParams instanceof LayoutContainer.LayoutParams)){
	                if(mode == -1L){
	                    return ((LayoutContainer.LayoutParams)layoutParams).dimension;
	                }else{
	                    ContainerHost containerHost = (ContainerHost) getParent();
	                    double value = LayoutContainer.UnitConverter.toPixels(((LayoutContainer.LayoutParams)layoutParams).dimension, containerHost.getReferenceSize(), getParentWidth());
	                    return value;
	                }
	            }
	        }    	
    	}
        return -1;
    }

    public int getParentWidth() {
        int resultValue = 0;
        // Paged widgets use the LayoutContainer's content width, and others use the parent's
        // measured width. The result is 0 when there is no parent or nothing has been measured
        // yet. getWidget() must not return null here.
        if (isPagedContainer() && getWidget().getParent() instanceof LayoutContainer){
            resultValue = ((LayoutContainer)getWidget().getParent()).getContentWidth();
        }else if (getWidget().getParent() != null) {
            resultValue = ((ViewGroup)getWidget().getParent()).getMeasuredWidth();
        }

        return resultValue;
    }
 
    
    public Object getDataValue() {
		// Returns the stored background value as written, whether a color string or a gradient
		// table.
		return super.getTable(BACKGROUND_COLOR_KEY);
	}
    
    //copy the properties from the table
    public void applyTableProperties(LuaTable t, LuaTable flexData, LuaTable data){
        // Only entries present in t (not nil) are copied through super.setTable, so every other
        // key keeps its current value. A null t skips copying, but flexData is still applied.
        if(t!=null){
            Object obj = t.getTable(ON_DRAG_KEY);
            if(obj != LuaNil.nil){
                super.setTable(ON_DRAG_KEY, obj);
            }
            
            obj = t.getTable("onTouchStart");
            if(obj != LuaNil.nil){
                super.setTable("onTouchStart", obj);
            }
            obj = t.getTable("onTouchMove");
            if(obj != LuaNil.nil){
                super.setTable("onTouchMove", obj);
            }
            obj = t.getTable("onTouchEnd");
            if(obj != LuaNil.nil){
                super.setTable("onTouchEnd", obj);
            }
            
            obj = t.getTable("onTouchCancel");
            if(obj != LuaNil.nil){
                super.setTable("onTouchCancel", obj); 
            }
            
            obj = t.getTable(OPACITY_KEY);
            if(obj != LuaNil.nil){
                super.setTable(OPACITY_KEY, obj);
            }
            obj = t.getTable(TRANSFORM_KEY);
            if(obj != LuaNil.nil){
                super.setTable(TRANSFORM_KEY, obj);
            }
            obj = t.getTable(ANCHOR_POINT_KEY);
            if(obj != LuaNil.nil){
                super.setTable(ANCHOR_POINT_KEY, obj);
            }
            
            obj = t.getTable(WIDTH_KEY);
            if(obj != LuaNil.nil){
                super.setTable(WIDTH_KEY, obj);
            }
            obj = t.getTable(HEIGHT_KEY);
            if(obj != LuaNil.nil){
                super.setTable(HEIGHT_KEY, obj);
            }
            
            obj = t.getTable(LEFT_KEY);
            if(obj != LuaNil.nil){
                super.setTable(LEFT_KEY, obj);
            }
            obj = t.getTable(rightKey);
            if(obj != LuaNil.nil){
                super.setTable(rightKey, obj);
            }
            obj = t.getTable(TOP_KEY);
            if(obj != LuaNil.nil){
                super.setTable(TOP_KEY, obj);
            }
            obj = t.getTable(BOTTOM_KEY);
            if(obj != LuaNil.nil){
                super.setTable(BOTTOM_KEY, obj);
            }
            obj = t.getTable(MIN_WIDTH_KEY);
            if(obj != LuaNil.nil){
                super.setTable(MIN_WIDTH_KEY, obj);
            }
            obj = t.getTable(MAX_WIDTH_KEY);
            if(obj != LuaNil.nil){
                super.setTable(MAX_WIDTH_KEY, obj);
            }
            obj = t.getTable(MIN_HEIGHT_KEY);
            if(obj != LuaNil.nil){
                super.setTable(MIN_HEIGHT_KEY, obj);
            }
            obj = t.getTable(MAX_HEIGHT_KEY);
            if(obj != LuaNil.nil){
                super.setTable(MAX_HEIGHT_KEY, obj);
            }
            obj = t.getTable(Z_INDEX_KEY);
            if(obj != LuaNil.nil){
                super.setTable(Z_INDEX_KEY, obj);
            }
            obj = t.getTable(CENTER_X_KEY);
            if(obj != LuaNil.nil){
                super.setTable(CENTER_X_KEY, obj);
            }
            obj = t.getTable(CENTER_Y_KEY);
            if(obj != LuaNil.nil){
                super.setTable(CENTER_Y_KEY, obj);
            }
            obj = t.getTable(DO_LAYOUT_KEY);
            if(obj != LuaNil.nil){
                super.setTable(DO_LAYOUT_KEY, obj);
            }
            obj = t.getTable(BACKGROUND_COLOR_KEY);
            if(obj != LuaNil.nil){
                super.setTable(BACKGROUND_COLOR_KEY, obj);
            }
            obj = t.getTable("onScrollWidgetPosition");
            if(obj != LuaNil.nil){
                super.setTable("onScrollWidgetPosition", obj);
            }
	        obj = t.getTable(WIDGET_SWIPE_MOVE_KEY);
	        if(obj != LuaNil.nil){
		        super.setTable(WIDGET_SWIPE_MOVE_KEY, obj);
	        }

        }
        
        applyFlexTable(flexData);
    }

    public long convertUnit (int value, long unit) {
        return LayoutContainer.UnitConverter.toUnit(value, unit);
    }

    /**
     * Returns null when no cloneId has been set. Otherwise it returns the value's string form.
     */
    public String getCloneId () {
        Object CloneIdObj = super.getTable("cloneId");
        if (CloneIdObj != LuaNil.nil)
            return CloneIdObj.toString();
        else
            return null;
    }
    
    //get the gradient table
    public GradientInfo setGradientFromTable (Object object) {
        // Same guard as setGradientAngle, but the value must be a Double and sets the cached
        // gradient's rotation. Here the shader is left as it is.
        GradientInfo info = getGradient();
        if (gradientInfo == null || object == null || object == LuaNil.nil) {
            return info;
        }
        Double angle = (Double) object;
        gradientInfo.setRotation(angle);
        return gradientInfo;
    }

}
