/*
 * Lazily created single holder of fixed server, page and social-link strings. The private
 * constructor sets every final field, getSingletonObject hands out the one instance, and clone
 * refuses to copy it.
 */
package com.dordevex.libs.storelib;

public class StoreConstants {
	private static StoreConstants singletonObject;

	public final String server;
	public final String startPage;
	public final String homepageURL;
	public final String nocommURI;
	public final String facebookURL;
	public final String twitterURL;
	public final String offerRecognitionText;

	/** A private Constructor prevents any other class from instantiating. */
	private StoreConstants() {
		server = "http://www.storeserver.example/ep/";
		startPage = "epstart.html";
		homepageURL = "http://www.shop.example";
		nocommURI = "file:///android_asset/no_comm.html";
		facebookURL = "http://www.facebook.com/exampleshop";
		twitterURL = "n/a";
		offerRecognitionText = "tilbud";
	}

	/**
	 * Synchronized so two threads making the first call cannot each build an instance; every call
	 * after the first returns the same object.
	 */
	public static synchronized StoreConstants getSingletonObject() {
		if (singletonObject == null) {
			singletonObject = new StoreConstants();
		}
		return singletonObject;
	}

	@Override
	// Prevent cloning.
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

}
