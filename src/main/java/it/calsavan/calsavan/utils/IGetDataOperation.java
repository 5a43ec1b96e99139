/*
 * Callback given a JsonReader to stream a response; it may throw IOException.
 */
package it.calsavan.calsavan.utils;

import android.util.JsonReader;

import java.io.IOException;

public interface IGetDataOperation {
    void Execute(JsonReader reader) throws IOException;
}
