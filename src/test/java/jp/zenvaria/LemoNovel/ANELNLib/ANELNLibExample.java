package jp.zenvaria.LemoNovel.ANELNLib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.IInterface;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: does the Adobe AIR runtime's part for this extension, with Robolectric as the Android
 * host, and does Android's part for the services that the extension starts. The tests go through it
 * too.
 *
 * <pre>
 * mvn -q test -Dtest=ANELNLibExample -Dfunc=NAME -Dargs='[JSON arguments]' [-Dtaps='["button or item", "back", ...]'] [-Dobb=FOLDER]
 * </pre>
 * The files in FOLDER are copied into the app's obb folder before the call.
 */
@RunWith(RobolectricTestRunner.class)
public class ANELNLibExample
{
	public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	public Activity activity;
	private ANELNLibMain extension;
	private FREContext context;
	private Map<String, FREFunction> functions;
	private String lastDialog = describe(null);
	private ServiceController<Service> bound;
	private final Map<String, ServiceController<Service>> services = new HashMap<String, ServiceController<Service>>();

	/** AIR loads the extension and gives its context the Activity, whose external storage is mounted. */
	public ANELNLibExample start()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		extension = new ANELNLibMain();
		extension.initialize();
		context = extension.createContext("");
		context.setActivity(activity);
		context.setStatusEventListener(new FREContext.StatusEventListener()
		{
			@Override
			public void onStatusEvent(String code, String level)
			{
				events.add(code + " " + level);
				System.out.println("event: " + code + " " + level);
			}
		});
		functions = context.getFunctions();
		// Robolectric hands a bind the binder set before it; this one reaches the service that runServices creates
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(null, new Binder()
		{
			@Override
			public IInterface queryLocalInterface(String descriptor)
			{
				return bound.get().onBind(bound.getIntent()).queryLocalInterface(descriptor);
			}
		});
		return this;
	}

	/** The AIR side calls the function by name with these arguments (a JSON array); then all settles. */
	public FREObject call(String name, String jsonArgs) throws Exception
	{
		JSONArray json = new JSONArray(jsonArgs);
		FREObject[] args = new FREObject[json.length()];
		for (int ii = 0; ii < args.length; ii++) { args[ii] = toFREObject(json.get(ii)); }
		FREObject ret = functions.get(name).call(context, args);
		System.out.println("return: " + ret);
		printDialog();
		settle();
		return ret;
	}

	private static FREObject toFREObject(Object value) throws Exception
	{
		if (value instanceof JSONArray)
		{
			JSONArray array = (JSONArray)value;
			List<FREObject> items = new ArrayList<FREObject>();
			for (int ii = 0; ii < array.length(); ii++) { items.add(toFREObject(array.get(ii))); }
			return FREArray.newArray(items);
		}
		if (value instanceof JSONObject)
		{
			JSONObject object = (JSONObject)value;
			Map<String, FREObject> properties = new HashMap<String, FREObject>();
			for (Iterator<String> keys = object.keys(); keys.hasNext(); )
			{
				String key = keys.next();
				properties.put(key, toFREObject(object.get(key)));
			}
			return FREObject.newObject(properties);
		}
		if (value instanceof Boolean) { return FREObject.newObject((Boolean)value); }
		if (value instanceof Integer) { return FREObject.newObject((Integer)value); }
		if (value instanceof Number) { return FREObject.newObject(((Number)value).doubleValue()); }
		return FREObject.newObject((String)value);
	}

	/** Whether a status event that starts with this text (its code, then its level) has come. */
	public boolean hasEvent(String prefix)
	{
		synchronized (events)
		{
			for (String event : events) { if (event.startsWith(prefix)) { return true; } }
		}
		return false;
	}

	/** Lets the main looper, the background work and the services run until nothing more happens. */
	public void settle() throws Exception
	{
		settle(() -> true);
	}

	/** The same, and until the condition holds too (work on other threads may keep quiet for a while). */
	public void settle(BooleanSupplier until) throws Exception
	{
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 20000;
		for (int quiet = 0, seen = -1; (quiet < 5 || !until.getAsBoolean()) && System.currentTimeMillis() < end; seen = events.size())
		{
			runServices();
			main.idle();
			printDialog();
			Thread.sleep(40);
			quiet = (events.size() == seen && main.isIdle()) ? quiet + 1 : 0;
		}
	}

	/** Android's part: creates each service that was started or bound, starts it, and destroys it once it stops itself. */
	@SuppressWarnings("unchecked")
	private void runServices() throws Exception
	{
		for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedService()) != null; )
		{
			String name = intent.getComponent().getClassName();
			ServiceController<Service> service = services.get(name);
			if (service == null)
			{
				bound = service = Robolectric.buildService((Class<Service>)Class.forName(name), intent);
				services.put(name, service.create());
			}
			// a bind carries no extras; a start does
			if (intent.getExtras() != null) { service.withIntent(intent).startCommand(0, 1); }
		}
		for (String name : new ArrayList<String>(services.keySet()))
		{
			if (shadowOf(services.get(name).get()).isStoppedBySelf()) { services.remove(name).destroy(); }
		}
	}

	/** Prints what the dialog on the screen shows whenever that changes. */
	private void printDialog()
	{
		String text = describe(showingDialog());
		if (!text.equals(lastDialog)) { System.out.println(lastDialog = text); }
	}

	/** The dialog on the screen, or null. */
	public static AlertDialog showingDialog()
	{
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int ii = shown.size() - 1; ii >= 0; ii--)
		{
			if (shown.get(ii).isShowing()) { return (AlertDialog)shown.get(ii); }
		}
		return null;
	}

	/** The user taps the button or list item with this label on the showing dialog, or "back"; then all settles. */
	public void tap(String label) throws Exception
	{
		System.out.println("tap: " + label);
		AlertDialog dlg = showingDialog();
		if ("back".equals(label)) { dlg.onBackPressed(); }
		else
		{
			Button button = null;
			for (Button shown : buttons(dlg)) { if (button == null && label.contentEquals(shown.getText())) { button = shown; } }
			ShadowAlertDialog shadow = (ShadowAlertDialog)Shadow.extract(dlg);
			if (button == null) { shadow.clickOnItem(Arrays.asList(shadow.getItems()).indexOf(label)); }
			else if (button.isEnabled()) { button.performClick(); }
		}
		lastDialog = "";	// the dialog is shown again after each tap
		settle();
	}

	/** The dialog's visible buttons: positive, neutral, negative. */
	private static List<Button> buttons(AlertDialog dlg)
	{
		List<Button> buttons = new ArrayList<Button>();
		for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE })
		{
			Button button = dlg.getButton(which);
			if (button != null && button.getVisibility() == View.VISIBLE) { buttons.add(button); }
		}
		return buttons;
	}

	/** What the showing dialog shows: title, message, buttons (and whether each can be tapped) or items. */
	public static String describe(AlertDialog dlg)
	{
		if (dlg == null) { return "dialog: none"; }
		ShadowAlertDialog shadow = (ShadowAlertDialog)Shadow.extract(dlg);
		StringBuilder text = new StringBuilder(("dialog: " + shadow.getTitle() + " | " + shadow.getMessage() + " |").replace("\n", "\\n"));
		for (Button button : buttons(dlg)) { text.append(" [" + button.getText() + (button.isEnabled() ? "]" : " (disabled)]")); }
		if (dlg.getListView() != null) { text.append(" items " + Arrays.toString(shadow.getItems())); }
		return text.toString();
	}

	@Test
	public void run() throws Exception
	{
		String func = System.getProperty("func");
		if (func == null) { System.out.println("usage: -Dfunc=NAME -Dargs='[JSON arguments]' [-Dtaps='[labels]'] [-Dobb=FOLDER]"); return; }
		start();
		if (System.getProperty("obb") != null)
		{
			File obbDir = new File(Helpers.getSaveFilePath(activity));
			obbDir.mkdirs();
			for (File file : new File(System.getProperty("obb")).listFiles()) { Files.copy(file.toPath(), new File(obbDir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING); }
		}
		call(func, System.getProperty("args", "[]"));
		JSONArray taps = new JSONArray(System.getProperty("taps", "[]"));
		for (int ii = 0; ii < taps.length(); ii++) { tap(taps.getString(ii)); }
		Vibrator vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
		if (shadowOf(vibrator).isVibrating()) { System.out.println("vibrator: on for " + shadowOf(vibrator).getMilliseconds() + " ms"); }
		// the files that stand in the app's external files folder and in its obb folder
		String[] labels = { "files", "obb" };
		File[] dirs = { activity.getExternalFilesDir(null), new File(Helpers.getSaveFilePath(activity)) };
		for (int ii = 0; ii < dirs.length; ii++)
		{
			if (!dirs[ii].isDirectory()) { continue; }
			Path dir = dirs[ii].toPath();
			String label = labels[ii];
			try (Stream<Path> files = Files.walk(dir))
			{
				files.filter(Files::isRegularFile).forEach(f -> System.out.println("file: " + label + "/" + dir.relativize(f) + " (" + f.toFile().length() + " bytes)"));
			}
		}
		context.dispose();
		extension.dispose();
	}
}
