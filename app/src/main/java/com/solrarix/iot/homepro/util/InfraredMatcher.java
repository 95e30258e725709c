package com.solrarix.iot.homepro.util;

import com.kookong.app.data.IrData;
import com.kookong.app.data.RcTestRemoteKey;
import com.kookong.app.data.RcTestRemoteKeyList;
import com.lidroid.xutils.DbUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import peace.org.tm.ctrl.RcW2;

/**
 * Matches a real device to one of a brand's remotes with RcW2's test keys: each step shows the
 * key whose code splits the candidates; if the device reacts, only the remotes sending that code
 * stay, otherwise they are dropped. The function is then excluded from later steps. Matching ends
 * when one remote is left, or when RcW2 finds no key that still splits them and names a default.
 */
public class InfraredMatcher {
    private final DbUtils db;
    private final int deviceType;
    private final String lang;
    /** Remaining candidate remote ids, in the brand's order. */
    private final List<String> candidates;
    private final List<String> testedFunctions = new ArrayList<>();
    private RcTestRemoteKey testKey;
    private int matchedRemoteId;

    /** allRemoteIds: "12,34,56", as the brand screen hands it on. */
    public InfraredMatcher(DbUtils db, int deviceType, String allRemoteIds, String lang) {
        this.db = db;
        this.deviceType = deviceType;
        this.lang = lang;
        this.candidates = new ArrayList<>(Arrays.asList(allRemoteIds.split(",")));
    }

    /**
     * The key to test now, or null when matching has ended: then getMatchedRemoteId() is the
     * remote, or 0 when the device reacted to none of the candidates.
     */
    public RcTestRemoteKey nextTestKey() throws Exception {
        testKey = null;
        if (candidates.size() == 1) {
            matchedRemoteId = Integer.parseInt(candidates.get(0));
        } else if (candidates.size() > 1) {
            RcTestRemoteKeyList rtn = new RcTestRemoteKeyList();
            RcW2.i().getRcTestKey(db, deviceType, join(candidates), join(testedFunctions), 0, "", lang, rtn, 0);
            if (rtn.getRemoteKeyList() == null || rtn.getRemoteKeyList().isEmpty()) {
                matchedRemoteId = rtn.getDefaultRemoteId();
            } else {
                testKey = rtn.getRemoteKeyList().get(0);
            }
        }
        return testKey;
    }

    /** The user's answer to the current test key: did the device react? */
    public void answer(boolean reacted) {
        List<String> sending = Arrays.asList(testKey.getRemoteIds().split(","));
        if (reacted) {
            candidates.retainAll(sending);
        } else {
            candidates.removeAll(sending);
        }
        testedFunctions.add(String.valueOf(testKey.getFunctionId()));
    }

    public int getCandidateCount() {
        return candidates.size();
    }

    public int getMatchedRemoteId() {
        return matchedRemoteId;
    }

    /** The matched remote with all its keys. */
    public IrData getMatchedIrData() throws Exception {
        return RcW2.i().getAvailableIrData(db, matchedRemoteId, lang);
    }

    private static String join(List<String> list) {
        StringBuilder sb = new StringBuilder();
        for (String s : list) {
            sb.append(sb.length() > 0 ? "," : "").append(s);
        }
        return sb.toString();
    }
}
