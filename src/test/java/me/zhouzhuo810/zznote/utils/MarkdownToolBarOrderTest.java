/*
 * Checks FunctionMarkdownUtils, where saveFunctionList stores an ordered list of tool bar entries
 * in preferences. loadFunctionList(false) returns only the enabled entries for the bar.
 * loadFunctionList(true) returns all 40 functions with the saved order first.
 */
package me.zhouzhuo810.zznote.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import me.zhouzhuo810.zznote.common.bean.FunctionMarkdownEntity;

/**
 * The stored order of the Markdown tool bar, as the order screen saves it and the editors read it.
 */
@RunWith(RobolectricTestRunner.class)
public class MarkdownToolBarOrderTest {

    /**
     * Reduces the entities to their function codes, so whole orders can be compared as lists.
     */
    private static List<Integer> codes(List<FunctionMarkdownEntity> list) {
        List<Integer> codes = new ArrayList<>();
        for (FunctionMarkdownEntity entity : list) {
            codes.add(entity.getFunctionCode());
        }
        return codes;
    }

    @Test
    public void savedOrderIsKeptAndHiddenFunctionsStayOffTheBar() throws Exception {
        List<FunctionMarkdownEntity> saved = new ArrayList<>();
        // Going by the assertions, the second argument is the enable flag and the third the text
        // flag. TITLE is therefore disabled, and UL is shown without text.
        saved.add(new FunctionMarkdownEntity(0, 1, 1, FunctionMarkdownEntity.FUNCTION_CODE_BOLD_FONT));
        saved.add(new FunctionMarkdownEntity(1, 0, 1, FunctionMarkdownEntity.FUNCTION_CODE_TITLE));
        saved.add(new FunctionMarkdownEntity(2, 1, 0, FunctionMarkdownEntity.FUNCTION_CODE_UL));
        FunctionMarkdownUtils.saveFunctionList(saved);

        // The bar skips the disabled TITLE, so BOLD_FONT and UL remain in saved order, and UL
        // keeps enableText 0.
        List<FunctionMarkdownEntity> bar = FunctionMarkdownUtils.loadFunctionList(false);
        assertEquals(List.of(FunctionMarkdownEntity.FUNCTION_CODE_BOLD_FONT, FunctionMarkdownEntity.FUNCTION_CODE_UL), codes(bar));
        assertEquals(0, bar.get(1).getEnableText());

        // The full list still holds TITLE at index 1 with enable 0, and the functions that were
        // not saved follow the three saved ones, making 40.
        List<FunctionMarkdownEntity> all = FunctionMarkdownUtils.loadFunctionList(true);
        assertEquals(40, all.size());
        assertEquals(List.of(FunctionMarkdownEntity.FUNCTION_CODE_BOLD_FONT, FunctionMarkdownEntity.FUNCTION_CODE_TITLE,
                FunctionMarkdownEntity.FUNCTION_CODE_UL), codes(all).subList(0, 3));
        assertEquals(0, all.get(1).getEnable());
    }

    @Test
    public void unreadableSavedOrderGivesEveryFunctionButTheUnusedCode() {
        // This stored value is not accepted as an order, so the default list of 40 comes back with
        // every function on the bar.
        PreferenceUtils.putString2("sp_key_of_function_sort_markdown", "{\"function\":[{\"code\":1}]}");
        List<Integer> codes = codes(FunctionMarkdownUtils.loadFunctionList(false));
        assertEquals(40, codes.size());
        assertEquals(Integer.valueOf(FunctionMarkdownEntity.FUNCTION_CODE_TITLE), codes.get(0));
        assertEquals(Integer.valueOf(FunctionMarkdownEntity.FUNCTION_CODE_SELECT_P), codes.get(39));
        // The defaults run from TITLE to SELECT_P and leave out code 30.
        assertFalse(codes.contains(30));
    }
}
