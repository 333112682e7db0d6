/*
 * Fetches remote messages for the app in the background and shows the unread ones one at a time as
 * dialogs. The ids of shown messages are kept as a JSON list in preferences; they are sent with
 * each request and used to filter what is displayed. The injected fields must be set before init
 * runs. checkMessages fills messageList, and showMessages then walks through it, with each
 * dismissed dialog calling showMessages again.
 */
package com.norbezo.jarvis.remote;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.rest.RestService;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;
import com.norbezo.jarvis.JarvisActivity;
import com.norbezo.jarvis.prefs.RemotePrefs_;

import java.lang.reflect.Type;
import java.util.ArrayList;

@EBean
public class MessageChecker {
	@RestService public MessageCheckerRest remote;
	@RootContext public JarvisActivity context;
	@Pref public RemotePrefs_ prefs;
	private Gson gson = new Gson();
	private MessageList messageList = null;
	/**
	 * Ids already shown; the list only grows, and it is written back to preferences after each
	 * addition.
	 */
	private ArrayList<Integer> readId;
	private static final int MAX_TRIES = 3;
	/**
	 * Attempts left for the current fetch; with MAX_TRIES at 3, a request is tried at most three
	 * times before giving up.
	 */
	private int tries = MAX_TRIES;
	
	@AfterInject public void init(){
		// A missing or malformed stored value ends up as an empty list instead of failing startup.
		try {
			Type type = new TypeToken<ArrayList<Integer>>() {}.getType();
			readId = gson.fromJson(prefs.readId().get(), type);
		} catch (Exception e) {
			readId = null;
		}
		if (readId == null)
			readId = new ArrayList<Integer>();
		if (prefs.enabled().get())
			checkMessages();
	}
	
	public void enable(){
		if (prefs.enabled().get()== false){
			prefs.enabled().put(true);
			checkMessages();
		}		
	}
	
	/**
	 * When this object is a MessageChecker_, the recursive checkMessages call below goes through
	 * its override, so each retry runs as a new background task.
	 */
	@Background public void checkMessages(){
		try {
			AppInfo info = new AppInfo();
			info.packageName = context.getPackageName();
			PackageInfo pi = context.getPackageManager().getPackageInfo(info.packageName, PackageManager.GET_META_DATA);
			info.versionCode = pi.versionCode;
			info.readId = readId;
			info.date = System.currentTimeMillis();
			try {
				messageList = remote.getMessages(context.getPackageName(), gson.toJson(info));
				if (messageList.hasMessages())
					showMessages();
			} catch (Exception e) {
				// Example: the first two failures leave tries at 2 and then 1, each followed by a
				// 500 ms pause and a retry; the third failure brings it to 0, resets it to 3 and
				// stops.
				tries--;
				if (tries > 0){
					try { Thread.sleep(500); } catch (InterruptedException e1) {}
					checkMessages();
				}else
					tries = MAX_TRIES;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@UiThread public void showMessages() {
		Message m = messageList.getNext();
		if (m != null){
			// A message already read is skipped by recursing straight to the next one; the
			// recursion ends when getNext returns null.
			if (readId.contains(m.getId())==false){
				DialogFragment fragment = MessageAlertDialog.newInstance(m,this);
				// the answer may come after the activity saved its state
				context.getSupportFragmentManager().beginTransaction().add(fragment, "REMOTE_MESSAGE").commitAllowingStateLoss();
				// Messages marked alwaysShow are never recorded, so they appear again after every
				// fetch.
				if (m.alwaysShow()==false){
					readId.add(m.getId());
					prefs.readId().put(gson.toJson(readId));
				}
			}else{// need to get the next
				showMessages();
			}
		}
	}
	
	/**
	 * Serialized by Gson into the JSON body that is posted with each request.
	 */
	private class AppInfo{
		public String packageName;
		public int versionCode;
		public ArrayList<Integer> readId;
		public long date;
	}
}
