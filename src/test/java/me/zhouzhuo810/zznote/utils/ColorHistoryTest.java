/*
 * Checks how NoteRepository records colour uses in the LitePal NoteHistoryColor table and reads
 * them back for each colour type. Reading gives the newest first, caps the list at twenty, and
 * returns nothing while the history preference is off.
 */
package me.zhouzhuo810.zznote.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;

import me.zhouzhuo810.zznote.entity.NoteHistoryColor;

/** The colour history the editors' pickers offer (NoteRepository, LitePal table NoteHistoryColor). */
@RunWith(RobolectricTestRunner.class)
public class ColorHistoryTest {

    @Test
    public void reusedColourIsCountedOnceAndKindsStayApart() {
        // Recording red twice under type 0 raises one row to useTimes 2 instead of adding a second
        // row, while yellow under type 1 stays in its own list.
        NoteRepository.recordHistoryColor(Color.RED, 0);
        NoteRepository.recordHistoryColor(Color.RED, 0);
        NoteRepository.recordHistoryColor(Color.YELLOW, 1);
        List<NoteHistoryColor> rows = LitePal.where("colorType = ?", "0").find(NoteHistoryColor.class);
        assertEquals(1, rows.size());
        assertEquals(2, rows.get(0).getUseTimes());
        assertEquals(java.util.Collections.singletonList(Color.RED), NoteRepository.getHistoryColors(0));
        assertEquals(java.util.Collections.singletonList(Color.YELLOW), NoteRepository.getHistoryColors(1));
    }

    @Test
    public void historyKeepsTheTwentyLatest() {
        // Rows are written directly with lastUseTime 1000 to 1024, so i = 24 is the newest.
        for (int i = 0; i < 25; i++) {
            NoteHistoryColor h = new NoteHistoryColor();
            h.setColor(Color.rgb(i, 0, 0));
            h.setColorType(0);
            h.setLastUseTime(1000L + i);
            h.save();
        }
        // Reading returns the 20 newest, i = 24 down to i = 5. The count below shows that the five
        // older rows are also deleted from the table.
        List<Integer> shown = NoteRepository.getHistoryColors(0);
        assertEquals(20, shown.size());
        assertEquals(Color.rgb(24, 0, 0), (int) shown.get(0));
        assertEquals(Color.rgb(5, 0, 0), (int) shown.get(19));
        assertEquals(20, LitePal.where("colorType = ?", "0").count(NoteHistoryColor.class));
    }

    @Test
    public void noHistoryWhenTurnedOff() {
        NoteRepository.recordHistoryColor(Color.RED, 0);
        PreferenceUtils.putBoolean2("sp_key_of_use_history_color", false);
        // With the preference off the result is null, not an empty list, even though a colour was
        // recorded.
        assertNull(NoteRepository.getHistoryColors(0));
    }
}
