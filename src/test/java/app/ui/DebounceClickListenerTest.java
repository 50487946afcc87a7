package app.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A wrapped button acts on a single tap and drops a second tap that follows at once. */
public class DebounceClickListenerTest {

    @Test
    public void aSingleTapGoesThroughAndAQuickRepeatDoesNot() {
        int[] clicks = {0};
        DebounceClickListener listener = new DebounceClickListener(v -> clicks[0]++);
        listener.onClick(null);
        assertEquals(1, clicks[0]);
        listener.onClick(null);
        assertEquals(1, clicks[0]);
    }
}
