/*
 * Checks the two keypads whose keys feed typed amounts and counts. For each position, the value
 * list's "name" entry and the label the adapter draws must agree, and positions 0 to 10 follow
 * KEYS with 11 as delete. The count keypad blanks and disables the point key, so a count can never
 * take a decimal point.
 */
package com.zalvolio.gongpaipai.widget;

import android.app.Application;
import android.content.Context;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.widget.keyboard.RedNumKeyboardView;
import com.zalvolio.gongpaipai.widget.keyboard.VirtualKeyboardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * K1: SendRedPacketActivity appends getValueList().get(position).get("name") for the key clicked
 * at that grid position (0-10, with 9 only once as the point) and treats 11 as backspace.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KeyboardViewTest {

    /**
     * Labels for grid positions 0 to 10; position 11 is the delete key, checked apart from these.
     */
    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", ".", "0"};

    @Test
    public void amountKeypadTypesWhatItsKeysShow() {
        Context context = RuntimeEnvironment.getApplication();
        VirtualKeyboardView keyboard = new VirtualKeyboardView(context, null);
        List<Map<String, String>> values = keyboard.getValueList();
        GridView grid = keyboard.getGridView();
        ListAdapter adapter = grid.getAdapter();

        // Eleven typing keys plus delete.
        assertEquals(12, adapter.getCount());
        for (int i = 0; i < KEYS.length; i++) {
            assertEquals(KEYS[i], values.get(i).get("name"));
            assertEquals(KEYS[i], keyLabel(adapter, grid, i));
            assertTrue(adapter.isEnabled(i));
        }
        assertEquals(context.getString(R.string.widget_keyboard_delete), keyLabel(adapter, grid, 11));
        assertTrue(adapter.isEnabled(11));
    }

    @Test
    public void countKeypadHasNoPoint() {
        Context context = RuntimeEnvironment.getApplication();
        RedNumKeyboardView keyboard = new RedNumKeyboardView(context, null);
        List<Map<String, String>> values = keyboard.getValueList();
        GridView grid = keyboard.getGridView();
        ListAdapter adapter = grid.getAdapter();

        for (int i = 0; i < KEYS.length; i++) {
            // The point's position stays blank and disabled rather than being removed, so every
            // other key keeps the same position as on the amount keypad.
            if (i == 9) {
                assertEquals("", values.get(i).get("name"));
                assertEquals("", keyLabel(adapter, grid, i));
                assertFalse(adapter.isEnabled(i));
            } else {
                assertEquals(KEYS[i], values.get(i).get("name"));
                assertEquals(KEYS[i], keyLabel(adapter, grid, i));
            }
        }
        assertTrue(adapter.isEnabled(11));
    }

    /**
     * Builds the key's view through the adapter and reads its label, which is what the user would
     * see.
     */
    private static String keyLabel(ListAdapter adapter, GridView grid, int position) {
        TextView key = (TextView) adapter.getView(position, null, grid).findViewById(R.id.widget_keyboard_key_txt);
        return key.getText().toString();
    }
}
