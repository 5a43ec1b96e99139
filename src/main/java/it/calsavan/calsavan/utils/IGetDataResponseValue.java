/*
 * Success or error callback for requests that return a single integer value.
 */
package it.calsavan.calsavan.utils;

public interface IGetDataResponseValue {
    void Success(int value);
    void Error(String message);
}
