/*
 * Implements the six list endpoints with one RestTemplate. Each method builds the same JSON GET
 * request, fills {imei} into its path, and returns the Boolean read from the body. The methods
 * differ only in the path. Status errors and connection failures surface as exceptions and an
 * empty body as null, and JarvisAirpush.ask passes both to onError.
 */
package com.norbezo.jarvis.airpush;

import java.util.Collections;
import java.util.HashMap;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class JarvisAirpushOptInOutRest_ implements com.norbezo.jarvis.airpush.JarvisAirpushOptInOutRest {

    /**
     * Prefix for every path, set once in the constructor.
     */
    private String rootUrl;
    /**
     * One template per instance, reused by all six calls.
     */
    private RestTemplate restTemplate = new RestTemplate();

	public JarvisAirpushOptInOutRest_() {
		// The added Gson converter is what exchange uses to turn a JSON body such as true into a
		// Boolean.
		restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
		rootUrl = "http://optin.airpush.example";
	}
	
	public Boolean addWhite(String imei){
	    HashMap<String, Object> urlVariables = new HashMap<String, Object>();
	    // Passed to exchange as URI variables, so the template expands and encodes the value
	    // instead of pasting it raw into the query.
	    urlVariables.put("imei", imei);
	    HttpHeaders httpHeaders = new HttpHeaders();
	    // Asks the server for JSON, the type the Gson converter reads.
	    httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
	    // Carries only headers; a GET sends no body.
	    HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);
	    // Throws on a 4xx or 5xx status under the template's default error handler, so the next
	    // line is only reached for a successful answer.
	    ResponseEntity<Boolean> httpResponse = restTemplate.exchange((rootUrl + "/white/add.php?imei={imei}"), HttpMethod.GET, requestEntity, Boolean.class, urlVariables);
	    // Null when the server sent an empty body.
	    Boolean result = httpResponse.getBody();
	    return result;
	}
	
	public Boolean remWhite(String imei){
	    // Same steps as addWhite, against /white/remove.php.
	    HashMap<String, Object> urlVariables = new HashMap<String, Object>();
	    urlVariables.put("imei", imei);
	    HttpHeaders httpHeaders = new HttpHeaders();
	    httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
	    HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);
	    ResponseEntity<Boolean> httpResponse = restTemplate.exchange((rootUrl + "/white/remove.php?imei={imei}"), HttpMethod.GET, requestEntity, Boolean.class, urlVariables);
	    Boolean result = httpResponse.getBody();
	    return result;
	}
	
	public Boolean checkWhite(String imei){
	    // Same steps, against /white/check.php.
	    HashMap<String, Object> urlVariables = new HashMap<String, Object>();
	    urlVariables.put("imei", imei);
	    HttpHeaders httpHeaders = new HttpHeaders();
	    httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
	    HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);
	    ResponseEntity<Boolean> httpResponse = restTemplate.exchange((rootUrl + "/white/check.php?imei={imei}"), HttpMethod.GET, requestEntity, Boolean.class, urlVariables);
	    Boolean result = httpResponse.getBody();
	    return result;
	}
	
	public Boolean addBlack(String imei){
	    // Same steps, against /black/add.php.
	    HashMap<String, Object> urlVariables = new HashMap<String, Object>();
	    urlVariables.put("imei", imei);
	    HttpHeaders httpHeaders = new HttpHeaders();
	    httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
	    HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);
	    ResponseEntity<Boolean> httpResponse = restTemplate.exchange((rootUrl + "/black/add.php?imei={imei}"), HttpMethod.GET, requestEntity, Boolean.class, urlVariables);
	    Boolean result = httpResponse.getBody();
	    return result;
	}
	
	public Boolean remBlack(String imei){
	    // Same steps, against /black/remove.php.
	    HashMap<String, Object> urlVariables = new HashMap<String, Object>();
	    urlVariables.put("imei", imei);
	    HttpHeaders httpHeaders = new HttpHeaders();
	    httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
	    HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);
	    ResponseEntity<Boolean> httpResponse = restTemplate.exchange((rootUrl + "/black/remove.php?imei={imei}"), HttpMethod.GET, requestEntity, Boolean.class, urlVariables);
	    Boolean result = httpResponse.getBody();
	    return result;
	}
	
	public Boolean checkBlack(String imei){
	    // Same steps, against /black/check.php.
	    HashMap<String, Object> urlVariables = new HashMap<String, Object>();
	    urlVariables.put("imei", imei);
	    HttpHeaders httpHeaders = new HttpHeaders();
	    httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));
	    HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);
	    ResponseEntity<Boolean> httpResponse = restTemplate.exchange((rootUrl + "/black/check.php?imei={imei}"), HttpMethod.GET, requestEntity, Boolean.class, urlVariables);
	    Boolean result = httpResponse.getBody();
	    return result;
	}

}
