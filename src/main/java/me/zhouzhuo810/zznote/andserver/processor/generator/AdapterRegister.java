/*
 * Supplies HTTP handler adapters to the server when it registers them. The constructor fills a
 * group-to-adapters map, and onRegister hands every adapter found for the requested group, plus
 * those stored under "default", to the given Register.
 */
package me.zhouzhuo810.zznote.andserver.processor.generator;

import android.content.Context;

import com.yanzhenjie.andserver.framework.handler.HandlerAdapter;
import com.yanzhenjie.andserver.register.OnRegister;
import com.yanzhenjie.andserver.register.Register;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.zhouzhuo810.zznote.api.controller.DesktopControllerAdapter;
import me.zhouzhuo810.zznote.api.controller.NoteControllerAdapter;

public final class AdapterRegister implements OnRegister {

    /**
     * Keyed by group name; only the "default" key is ever filled, and it holds the note and
     * desktop adapters.
     */
    private Map<String, List<HandlerAdapter>> mMap = new HashMap<>();

    public AdapterRegister() {
        List<HandlerAdapter> list = new ArrayList<>();
        list.add(new NoteControllerAdapter());
        list.add(new DesktopControllerAdapter());
        mMap.put("default", list);
    }

    @Override
    public void onRegister(Context context, String group, Register register) {
        // An unknown group yields null here, so a fresh empty list is used and only the default
        // adapters get registered.
        List<HandlerAdapter> list = mMap.get(group);
        if (list == null) {
            list = new ArrayList<>();
        }
        List<HandlerAdapter> defaultList = mMap.get("default");
        if (defaultList != null && !defaultList.isEmpty()) {
            list.addAll(defaultList);
        }
        if (!list.isEmpty()) {
            for (HandlerAdapter adapter : list) {
                register.addAdapter(adapter);
            }
        }
    }
}
