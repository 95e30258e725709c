/*
 * Checks that InfraredMatchActivity, given four candidate remote ids for device type 2, asks first
 * about the power key, and that one "no" answer followed by one "yes" settles on remote 2003. The
 * key grid then shows that remote's 13 keys.
 */
package com.solrarix.iot.homepro.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.solrarix.iot.homepro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The match screen narrows a brand's remotes by the user's answers and shows the remote's keys. */
@RunWith(RobolectricTestRunner.class)
public class InfraredMatchActivityTest {

    @Test
    public void answersNarrowToOneRemoteAndShowItsKeys() {
        // all_remote_id holds the candidates as one comma-separated string; device_name carries
        // the brand name shown on screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfraredMatchActivity.class)
                .putExtra("device_type", 2).putExtra("all_remote_id", "2001,2002,2003,2004").putExtra("device_name", "海信");
        InfraredMatchActivity activity = Robolectric.buildActivity(InfraredMatchActivity.class, intent).setup().get();
        assertEquals("电源", ((TextView) activity.findViewById(R.id.infrared_match_tv_key)).getText().toString());

        // The answer order matters: with these four ids, no then yes is the path that ends on
        // 2003.
        activity.findViewById(R.id.infrared_match_btn_no).performClick();
        activity.findViewById(R.id.infrared_match_btn_yes).performClick();

        assertEquals("匹配成功：遥控器 2003", ((TextView) activity.findViewById(R.id.infrared_match_tv_result)).getText().toString());
        assertEquals(13, ((GridView) activity.findViewById(R.id.infrared_match_key_grid)).getAdapter().getCount());
    }
}
