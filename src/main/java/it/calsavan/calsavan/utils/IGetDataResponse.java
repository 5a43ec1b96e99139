/*
 * Success or error callback for JSON object replies; StartUserChatFromMail uses it.
 */
package it.calsavan.calsavan.utils;

import org.json.JSONObject;

public interface IGetDataResponse {
    void Success(JSONObject json);
    void Error(String message);
}
