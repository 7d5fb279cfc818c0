/*
 * Null and empty checks: strings count as unset when null or empty, other types only when null,
 * and each nonil returns the default for an unset value.
 */
package com.torrilia.mygui;

import org.json.JSONException;
import org.json.JSONObject;

public class Define {
    public static boolean isset(String aValue){
        if(aValue == null){
            return false;
        }
        if(aValue.equals("")){
            return false;
        }
        return true;
    }

    public static String nonil(String aValue, String aDefault){
        if(aValue == null){
            return aDefault;
        }
        if(aValue.equals("")){
            return aDefault;
        }
        return aValue;
    }

    /**
     * Only Boolean and String defaults are read from the JSON; for any other type, or when key is
     * missing or can't be read as that type, itemDef comes back unchanged.
     */
    public static <T> T nonilJson(JSONObject response, String key, T itemDef){
        try{
            if(itemDef instanceof Boolean){
                return (T) new Boolean(response.getBoolean(key));
            }
            else if(itemDef instanceof String){
                return (T) response.getString(key);
            }
        }
        catch (JSONException e) {
            return itemDef;
        }
        return itemDef;
    }

    /**
     * A String argument binds to the String overload above at compile time, so here only null
     * counts as unset.
     */
    public static <T> boolean isset(T pszData) {
        if(pszData == null){
            return false;
        }
        return true;
    }
    public static <T> T nonil(T pszDatas, T pszDefault) {
        if(pszDatas == null){
            return pszDefault;
        }
        return pszDatas;
    }
}
