/*
 * Image download callback; the chat continues only when Success receives true.
 */
package it.calsavan.calsavan.utils;

public interface IGetImageResponse {
    void Success(Boolean result);
    void Error(String message);
}
