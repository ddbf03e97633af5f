/*
 * Turns text commands into reflective calls on this object's public methods, and joins the
 * activity lifecycle as a listener whose hooks do nothing by default. The constructor registers
 * the instance with NDKMain as a command listener and with BaseActivity.instance as an activity
 * listener. handleCommand strips the prefix, splits the parameters on newlines, finds a public
 * method with the remaining name, checks its signature and invokes it. The vm handle from the
 * latest command is kept in a protected field, so subclasses can use it from later callbacks.
 */
package com.tordetix.mango.partner;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.tordetix.mango.ActivityListener;
import com.tordetix.mango.BaseActivity;
import com.tordetix.mango.ndk.NDKMain;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PartnerInterface implements ActivityListener, CommandHandler
{
	/**
	 * Keys for partner data; UCInterface publishes the login sid under PARAM_UID with
	 * NDKMain.setGlobalString.
	 */
	public static final String PARAM_SESSIONID = "partner:sessionid";
	public static final String PARAM_EXTRAINFO = "partner:extrainfo";
	public static final String PARAM_ERRORMESSAGE = "partner:errormessage";
	public static final String PARAM_UID = "partner:uid";

	public static final int EVENT_LOGOUT = 30021;

	/**
	 * Report types that callers pass as decimal text; reportRoleInfo parses and compares against
	 * them.
	 */
	public static final int REPORT_CREATE_ACTOR = 0;
	public static final int REPORT_ACTOR_LOGIN = 1;
	public static final int REPORT_ACTOR_UPGRADE = 2;

	/**
	 * Handle from the most recent handleCommand call, kept so asynchronous callbacks can pass it
	 * to NDKMain.resumeVM after the command has already replied.
	 */
	protected long vm;

	public PartnerInterface()
	{
		Log.i("Mango", "PartnerInterface Init Begin");
		NDKMain.addCommandListener(this);
		// BaseActivity.instance must already be set, or dereferencing it here throws a
		// NullPointerException.
		BaseActivity.instance.addListener(this);
		Log.i("Mango", "PartnerInterface Init Over");
	}

	/**
	 * Each lifecycle hook is empty here; a subclass overrides only the ones it uses, as
	 * UCInterface does for postCreate, postDestroy and onKeyBackDown.
	 */
	@Override
	public void preCreate(Bundle savedInstanceState) {}
	@Override
	public void postCreate(Bundle savedInstanceState) {}
	@Override
	public void postStart() {}
	@Override
	public void postResume() {}
	@Override
	public void prePause() {}
	@Override
	public void postPause() {}
	@Override
	public void postStop() {}
	@Override
	public void preDestroy() {}
	@Override
	public void postDestroy() {}
	@Override
	public void postRestart() {}
	@Override
	public void preResume() {}
	@Override
	public void postConfigurationChanged(Configuration newConfig) {}
	@Override
	public void postLowMemory() {}
	@Override
	public boolean onKeyBackDown() { return false; }
	@Override
	public void onActivityResult(int request_code, int result_code, Intent data) {}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

	/**
	 * handleCommand removes exactly this many leading characters, so a command such as
	 * "partner:login" names the method login.
	 */
	@Override
	public String getCommandPrefix() { return "partner:"; }

	// Dispatches "partner:<name>" to the public method <name>, passing newline-separated String arguments.
	@Override
	public String handleCommand(long vm, String command, String params)
	{
		try
		{
			Log.i("Mango", command + ":" + params);
			this.vm = vm;

			// The prefix is cut by length only and not compared, so whatever the first eight
			// characters are, the rest is taken as the method name.
			String method_name = command.substring(getCommandPrefix().length());
			String[] args = splitParams(params);

			// Only public methods, inherited ones included, are found; with several overloads of
			// one name, whichever getMethods lists first is taken.
			Method target_method = null;
			Method[] methods = getClass().getMethods();
			for (Method method : methods)
			{
				if (method.getName().equals(method_name))
				{
					target_method = method;
					break;
				}
			}

			// An unknown method name replies "false" instead of raising an error.
			if (target_method == null)
				return "false";

			Class<?>[] parameter_types = target_method.getParameterTypes();
			// Extra lines are allowed and dropped: three lines sent to a two-parameter method pass
			// only the first two.
			if (parameter_types.length > args.length)
				throw new IllegalArgumentException("Too few parameter.");

			// Arguments and reply travel as text, so every parameter and the return type must be
			// String; a mismatch becomes the exception text returned below.
			for (int i = 0; i < parameter_types.length; ++i)
				if (parameter_types[i] != String.class)
					throw new IllegalArgumentException("Parameter miss match.");

			if (target_method.getReturnType() != String.class)
				throw new IllegalArgumentException("Return type miss match.");

			Object[] params_args = new Object[parameter_types.length];
			for (int i = 0; i < parameter_types.length; ++i)
				params_args[i] = args[i];

			return (String) target_method.invoke(this, params_args);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			// A method that throws replies its own error, not the reflection wrapper around it.
			if (e instanceof InvocationTargetException)
				e = e.getCause();
			// Every failure, including the checks above, is answered with the exception's
			// toString, e.g. "java.lang.IllegalArgumentException: Too few parameter.".
			return e.toString();
		}
	}

	/**
	 * Splits on every newline and keeps empty pieces: "a\nb" gives ["a","b"], and "a\n" gives
	 * ["a",""], because the loop runs once more while last_pos equals the length.
	 */
	protected String[] splitParams(String params)
	{
		List<String> result = new ArrayList<String>();
		int last_pos = 0;
		while (last_pos <= params.length())
		{
			int pos = params.indexOf('\n', last_pos);
			if (pos == -1)
				pos = params.length();

			result.add(params.substring(last_pos, pos));
			last_pos = pos + 1;
		}

		String[] array = new String[result.size()];
		result.toArray(array);
		return array;
	}
}
