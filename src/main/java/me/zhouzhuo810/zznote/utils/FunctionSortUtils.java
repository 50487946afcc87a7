/*
 * Stores the user's ordering of editor functions and of table functions as JSON strings in
 * preferences, and sets which editor bars are visible. The load methods parse the stored array and
 * either fall back to a built-in list or append missing codes. The save methods write a list back
 * and renumber each entry's sortId to its list index. loadTableFunctionSort saves its merged list
 * at once, while loadFunctionSort only reads. updateEditorBarVisibility and setupToolBarToggle
 * share a Boolean tag on the toggle ImageView: a click records whether the user expanded the bar,
 * and edit mode then honours it.
 */
package me.zhouzhuo810.zznote.utils;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.zhouzhuo.zzimagebox.ZzImageBox;
import me.zhouzhuo810.magpiex.utils.MagpieStrings;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.FunctionEntity;
import me.zhouzhuo810.zznote.common.bean.TableFunctionEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Holds only static methods and no fields, so every call reads preferences afresh.
 */
public abstract class FunctionSortUtils {

    /**
     * Builds a new list on each call, so callers may reorder or save it without affecting later
     * calls. Each entity has sortId equal to its code (first and last constructor arguments, as
     * loadFunctionSort's call shows), with enable and enableText 1. It holds 48 codes from 0 to
     * 49, all but 16 and 35. The list order, not sortId, is what saveFunctionSort turns into
     * sortId 0, 1, 2 and so on.
     */
    public static List getDefaultFunctions() {
        List list = new ArrayList();
        // 1 means enabled, which is the value loadFunctionSort's non-legacy filter keeps.
        int enable = 1;
        list.add(new FunctionEntity(4, enable, 1, 4));
        list.add(new FunctionEntity(5, enable, 1, 5));
        list.add(new FunctionEntity(3, enable, 1, 3));
        list.add(new FunctionEntity(0, enable, 1, 0));
        list.add(new FunctionEntity(1, enable, 1, 1));
        list.add(new FunctionEntity(2, enable, 1, 2));
        list.add(new FunctionEntity(9, enable, 1, 9));
        list.add(new FunctionEntity(31, enable, 1, 31));
        list.add(new FunctionEntity(7, enable, 1, 7));
        list.add(new FunctionEntity(30, enable, 1, 30));
        list.add(new FunctionEntity(14, enable, 1, 14));
        list.add(new FunctionEntity(28, enable, 1, 28));
        list.add(new FunctionEntity(29, enable, 1, 29));
        list.add(new FunctionEntity(47, enable, 1, 47));
        list.add(new FunctionEntity(44, enable, 1, 44));
        list.add(new FunctionEntity(45, enable, 1, 45));
        list.add(new FunctionEntity(15, enable, 1, 15));
        list.add(new FunctionEntity(22, enable, 1, 22));
        list.add(new FunctionEntity(21, enable, 1, 21));
        list.add(new FunctionEntity(19, enable, 1, 19));
        list.add(new FunctionEntity(36, enable, 1, 36));
        list.add(new FunctionEntity(27, enable, 1, 27));
        list.add(new FunctionEntity(37, enable, 1, 37));
        list.add(new FunctionEntity(43, enable, 1, 43));
        list.add(new FunctionEntity(42, enable, 1, 42));
        list.add(new FunctionEntity(18, enable, 1, 18));
        list.add(new FunctionEntity(40, enable, 1, 40));
        list.add(new FunctionEntity(8, enable, 1, 8));
        list.add(new FunctionEntity(10, enable, 1, 10));
        list.add(new FunctionEntity(11, enable, 1, 11));
        list.add(new FunctionEntity(12, enable, 1, 12));
        list.add(new FunctionEntity(13, enable, 1, 13));
        list.add(new FunctionEntity(23, enable, 1, 23));
        list.add(new FunctionEntity(20, enable, 1, 20));
        list.add(new FunctionEntity(24, enable, 1, 24));
        list.add(new FunctionEntity(25, enable, 1, 25));
        list.add(new FunctionEntity(26, enable, 1, 26));
        list.add(new FunctionEntity(17, enable, 1, 17));
        list.add(new FunctionEntity(33, enable, 1, 33));
        list.add(new FunctionEntity(34, enable, 1, 34));
        list.add(new FunctionEntity(39, enable, 1, 39));
        list.add(new FunctionEntity(32, enable, 1, 32));
        list.add(new FunctionEntity(46, enable, 1, 46));
        list.add(new FunctionEntity(38, enable, 1, 38));
        list.add(new FunctionEntity(49, enable, 1, 49));
        list.add(new FunctionEntity(6, enable, 1, 6));
        list.add(new FunctionEntity(41, enable, 1, 41));
        list.add(new FunctionEntity(48, enable, 1, 48));
        return list;
    }

    /**
     * Linear scan by code; an empty list gives false.
     */
    private static boolean containsFunctionCode(List<FunctionEntity> list, int functionCode) {
        if (list != null) {
            for (FunctionEntity functionEntity : list) {
                if (functionEntity.getFunctionCode() == functionCode) {
                    return true;
                }
            }
            return false;
        }
        // Returning true for null makes every add in addDefaultFunctions a no-op on a null list,
        // where list.add would otherwise throw.
        return true;
    }

    /**
     * Appends, in this fixed sequence, each of codes 10–15, 17–34 and 36–49 that the list lacks,
     * each enabled with sortId equal to its code. Existing entries keep their position. Codes 0–9,
     * 16 and 35 are never re-added, so a stored list without them stays without them. Example: a
     * list holding only code 10 becomes 10, 11, 12, 13, 14, 15, 17, and so on.
     */
    private static void addDefaultFunctions(List<FunctionEntity> list) {
        if (!containsFunctionCode(list, 10)) {
            list.add(new FunctionEntity(10, 1, 1, 10));
        }
        if (!containsFunctionCode(list, 11)) {
            list.add(new FunctionEntity(11, 1, 1, 11));
        }
        if (!containsFunctionCode(list, 12)) {
            list.add(new FunctionEntity(12, 1, 1, 12));
        }
        if (!containsFunctionCode(list, 13)) {
            list.add(new FunctionEntity(13, 1, 1, 13));
        }
        if (!containsFunctionCode(list, 14)) {
            list.add(new FunctionEntity(14, 1, 1, 14));
        }
        if (!containsFunctionCode(list, 15)) {
            list.add(new FunctionEntity(15, 1, 1, 15));
        }
        if (!containsFunctionCode(list, 17)) {
            list.add(new FunctionEntity(17, 1, 1, 17));
        }
        if (!containsFunctionCode(list, 18)) {
            list.add(new FunctionEntity(18, 1, 1, 18));
        }
        if (!containsFunctionCode(list, 19)) {
            list.add(new FunctionEntity(19, 1, 1, 19));
        }
        if (!containsFunctionCode(list, 20)) {
            list.add(new FunctionEntity(20, 1, 1, 20));
        }
        if (!containsFunctionCode(list, 21)) {
            list.add(new FunctionEntity(21, 1, 1, 21));
        }
        if (!containsFunctionCode(list, 22)) {
            list.add(new FunctionEntity(22, 1, 1, 22));
        }
        if (!containsFunctionCode(list, 23)) {
            list.add(new FunctionEntity(23, 1, 1, 23));
        }
        if (!containsFunctionCode(list, 24)) {
            list.add(new FunctionEntity(24, 1, 1, 24));
        }
        if (!containsFunctionCode(list, 25)) {
            list.add(new FunctionEntity(25, 1, 1, 25));
        }
        if (!containsFunctionCode(list, 26)) {
            list.add(new FunctionEntity(26, 1, 1, 26));
        }
        if (!containsFunctionCode(list, 27)) {
            list.add(new FunctionEntity(27, 1, 1, 27));
        }
        if (!containsFunctionCode(list, 28)) {
            list.add(new FunctionEntity(28, 1, 1, 28));
        }
        if (!containsFunctionCode(list, 29)) {
            list.add(new FunctionEntity(29, 1, 1, 29));
        }
        // 47 is checked between 29 and 30, so when all three are missing it lands after 29.
        if (!containsFunctionCode(list, 47)) {
            list.add(new FunctionEntity(47, 1, 1, 47));
        }
        if (!containsFunctionCode(list, 30)) {
            list.add(new FunctionEntity(30, 1, 1, 30));
        }
        if (!containsFunctionCode(list, 31)) {
            list.add(new FunctionEntity(31, 1, 1, 31));
        }
        if (!containsFunctionCode(list, 32)) {
            list.add(new FunctionEntity(32, 1, 1, 32));
        }
        if (!containsFunctionCode(list, 33)) {
            list.add(new FunctionEntity(33, 1, 1, 33));
        }
        if (!containsFunctionCode(list, 34)) {
            list.add(new FunctionEntity(34, 1, 1, 34));
        }
        if (!containsFunctionCode(list, 36)) {
            list.add(new FunctionEntity(36, 1, 1, 36));
        }
        if (!containsFunctionCode(list, 37)) {
            list.add(new FunctionEntity(37, 1, 1, 37));
        }
        if (!containsFunctionCode(list, 38)) {
            list.add(new FunctionEntity(38, 1, 1, 38));
        }
        // 49 is appended between 38 and 39 when those are missing too.
        if (!containsFunctionCode(list, 49)) {
            list.add(new FunctionEntity(49, 1, 1, 49));
        }
        if (!containsFunctionCode(list, 39)) {
            list.add(new FunctionEntity(39, 1, 1, 39));
        }
        if (!containsFunctionCode(list, 40)) {
            list.add(new FunctionEntity(40, 1, 1, 40));
        }
        if (!containsFunctionCode(list, 41)) {
            list.add(new FunctionEntity(41, 1, 1, 41));
        }
        if (!containsFunctionCode(list, 42)) {
            list.add(new FunctionEntity(42, 1, 1, 42));
        }
        if (!containsFunctionCode(list, 43)) {
            list.add(new FunctionEntity(43, 1, 1, 43));
        }
        if (!containsFunctionCode(list, 44)) {
            list.add(new FunctionEntity(44, 1, 1, 44));
        }
        if (!containsFunctionCode(list, 45)) {
            list.add(new FunctionEntity(45, 1, 1, 45));
        }
        if (!containsFunctionCode(list, 46)) {
            list.add(new FunctionEntity(46, 1, 1, 46));
        }
        if (!containsFunctionCode(list, 48)) {
            list.add(new FunctionEntity(48, 1, 1, 48));
        }

    }

    // With legacy set, disabled entries are kept and missing default functions are appended.
    public static List loadFunctionSort(boolean legacy) {
        // The value is what saveFunctionSort writes: an object whose "function" array holds code,
        // sortId, enable, enableText and name per entry. name is never read back.
        String sp_key_of_function_sort = PreferenceUtils.getString2("sp_key_of_function_sort");
        // A null value, or one of ten characters or fewer, yields the defaults without parsing.
        // {"function":[]} has 15 characters, so it passes and gives an empty list unless legacy
        // appends the defaults.
        if (sp_key_of_function_sort == null || sp_key_of_function_sort.length() <= 10) {
            return getDefaultFunctions();
        }
        // Entries keep the stored array order; sortId is copied into each entity but never used to
        // reorder.
        List list = new ArrayList();
        try {
            JSONObject jsonObject = new JSONObject(sp_key_of_function_sort);
            JSONArray jsonArray = jsonObject.getJSONArray("function");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                // getInt throws when code, sortId or enable is missing or not convertible to an
                // int, which ends the whole parse in the outer catch.
                int code = object.getInt("code");
                int sortId = object.getInt("sortId");
                int enable = object.getInt("enable");
                int enableText;
                // enableText is optional: a missing or unconvertible value becomes 1 instead of
                // failing the load.
                try {
                    enableText = object.getInt("enableText");
                } catch (Exception e) {
                    enableText = 1;
                }

                // Argument order is sortId, enable, enableText, code, the same layout the default
                // builders use.
                FunctionEntity entity = new FunctionEntity(sortId, enable, enableText, code);
                if (legacy) {
                    // In legacy mode the first entry for a code wins and later duplicates are
                    // dropped, whatever their enable value.
                    if (!containsFunctionCode(list, code)) {
                        list.add(entity);
                    }
                } else {
                    // Entries whose enable is not 1 are skipped before the duplicate check. So
                    // with code 5 stored disabled and then enabled, the enabled copy is kept.
                    if (enable == 1) {
                        if (!containsFunctionCode(list, code)) {
                            list.add(entity);
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, even in the last entry, discards what was already parsed and returns
            // the full default list rather than a partial one.
            return getDefaultFunctions();
        }
        if (legacy) {
            // Defaults are merged only after a successful parse; the fallback paths above already
            // return the complete default list.
            addDefaultFunctions(list);
        }
        return list;
    }

    /**
     * Same contract as containsFunctionCode with the arguments swapped: a null list counts as
     * containing every code.
     */
    private static boolean containsTableFunctionCode(int functionCode, List<TableFunctionEntity> list) {
        if (list != null) {
            for (TableFunctionEntity functionEntity : list) {
                if (functionEntity.getFunctionCode() == functionCode) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Appends each of codes 22–42 the list lacks, with order equal to its code, in this sequence
     * (28 before 25). Codes 0–21 are never restored, so a stored list missing one of them keeps
     * missing it.
     */
    private static void addDefaultTableFunctions(List<TableFunctionEntity> list) {
        if (!containsTableFunctionCode(22, list)) {
            list.add(new TableFunctionEntity(22, 22));
        }
        if (!containsTableFunctionCode(23, list)) {
            list.add(new TableFunctionEntity(23, 23));
        }
        if (!containsTableFunctionCode(24, list)) {
            list.add(new TableFunctionEntity(24, 24));
        }
        if (!containsTableFunctionCode(28, list)) {
            list.add(new TableFunctionEntity(28, 28));
        }
        if (!containsTableFunctionCode(25, list)) {
            list.add(new TableFunctionEntity(25, 25));
        }
        if (!containsTableFunctionCode(26, list)) {
            list.add(new TableFunctionEntity(26, 26));
        }
        if (!containsTableFunctionCode(27, list)) {
            list.add(new TableFunctionEntity(27, 27));
        }
        if (!containsTableFunctionCode(29, list)) {
            list.add(new TableFunctionEntity(29, 29));
        }
        if (!containsTableFunctionCode(30, list)) {
            list.add(new TableFunctionEntity(30, 30));
        }
        if (!containsTableFunctionCode(31, list)) {
            list.add(new TableFunctionEntity(31, 31));
        }
        if (!containsTableFunctionCode(32, list)) {
            list.add(new TableFunctionEntity(32, 32));
        }
        if (!containsTableFunctionCode(33, list)) {
            list.add(new TableFunctionEntity(33, 33));
        }
        if (!containsTableFunctionCode(34, list)) {
            list.add(new TableFunctionEntity(34, 34));
        }
        if (!containsTableFunctionCode(35, list)) {
            list.add(new TableFunctionEntity(35, 35));
        }
        if (!containsTableFunctionCode(36, list)) {
            list.add(new TableFunctionEntity(36, 36));
        }
        if (!containsTableFunctionCode(37, list)) {
            list.add(new TableFunctionEntity(37, 37));
        }
        if (!containsTableFunctionCode(38, list)) {
            list.add(new TableFunctionEntity(38, 38));
        }
        if (!containsTableFunctionCode(39, list)) {
            list.add(new TableFunctionEntity(39, 39));
        }
        if (!containsTableFunctionCode(40, list)) {
            list.add(new TableFunctionEntity(40, 40));
        }
        if (!containsTableFunctionCode(41, list)) {
            list.add(new TableFunctionEntity(41, 41));
        }
        if (!containsTableFunctionCode(42, list)) {
            list.add(new TableFunctionEntity(42, 42));
        }
    }

    /**
     * With a saved value, entries come back in stored order with missing defaults appended, and
     * the merged list is written back. With no saved value, the built-in list is returned sorted
     * by order, its first constructor argument.
     */
    public static List loadTableFunctionSort() {
        // Unlike loadFunctionSort there is no length check, so any non-null value is parsed.
        String sp_key_of_table_function_sort = PreferenceUtils.getString2("sp_key_of_table_function_sort");
        List list = new ArrayList();
        if (sp_key_of_table_function_sort != null) {
            try {
                JSONObject jsonObject = new JSONObject(sp_key_of_table_function_sort);
                JSONArray jsonArray = jsonObject.getJSONArray("function");
                // Entries keep the stored array order. TableFunctionEntity takes sortId first and
                // code second.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    int code = object.getInt("code");
                    int sortId = object.getInt("sortId");
                    list.add(new TableFunctionEntity(sortId, code));
                }

                // Defaults are appended only when the whole array parsed, because any exception
                // jumps past this line.
                addDefaultTableFunctions(list);
                try {
                    // Saving renumbers every entity's order to its index and stores the merged
                    // list, so appended codes persist from now on. A save failure is caught
                    // separately, so the merged list is still returned.
                    saveTableFunctionSort(list);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                // On a parse failure the list holds whatever entries were read before it, possibly
                // none. No defaults are added and nothing is saved.
                e.printStackTrace();
            }
        } else {
            // Orders 0–42 and codes 0–42 each appear exactly once, so the sort below has no ties.
            // For example, code 42 has order 17, and code 41 has order 42, which places it last.
            list.add(new TableFunctionEntity(0, 0));
            list.add(new TableFunctionEntity(4, 1));
            list.add(new TableFunctionEntity(5, 2));
            list.add(new TableFunctionEntity(8, 3));
            list.add(new TableFunctionEntity(9, 4));
            list.add(new TableFunctionEntity(3, 5));
            list.add(new TableFunctionEntity(2, 6));
            list.add(new TableFunctionEntity(10, 7));
            list.add(new TableFunctionEntity(11, 8));
            list.add(new TableFunctionEntity(12, 9));
            list.add(new TableFunctionEntity(13, 10));
            list.add(new TableFunctionEntity(14, 11));
            list.add(new TableFunctionEntity(15, 12));
            list.add(new TableFunctionEntity(16, 13));
            list.add(new TableFunctionEntity(17, 42));
            list.add(new TableFunctionEntity(18, 14));
            list.add(new TableFunctionEntity(21, 15));
            list.add(new TableFunctionEntity(22, 16));
            list.add(new TableFunctionEntity(6, 17));
            list.add(new TableFunctionEntity(7, 18));
            list.add(new TableFunctionEntity(19, 19));
            list.add(new TableFunctionEntity(20, 20));
            list.add(new TableFunctionEntity(1, 21));
            list.add(new TableFunctionEntity(23, 22));
            list.add(new TableFunctionEntity(24, 23));
            list.add(new TableFunctionEntity(25, 24));
            list.add(new TableFunctionEntity(26, 25));
            list.add(new TableFunctionEntity(27, 26));
            list.add(new TableFunctionEntity(28, 27));
            list.add(new TableFunctionEntity(29, 28));
            list.add(new TableFunctionEntity(30, 29));
            list.add(new TableFunctionEntity(31, 30));
            list.add(new TableFunctionEntity(32, 31));
            list.add(new TableFunctionEntity(33, 32));
            list.add(new TableFunctionEntity(34, 33));
            list.add(new TableFunctionEntity(35, 34));
            list.add(new TableFunctionEntity(36, 35));
            list.add(new TableFunctionEntity(37, 36));
            list.add(new TableFunctionEntity(38, 37));
            list.add(new TableFunctionEntity(39, 38));
            list.add(new TableFunctionEntity(40, 39));
            list.add(new TableFunctionEntity(41, 40));
            list.add(new TableFunctionEntity(42, 41));

            // Sorting by order rather than by code gives the built-in sequence, for example codes
            // 0, 21, 6, 5, 1 at the start.
            Collections.sort(list, new Comparator<TableFunctionEntity>() {
                @Override
                public int compare(TableFunctionEntity o1, TableFunctionEntity o2) {
                    int co1 = o1.getOrder();
                    int co2 = o2.getOrder();
                    // Uses an explicit three-way compare rather than subtraction. Collections.sort
                    // is stable, so equal orders would keep insertion order.
                    if (co1 == co2) return 0;
                    else if (co1 < co2) return -1;
                    else return 1;
                }
            });
        }
        // The built-in list is returned unsaved; it is stored only when a caller passes it to
        // saveTableFunctionSort.
        return list;
    }


    /**
     * Writes the list in its current order as {"function":[...]} under sp_key_of_function_sort,
     * the format loadFunctionSort reads. A null list writes nothing. Every element must be a
     * FunctionEntity, or the cast throws before anything is stored.
     */
    public static void saveFunctionSort(List list) throws JSONException {
        if (list != null) {
            JSONStringer jsonStringer = new JSONStringer();
            jsonStringer.object().key("function").array();
            for (int i = 0; i < list.size(); i++) {
                FunctionEntity entity = (FunctionEntity) list.get(i);
                // Renumbers sortId to the list index on the caller's own entities. For example,
                // the default list saved as-is gives code 4 sortId 0 and code 5 sortId 1.
                entity.setOrder(i);
                // Disabled entries are written too; only loadFunctionSort with legacy false drops
                // them on reading.
                jsonStringer.object().key("code").value(entity.getFunctionCode())
                        .key("sortId").value(entity.getOrder())
                        .key("enable").value(entity.getEnable())
                        .key("enableText").value(entity.getEnableText())
                        .key("name").value(entity.getName())
                        .endObject();
            }
            jsonStringer.endArray().endObject();
            // The preference is written once, after the whole array is built, so an exception
            // partway through leaves the stored value unchanged.
            PreferenceUtils.putString2("sp_key_of_function_sort", jsonStringer.toString());
        }
    }


    /**
     * Same format and renumbering as saveFunctionSort, without the enable fields, under
     * sp_key_of_table_function_sort. loadTableFunctionSort calls it after merging defaults.
     */
    public static void saveTableFunctionSort(List list) throws JSONException {
        if (list != null) {
            JSONStringer jsonStringer = new JSONStringer();
            jsonStringer.object().key("function").array();
            for (int i = 0; i < list.size(); i++) {
                TableFunctionEntity entity = (TableFunctionEntity) list.get(i);
                entity.setOrder(i);
                jsonStringer.object().key("code").value(entity.getFunctionCode())
                        .key("sortId").value(entity.getOrder())
                        .key("name").value(entity.getName())
                        .endObject();
            }
            jsonStringer.endArray().endObject();
            PreferenceUtils.putString2("sp_key_of_table_function_sort", jsonStringer.toString());
        }
    }

    /**
     * Recomputes bar visibility from preferences on every call, in edit mode or read mode.
     * toolBarRightExtra, numberBarRight, numberBarRightParent and audioRecordBarParent are
     * null-checked on every path. The other views are used directly wherever they are touched,
     * except zzImageBox, which is null-checked only in the read-mode hide branch.
     */
    public static void updateEditorBarVisibility(boolean isEditMode, EditText etContent,
                                                 ImageView toggleBar, View toolBarLeft, View toolBarRight,
                                                 View fastWordFixToolBar, View numberBarRight, View toolBarRightExtra,
                                                 View numberBar, View numberBarBottom, View audioRecordBar,
                                                 ZzImageBox zzImageBox, View numberBarRightParent,
                                                 View audioRecordBarParent, boolean isSingleImage, String content) {
        if (isEditMode) {
            // setupToolBarToggle sets this tag to true after the user expands the bar. A present
            // tag must be a Boolean for the cast below. A false tag is handled like a missing one
            // and takes the preference branch.
            Object tag = toggleBar.getTag(R.id.tag_id);
            if (tag == null || !(boolean) tag) {
                // Position 0 shows the left bar and hides the right one and its extra; any other
                // value does the reverse. Either bar appears only while sp_key_of_is_enable_tool,
                // default true, is set.
                if (PreferenceUtils.getInt2("sp_key_of_tool_bar_position") == 0) {
                    toolBarRight.setVisibility(View.GONE);
                    toolBarLeft.setVisibility(PreferenceUtils.getBoolean2("sp_key_of_is_enable_tool", true) ? View.VISIBLE : View.GONE);
                    if (toolBarRightExtra != null) {
                        toolBarRightExtra.setVisibility(View.GONE);
                    }
                } else {
                    toolBarLeft.setVisibility(View.GONE);
                    toolBarRight.setVisibility(PreferenceUtils.getBoolean2("sp_key_of_is_enable_tool", true) ? View.VISIBLE : View.GONE);
                    if (toolBarRightExtra != null) {
                        toolBarRightExtra.setVisibility(PreferenceUtils.getBoolean2("sp_key_of_is_enable_tool", true) ? View.VISIBLE : View.GONE);
                    }
                }
                // Read back after the branch above, so fastWordFixToolBar follows the right bar.
                // With position 0 it is always hidden; otherwise it also needs its own preference,
                // default false.
                boolean toolBarRightVisibility = toolBarRight.getVisibility() == View.VISIBLE;
                boolean fastWordFixEnabled = PreferenceUtils.getBoolean2("sp_key_of_is_enable_fast_word_fix_toolbar", false);
                if (toolBarRightVisibility && fastWordFixEnabled) {
                    fastWordFixToolBar.setVisibility(View.VISIBLE);
                } else {
                    fastWordFixToolBar.setVisibility(View.GONE);
                }

                // Reads the same position key with a default of 0. The icon is unfolded when the
                // chosen side's bar is visible and folded otherwise.
                if (PreferenceUtils.getIntOrDefault("sp_key_of_tool_bar_position", 0) == 0) {
                    toggleBar.setImageResource(toolBarLeft.getVisibility() == View.VISIBLE ? R.drawable.icon_toolbar_unfold : R.drawable.icon_toolbar_fold);
                } else {
                    toggleBar.setImageResource(toolBarRight.getVisibility() == View.VISIBLE ? R.drawable.icon_toolbar_unfold : R.drawable.icon_toolbar_fold);
                }
            } else if (PreferenceUtils.getInt2("sp_key_of_tool_bar_position") == 0) {
                toolBarLeft.setVisibility(View.VISIBLE);
                toolBarRight.setVisibility(View.GONE);
                if (toolBarRightExtra != null) {
                    toolBarRightExtra.setVisibility(View.GONE);
                }
                fastWordFixToolBar.setVisibility(View.GONE);
            } else {

                // Right side: the extra bar is shown with it, and fastWordFixToolBar depends only
                // on its own preference.
                toolBarLeft.setVisibility(View.GONE);
                toolBarRight.setVisibility(View.VISIBLE);
                fastWordFixToolBar.setVisibility(
                        PreferenceUtils.getBoolean2("sp_key_of_is_enable_fast_word_fix_toolbar", false) ?
                                View.VISIBLE : View.GONE);
                if (toolBarRightExtra != null) {
                    toolBarRightExtra.setVisibility(View.VISIBLE);
                }
            }
            // Number bar position 0 uses numberBar and hides the bottom and right variants. Any
            // other position hides only numberBar and leaves numberBarBottom and numberBarRight as
            // they are.
            if (PreferenceUtils.getInt2("sp_key_of_number_bar_position") == 0) {
                numberBar.setVisibility(PreferenceUtils.getBoolean2("sp_key_of_is_enable_number", true) ? View.VISIBLE : View.GONE);
                numberBarBottom.setVisibility(View.GONE);
                if (numberBarRight != null) {
                    numberBarRight.setVisibility(View.GONE);
                }
            } else {
                numberBar.setVisibility(View.GONE);
            }
            audioRecordBar.setVisibility(PreferenceUtils.getBoolean2("sp_key_of_is_enable_audio_bar", false) ? View.VISIBLE : View.GONE);
            // A single-image note never shows the image box; otherwise the box is hidden only in
            // no-picture mode.
            if (isSingleImage) {
                zzImageBox.setVisibility(View.GONE);
            } else {
                zzImageBox.setVisibility(PreferenceUtils.getBoolean2("sp_key_of_is_no_pic_mode", false) ? View.GONE : View.VISIBLE);
            }
            // The parent containers follow the same preferences as their bars: number enabled by
            // default, audio bar disabled by default.
            if (numberBarRightParent != null) {
                numberBarRightParent.setVisibility(PreferenceUtils.getBoolean2("sp_key_of_is_enable_number", true) ? View.VISIBLE : View.GONE);
            }
            if (audioRecordBarParent != null) {
                audioRecordBarParent.setVisibility(PreferenceUtils.getBoolean2("sp_key_of_is_enable_audio_bar", false) ? View.VISIBLE : View.GONE);
            }
        } else {
            // In read mode fastWordFixToolBar is always hidden, and the toggle tag is never
            // consulted.
            fastWordFixToolBar.setVisibility(View.GONE);
            // With sp_key_of_is_read_mode_hide_tool set (default true), both tool bars, all number
            // bars and both parents are hidden, and etContent loses focus.
            if (PreferenceUtils.getBoolean2("sp_key_of_is_read_mode_hide_tool", true)) {
                toolBarLeft.setVisibility(View.GONE);
                toolBarRight.setVisibility(View.GONE);
                // The left bar was hidden just above, so this always sets the folded icon.
                toggleBar.setImageResource(toolBarLeft.getVisibility() == View.VISIBLE ? R.drawable.icon_toolbar_unfold : R.drawable.icon_toolbar_fold);
                numberBar.setVisibility(View.GONE);
                numberBarBottom.setVisibility(View.GONE);
                if (numberBarRight != null) {
                    numberBarRight.setVisibility(View.GONE);
                }
                // Here the audio bar depends on the content rather than on its preference: it
                // shows whenever MagpieStrings.isEmpty reports content as non-empty.
                audioRecordBar.setVisibility(MagpieStrings.isEmpty(content) ? View.GONE : View.VISIBLE);
                if (zzImageBox != null) {
                    if (isSingleImage) {
                        zzImageBox.setVisibility(View.GONE);
                    } else {
                        // The box shows only when it holds at least one image, so an empty box
                        // takes no space while reading.
                        zzImageBox.setVisibility(zzImageBox.getCount() == 0 ? View.GONE : View.VISIBLE);
                    }
                }
                if (numberBarRightParent != null) {
                    numberBarRightParent.setVisibility(View.GONE);
                }
                if (audioRecordBarParent != null) {
                    audioRecordBarParent.setVisibility(View.GONE);
                }
                etContent.clearFocus();
            } else {
                // Without hiding, read mode follows the edit-mode preference branch but never
                // touches toolBarRightExtra; fastWordFixToolBar was already hidden above.
                if (PreferenceUtils.getInt2("sp_key_of_tool_bar_position") == 0) {
                    toolBarRight.setVisibility(View.GONE);
                    toolBarLeft.setVisibility(PreferenceUtils.getBoolean2("sp_key_of_is_enable_tool", true) ? View.VISIBLE : View.GONE);
                } else {
                    toolBarLeft.setVisibility(View.GONE);
                    toolBarRight.setVisibility(PreferenceUtils.getBoolean2("sp_key_of_is_enable_tool", true) ? View.VISIBLE : View.GONE);
                }
                toggleBar.setImageResource(toolBarLeft.getVisibility() == View.VISIBLE ? R.drawable.icon_toolbar_unfold : R.drawable.icon_toolbar_fold);

                if (PreferenceUtils.getInt2("sp_key_of_number_bar_position") == 0) {
                    numberBar.setVisibility(PreferenceUtils.getBoolean2("sp_key_of_is_enable_number", true) ? View.VISIBLE : View.GONE);
                    numberBarBottom.setVisibility(View.GONE);
                    if (numberBarRight != null) {
                        numberBarRight.setVisibility(View.GONE);
                    }
                } else {
                    numberBar.setVisibility(View.GONE);
                }
                audioRecordBar.setVisibility(PreferenceUtils.getBoolean2("sp_key_of_is_enable_audio_bar", false) ? View.VISIBLE : View.GONE);
                if (numberBarRightParent != null) {
                    numberBarRightParent.setVisibility(PreferenceUtils.getBoolean2("sp_key_of_is_enable_number", true) ? View.VISIBLE : View.GONE);
                }
                if (audioRecordBarParent != null) {
                    audioRecordBarParent.setVisibility(PreferenceUtils.getBoolean2("sp_key_of_is_enable_audio_bar", false) ? View.VISIBLE : View.GONE);
                }
                if (isSingleImage) {
                    zzImageBox.setVisibility(View.GONE);
                } else {
                    zzImageBox.setVisibility(PreferenceUtils.getBoolean2("sp_key_of_is_no_pic_mode", false) ? View.GONE : View.VISIBLE);
                }
            }
        }
    }

    /**
     * Installs a click listener that flips the tool bar for the current position and records the
     * new state in the toggle's tag for updateEditorBarVisibility. A null toggle gets no listener.
     * The position preference is read on every click, so a changed position takes effect without
     * reinstalling.
     */
    public static void setupToolBarToggle(ImageView toggleBar, AppCompatDelegate delegate) {
        if (toggleBar != null) {
            toggleBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int change = 0;
                    // A stored position of 0 selects the left bar (the one updateEditorBarVisibility
                    // shows for it), and any other value the right bar. The top and button panels
                    // are touched only when the left bar is used.
                    if (PreferenceUtils.getInt2("sp_key_of_tool_bar_position") != 0) {
                        change = 1;
                    }
                    // The lookup goes through the delegate, so a bar missing from the current
                    // layout makes the click do nothing. The editors pass these two bars
                    // (bottom_panel, id_546) to updateEditorBarVisibility as left and right.
                    View toolBar = delegate.findViewById(change == 0 ? R.id.bottom_panel : R.id.id_546);
                    // When the chosen bar is absent, the click changes neither visibility nor icon
                    // nor tag.
                    if (toolBar != null) {
                        // A visible bar means collapse: hide it and, for the left bar, its top and
                        // button panels, then show the folded icon.
                        if (toolBar.getVisibility() == View.VISIBLE) {
                            toolBar.setVisibility(View.GONE);
                            if (change == 0) {
                                View topPanel = delegate.findViewById(R.id.topPanel);
                                if (topPanel != null) {
                                    topPanel.setVisibility(View.GONE);
                                }
                                View buttonPanel = delegate.findViewById(R.id.buttonPanel);
                                if (buttonPanel != null) {
                                    buttonPanel.setVisibility(View.GONE);
                                }
                            }
                            toggleBar.setImageResource(R.drawable.icon_toolbar_fold);
                            // A false tag lets the next edit-mode call to
                            // updateEditorBarVisibility decide from preferences again.
                            toggleBar.setTag(R.id.tag_id, false);
                        } else {
                            toolBar.setVisibility(View.VISIBLE);
                            if (change == 0) {
                                View topPanel = delegate.findViewById(R.id.topPanel);
                                if (topPanel != null) {
                                    topPanel.setVisibility(View.VISIBLE);
                                }
                                View buttonPanel = delegate.findViewById(R.id.buttonPanel);
                                if (buttonPanel != null) {
                                    buttonPanel.setVisibility(View.VISIBLE);
                                }
                            }
                            toggleBar.setImageResource(R.drawable.icon_toolbar_unfold);
                            // A true tag makes edit-mode updateEditorBarVisibility keep this bar
                            // visible even when sp_key_of_is_enable_tool is off.
                            toggleBar.setTag(R.id.tag_id, true);
                        }
                    }
                }
            });
        }
    }

}
