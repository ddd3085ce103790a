/*
 * Base class for script-facing widgets whose properties live in an inherited key/value table and
 * are read with the static key strings. Layout getters (height, width, y, right) read the Android
 * view's WidgetView.LayoutParams and return -1 unless currentState equals STATE_ACTIVE. Touch
 * registration adds entries to childEntries and attaches one shared listener per widget, to the
 * widget's own view or to its parent container's view. updateFrameTable publishes the current
 * frame in dp and then runs doLayoutCallback. measureOnMainThread posts work to the main looper
 * and blocks until it ends. The static focusedWidget is shared by every instance and is narrowed
 * on each touch-down.
 */
package com.solvavo.api.ui;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solvavo.android.KonyApplication;
import com.solvavo.js.api.KonyJSObject;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;
import internal.AnimationHandler;
import internal.AnimationState;
import internal.BlockingTask;
import internal.ColorParser;
import internal.ContainerHolder;
import internal.ContainerHost;
import internal.CustomData;
import internal.EventDispatcher;
import internal.EventNames;
import internal.GradientInfo;
import internal.IdStore;
import internal.LayoutNode;
import internal.MeasurableView;
import internal.PropertyHolder;
import internal.Renderable;
import internal.RootWidget;
import internal.StyleFactory;
import internal.TableSerializer;
import internal.TableUtils;
import internal.TouchHandlerEntry;
import internal.TouchListener;
import internal.TouchState;
import internal.WidgetView;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

/**
 * Properties are read through super.getTable with the static key strings, so each key must be
 * assigned before any getter that uses it runs.
 */
public abstract class LuaWidget extends KonyJSObject implements PropertyHolder,
		LayoutNode, Renderable, WidgetView.Callback {

	public static String			 ANCHOR_POINT_KEY;
	public static String			 ID_KEY;
	public static String			 HEIGHT_KEY;
	public static String			 LAYOUT_ANIM_CONFIG_KEY;
	public static String			 BORDER_WIDTH_KEY;
	public static String			 WIDTH_KEY;
	public static String			 FRAME_KEY;
	public static String			 CORNER_RADIUS_KEY;
	/**
	 * Shared by all widgets; on ACTION_DOWN a non-null value is replaced by the common parent of
	 * the touched widget and itself, and it is never set from null here.
	 */
	public static LuaWidget focusedWidget     = null;
	public static String			 GRADIENT_KEY;
	public static String			 CONTAINER_WEIGHT_ALT_KEY;
	public static String			 PADDING_IN_PIXEL_ALT_KEY;
	/**
	 * Every layout getter, getCustomData and measureOnMainThread compare currentState with this
	 * value before touching the view.
	 */
	public static int		  STATE_ACTIVE;

	public Function 	onTouchCancelCallback		 = null;
	public Function 	onDragCallback		 = null;
	public Function 	onGestureCallback  = null;
	public AnimationState animationState   = null;
	public TableSerializer animator		   = null;
	public LuaWidget parentWidget		= null;
	public Function 	onTouchStartCallback  = null;
	public WidgetView.LayoutParams layoutParams   = null;
	private WidgetType widgetType;
	public ContainerHost bindings		   = null;
	public Function 	doLayoutCallback		 = null;
	public LuaTable		  config			   = null;
	public Function 	onSwipeCallback		 = null;
	public EventDispatcher eventDispatcher = null;
	public int currentState		 	   = DEFAULT_MODE;
	public TouchState touchState = null;
	private  Object customData			   = new CustomData();
	public AnimationHandler actionHandler = null;
	public GradientInfo gradientInfo = null;
	/**
	 * Holds the UUID that generateId keeps returning until a call with override clears it.
	 */
	private String cachedId = null;

	public enum WidgetType {
		BOX, LABEL, BUTTON, IMAGE, IMAGE2, LINK, RICHTEXT, TEXTFIELD2, LINE, FLEX, TEXTAREA2, CALENDER, SLIDER, PICKERVIEW, SWITCH, LISTBOX;
		/**
		 * Enum.valueOf is case-sensitive: an unknown name throws IllegalArgumentException and a
		 * null name throws NullPointerException.
		 */
		public static WidgetType fromName(String name) {
			return Enum.valueOf(WidgetType.class, name);
		}
	}

	/**
	 * Gets one entry per registerTouchEntry call, and duplicates are kept; the shared listener
	 * walks the entries in insertion order.
	 */
	public Vector<TouchHandlerEntry> childEntries = new Vector<TouchHandlerEntry>();
	public TouchListener gestureListener  = null;
	/**
	 * Does nothing unless getParent() is a ContainerHolder. fingers is either LuaNil.nil or a
	 * LuaTable whose "fingers" number sets the finger count, e.g. {fingers = 2.0} gives 2 and a
	 * missing key gives 1. The callback and config are stored only for the gesture event; other
	 * event ids still add an entry, but with no callback stored.
	 */
	public void registerTouchEntry(final int event, final Object fingers, Object callback) {
		LuaWidget parentHolder =  this.getParent();
		if(!(parentHolder instanceof ContainerHolder)) {
			return;
		}
		int fingerCount = 1;
		if(fingers != LuaNil.nil){
			Object fingersValue = ((LuaTable)fingers).getTable("fingers");
			// A "fingers" value that is not a Double throws ClassCastException here.
			fingerCount =  (fingersValue == LuaNil.nil) ? 1 : ((Double)fingersValue).intValue();
		}
		EventNames klEvents = new EventNames(fingerCount);
		klEvents.setWidget(this);
		TouchHandlerEntry entry = new TouchHandlerEntry(fingerCount,klEvents);
		EventNames hEvents = entry.events;
		if(event == (EventNames.GESTURE_EVENT).intValue()){
			hEvents.callbacks.put(new Integer(event), callback);
			hEvents.configs.put(new Integer(event), fingers);
		}
		childEntries.add(entry);
		// The listener is created and attached only on the first call; later calls just append to
		// childEntries, and the listener picks them up because it reads the size on every event.
		if(gestureListener == null) {
			gestureListener = new TouchListener() {

				@Override
				public void onTouch(MotionEvent event) {
					int count = childEntries.size();
					// Every registered entry's detector sees each event. On UP/CANCEL the gesture
					// is dispatched once, with the first entry.
					for(int i=0; i<count; i++){
						if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
							// gestureState is written into config before dispatch so the handler
							// sees the ended state; with a null config no dispatch happens.
							if (config != null && i == 0) {
								config.setTable("gestureState", 3);
								if (actionHandler != null) {
									actionHandler.dispatchGesture(LuaWidget.this, config);
								}
							}
						} else {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								if (focusedWidget != null) {
									// Narrows the shared focus to the nearest ancestor of both
									// widgets.
									focusedWidget = getCommonParent(LuaWidget.this, focusedWidget);
								}
							}
						}
						// Each detector receives the event after the UP/CANCEL dispatch above, so
						// the ended gesture is dispatched before the detectors see the UP.
						childEntries.elementAt(i).gestureDetector.onTouchEvent(event);
					}
				} };
			WidgetView touchView = null;
			// Containers and roots listen on their own view; leaf widgets attach to the parent
			// container's view, so several children can add listeners to the same view.
			if (this instanceof ContainerHolder || this instanceof RootWidget) {
				touchView = ((WidgetView) getWidget());
			} else {
				touchView = ((WidgetView) ((ContainerHolder) parentHolder).getWidget());
			}
			touchView.addTouchListener(gestureListener);
		}
	}
/**
 * Returns -1 unless the widget is in STATE_ACTIVE and its view has WidgetView.LayoutParams. A
 * baseWidth of -1 returns the raw height spec without conversion.
 */
public Object getHeightValue(long baseWidth) {
	// The -1 default is a boxed Integer, while converted results are Doubles, so callers must
	// handle both types.
	Object rVal = -1;
	View widget;
	ViewGroup.LayoutParams params;
	if (currentState == STATE_ACTIVE && (widget = getWidget()) != null) {
		params = widget.getLayoutParams();
		if (params != null && params instanceof WidgetView.LayoutParams) {
			if(baseWidth == -1){
				return ((WidgetView.LayoutParams) params).height;
			}
			// Converts the height spec with the parent's layout density and getParentWidth(); a
			// parent that is not a ContainerHost throws ClassCastException.
			rVal =  WidgetView.SizeUtils.toPixels(((WidgetView.LayoutParams) params).height, ((ContainerHost)this.getParent()).getLayoutDensity(), this.getParentWidth());
			// A result of -2.0 falls back to the view's measured height
			if((Double) rVal == -2.0){
				rVal = (double) this.getWidget().getMeasuredHeight();
			}
			return rVal;
		}
	}
	return rVal;
}
	/**
	 * When gradientInfo exists and obj is non-nil, this overwrites its colour (obj must be an
	 * Integer) and returns it instead of the skin gradient.
	 */
	public GradientInfo setGradientColor(Object obj) {
		// Starts from the skin gradient, which is returned unchanged when there is no gradientInfo
		// or obj is null or nil.
		GradientInfo retVal = getGradient();
		if(gradientInfo !=null && obj!=null && obj!=LuaNil.nil){
			// A non-Integer obj throws ClassCastException.
			gradientInfo.setColor((Integer)obj);
			retVal = gradientInfo;
		}
		return retVal;
	}

	@Override
	public void updateFrameTable() {
		// Reuses an existing frame table, so script code holding a reference to it sees the new
		// values; otherwise a fresh table is made.
		Object frameTable = super.getTable(LuaWidget.FRAME_KEY);
		LuaTable table = (frameTable instanceof LuaTable) ? (LuaTable) frameTable
				: new LuaTable();
		int x = 0, w = 0, h = 0, y = 0;

		// Paged containers reload layoutParams from the view, so the frame reflects the latest
		// layout pass.
		if (isPagedContainer()) {
			layoutParams = (WidgetView.LayoutParams) getWidget().getLayoutParams();
		}
		// With no frame, all four values stay 0 and the table is still written.
		if (layoutParams != null && layoutParams.frame != null) {
			x =	TableUtils.pxToDp(layoutParams.frame.x);
			y = TableUtils.pxToDp(layoutParams.frame.y);
			w = TableUtils.pxToDp(layoutParams.frame.width);
			h = TableUtils.pxToDp(layoutParams.frame.height);
		}
		table.setTable("x", (double)x);
		table.setTable("y", (double)y);
		table.setTable("width", (double)w);
		table.setTable("height", (double)h);
		// The frame is stored before doLayoutCallback runs, so the callback reads the current
		// frame.
		super.setTable(LuaWidget.FRAME_KEY, table);

		if (doLayoutCallback != null) {
			LuaTable params = null;
			try {
				// Without an animator, the callback receives (this, null).
				if (animator !=null) {
					params = animator.serialize(this.getWidget(),
							bindings, false);
				}
				doLayoutCallback.execute(new Object[] { this, params });
			} catch (Exception exp) {
				KonyApplication
						.getLogger()
						.log(
								2, "LuaWidget",
								Log.getStackTraceString(exp));
			}
		}
	}

	// Parses the given insets, honouring the widget's pixel-padding flag
	public int[] getInsets(Object value, LuaWidget callerWidget) {

		// A non-nil value must be a Boolean; anything else throws ClassCastException.
		Object paddingInPixel = super.getTable(LuaWidget.PADDING_IN_PIXEL_ALT_KEY);
		boolean usePixel = false;
		if(paddingInPixel !=LuaNil.nil){
			usePixel = (Boolean)(paddingInPixel);
		}
		// touchState records the pixel flag before parsing, so both use the same unit setting.
		if(touchState != null){
			touchState.setUsePixels(usePixel);
		}
		return parseInsets(value,callerWidget,usePixel);
	}

	public GradientInfo getGradientInfo() {
		// Builds a new GradientInfo on every call from the raw property and leaves the
		// gradientInfo field untouched; a nil property gives null.
		Object gradient = super.getTable(LuaWidget.GRADIENT_KEY);
		GradientInfo info = null;
		if(gradient != LuaNil.nil){
			info = StyleFactory.createGradient(gradient);
		}
		return info;
	}
	public WidgetType getWidgetType() {
		return widgetType;
	}

	public Object getCornerRadius() {
		return super.getTable(LuaWidget.CORNER_RADIUS_KEY);
	}
	public float getContainerWeight() {
		// The property must hold a Double; any other value throws ClassCastException.
		return ((Double)(super.getTable(LuaWidget.CONTAINER_WEIGHT_ALT_KEY))).floatValue();
	}
	public Object getWidthValue(long baseWidth) {
		Object rVal = -1;
		View widget;
		ViewGroup.LayoutParams params;
		if (currentState == STATE_ACTIVE && (widget = getWidget()) != null) {
			params = widget.getLayoutParams();
			if (params != null && params instanceof WidgetView.LayoutParams) {
				if(baseWidth == -1){
					return ((WidgetView.LayoutParams) params).width;
				}
				// Unlike getHeightValue, there is no fallback to a measured size for a -2.0
				// result.
				rVal  =  WidgetView.SizeUtils.toPixels(((WidgetView.LayoutParams) params).width, ((ContainerHost)this.getParent()).getLayoutDensity(), this.getParentWidth());
				return (double) rVal;
			}
		}
		return rVal;
	}
/**
 * Walks up the parentWidget chain until a non-nil config is found; at the top, null or nil is
 * returned as read.
 */
public Object getLayoutAnimConfig() {
	Object retVal = super.getTable(LuaWidget.LAYOUT_ANIM_CONFIG_KEY);
	if(retVal == null || retVal == LuaNil.nil){
		if(parentWidget != null){
			retVal = parentWidget.getLayoutAnimConfig();
		}
	}
	return retVal;
}
	public Object getAnchorPoint(){
		return super.getTable(LuaWidget.ANCHOR_POINT_KEY);
	}
	/**
	 * doLayoutCallback is not counted here.
	 */
	public boolean hasAnyCallback() {
		// Only the five touch and gesture callbacks are checked.
		return (onSwipeCallback != null || onTouchCancelCallback != null
				|| onTouchStartCallback != null || onGestureCallback != null || onDragCallback != null);
	}
	public Object getYValue(long baseWidth) {
		Object rVal = -1;
		View widget;
		ViewGroup.LayoutParams params;
		if (currentState == STATE_ACTIVE && (widget = getWidget()) != null) {
			params = widget.getLayoutParams();
			if (params != null && params instanceof WidgetView.LayoutParams) {
				if(baseWidth == -1){
					return ((WidgetView.LayoutParams) params).y;
				}
				// Y and right offsets are converted against getParentWidth2(), while width and
				// height use getParentWidth().
				rVal = WidgetView.SizeUtils.toPixels(((WidgetView.LayoutParams) params).y, ((ContainerHost)this.getParent()).getLayoutDensity(),  this.getParentWidth2());
				return (double) rVal;
			}
		}
		return rVal;
	}
	/**
	 * Runs the measurement on the main looper and blocks the caller until it finishes. The
	 * synchronized block lets only one caller per widget post and wait at a time. The returned
	 * table stays empty unless the widget is in STATE_ACTIVE, is a paged container and value is a
	 * LuaTable.
	 */
	public Object measureOnMainThread(final Object value) 	{
		// Created outside the task so the main-thread runnable can fill it and the caller can
		// return it after waiting.
		final LuaTable measuredValues = new LuaTable();
		synchronized(this) {
			BlockingTask task = new BlockingTask( new Runnable() {
				@Override
				public void run() {
					if (currentState == STATE_ACTIVE && isPagedContainer()) {
						if (value instanceof LuaTable) {
							LuaTable dVal = (LuaTable) value;
							Object tempWidth = dVal.getTable(LuaWidget.WIDTH_KEY);
							tempWidth = TableUtils.normalizeValue(tempWidth, 1);
							Object tempHeight = dVal.getTable(LuaWidget.HEIGHT_KEY);
							tempHeight = TableUtils.normalizeValue(tempHeight, 1);
							int widthMode = View.MeasureSpec.UNSPECIFIED;
							int width = 0; //in Pixels;
							int heightMode = View.MeasureSpec.UNSPECIFIED;
							int height = 0;
							// Double.MAX_VALUE means no width was given, so widthMode stays UNSPECIFIED
							// and the size stays 0.
							if (tempWidth != null && (Double)(tempWidth) != Double.MAX_VALUE) {
								//Convert this width to pixels, and then create measured spec value
								width = (int)WidgetView.SizeUtils.toPixels(WidgetView.SizeUtils.parseSize(tempWidth), ((WidgetView)(LuaWidget.this.parentWidget.getWidget())).getDensity(), ((WidgetView)(LuaWidget.this.parentWidget.getWidget())).getContentWidth());

								widthMode = (width == 0) ? View.MeasureSpec.EXACTLY:View.MeasureSpec.AT_MOST;
							}
							if (tempHeight != null && (Double)(tempHeight) != Double.MAX_VALUE) {

								//Convert this height to pixels, and then create measured spec value
								height = (int)WidgetView.SizeUtils.toPixels(WidgetView.SizeUtils.parseSize(tempHeight), ((WidgetView)(LuaWidget.this.parentWidget.getWidget())).getDensity(), ((WidgetView)(LuaWidget.this.parentWidget.getWidget())).getContentHeight());

								heightMode = (height == 0) ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST;
							}
							// A dimension with no given size yields an UNSPECIFIED spec of size 0.
							int mWidth = View.MeasureSpec.makeMeasureSpec(width, widthMode);
							int mHeight = View.MeasureSpec.makeMeasureSpec(height, heightMode);
							int measuredWidth, measuredHeight;
							// MeasurableView widgets report preferred sizes, which are converted
							// against the parent's content width and height; the specs built above
							// are not used on this path.
							if (LuaWidget.this.getWidget() instanceof MeasurableView) {
								measuredWidth = (int)WidgetView.SizeUtils.toPixels(((MeasurableView) LuaWidget.this.getWidget()).getPreferredWidth(), ((WidgetView)(LuaWidget.this.parentWidget.getWidget())).getDensity(), ((WidgetView)(LuaWidget.this.parentWidget.getWidget())).getContentWidth());
								measuredHeight = (int)WidgetView.SizeUtils.toPixels(((MeasurableView) LuaWidget.this.getWidget()).getPreferredHeight(), ((WidgetView)(LuaWidget.this.parentWidget.getWidget())).getDensity(), ((WidgetView)(LuaWidget.this.parentWidget.getWidget())).getContentHeight());
							} else {
								// Other views are measured with the specs, which also overwrites
								// the view's stored measured size.
								View temp = LuaWidget.this.getWidget();
								temp.measure(mWidth, mHeight);
								measuredWidth = temp.getMeasuredWidth();
								measuredHeight = temp.getMeasuredHeight();
							}
							// Results are stored in dp under the same keys as the input.
							measuredValues.setTable(LuaWidget.WIDTH_KEY,
									TableUtils.pxToDp(measuredWidth));
							measuredValues.setTable(LuaWidget.HEIGHT_KEY,
									TableUtils.pxToDp(measuredHeight));
						}
					}
				}
			});
			// waitForCompletion returns only after the posted task has run, so the table is filled
			// before it is returned.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(task);
			task.waitForCompletion();
		}
		return measuredValues;
	}
	public LuaWidget cloneWithId(String frmName) {
		LuaWidget result = null;

		// Get the cloned widget
		result = createClone();

		String id = null;
		if (frmName != null) {
			// The form name is prefixed without a separator, e.g. "frm1" and ID "btn" give
			// "frm1btn".
			id = frmName + getID();
		} else {
			id = getID();
		}

		if (result != null) {
			// The same id is written to both ID_KEY and "cloneId", and prepareWidget runs only
			// when a clone was created.
			result.setTable(LuaWidget.ID_KEY, id);
			result.setTable("cloneId", id);

			TableUtils.prepareWidget(result, null,false);
		}
		return result;
	}
	public Object getBorderWidth() {
		return super.getTable(LuaWidget.BORDER_WIDTH_KEY);
	}
	public Object getCustomData() {
		if(currentState == STATE_ACTIVE){
			return customData;
		}
		// Outside STATE_ACTIVE, -1 is returned instead of the data.
		return -1;
	}
	public Object getRightValue(long baseWidth) {
		Object rVal = -1;
		View widget;
		ViewGroup.LayoutParams params;
		if (currentState == STATE_ACTIVE && (widget = getWidget()) != null) {
			params = widget.getLayoutParams();
			if (params != null && params instanceof WidgetView.LayoutParams) {
				if(baseWidth == -1){
					return ((WidgetView.LayoutParams) params).right;
				}
				rVal =  WidgetView.SizeUtils.toPixels(((WidgetView.LayoutParams) params).right, ((ContainerHost)this.getParent()).getLayoutDensity(), this.getParentWidth2());
				return (double) rVal;
			}
		}
		return rVal;
	}
	/**
	 * Returns null when value is not a LuaTable or has no "colors" key.
	 */
	public int[] getColors(Object value) {
		if (value instanceof LuaTable) {
			Hashtable<Object, Object> colorsTable = ((LuaTable) value).map;
			if (colorsTable.containsKey("colors")) {
				if (colorsTable.get("colors") instanceof LuaTable) {
					// Only the table's list part is read, and each element is parsed through
					// ColorParser in order.
					Vector<Object> percents = (((LuaTable) colorsTable
							.get("colors")).list);
					int colors[] = new int[percents.size()];

					for (int j = 0; j < percents.size(); j++) {
						colors[j] = ColorParser.parseColor(percents
								.get(j));
					}
					return colors;
				}
				// A "colors" value that is neither a LuaTable nor an int[] throws
				// ClassCastException.
				return (int[]) (colorsTable.get("colors"));
			}
		}

		return null;
	}

	public String generateId(String clonedWidgetId, boolean override){
		// Records the given id in IdStore.lastWidgetId on every call, whatever override is.
		IdStore.lastWidgetId = clonedWidgetId;
		if(override){
			// Clearing the cache means the next non-override call creates and caches another new
			// UUID.
			cachedId = null;
			return UUID.randomUUID().toString();
		}
		return cachedId == null ? (cachedId = UUID.randomUUID().toString()) : cachedId;
	}

	/**
	 * Both references are replaced as given, with no null check, so null clears them.
	 */
	public void setAttachments(EventDispatcher dispatcher,
			AnimationState state) {
		eventDispatcher = dispatcher;
		animationState = state;
	}


}
