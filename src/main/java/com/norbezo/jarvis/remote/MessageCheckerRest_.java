/*
 * Implements the message service with Spring's RestTemplate. Each call posts the app-info JSON
 * string with a JSON Accept header to the message endpoint and expands the package name into the
 * query string. The two methods differ only in the response type: one has Gson convert the body
 * into a MessageList, and the other returns the body as a string.
 */
package com.norbezo.jarvis.remote;

import java.util.Collections;
import java.util.HashMap;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class MessageCheckerRest_ implements com.norbezo.jarvis.remote.MessageCheckerRest {

    private String rootUrl;
    /**
     * The Gson converter is appended so that JSON responses can be mapped onto MessageList.
     */
    private RestTemplate restTemplate = new RestTemplate();

	public MessageCheckerRest_() {
		restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
		// the system property "jarvis.messages" points it at another server
		rootUrl = System.getProperty("jarvis.messages", "https://www.appmessages.example");
	}
	
	public String getMessagesDebug(String packageName, String jsonAppInfo){
		// The map supplies the {packageName} placeholder, which RestTemplate expands and encodes
		// into the request URL.
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
	    urlVariables.put("packageName", packageName);
	    HttpHeaders httpHeaders = new HttpHeaders();
	    httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
	    // The body is the already-serialized JSON string, so the app info is not converted a
	    // second time.
	    HttpEntity<String> requestEntity = new HttpEntity<String>(jsonAppInfo, httpHeaders);
	    ResponseEntity<String> httpResponse = restTemplate.exchange((rootUrl + "/jarvisMessages.php?app={packageName}"), HttpMethod.POST, requestEntity, String.class, urlVariables);
	    String result = httpResponse.getBody();
	    return result;
	}
	
	public MessageList getMessages(String packageName, String jsonAppInfo){
	    HashMap<String, Object> urlVariables = new HashMap<String, Object>();
	    urlVariables.put("packageName", packageName);
	    HttpHeaders httpHeaders = new HttpHeaders();
	    httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
	    HttpEntity<String> requestEntity = new HttpEntity<String>(jsonAppInfo, httpHeaders);
	    ResponseEntity<MessageList> httpResponse = restTemplate.exchange((rootUrl + "/jarvisMessages.php?app={packageName}"), HttpMethod.POST, requestEntity, MessageList.class, urlVariables);
	    // If the response has no body this returns null, and the caller's hasMessages call then
	    // throws inside its catch, which counts as a failed try.
	    MessageList result = httpResponse.getBody();
	    return result;
	}

}
