package com.ixnetro.chat.session;

import com.ixnetro.base.model.AppStoreModel;
import com.ixnetro.base.utils.PrefUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppUpdateConfig {

    public String downloadUrl = "http://download.example/mobile/other/download.html";
    public int inviteCode = 0;
    public List<AppStoreModel> appStores = new ArrayList<>();

    private AppUpdateConfig(){

    }

    /**
     * The holder class is loaded on the first getInstance() call, so the single instance is
     * created lazily, and class initialization guarantees it is created once.
     */
    private static final class InstanceHolder {
        static AppUpdateConfig INSTANCE = new AppUpdateConfig();
    }

    public static AppUpdateConfig getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Looks at the first "baidu" market entry; true when its version is not "1.0.0".
     */
    public boolean hasBaiduUpdate(){
        // A null list, an empty list or no "baidu" entry all give false. Later "baidu" entries are
        // never examined.
        if(appStores != null){
            for(AppStoreModel item:appStores){
                if("baidu".equals(item.market)){
                    if( "1.0.0".equals(item.version)){
                        return false;
                    }else{
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Whether the chat rooms are on (the server's chatRoomOpenStatus, kept by the home screens). */
    public boolean isRoomEnabled() {
        return PrefUtils.getBoolean("key_show_chat_room", false);
    }
}
