/*
 * Builds, loads and saves the markdown tool bar's function list as JSON under one preference key,
 * each entry holding code, sortId, enable, enableText and name. loadFunctionList falls back to
 * defaultFunctionList when nothing usable is saved. saveFunctionList rewrites each sort id as its
 * list position so the two agree. The toggle methods find the active bar through the same position
 * preference and keep the fold icon in step with its visibility.
 */
package me.zhouzhuo810.zznote.utils;

import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.ArrayList;
import java.util.List;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.FunctionMarkdownEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * The markdown editor's tool bar: which functions it shows and in what order (kept as JSON under
 * "sp_key_of_function_sort_markdown", in the same layout as FunctionSortUtils uses for the rich
 * text editor), and the button that folds the bar away.
 */
public abstract class FunctionMarkdownUtils {

    /**
     * Every markdown function, enabled, in code order; code 30 is not assigned.
     */
    public static List<FunctionMarkdownEntity> defaultFunctionList() {
        List<FunctionMarkdownEntity> list = new ArrayList<>();
        int order = 0;
        // The range is inclusive at both ends; order counts only added entries, so skipping 30
        // leaves the orders consecutive from 0.
        for (int code = FunctionMarkdownEntity.FUNCTION_CODE_TITLE; code <= FunctionMarkdownEntity.FUNCTION_CODE_SELECT_P; code++) {
            if (code == 30) {
                continue;
            }
            // Arguments follow the order used in loadFunctionList: sort id, enable, enableText,
            // code; 1 means on.
            list.add(new FunctionMarkdownEntity(order++, 1, 1, code));
        }
        return list;
    }

    /**
     * The saved order. With all set, disabled functions are kept and functions missing from the
     * saved list are appended (for the order screen); otherwise only enabled ones are returned
     * (for the tool bar). Nothing saved, or a value that cannot be read, gives the defaults.
     */
    public static List<FunctionMarkdownEntity> loadFunctionList(boolean all) {
        String saved = PreferenceUtils.getString2("sp_key_of_function_sort_markdown");
        // A value of 10 characters or fewer, such as "{}", counts as nothing saved.
        if (saved == null || saved.length() <= 10) {
            return defaultFunctionList();
        }
        List<FunctionMarkdownEntity> list = new ArrayList<>();
        try {
            // The list keeps the saved array order, not sortId order; saveFunctionList writes both
            // the same, so they agree.
            JSONArray jsonArray = new JSONObject(saved).getJSONArray("function");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                int code = object.getInt("code");
                int sortId = object.getInt("sortId");
                int enable = object.getInt("enable");
                // Entries saved without enableText read as 1, while a missing code, sortId or
                // enable throws and sends the whole list back to the defaults.
                int enableText = object.optInt("enableText", 1);
                // A code seen twice keeps its first entry.
                if ((all || enable == 1) && !containsCode(list, code)) {
                    list.add(new FunctionMarkdownEntity(sortId, enable, enableText, code));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return defaultFunctionList();
        }
        if (all) {
            for (FunctionMarkdownEntity entity : defaultFunctionList()) {
                if (!containsCode(list, entity.getFunctionCode())) {
                    // Functions absent from the save go after the saved ones, enabled, with orders
                    // continuing from the list size: 25 saved entries make the first missing one
                    // order 25.
                    entity.setOrder(list.size());
                    list.add(entity);
                }
            }
        }
        return list;
    }

    private static boolean containsCode(List<FunctionMarkdownEntity> list, int code) {
        for (FunctionMarkdownEntity entity : list) {
            if (entity.getFunctionCode() == code) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the list in its current order; each entry's sort id becomes its position.
     */
    public static void saveFunctionList(List<FunctionMarkdownEntity> list) throws JSONException {
        if (list == null) {
            return;
        }
        JSONStringer jsonStringer = new JSONStringer();
        jsonStringer.object().key("function").array();
        for (int i = 0; i < list.size(); i++) {
            FunctionMarkdownEntity entity = list.get(i);
            // Rewrites the order on the caller's own entities as well as in the JSON.
            entity.setOrder(i);
            jsonStringer.object().key("code").value(entity.getFunctionCode())
                    .key("sortId").value(entity.getOrder())
                    .key("enable").value(entity.getEnable())
                    .key("enableText").value(entity.getEnableText())
                    .key("name").value(entity.getName())
                    .endObject();
        }
        jsonStringer.endArray().endObject();
        // Same key loadFunctionList reads, so the next load returns this order.
        PreferenceUtils.putString2("sp_key_of_function_sort_markdown", jsonStringer.toString());
    }

    /**
     * The tool bar on the side chosen under "sp_key_of_tool_bar_position_markdown" (0 is the
     * bottom panel).
     */
    private static View findToolBar(AppCompatDelegate delegate) {
        // Any value other than 0 selects id_546.
        return delegate.findViewById(PreferenceUtils.getIntOrDefault("sp_key_of_tool_bar_position_markdown", 0) == 0
                ? R.id.bottom_panel : R.id.id_546);
    }

    /**
     * Makes the fold button show or hide the active tool bar, with its icon following.
     */
    public static void initToolBarToggle(final ImageView toggleBar, final AppCompatDelegate delegate) {
        if (toggleBar == null) {
            return;
        }
        toggleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View toolBar = findToolBar(delegate);
                if (toolBar == null) {
                    return;
                }
                // Anything not VISIBLE, GONE or INVISIBLE, counts as hidden and is shown; hiding
                // always uses GONE.
                boolean show = toolBar.getVisibility() != View.VISIBLE;
                toolBar.setVisibility(show ? View.VISIBLE : View.GONE);
                toggleBar.setImageResource(show ? R.drawable.icon_toolbar_unfold : R.drawable.icon_toolbar_fold);
            }
        });
    }

    /**
     * Brings the fold button in line with the mode: in read mode the active tool bar is hidden;
     * the icon follows the bar.
     */
    public static void updateToolBarToggle(boolean readMode, AppCompatDelegate delegate) {
        View toolBar = findToolBar(delegate);
        ImageView toggleBar = delegate.findViewById(R.id.iv_fc);
        if (toolBar == null || toggleBar == null) {
            return;
        }
        // Leaving read mode does not show the bar again; it stays as it was and only the icon is
        // refreshed.
        if (readMode) {
            toolBar.setVisibility(View.GONE);
        }
        // The unfold icon stands for a visible bar and the fold icon for a hidden one, as in the
        // click handler.
        toggleBar.setImageResource(toolBar.getVisibility() == View.VISIBLE ? R.drawable.icon_toolbar_unfold : R.drawable.icon_toolbar_fold);
    }
}
