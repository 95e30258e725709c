package com.solrarix.iot.homepro.util;

import android.content.Context;

public class ResourceUtil {
    /**
     * 根据资源@drawable的名字，拿到对应的id
     * @param context 当前的上下文
     * @param name 资源名字
     * @return int的id
     */
    public static int getResourceByName(Context context,String name){
        // Resolved by name at runtime. Returns 0 when this package has no drawable with that name.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * 根据资源ID拿到完整的资源名
     * @param context 当前的上下文
     * @param resid 资源ID
     * @return 资源的名字
     */
    public String getImageName(Context context,int resid){
        return context.getResources().getResourceName(resid);
    }
}
