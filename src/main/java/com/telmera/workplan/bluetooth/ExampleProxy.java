/*
 * Titanium view proxy that backs a plain container view: createView builds an inner view whose
 * native widget is a composite layout set to fill its parent. The layout arrangement is read from
 * the proxy's layout property when the view is built. A message passed at creation, sent to
 * printMessage or assigned through setMessage is only logged, and getMessage returns a fixed
 * string.
 */
package com.telmera.workplan.bluetooth;

import android.app.Activity;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.common.TiConfig;
import org.appcelerator.titanium.TiC;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.util.TiConvert;
import org.appcelerator.titanium.view.TiCompositeLayout;
import org.appcelerator.titanium.view.TiCompositeLayout.LayoutArrangement;
import org.appcelerator.titanium.view.TiUIView;

/**
 * This proxy represents a single view in the Titanium application.  In this example, the
 * view is a simple composite layout container.
 */
@Kroll.proxy(creatableInModule=WorkPlanBluetoothModule.class)
public class ExampleProxy extends TiViewProxy
{
	// Standard Debugging variables
	private static final String LCAT = "ExampleProxy";
	private static final boolean DBG = TiConfig.LOGD;

	// Constructor
	public ExampleProxy()
	{
		super();
	}
	 
	/**
	 * Constructs the view for this proxy.
	 * 
	 * @return TiUIView for use as a simple container.
	 */
	@Override
	public TiUIView createView(Activity activity)
	{
		TiUIView view = new ExampleView(this);
		// Both auto-fill flags are set, so the container stretches to fill its parent in width and
		// height.
		view.getLayoutParams().autoFillsHeight = true;
		view.getLayoutParams().autoFillsWidth = true;
		return view;
	}
	
	@Override
	public void handleCreationDict(KrollDict dict)
	{
		super.handleCreationDict(dict);
		
		// The message is only logged and is not stored, so it never changes what getMessage
		// returns.
		if (dict.containsKey(TiC.PROPERTY_MESSAGE)) {
			Object message = dict.get(TiC.PROPERTY_MESSAGE);
			Log.d(LCAT, "example created with message: " + message);
		}
	}
	
	private class ExampleView extends TiUIView
	{
		public ExampleView(TiViewProxy proxy)
		{
			super(proxy);

			LayoutArrangement arrangement = LayoutArrangement.DEFAULT;
			// Only the exact strings "horizontal" and "vertical" change the arrangement; a missing
			// layout property or any other value keeps DEFAULT.
			if (proxy.hasProperty(TiC.PROPERTY_LAYOUT)) {
				String layoutProperty = TiConvert.toString(proxy.getProperty(TiC.PROPERTY_LAYOUT));
				if (layoutProperty.equals("horizontal")) {
					arrangement = LayoutArrangement.HORIZONTAL;
				} else if (layoutProperty.equals("vertical")) {
					arrangement = LayoutArrangement.VERTICAL;
				}
			}

			TiCompositeLayout layout = new TiCompositeLayout(proxy.getActivity(), arrangement);
			// The composite layout becomes the native view that this TiUIView wraps and sizes.
			setNativeView(layout);

		}
		
		@Override
		public void processProperties(KrollDict d)
		{
			super.processProperties(d);
		}
	}

	// Methods
	@Kroll.method
	public void printMessage(String message)
	{
		Log.d(LCAT, "printing message: " + message);
	}

	@Kroll.setProperty
	public void setMessage(String message)
	{
		// Nothing is stored, so a later getMessage still returns the fixed string.
		Log.d(LCAT, "Tried setting module message to: " + message);
	}
	
	@Kroll.getProperty
	public String getMessage() {
		return "Hello World from my module";
	}
}
