/*
 * Callback for requests that answer with a JSON array or an error message.
 */
package it.calsavan.calsavan.utils;

import org.json.JSONArray;

public interface IGetDataArrayResponse {
    void Success(JSONArray json);
    void Error(String message);
}
