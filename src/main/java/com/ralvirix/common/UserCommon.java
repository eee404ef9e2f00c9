/*
 * Keeps a user record as a JSON string under key user in the userInfo SharedPreferences file, plus
 * a boolean under control in the usercontrol file. Readers re-parse the stored string on every
 * call. An empty or unparseable value makes them fall back to false, null or the default id. The
 * static isTourist field is rewritten by getIsTourist and addUserInfo from whether the JSON's
 * permissions field equals Tourist.
 */
package com.ralvirix.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCommon {

    private static Boolean isTourist = null;

    public static Boolean getIsTourist(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // An absent entry yields the empty string, which new JSONObject rejects with
        // JSONException, so no stored user means not a tourist.
        String user = preferences.getString("user", "");
        try {
            // 1.整体json对象
            JSONObject jsonObject = new JSONObject(user);
            if (jsonObject.has("permissions") && "Tourist".equals(jsonObject.getString("permissions"))) {
                isTourist = true;
            } else {
                isTourist = false;
            }
        } catch (JSONException e) {
            isTourist = false;
        }
        return isTourist;
    }

    public static void addUserInfo(Context context,String user){
        SharedPreferences preferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The raw string is stored before parsing, so it is saved even when not valid JSON; in
        // that case isTourist keeps its previous value.
        editor.putString("user", user);
        try {
            // 1.整体json对象
            JSONObject jsonObject = new JSONObject(user);
            if (jsonObject.has("permissions") && "Tourist".equals(jsonObject.getString("permissions"))) {
                isTourist = true;
            } else {
                isTourist = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // commit writes synchronously on the calling thread, unlike apply.
        editor.commit();
    }

    public static void setControl(Context context,Boolean control){
        SharedPreferences preferences = context.getSharedPreferences("usercontrol", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("control", control);
        editor.commit();
    }

    public static Boolean getControl(Context context){
        try {
            SharedPreferences preferences = context.getSharedPreferences("usercontrol", Context.MODE_PRIVATE);
            // A flag never set through setControl reads as false.
            return preferences.getBoolean("control",false);
        }catch (Exception e){
            return false;
        }
    }

    public static boolean haveUserInfo(Context context){
        try{
            SharedPreferences preferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
            String user = preferences.getString("user", "");
            // 能解析为json对象即视为存在用户信息
            JSONObject jsonObject = new JSONObject(user);
            // So even an empty object {} with no userId returns true.
            return true;
        }catch (JSONException e){
            return false;
        }
    }

    public static JSONObject getUserInfo(Context context){
        try{
            SharedPreferences preferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
            String user = preferences.getString("user", "");
            // 1.整体json对象
            JSONObject jsonObject = new JSONObject(user);
            return jsonObject;
        }catch (JSONException e){
            return null;
        }
    }

    public static String getUserId(Context context){
        // axs is returned when the entry is missing, malformed or lacks userId. getString throws
        // JSONException for an absent key, and the empty catch keeps the default.
        String userId = "axs";
        try{
            SharedPreferences preferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
            String user = preferences.getString("user", "");
            // 1.整体json对象
            JSONObject jsonObject = new JSONObject(user);
            userId = jsonObject.getString("userId");
        }catch (JSONException e){
        }
        return userId;
    }

    public static void clearUserInfo(Context context){
        SharedPreferences preferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // clear empties only the userInfo file; the usercontrol flag set by setControl survives.
        editor.clear();
        editor.commit();
    }

    public static String getUUID(){
        // The dashes are stripped and the 32 hex characters are hashed to one 32-bit int, so
        // distinct UUIDs can yield the same id.
        String uuid = UUID.randomUUID().toString().replace("-", "");
        int hashCode = uuid.hashCode();
        if (hashCode < 0) {
            hashCode = -hashCode;
        }
        // Returns the decimal form of the hash, e.g. a hash of -42 becomes "42".
        return "" + hashCode;
    }
}
