/*
 * Stand-in for com.hzy.tvmao.KookongSDK (infrared-code cloud SDK, not served by any registry):
 * answers brand lists and remote ids from the infrared-code library the app ships
 * (peace.org.tools.RcDb, queried through RcW2) instead of the network. Like the SDK, each answer
 * comes later, on the main thread. init(Context) gives it the app whose library it reads.
 */
package com.hzy.tvmao;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.hzy.tvmao.interf.IRequestResult;
import com.kookong.app.data.BrandList;
import com.kookong.app.data.RemoteList;
import com.lidroid.xutils.DbUtils;

import java.util.ArrayList;

import peace.org.db.dto.RcBrandRemoteMap;
import peace.org.struct.RcBrand;
import peace.org.tm.ctrl.RcW2;
import peace.org.tools.RcDb;

public class KookongSDK {
    /** The domestic calls serve this country's lists. */
    private static final String DOMESTIC_COUNTRY = "CN";
    /** cname is the Chinese name. */
    private static final String LANG = "zh_CN";
    /** The library lists brands by rank; this many leading ones are the hot brands. */
    private static final int HOT_COUNT = 4;

    private static Context context;

    public static void init(Context context) {
        KookongSDK.context = context.getApplicationContext();
    }

    public static void getBrandListFromNet(int deviceType, IRequestResult<BrandList> result) {
        getBrandListFromNet(deviceType, DOMESTIC_COUNTRY, result);
    }

    public static void getBrandListFromNet(final int deviceType, final String countryCode, IRequestResult<BrandList> result) {
        answer(result, new Query<BrandList>() {
            @Override
            public BrandList run(DbUtils db) throws Exception {
                BrandList data = new BrandList();
                data.brandList = new ArrayList<>();
                for (RcBrand b : RcW2.i().getBrandByDeviceTypeCountryLangCode(db, deviceType, countryCode, LANG, 0, 0)) {
                    BrandList.Brand brand = new BrandList.Brand();
                    brand.brandId = b.brandId;
                    brand.cname = b.localName;
                    brand.ename = b.englishName;
                    brand.initial = b.initial;
                    data.brandList.add(brand);
                }
                data.hotCount = Math.min(HOT_COUNT, data.brandList.size());
                return data;
            }
        });
    }

    /** spId and areaId choose a set-top box operator's remotes; brands are answered without them. */
    public static void getAllRemoteIds(final int deviceType, final int brandId, int spId, int areaId, IRequestResult<RemoteList> result) {
        answer(result, new Query<RemoteList>() {
            @Override
            public RemoteList run(DbUtils db) throws Exception {
                return remoteList(RcW2.i().getRcBrandRemoteMap(db, deviceType, brandId));
            }
        });
    }

    public static void getAllRemoteIds(final int deviceType, final int brandId, final String countryCode, IRequestResult<RemoteList> result) {
        answer(result, new Query<RemoteList>() {
            @Override
            public RemoteList run(DbUtils db) throws Exception {
                return remoteList(RcW2.i().getRcBrandRemoteMap(db, deviceType, brandId, countryCode));
            }
        });
    }

    private static RemoteList remoteList(RcBrandRemoteMap[] maps) throws Exception {
        RemoteList data = new RemoteList();
        data.rids = new ArrayList<>();
        for (RcBrandRemoteMap map : maps) {
            data.rids.add(map.getRemoteIdInt());
        }
        return data;
    }

    private interface Query<T> {
        T run(DbUtils db) throws Exception;
    }

    private static <T> void answer(final IRequestResult<T> result, final Query<T> query) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (context == null) {
                    result.onFail(-1, "KookongSDK not initialised");
                    return;
                }
                T data;
                try {
                    data = query.run(RcDb.get(context));
                } catch (Exception e) {
                    result.onFail(-1, e.toString());
                    return;
                }
                result.onSuccess("ok", data);
            }
        });
    }
}
