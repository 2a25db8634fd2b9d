/*
 * Starts DordezaPlayVoicemesageActivity under Robolectric, taking it through create, start and
 * resume, and checks that the window's content frame then holds at least one child view.
 */
package dordeza.sts.com.dordeza;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceMessageScreenTest {

    @Test
    public void opensWithItsLayout() {
        Activity activity = Robolectric.buildActivity(DordezaPlayVoicemesageActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertNotNull(content.getChildAt(0));
    }
}
