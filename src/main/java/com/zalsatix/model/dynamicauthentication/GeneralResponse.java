/*
 * Generic wrapper for a server reply: a status flag, a payload of type T, a message, an optional
 * Error, debug data and coin statistics. Error is an inner class, so an instance is tied to its
 * enclosing response.
 */
package com.zalsatix.model.dynamicauthentication;

import android.content.Context;

import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.coins.CoinsStats;

public class GeneralResponse<T> {

    public boolean status;
    public T data;
    public String message;
    public GeneralResponse<T>.Error error;
    public Object debug;
    public CoinsStats stat;

    public CoinsStats getStat(){
        return stat;
    }

    public boolean getStatus(){
        return status;
    }

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public Error getError() {
        return error;
    }

    public Object getDebug() {
        return debug;
    }

    /**
     * Reads the raw field, so it yields null when the message is absent instead of the fallback
     * that getMessage gives.
     */
    public String extractErrorReport(){
        return error.message;
    }

    public class Error{
        public class datum{
            String field,error_code;
        }
        public String code;
        public Object data;
        public String message;

        public String getMessage() {
            // Falls back to the literal "Error"; the Context overload below uses a localized
            // string instead.
            if(message==null){
                return "Error";
            }
            return message;
        }

        public String getMessage(Context context) {
            if(message==null){
                return context.getString(R.string.error);
            }
            return message;
        }

        public String getCode() {
            // An absent code becomes an empty string, so callers can compare or print it without a
            // null check.
            if(code==null){
                return "";
            }
            return code;
        }

        public Object getData() {
            return data;
        }


    }




}
