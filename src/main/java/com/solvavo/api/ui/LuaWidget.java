/*
 * Base for script-driven UI widgets: it keeps a widget's property tables, layout, animation,
 * scroll and touch state, and the property-name keys used to read them. Storage lives in the list
 * and map fields inherited from KonyJSObject, which every constructor below either sizes through
 * super or fills by copying. A static initializer renames some keys to camel case when
 * KonyMain.useCamelCaseKeys() is true, so code must read those key fields at run time.
 * layoutRunnable requests a layout only while currentState equals STATE_ACTIVE, and
 * scrollPositionListener mirrors scroll offsets into scrollX and scrollY.
 */
package com.solvavo.api.ui;

import android.graphics.Matrix;
import android.util.SparseArray;
import android.view.View;
import com.solvavo.android.KonyMain;
import com.solvavo.js.api.KonyJSObject;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaTable;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;
import internal.AnimationHandler;
import internal.AnimationState;
import internal.AnimatorHandle;
import internal.EventDispatcher;
import internal.GradientInfo;
import internal.GradientStop;
import internal.LayoutNode;
import internal.LockToken;
import internal.PropertyHolder;
import internal.Renderable;
import internal.ScrollListener;
import internal.ScrollPositionListener;
import internal.TouchHandlerEntry;
import internal.TouchListener;
import internal.ContainerHost;
import internal.ViewDecorator;
import internal.WidgetLifecycle;

/**
 * Abstract base that all concrete widgets extend; it serves as property holder, layout node,
 * renderable and lifecycle listener at once, and its own data lives in the inherited list and map.
 */
public abstract class LuaWidget extends KonyJSObject implements PropertyHolder, LayoutNode, Renderable,
		WidgetLifecycle.Listener {

	/**
	 * Kinds of widget; a name is turned into a kind by exact constant spelling.
	 */
	public static enum WidgetType {
		BOX, LABEL, BUTTON, IMAGE, IMAGE2, LINK, RICHTEXT, TEXTFIELD2, LINE, FLEX, TEXTAREA2,
		CALENDER, SLIDER, PICKERVIEW, SWITCH, LISTBOX;
		/**
		 * Enum.valueOf is case-sensitive: "LABEL" resolves, but "label" or any unknown name throws
		 * IllegalArgumentException, and a null name throws NullPointerException.
		 */
		public static WidgetType fromName(String name) {
			return Enum.valueOf(WidgetType.class, name);
		}
	}
	public static final int CODE_1010 = 1010;
	public static final int DEFAULT_FLAG = 0;
	/**
	 * These key fields are not final because the static initializer may replace them, so callers
	 * that read the field at use time see the active spelling, while a copy taken before class
	 * initialization would not.
	 */
	public static String ANIMATION_CONFIG_KEY = "animationconfig";
	public static String ANIM_CALLBACKS_KEY = "animCallBacks";
	public static String VISIBLE_KEY = "visible";
	public static String FLIPCCW_KEY = "flipccw";
	public static String PADDING_IN_PIXEL_KEY = "paddinginpixel";
	public static String CENTER_X_KEY = "centerX";
	public static String ITERATION_COUNT_KEY = "iterationCount";
	public static String ANIM_STARTED_KEY = "animStarted";
	public static String PLATFORM_ATTRIBUTES_KEY = "platformspecificattributes";
	public static String HINT_KEY = "hint";
	public static String ANCHOR_POINT_KEY = "anchorPoint";
	public static String ANIMATION_ITERATION_END_KEY = "animationiterationend";
	public static String BORDER_COLOR_KEY = "borderColor";
	public static String ID_KEY = "id";
	public static String FADE_KEY = "fade";
	public static String MARGIN_KEY = "margin";
	public static String MAX_WIDTH_KEY = "maxWidth";
	public static String HEIGHT_KEY = "height";
	public static String WIDGET_ALIGNMENT_KEY = "widgetalignment";
	public static String CONTAINER_HEIGHT_REFERENCE_KEY = "containerheightreference";
	public static String A11Y_VALUE_KEY = "a11yValue";
	public static String DO_LAYOUT_KEY = "doLayout";
	public static String DELAY_KEY = "delay";
	public static String LAYOUT_ANIM_CONFIG_KEY = "layoutAnimConfig";
	public static String FOCUS_SKIN_KEY = "focusskin";
	public static String FLIPCW_KEY = "flipcw";
	public static String DEPRECATED_KEY = "deprecated";
	public static String MAX_HEIGHT_KEY = "maxHeight";
	public static String DIRECTION_KEY = "direction";
	public static String ANIM_DELAY_KEY = "animDelay";
	public static String HEXPAND_KEY = "hexpand";
	public static String DEFAULT_KEY = "default";
	public static String ANIMATE_NOW_KEY = "animatenow";
	public static String OPACITY_KEY = "opacity";
	public static String ANIMATION_START_KEY = "animationstart";
	public static String BORDER_COLOR_GRADIENT_KEY = "borderColorGradient";
	public static String EXPAND_KEY = "expand";
	public static String TEXT_KEY = "text";
	public static String BOTTOM_KEY = "bottom";
	/**
	 * Several of these constants share a value (SIZE_TWELVE and SIZE_TWELVE_B are both 12,
	 * CONST_ONE_A through CONST_ONE_G are all 1), so no two constants with the same value can be
	 * case labels in one switch.
	 */
	public static final int SIZE_TWELVE = 12;
	public static final int SIZE_TWELVE_B = 12;
	public static final int CONST_53 = 53;
	public static final int CONST_ONE_A = 1;
	public static final int CONST_83 = 83;
	public static final int CONST_THREE_A = 3;
	public static final int CONST_ONE_B = 1;

	public static final int CONST_THREE_B = 3;
	public static final int CONST_85 = 85;
	public static final int CONST_FIVE = 5;
	public static final int CONST_51 = 51;
	public static final int CONST_NINE = 9;
	public static final int CONST_17 = 17;
	public static final int CONST_ONE_C = 1;
	public static final int CONST_TWO_A = 2;
	public static final int CONST_ZERO_A = 0;
	public static final int MODE_TWO = 2;
	public static final int MODE_ONE = 1;
	public static final int CONST_SEVEN = 7;
	public static final int CONST_THREE_C = 3;
	public static final int CONST_THREE_E = 3;
	public static final int CONST_ONE_E = 1;
	public static final int CONST_ONE_F = 1;
	public static final int CONST_ONE_G = 1;
	public static final int CONST_TWO_C = 2;
	public static final int CONST_TWO_D = 2;
	public static final int CONST_TWO_E = 2;
	public static final int CONST_TWO_F = 2;
	public static final int CONST_ZERO_C = 0;
	public static final int CONST_ZERO_D = 0;
	public static final int CONST_FOUR_A = 4;
	public static final int CONST_FOUR_B = 4;
	public static final int CONST_SIX = 6;
	public static final int CONST_EIGHT = 8;
	public static final int CONST_49 = 49;
	public static final int CONST_81 = 81;
	public static final int CONST_19 = 19;
	public static final int CONST_MINUS_ONE = -1;
	public static final String ENABLE_HAPTIC_FEEDBACK_KEY = "enableHapticFeedback";
	public static final String RETAIN_FLEX_POSITION_KEY = "retainFlexPositionProperties";
	public static final int CONST_TWO_B = 2;
	public static String LEFT_KEY = "left";
	public static final int CONST_ONE_D = 1;
	public static String A11Y_HINT_KEY = "a11yHint";
	public static String PARENT_KEY = "parent";
	public static String DURATION_KEY = "duration";
	public static String ANIM_EFFECT_KEY = "animEffect";
	public static String IS_VISIBLE_KEY = "isvisible";
	public static String FLIPCW_REVERSE_KEY = "flipcw_reverse";
	public static String Z_INDEX_KEY = "zIndex";
	public static String MARGIN_IN_PIXEL_KEY = "margininpixel";
	public static String FILL_MODE_KEY = "fillMode";
	public static String ANIM_DURATION_KEY = "animDuration";
	public static String VEXPAND_KEY = "vexpand";
	public static String NONE_KEY = "none";
	public static String ACCESSIBILITY_CONFIG_KEY = "accessibilityconfig";
	public static String TRANSFORM_KEY = "transform";
	public static String ANIMATION_END_KEY = "animationend";
	public static String BORDER_WIDTH_KEY = "borderWidth";
	public static String COLLAPSE_KEY = "collapse";
	public static String I18N_KEY = "i18nkey";
	public static String MIN_WIDTH_KEY = "minWidth";
	public static String WIDTH_KEY = "width";
	public static String ANIM_ENDED_KEY = "animEnded";
	public static String WIDGET_ALIGN_KEY = "widgetalign";
	public static String A11Y_LABEL_KEY = "a11yLabel";
	public static String FRAME_KEY = "frame";
	public static String ANIMATION_ID_KEY = "animationid";
	public static String CORNER_RADIUS_KEY = "cornerRadius";
	public static String SKIN_KEY = "skin";
	public static String REVEAL_KEY = "reveal";
	public static String PADDING_KEY = "padding";
	public static String MIN_HEIGHT_KEY = "minHeight";
	public static String ANIMATION_CALLBACKS_KEY = "animationcallbacks";
	public static String ANIM_CURVE_KEY = "animCurve";
	public static String CONTAINER_WEIGHT_KEY = "containerweight";
	public static String FLIPCCW_REVERSE_KEY = "flipccw_reverse";
	public static String ANIMATION_KEY = "animation";
	public static String CENTER_Y_KEY = "centerY";
	public static String ANIMATION_EVENTS_KEY = "animationevents";
	public static String BACKGROUND_COLOR_KEY = "backgroundColor";
	public static String ENABLE_KEY = "enable";
	public static String TOP_KEY = "top";
	public static String TRANSLATE_RANGE_KEY = "translateRange";
	public static String WIDGET_SWIPE_MOVE_KEY = "widgetSwipeMove";
	public static String TRANSLATION_X_KEY = "translationX";
	public static String TRANSLATE_POS_KEY = "translatePos";
	public static String TRANSLATE_KEY = "translate";
	public static String SWIPE_RIGHT_KEY = "swipeRight";
	public static String SWIPE_LEFT_KEY = "swipeLeft";
	public static String X_BOUNDARIES_KEY = "Xboundaries";
	public static String CALLBACK_KEY = "callback";
	public static String GESTURE_STATE_KEY = "gestureState";
	public static String MIN_DELTA_TO_INITIATE_SWIPE_KEY = "minDeltaToInitiateSwipe";
	public static String CONTENT_ALIGNMENT_KEY = "contentalignment";
	public static String CONTAINER_HEIGHT_KEY = "containerheight";
	public static String SET_ENABLED_KEY = "setenabled";
	public static final int CONST_TWENTY_ONE = 21;
	public static final String TWO_STRING = "2";
	public static final String THREE_STRING = "3";
	public static String right = "right";
	public static String A11Y_HIDDEN_KEY = "a11yHidden";
	public static final String CLONE_ID_KEY = "cloneId";
	public static final String HIGHLIGHT_ON_PARENT_FOCUS_KEY = "highlightOnParentFocus";
	public static final String RETAIN_CONTENT_ALIGNMENT_KEY = "retainContentAlignment";
	/**
	 * Values for currentState; they are mutable statics, so a change here alters the state test
	 * made by every widget's layoutRunnable.
	 */
	public static int HIDDEN_STATE_KEY = 0;
	public static int STATE_ACTIVE = 1;
	public static int DEFAULT_TIMEOUT = 800;
	public static int DEFAULT_OFFSET = -1;
	public static int DEFAULT_INDEX = -1;
	private static final int CONST_THREE_D = 3;
	private static final String TAG = "LuaWidget";
	public static final String SHADOW_TYPE_KEY = "shadowType";
	public static final String SHADOW_DEPTH_KEY = "shadowDepth";
	public static final String BADGE_SKIN_KEY = "badgeskin";
	public static final String BADGE_TEXT_KEY = "badgetext";
	public static final String BLUR_KEY = "blur";
	public static final String ON_TOUCH_START_KEY = "onTouchStart";
	public static final String ON_TOUCH_MOVE_KEY = "onTouchMove";
	public static final String ON_TOUCH_END_KEY = "onTouchEnd";
	public static final String ON_TOUCH_CANCEL_KEY = "onTouchCancel";
	public static final String ON_SCROLL_WIDGET_POSITION_KEY = "onScrollWidgetPosition";
	public static String ON_DRAG_KEY = "onDrag";
	/**
	 * Property tables kept apart from the inherited list and map; none is created here, so each
	 * stays null until a subclass or caller assigns it.
	 */
	public LuaTable attributes;
	public LuaTable userData;
	public LuaTable extraAttributes;
	public LuaTable savedAttributes;
	public WidgetLifecycle.Step lifecycleStep;
	public EventDispatcher eventDispatcher;
	public ContainerHost bindings;
	public AnimationHandler animationHandler;
	public AnimationState animationState;
	public View.OnTouchListener onTouchListener;
	/**
	 * Starts hidden, so layoutRunnable does nothing until something sets currentState to
	 * STATE_ACTIVE.
	 */
	public int currentState = HIDDEN_STATE_KEY;

	/**
	 * Boxed Boolean, so reading it as a boolean unboxes it and requires a non-null value.
	 */
	public Boolean visibleFlag = true;
	public boolean isLayoutDirty = false;
	public boolean isPressed = false;

	public View nativeView = null;
	public ViewDecorator viewDecorator = null;
	public static final int CONST_ZERO_B = 0;
	public static final String CLIP_VIEW_KEY = "clipView";
	public static final String ONE_STRING = "1";
	public boolean animationReady = false;
	public boolean ignoreClone = false;
	public boolean isClipped = false;
	public boolean isEnabledAnim = false;
	public boolean flexPropertiesSet = false;

	public boolean enabled = false;

	public float translationValue = 0.0F;

	public boolean animating = false;

	public boolean isAccessible = false;

	/**
	 * Last known scroll offsets, written only by scrollPositionListener in the code shown.
	 */
	public int scrollY = 0;
	public int scrollX = 0;

	private boolean hasFloatScale = false;
	public Matrix transformMatrix = null;
	private float scaleFactor = 1f;
	private float layoutWeight;
	public Function onTouchStart;
	public Function onTouchMove;
	public Function onTouchEnd;
	public Function onTouchCancel;
	/**
	 * Each widget gets its own LockToken instance at construction.
	 */
	private Object customData = new LockToken();
	public Function onGestureCallback;
	public Function onSwipeCallback;
	private boolean isAttached = false;
	/**
	 * The state test runs when the runnable executes, not when it is handed off, so a widget that
	 * leaves STATE_ACTIVE in between skips the layout request.
	 */
	public Runnable layoutRunnable = new Runnable() {

		@Override
		public void run() {
			if (currentState == STATE_ACTIVE) {
				getWidget().requestLayout();
			}
		}
	};
	/**
	 * Static, so one reference is shared by every widget in the process.
	 */
	public static LuaWidget focusedWidget;
	public LuaWidget parentWidget;
	public int childCount = 0;
	public LuaWidget parent;
	/**
	 * children stays null until assigned, and childCount is a separate counter that code must keep
	 * in step with it.
	 */
	public LuaWidget[] children = null;
    /**
     * Vector is synchronized, so single add or remove calls from different threads do not corrupt
     * it, though compound check-then-act sequences still need outside locking.
     */
    public Vector<Integer> hiddenIndices = new Vector<Integer>();
	public boolean bindingActive = false;
	public ScrollListener actionHandler = null;
	private boolean pendingLayout = false;
	public int layerCount = 1;
	public float alphaValue = -1;
	public ArrayList<AnimationEntry> animations = new ArrayList<AnimationEntry>();
	public boolean isInitialized = false;
	public GradientInfo gradientInfo = null;
	public boolean animationEnded = false;
	
	
	private int animationStartTime;
	private WidgetType widgetType;
	private String cachedId = null;
	public Vector<TouchHandlerEntry> childEntries = new Vector<TouchHandlerEntry>();
	public TouchListener touchListenerRef = null;
	/**
	 * Stores each reported position as is, with no clamping or change detection.
	 */
	public ScrollPositionListener scrollPositionListener = new ScrollPositionListener() {

		@Override
		public void onScrollChanged(int x, int y) {
			scrollX = x;
			scrollY = y;
		}
	};

	static {
		// switch to the camel-cased spellings of these keys
		if (KonyMain.useCamelCaseKeys()) {
			// Runs once, when the class loads. In camel-case mode WIDGET_ALIGN_KEY and
			// WIDGET_ALIGNMENT_KEY both become "widgetAlignment", while otherwise they differ
			// ("widgetalign" and "widgetalignment"), so code using both keys reads the same
			// property in that mode. Keys not listed here keep one spelling in both modes.
			FOCUS_SKIN_KEY = "focusSkin";
			IS_VISIBLE_KEY = "isVisible";
			CONTAINER_WEIGHT_KEY = "containerWeight";
			HEXPAND_KEY = "hExpand";
			VEXPAND_KEY = "vExpand";
			WIDGET_ALIGNMENT_KEY = "widgetAlignment";
			CONTENT_ALIGNMENT_KEY = "contentAlignment";
			WIDGET_ALIGN_KEY = "widgetAlignment";
			MARGIN_IN_PIXEL_KEY = "marginInPixel";
			PADDING_IN_PIXEL_KEY = "paddingInPixel";
			ACCESSIBILITY_CONFIG_KEY = "accessibilityConfig";
			ANIMATE_NOW_KEY = "animateNow";
			ANIMATION_EVENTS_KEY = "animationEvents";
			ANIMATION_START_KEY = "animationStart";
			ANIMATION_END_KEY = "animationEnd";
			ANIMATION_ID_KEY = "animationId";
			ANIMATION_ITERATION_END_KEY = "animationIterationEnd";
			ANIMATION_CONFIG_KEY = "animationConfig";
			ANIMATION_CALLBACKS_KEY = "animationCallbacks";
			CONTAINER_HEIGHT_REFERENCE_KEY = "containerHeightReference";
			CONTAINER_HEIGHT_KEY = "containerHeight";
		}
	}

	/**
	 * Inner (non-static) class, so each entry is bound to a LuaWidget and must be created through
	 * one, as widget.new AnimationEntry(...).
	 */
	public class AnimationEntry {
		public AnimatorHandle animator;
		/**
		 * Outer SparseArray is keyed by int, each TreeMap keeps its Float keys in ascending order,
		 * and each innermost SparseArray maps ints to GradientStop values.
		 */
		public SparseArray<TreeMap<Float, SparseArray<GradientStop>>> keyframes;
		public Object colorArray;
		public Object data;

		public AnimationEntry(AnimatorHandle animator,
				SparseArray<TreeMap<Float, SparseArray<GradientStop>>> keyframes,
				Object colorArray, Object data) {
			this.animator = animator;
			this.colorArray = colorArray;
			this.data = data;
			this.keyframes = keyframes;
		}
	}

	
	/**
	 * Implicitly calls KonyJSObject's no-argument constructor.
	 */
	public LuaWidget() {
	}
	
	public LuaWidget(int aSize, int mapSize) {
		super(aSize, mapSize);
	}
	
	public LuaWidget(Object[] aData) {
	    
    }
	
	public LuaWidget(int aSize, int mapSize, float centerX, boolean fillList) {
        super(aSize, mapSize, centerX, fillList);
    }
	
	public LuaWidget(int aSize, int mapSize, boolean fillList) {
        super(aSize, mapSize, fillList);
    }
	
	/**
	 * Copies the source's list and map into new collections, so later adds or removes on either
	 * widget leave the other untouched, but the element objects are shared. Only list and map are
	 * copied, so every other field takes its declared initial value instead of the source's.
	 */
	public LuaWidget(LuaWidget luaWidget) {
		this.list = new Vector<Object>(luaWidget.list);
		this.map = new Hashtable<Object, Object>(luaWidget.map);
	}
	
	public LuaWidget(LuaTable aAttrs, Hashtable aUserData) {
		// Sizes the map for both inputs: with 3 attributes and 2 user-data entries mapSize is 5,
		// and the list capacity is 0. A null input counts as 0 entries.
		super(0, (aAttrs != null ? aAttrs.map.size() : 0) + (aUserData != null ? aUserData.size() : 0));
		// With user data, this replaces the map that the super constructor just sized. The new map
		// starts as a copy of the user data.
		if (aUserData != null) this.map = new Hashtable<Object, Object>(aUserData);
		// A null attribute table becomes an empty Hashtable, so the loop below runs zero times.
		Hashtable table = aAttrs != null ? aAttrs.map : new Hashtable();
        for (Object key : table.keySet()) {
            // Each attribute goes through setTable rather than a direct map put, against a map
            // that already holds any user-data entries. Hashtable key order is unspecified, so the
            // calls need not follow the order in which the attributes were added.
            super.setTable(key, table.get(key));
        }
	}
}
