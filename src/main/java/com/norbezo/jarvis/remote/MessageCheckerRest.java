/*
 * Declares the POST call that sends the app-info JSON and receives the message list, with the
 * package name filled into the app query parameter; the second method returns the same response as
 * raw text.
 */
package com.norbezo.jarvis.remote;

import com.googlecode.androidannotations.annotations.rest.Accept;
import com.googlecode.androidannotations.annotations.rest.Post;
import com.googlecode.androidannotations.annotations.rest.Rest;

import org.springframework.http.converter.json.GsonHttpMessageConverter;

@Rest(converters = GsonHttpMessageConverter.class, rootUrl = "https://www.appmessages.example")
@Accept("application/json")
public interface MessageCheckerRest {
	@Post("/jarvisMessages.php?app={packageName}")
    public MessageList getMessages(String packageName, String jsonAppInfo);    
	
	@Post("/jarvisMessages.php?app={packageName}")
	public String getMessagesDebug(String packageName, String jsonAppInfo);
}
