/*
 * Declares six GET endpoints: add, remove and check for the white list and for the black list. The
 * JSON body of each answer is read into a Boolean by Gson.
 */
package com.norbezo.jarvis.airpush;

import com.googlecode.androidannotations.annotations.rest.Accept;
import com.googlecode.androidannotations.annotations.rest.Get;
import com.googlecode.androidannotations.annotations.rest.Rest;

import org.springframework.http.converter.json.GsonHttpMessageConverter;

/**
 * add and remove answer true when done; check answers whether the imei is on that list.
 */
@Rest(converters = GsonHttpMessageConverter.class, rootUrl = "http://optin.airpush.example")
@Accept("application/json")
public interface JarvisAirpushOptInOutRest {
	/**
	 * {imei} is a URI template variable filled from the parameter of the same name.
	 */
	@Get("/white/add.php?imei={imei}")
	public Boolean addWhite(String imei);

	@Get("/white/remove.php?imei={imei}")
	public Boolean remWhite(String imei);

	@Get("/white/check.php?imei={imei}")
	public Boolean checkWhite(String imei);

	@Get("/black/add.php?imei={imei}")
	public Boolean addBlack(String imei);

	@Get("/black/remove.php?imei={imei}")
	public Boolean remBlack(String imei);

	@Get("/black/check.php?imei={imei}")
	public Boolean checkBlack(String imei);
}
