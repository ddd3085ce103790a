/*
 * Base widget that connects script-side tables to an Android View. Layout setters write converted
 * edge and size values into the view's WidgetContainer.WidgetLayoutParams. Animation helpers keep
 * a queue of AnimationEntry objects and start the next one when the head finishes. Touch cleanup
 * detaches gesture handlers from the enclosing container. The layout setters and
 * runPendingAnimation act only while currentState equals VISIBLE_STATE, and subclasses supply
 * getWidget, getType, getParent and the transition methods that animate and applyTable forward to.
 */
package com.solvavo.api.ui;

import android.os.Build;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.js.api.KonyJSObject;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import org.json.JSONObject;

import internal.AccessibilityHelper;
import internal.AnimatorWrapper;
import internal.DeviceFlags;
import internal.ContainerHolder;
import internal.ContainerHost;
import internal.ExcludedWidget;
import internal.GestureHandler;
import internal.GradientStop;
import internal.LayoutNode;
import internal.LinearLayoutInfo;
import internal.PivotPoint;
import internal.PropertyHolder;
import internal.Renderable;
import internal.TableSerializer;
import internal.TableUtils;
import internal.TouchHandlerEntry;
import internal.TouchListener;
import internal.TransitionParams;
import internal.ViewPivotUtils;
import internal.WidgetContainer;

public abstract class LuaWidget extends KonyJSObject implements PropertyHolder, LayoutNode, Renderable, WidgetContainer.LayoutListener{
 	
	/**
	 * Keys read from an animation table by applyRotationPivot; when the TRANSFORM_KEY entry is
	 * present, the ANCHOR_POINT_KEY entry is not consulted at all.
	 */
	public static String		ANCHOR_POINT_KEY;
	public static String		TRANSFORM_KEY;
	/**
	 * The single state in which layout setters and runPendingAnimation do their work; any other
	 * currentState makes the setters return early.
	 */
	public static int			VISIBLE_STATE;
	
	public TableSerializer animator;
	public LuaWidget containerWidget;
	private WidgetType widgetType;
	public ContainerHost bindings;
	public int currentState = LuaWidget.DEFAULT_MODE;
	public boolean isLayoutDirty = false;
	public boolean isEnabledAnim = false;
	public boolean animating = false;
	private boolean ignoreScriptEvents = false;
	/**
	 * Queue of pending animations; runPendingAnimation treats index 0 as the one that just ended
	 * and starts whatever becomes the new head.
	 */
	public ArrayList<AnimationEntry> animations = new ArrayList<AnimationEntry>();
	public boolean animationEnded = false;
	/**
	 * Touch entries whose gesture handlers releaseTouchHandlers tears down before emptying this
	 * vector.
	 */
	public Vector<TouchHandlerEntry> childEntries = new Vector<TouchHandlerEntry>();
	/**
	 * Listener registered on a container view; releaseTouchHandlers removes it from that container
	 * once a handler map empties, then drops the reference.
	 */
	public TouchListener attachment = null;
	
	/**
	 * Holds an animator together with the keyframes, color array and data that runPendingAnimation
	 * later passes back to startAnimator, so a queued animation can be started without rebuilding
	 * its arguments.
	 */
	public class AnimationEntry {
		public AnimatorWrapper animator;
		public Object data;
		public Object colorArray;
		public SparseArray<TreeMap<Float, SparseArray<GradientStop>>> keyframes; 
		public AnimationEntry(
				AnimatorWrapper animator, 
				SparseArray<TreeMap<Float, SparseArray<GradientStop>>> keyframes, 
				Object array, 
				Object data) {
			
			this.animator = animator;
			this.colorArray = array;
			this.data = data;	  
			this.keyframes = keyframes;
		}
	}
	
	public enum WidgetType{
		BOX, LABEL, BUTTON, IMAGE, IMAGE2, LINK, RICHTEXT,TEXTFIELD2,LINE,FLEX,TEXTAREA2, CALENDER, SLIDER, PICKERVIEW, SWITCH, LISTBOX;
		/**
		 * Name must match a constant exactly; Enum.valueOf throws IllegalArgumentException for an
		 * unknown name and NullPointerException for null.
		 */
		public static WidgetType fromName(String name) {
	        return Enum.valueOf(WidgetType.class, name);
		}
	}
	
	/**
	 * Stores a layout value; a unit of -1 means the value is already a converted Long.
	 */
	public void setLayoutLeft(Object value, long unit) {
		// Calls made while not visible, before a view exists, or when the params are not
		// WidgetLayoutParams are dropped, not deferred.
		if(currentState != VISIBLE_STATE) {
			return;
		}
		View widget = getWidget();
		if(widget == null) {
			return;
		}
		ViewGroup.LayoutParams lp = widget.getLayoutParams();
		if(lp != null && lp instanceof WidgetContainer.WidgetLayoutParams){
			WidgetContainer.WidgetLayoutParams wlp = (WidgetContainer.WidgetLayoutParams)lp;
			// Any other unit requires value to be a Float, which is widened to double and
			// converted, so a Long paired with a unit other than -1 fails the cast; the top,
			// right, bottom, width and height setters follow this same pattern for their own
			// fields.
			if (unit == -1L) {
				wlp.leftValue = (Long)value;
			} else {
				wlp.leftValue = WidgetContainer.LayoutMath.convertLayoutLong((double)(Float)value, unit);
			}
		}
	}
	
	public void animate(LuaTable table) {
		// All work is delegated to applyAnimationTransition; this method adds no checks of its
		// own.
		applyAnimationTransition(table);
	}
	
	public void setLayoutTop(Object value, long unit) {
		if(currentState != VISIBLE_STATE) {
			return;
		}
		View widget = getWidget();
		if(widget == null) {
			return;
		}
		ViewGroup.LayoutParams lp = widget.getLayoutParams();
		if(lp != null && lp instanceof WidgetContainer.WidgetLayoutParams){
			WidgetContainer.WidgetLayoutParams wlp = (WidgetContainer.WidgetLayoutParams)lp;
			if (unit == -1L) {
				wlp.topValue = (Long)value;
			} else {
				wlp.topValue = WidgetContainer.LayoutMath.convertLayoutLong((double)(Float)value, unit);
			}
		}
	}
	
	public void releaseTouchHandlers() {
		LuaWidget parent = getParent();
		int size = childEntries.size();
		// Cleanup runs only when the parent is a ContainerHolder and there is at least one entry;
		// otherwise childEntries and attachment are left untouched.
		if(parent instanceof ContainerHolder && size > 0) {
			for(int i = 0; i < size; i++) {
				TouchHandlerEntry entry = childEntries.elementAt(i);
				if(entry != null) {
					GestureHandler handler = entry.gestureHandler;
					if(handler != null) {
						// The tracker is recycled and nulled so it cannot be recycled twice on a
						// later release.
						if(handler.tracker != null) {
							handler.tracker.recycle();
							handler.tracker = null;
						}
						// Only the default handler and its options are removed; handlers under
						// other keys survive, and the listener stays attached while any remain.
						if(handler.handlers.get(GestureHandler.DEFAULT_HANDLER_KEY) != null) {
							handler.handlers.remove(GestureHandler.DEFAULT_HANDLER_KEY);
							handler.handlerOptions.remove(GestureHandler.DEFAULT_HANDLER_KEY);
						}
						if(handler.handlers.isEmpty()) {
							// a flex container detaches from its own view, any other widget from its parent's
							((WidgetContainer)(this instanceof ContainerHolder ? getWidget() : ((ContainerHolder)parent).getWidget()))
									.removeTouchListener(attachment);
						}
					}
				}
			}
			// Entries are cleared only after every handler was processed, so the loop indexes a
			// stable vector of the captured size.
			childEntries.clear();
			attachment = null;
		}
	}
	
	public void setLayoutRight(Object value, long unit) {
		if(currentState != VISIBLE_STATE) {
			return;
		}
		View widget = getWidget();
		if(widget == null) {
			return;
		}
		ViewGroup.LayoutParams lp = widget.getLayoutParams();
		if(lp != null && lp instanceof WidgetContainer.WidgetLayoutParams){
			WidgetContainer.WidgetLayoutParams wlp = (WidgetContainer.WidgetLayoutParams)lp;
			if (unit == -1L) {
				wlp.rightValue = (Long)value;
			} else {
				wlp.rightValue = WidgetContainer.LayoutMath.convertLayoutLong((double)(Float)value, unit);
			}
		}
	}
	
	public int mirrorAlignment(int alignment){  
		// Mirroring applies only when RTL is supported, the device supports mirroring and
		// isEnabledAnim is false; it swaps 1 with 3, 4 with 6 and 7 with 9, so an input of 4
		// returns 6 while 2, 5 and 8 pass through.
		if (KonyMain.rtlSupported && !isEnabledAnim && DeviceFlags.mirrorSupported){
			switch(alignment) {
				case 1:
					return 3;
				
				case 3:
					return 1;
				
				case 4:
					return 6;
				
				case 6:
					return 4;
				
				case 7:
					return 9;
				
				case 9:
					return 7;
				
				default :
					return alignment;
			}
		}
		return alignment;
	}
	
	public boolean needsLayoutPass() {
		// Returns false only for a LinearLayoutInfo container with weight 0 that does not fill its
		// parent; any other container, including null, needs a layout pass.
		if(!(this.containerWidget instanceof LinearLayoutInfo) || ((LinearLayoutInfo)containerWidget).weight != 0 || ((LinearLayoutInfo)containerWidget).fillParent) {
			return true;
		}
		return false;
	}
	
	public void applyTable(LuaTable table, TransitionParams params, boolean isIntrinsic) {
		if(table == null) {
			return;
		}
		// A null table is ignored; otherwise the table, params and intrinsic flag go to
		// playTransition unchanged.
		playTransition(table, params, isIntrinsic);
	}
	
	public void setLayoutBottom(Object value, long unit) {
		if(currentState != VISIBLE_STATE) {
			return;
		}
		View widget = getWidget();
		if(widget == null) {
			return;
		}
		ViewGroup.LayoutParams lp = widget.getLayoutParams();
		if(lp != null && lp instanceof WidgetContainer.WidgetLayoutParams){
			WidgetContainer.WidgetLayoutParams wlp = (WidgetContainer.WidgetLayoutParams)lp;
			if (unit == -1L) {
				wlp.bottomValue = (Long)value;
			} else {
				wlp.bottomValue = WidgetContainer.LayoutMath.convertLayoutLong((double)(Float)value, unit);
			}
		}
	}

	public void reportEvent(String eventName, String eventType, JSONObject eventData) {
		// Nothing is dispatched while the accessibility helper reports itself disabled.
		if(AccessibilityHelper.isEnabled()) {
			AccessibilityHelper.dispatchEvent(this, eventName, eventType, eventData);
		}
	}

	/**
	 * Resolves the widget type from this widget's class and type name; unknown types leave it unchanged.
	 */
	public void resolveWidgetType() {
		WidgetType widgetType;
		// Interning makes the == comparisons against string literals below behave as content
		// equality.
		String strVal = this.getType().intern();
		// Class checks come first, so a LinearLayoutInfo becomes BOX and a ContainerHolder becomes
		// FLEX whatever getType returns.
		if(this instanceof LinearLayoutInfo) {
			widgetType = WidgetType.BOX;
		} else if(this instanceof ContainerHolder) {
			widgetType = WidgetType.FLEX;
		} else if(strVal == "Label"){
			widgetType = WidgetType.LABEL;
		} else if(strVal == "Button") {
			widgetType = WidgetType.BUTTON;
		} else if(strVal == "Image") {
			widgetType = WidgetType.IMAGE;
		} else if(strVal == "Image2") {
			widgetType = WidgetType.IMAGE2;
		} else if(strVal == "Link") {
			widgetType = WidgetType.LINK;
		} else if(strVal == "RichText") {
			widgetType = WidgetType.RICHTEXT;
		} else if(strVal == "TextBox2") {
			widgetType = WidgetType.TEXTFIELD2;
		} else if(strVal == "Line") {
			widgetType = WidgetType.LINE;
		} else if(strVal == "TextArea2") {
			widgetType = WidgetType.TEXTAREA2;
		} else if(strVal == "Calendar") {
			widgetType = WidgetType.CALENDER;
		} else if(strVal == "Slider") {
			widgetType = WidgetType.SLIDER;
		} else if(strVal == "PickerView") {
			widgetType = WidgetType.PICKERVIEW;
		} else if(strVal == "Switch") {
			widgetType = WidgetType.SWITCH;
		} else if(strVal == "ListBox") {
			widgetType = WidgetType.LISTBOX;
		} else {
			// An unmatched type name returns without assigning, keeping any previously resolved
			// widgetType.
			return;
		}
		this.widgetType = widgetType;
	}
	
	public void setLayoutWidth(Object value, long unit) {
		if(currentState != VISIBLE_STATE) {
			return;
		}
		View widget = getWidget();
		if(widget == null) {
			return;
		}
		ViewGroup.LayoutParams lp = widget.getLayoutParams();
		if(lp != null && lp instanceof WidgetContainer.WidgetLayoutParams){
			WidgetContainer.WidgetLayoutParams wlp = (WidgetContainer.WidgetLayoutParams)lp;
			if (unit == -1L) {
				wlp.widthValue = (Long)value;
			} else {
				wlp.widthValue = WidgetContainer.LayoutMath.convertLayoutLong((double)(Float)value, unit);
			}
		}
	}
	
	public void applyRotationPivot(LuaWidget widget, LuaTable table) {
		Object transformTable = table.getTable(TRANSFORM_KEY);
		// Defaults to the view's centre (0.5, 0.5) when no anchor point supplies x or y.
		float pivotX = 0.5f;
		float pivotY = 0.5f;
		PivotPoint pivotPoint = null;
		// When a transform entry exists but is not a pivot table, neither a pivot point nor anchor
		// values are taken, so the centre pivot and a fresh PivotPoint are applied.
		if(transformTable != LuaNil.nil) {
			if(ViewPivotUtils.isPivotTable(transformTable)) {
				pivotPoint = (PivotPoint) transformTable;
			}
		} else {
			transformTable = table.getTable(ANCHOR_POINT_KEY);
			if(transformTable != LuaNil.nil && transformTable instanceof LuaTable) {
				LuaTable anchorPointTable = (LuaTable) transformTable;
				
				// Each coordinate is read separately and must be a Double; with an anchor table
				// giving x = 0 and no y, the pivot becomes (0, 0.5).
				Object tempObj = TableUtils.getTableValue(anchorPointTable.getTable("x"), 1);
				if(tempObj != null) {
					pivotX = ((Double)tempObj).floatValue();
				}
				
				tempObj = TableUtils.getTableValue(anchorPointTable.getTable("y"), 1);
				if(tempObj != null) {
					pivotY = ((Double)tempObj).floatValue();
				}
			}
		}
		
		View view = widget.getWidget();
		// Below Honeycomb neither the view pivot nor the widget's pivot point is changed.
		if(KonyMain.sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
			ViewPivotUtils.setPivot(view, pivotX, pivotY);
			widget.setPivotPoint(pivotPoint != null ? pivotPoint : new PivotPoint());
		}
	}
	
	public boolean isLoaded() {
		return this.isLayoutDirty;
	}
	
	public void setBindings(TableSerializer serializer, ContainerHost bindings) {
		this.animator = serializer;
		this.bindings = bindings;
	}
	
	public void setLayoutHeight(Object value, long unit) {
		if(currentState != VISIBLE_STATE) {
			return;
		}
		View widget = getWidget();
		if(widget == null) {
			return;
		}
		ViewGroup.LayoutParams lp = widget.getLayoutParams();
		if(lp != null && lp instanceof WidgetContainer.WidgetLayoutParams){
			WidgetContainer.WidgetLayoutParams wlp = (WidgetContainer.WidgetLayoutParams)lp;
			if (unit == -1L) {
				wlp.heightValue = (Long)value;
			} else {
				wlp.heightValue = WidgetContainer.LayoutMath.convertLayoutLong((double)(Float)value, unit);
			}
		}
	}
	
	public void stopAnimation(AnimationEntry entry, boolean skipCb) {
		// A null entry or an already-cleared animator is a no-op, so repeated stops are harmless.
		if(entry == null || entry.animator == null) {
			return;
		}
		entry.animator.stopAnimator(skipCb);
		// Clearing the reference marks the entry as stopped for later calls.
		entry.animator = null;
	}
	
	/**
	 * Final so subclasses cannot change it; it goes straight to the parent class's setTable,
	 * skipping any setTable override in this hierarchy.
	 */
	public final void setTableDirect(Object tableKey, Object tableValue) {
		super.setTable(tableKey, tableValue);
	}
	
	public void copyTableFields(LuaWidget widget, HashSet<String> props) {
		if(props == null) {
			return;
		}
		Iterator<String> it = props.iterator();
		Hashtable wMap = widget.map;
		// The flag is raised for the whole copy and lowered afterwards, under this object's
		// monitor so concurrent copies do not interleave.
		synchronized(this) {
			ignoreScriptEvents = true;
			while(it.hasNext()) {
				String prop = it.next();
				Object obj = wMap.get(prop);
				// A property missing from the source map is written as LuaNil.nil, so the copy
				// clears it here instead of keeping the old value.
				if(obj == null){
					obj = LuaNil.nil;
				}
				setTable(prop, obj);
			}
			ignoreScriptEvents = false;
		}
	}

	public void setAnimating(Object animating){
		// The value at index 0 must be a Boolean; when it is absent the current animating flag is
		// kept.
		Object animatingValue = TableUtils.getTableValue(animating, 0);
		if(animatingValue != null) {
			this.animating = ((Boolean)animatingValue).booleanValue();
		}
	}

	public void setLayoutOffset(float offset) {
		if(currentState != VISIBLE_STATE) {
			return;
		}
		View widget = getWidget();
		if(widget == null) {
			return;
		}
		ViewGroup.LayoutParams lp = widget.getLayoutParams();	
		if(lp != null && lp instanceof WidgetContainer.WidgetLayoutParams){
			WidgetContainer.WidgetLayoutParams wlp = (WidgetContainer.WidgetLayoutParams)lp;
			// The offset is truncated toward zero, so 2.9f is stored as 2.
			wlp.layoutOffset = (int)offset;
			// For a paged container inside a WidgetContainer, the parent is marked dirty so it
			// lays out again with the new offset.
			if(isPagedContainer() && getWidget().getParent() instanceof WidgetContainer) {
				((WidgetContainer)getWidget().getParent()).layoutDirty = true;
		    }
		}
	}
	
	/**
	 * Returns true if the given widget is a container (a box, Map, Browser, SegmentUI2 or TabPane).
	 * @return true if the widget is a container
	 */
	public boolean isContainerWidget(LuaWidget widget) {
		
		// A locked or transitioning ExcludedWidget is never reported as a container, even if its
		// type would otherwise match.
		if(widget instanceof ExcludedWidget) {
			ExcludedWidget excludedWidget = (ExcludedWidget) widget;
			if(excludedWidget.isAnimationLocked() || excludedWidget.isTransitioning()) {
				return false;
			}
		}
		
		// A null widget returns false.
		if(widget != null) {
			String type = widget.getType().intern();
			if(widget instanceof LinearLayoutInfo || type == "Map"|| type == "Browser"|| type == "SegmentUI2"|| type == "TabPane") {
				return true;
			}
		}
		return false;
		
	}
	
	@Override
	public void runPendingAnimation() {
		// Outside the visible state the queue is left alone and only the pending flag is cleared.
		if (currentState == VISIBLE_STATE) {
			if (animations != null && animations.size() > 0) {
				// The head entry is handed to removeAnimation as finished before the end event is
				// logged and animationEnded set.
				removeAnimation(animations.get(0), false);
				KonyApplication.getInstance().logEvent(0, "LuaWidget", "onAnimationEnd");
				animationEnded = true;
				if (animations.size() > 0) {//another animation pending hence start
					AnimationEntry pendingAnimator = animations.get(0);
					if(pendingAnimator != null && pendingAnimator.animator != null) {
						// The next head is started only for paged containers and ContainerHolder
						// widgets; for other widgets it stays queued without being started here.
						if (this.isPagedContainer() || this instanceof ContainerHolder) {
							pendingAnimator.animator.startAnimator(pendingAnimator.keyframes, true, pendingAnimator.colorArray, pendingAnimator.data);
						}
					}
				}
			}
		} else {
			setAnimationPending(false);
		}
	}
	
}
