/*
 * Checks InfraredMatcher's yes/no narrowing of a comma-separated candidate list against the
 * database RcDb opens under Robolectric, alternating nextTestKey and answer until nextTestKey
 * gives null before reading the match, and reads the same rows through the DAO factory and RcW2.
 */
package peace.org.tm.ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.kookong.app.data.IrData;
import com.kookong.app.data.RcTestRemoteKey;
import com.lidroid.xutils.DbUtils;
import com.solrarix.iot.homepro.util.InfraredMatcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import peace.org.db.factory.RcRemoteControllerDaoFactory;
import peace.org.tools.RcDb;

/** RcW2's test-key narrowing over the shipped library (TV brand: remotes 2001-2004, power shared in pairs). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RcW2MatchTest {
    private DbUtils db;

    @Before
    public void open() throws Exception {
        db = RcDb.get(RuntimeEnvironment.getApplication());
    }

    @Test
    public void yesKeepsTheRemotesSendingTheKeyAndNoDropsThem() throws Exception {
        InfraredMatcher m = new InfraredMatcher(db, 2, "2001,2002,2003,2004", "zh_CN");
        RcTestRemoteKey key = m.nextTestKey();
        assertEquals(1, key.getFunctionId());
        assertEquals("2001,2002", key.getRemoteIds());
        // Answering yes keeps only the two remotes listed for the power key, so 2003 and 2004 drop
        // out.
        m.answer(true);
        assertEquals(2, m.getCandidateCount());

        key = m.nextTestKey();
        // Power no longer splits 2001 from 2002, so the next key is another one that only 2001
        // sends.
        assertTrue(key.getFunctionId() != 1);
        assertEquals("2001", key.getRemoteIds());
        // No drops 2001 and leaves 2002 alone, which ends the questions, hence the null key.
        m.answer(false);
        assertNull(m.nextTestKey());
        assertEquals(2002, m.getMatchedRemoteId());

        IrData data = m.getMatchedIrData();
        assertEquals(13, data.keys.size());
        assertEquals("电源", data.keys.get(0).fname);
        assertTrue(data.keys.get(0).pulse.startsWith("9000,4500,553,"));
    }

    @Test
    public void noKeyLeftToSplitTheCandidatesGivesTheFirstAsDefault() throws Exception {
        // camera remotes 9001-9004 have one key only, shared in pairs
        InfraredMatcher m = new InfraredMatcher(db, 9, "9001,9002,9003,9004", "zh_CN");
        m.nextTestKey();
        // No drops the pair that sends the key, leaving 9003 and 9004 with no key to tell them
        // apart, so the first of them is taken.
        m.answer(false);
        assertNull(m.nextTestKey());
        assertEquals(9003, m.getMatchedRemoteId());
    }

    @Test
    public void daosReadTheShippedRows() throws Exception {
        assertEquals(38000, RcRemoteControllerDaoFactory.create().findByPrimaryKey(db, "2001").getFrequency());
        // Id 1 has no row, so the DAO and getAvailableIrData both give null; the locale picks the
        // key names, English for en.
        assertNull(RcRemoteControllerDaoFactory.create().findByPrimaryKey(db, "1"));
        assertNull(RcW2.i().getAvailableIrData(db, 1, "zh_CN"));
        assertEquals("Power", RcW2.i().getAvailableIrData(db, 2001, "en").keys.get(0).fname);
    }
}
