/*
 * Carries a background task's outcome to the UI step: an error text, where empty means success,
 * and a record count.
 */
package it.calsavan.calsavan.utils;

public class AsyncResponse {
    public String ErrorMessage = "";
    public boolean HasError(){
        if (!ErrorMessage.equals(""))
            return true;
        else
            return false;
    }

    public int RecordCount;
}
