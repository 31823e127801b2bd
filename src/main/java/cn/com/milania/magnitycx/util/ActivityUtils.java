/*
 * Asks Android at runtime for only those permissions in a given list that the activity does not
 * yet hold, and reports whether all of them are already granted. A false result can mean that a
 * request was just sent, and the user's answer arrives later through the activity's
 * permission-result callback under the same request code.
 */
package cn.com.milania.magnitycx.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public final class ActivityUtils {

    /**
     * 在程序运行时申请尚未授予的权限
     * @param activity 发起申请的Activity
     * @param permissionTypes 需要的权限列表
     * @param requestCode 申请权限的请求码
     * @return 全部权限均已授予时返回true，否则返回false
     */
    public static boolean requestRuntimePermission(Activity activity, String[] permissionTypes,int requestCode) {
        // A null list returns false and requests nothing, but an empty array skips the loop and
        // returns true.
        if (permissionTypes == null ) {
            return false;
        }
        ArrayList<String> needPermissions = new ArrayList<>();
        int permissionType = 0;
        for (int i = 0; i < permissionTypes.length; i++) {
            permissionType=ContextCompat.checkSelfPermission(activity,permissionTypes[i]);
            // Any permission not granted is queued, and repeated entries are queued again.
            if (permissionType != PackageManager.PERMISSION_GRANTED) {
                needPermissions.add(permissionTypes[i]);
            }
        }
        if(needPermissions.isEmpty()){
            return true;
        }
        else {
            //将needPermissions转换成string数组
                String[] mPermissions = new String[needPermissions.size()];
                mPermissions = needPermissions.toArray(mPermissions);
            ActivityCompat.requestPermissions(activity, mPermissions, requestCode);
        }
        // This is reached after a request is sent. For example, with two permissions where one is
        // granted, only the other is requested and false is returned.
        return false;


    }


}
