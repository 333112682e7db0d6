/*
 * Builds an alert dialog from fragment arguments. For the title, the message and each of the three
 * buttons, a nonzero resource ID takes precedence over the plain string, and a part with neither
 * is left out. Button clicks are forwarded to Serializable listeners so that they can be passed as
 * fragment arguments. A button whose listener is null is still shown but runs no callback.
 */
package com.norbezo.jarvis.fragments;

import android.content.DialogInterface;
import android.os.Bundle;

import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.FragmentArg;
import com.norbezo.jarvis.JarvisDialogFragment;

import java.io.Serializable;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;

@EFragment
public class JarvisGenericAlertDialogFragment extends JarvisDialogFragment {

	@FragmentArg
	public String title;
	
	@FragmentArg
	public int titleId;
	
	@FragmentArg
	public String message;
	
	@FragmentArg
	public int messageId;

	@FragmentArg
	public OnClickSerializableListener positiveListener;
	
	@FragmentArg
	public OnClickSerializableListener negativeListener;
	
	@FragmentArg
	public OnClickSerializableListener neutralListener;
	
	@FragmentArg
	public String positiveText;
	
	@FragmentArg
	public String negativeText;
	
	@FragmentArg
	public String neutralText;
	
	@FragmentArg
	public int positiveTextId;
	
	@FragmentArg
	public int negativeTextId;
	
	@FragmentArg
	public int neutralTextId;
	
	/**
	 * Defaults to true, so the dialog stays cancelable unless an argument sets it false.
	 */
	@FragmentArg
	public boolean cancelable = true;
	
    // Build your own listener that implements serializable
    public interface OnClickSerializableListener extends Serializable { 
        /**
         * Receives the dialog and button constant handed to the wrapping Android click listener.
         */
        public void onClick(DialogInterface dialog, int which);
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The hosting Jarvis activity supplies the dialog's context.
        AlertDialog.Builder builder = new AlertDialog.Builder(getJarvisActivity());

        // Title
        if (titleId != 0)
        	builder.setTitle(titleId);
        else if (title != null)
        	builder.setTitle(title);
        // Message
        if (messageId != 0)
        	builder.setMessage(messageId);
        else if (message != null)
        	builder.setMessage(message);
    
        // Buttons
        if (positiveTextId != 0)
        	builder.setPositiveButton(positiveTextId, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The listener field is read when the click happens, not when the button
						// is built, so the null check is made on each click.
						if (positiveListener != null)
							positiveListener.onClick(dialog, which);
					}
    			});
        else if (positiveText != null)
        	builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (positiveListener != null)
							positiveListener.onClick(dialog, which);
					}
    			});

        // The negative and neutral buttons follow the same rule as the positive one: the ID first,
        // then the text, otherwise no button.
        if (negativeTextId != 0)
        	builder.setNegativeButton(negativeTextId, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (negativeListener != null)
							negativeListener.onClick(dialog, which);
					}
    			});
        else if (negativeText != null)
        	builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (negativeListener != null)
							negativeListener.onClick(dialog, which);
					}
    			});
        
        if (neutralTextId != 0)
        	builder.setNeutralButton(neutralTextId, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (neutralListener != null)
							neutralListener.onClick(dialog, which);
					}
    			});
        else if (neutralText != null)
        	builder.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (neutralListener != null)
							neutralListener.onClick(dialog, which);
					}
    			});
        
        // The builder and the fragment each hold a cancelable flag for this dialog, so both are
        // given the same value.
        builder.setCancelable(cancelable);
        this.setCancelable(cancelable);
        
        return builder.create();
	}

}
