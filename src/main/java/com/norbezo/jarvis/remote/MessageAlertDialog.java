/*
 * Builds a dialog for one remote message, where the message's integer type picks its buttons and
 * behaviour, and asks for the next message when this one closes. The message travels as a
 * serializable fragment argument, but the factory sets the checker reference directly on the
 * instance. On dismissal the checker is asked to show its next pending message, so the messages
 * appear one dialog at a time.
 */
package com.norbezo.jarvis.remote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.norbezo.jarvis.R;

public class MessageAlertDialog extends DialogFragment {
	/**
	 * Not stored in the arguments bundle, so only an instance built by newInstance carries it;
	 * while it is null, dismissal shows nothing further.
	 */
	private MessageChecker checker;

	public static MessageAlertDialog newInstance(Message m, MessageChecker checker) {
		MessageAlertDialog f = new MessageAlertDialog();

		Bundle args = new Bundle();
		args.putSerializable("message", m);
		f.setArguments(args);
		f.checker = checker;
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Message m = (Message) getArguments().getSerializable("message");
		Dialog dialog = null;

		// Types 3 and 2 share an update dialog, 4 shows HTML or a web page, 5 ends the activity,
		// and every other value gets a plain OK dialog.
		switch (m.getType()) {
		// There is no break here: type 3 makes the fragment non-cancelable and then falls through
		// to build the same dialog as type 2.
		case 3:// forced update
			setCancelable(false);
		case 2:// optional update
			dialog = new AlertDialog.Builder(getActivity()).setTitle(m.getTitle()).setMessage(m.getText())
					.setPositiveButton(R.string.dialog_update, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// Opens the store listing for this app's own package; NO_HISTORY keeps
							// the store screen off the back stack once the user leaves it.
							String appPackageName = getActivity().getPackageName();
							Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
									+ appPackageName));
							market.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
							startActivity(market);
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// The same listener serves both update types, so it checks the type
							// again; only a forced update closes the calling activity when the
							// user declines.
							if (m.getType() == 3)
								getActivity().finish();
						}
					}).create();
			break;

		// The default label sits in the middle of the switch, but labels match by value, so cases
		// 4 and 5 are still reached by their own numbers.
		default:
			dialog = new AlertDialog.Builder(getActivity())
					.setTitle(m.getTitle())
					.setMessage(m.getText())
					.setPositiveButton(android.R.string.ok, null).create();
			break;

		case 4:// HTML text or a page loaded from a URL
			// Without a URL, the message text itself is parsed as HTML markup into styled text.
			if (!m.hasUrl()) {
				dialog = new AlertDialog.Builder(getActivity()).setTitle(m.getTitle())
						.setMessage(Html.fromHtml(m.getText())).setPositiveButton(android.R.string.ok, null).create();
				break;
			}
			// With a URL, a WebView is pointed at the page and set as the dialog's content in
			// place of any message text.
			WebView wv = new WebView(getActivity());
			wv.loadUrl(m.getUrl());
			AlertDialog.Builder ownHtml = new AlertDialog.Builder(getActivity());
			dialog = ownHtml.setTitle(m.getTitle()).setView(wv).setPositiveButton(android.R.string.ok, null).create();
			break;

		case 5:// closes the activity once acknowledged
			// Both the fragment and the built dialog are made non-cancelable, so only the OK
			// button, which finishes the activity, can close it.
			setCancelable(false);
			dialog = new AlertDialog.Builder(getActivity())
					.setTitle(m.getTitle())
					.setMessage(m.getText())
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							getActivity().finish();
						}
					}).create();
			break;
		}

		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applies the Holo dialog theme before the dialog is created.
		setStyle(STYLE_NORMAL, android.R.style.Theme_Holo_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Every way of closing, whether by a button or by cancel, ends here, which keeps the chain
		// of messages going.
		System.out.println("dismissing");
		if (checker != null)
			checker.showMessages();
	}
}
