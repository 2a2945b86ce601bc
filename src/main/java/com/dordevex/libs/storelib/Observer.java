/*
 * Notices carry a JSONArray and a param tag; implementers such as Offers and MediaPlayerBup choose
 * their action by param.
 */
package com.dordevex.libs.storelib;

import org.json.JSONArray;

public interface Observer {
	public void update(JSONArray jsonObjs,String param);
	 
}
