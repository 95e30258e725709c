/*
 * Reads an infrared remote-control database through DAO factories and BatchDb helper queries,
 * where remote, brand, format, area and city ids are stored encrypted with EncryptionUtil and
 * decrypted on the way out. It assembles an IrData for a single remote: controller settings,
 * extension tags and every key with a localized function name and a pulse string decoded through
 * IrDevice. It ranks candidate remotes for a brand or for an operator's area, then chooses the
 * next key to test, one whose codes split those candidates. Each such search tries a ranked test
 * key first, then two SQL fallback clauses. Brand listings merge rows in several languages into
 * one RcBrand per brand id.
 */
package peace.org.tm.ctrl;

import android.database.Cursor;
import android.util.Log;

import com.hzy.tvmao.ir.encode.IrDevice;
import com.hzy.tvmao.utils.StringUtil;
import com.kookong.app.data.IrData;
import com.kookong.app.data.RcTestRemoteKey;
import com.kookong.app.data.RcTestRemoteKeyList;
import com.kookong.app.data.RcTestRemoteKeyListV3;
import com.kookong.app.data.RcTestRemoteKeyV3;
import com.lidroid.xutils.DbUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import peace.org.db.dto.RcBrandRemoteMap;
import peace.org.db.dto.RcCountryFunctions;
import peace.org.db.dto.RcDeviceTypeBrandMap;
import peace.org.db.dto.RcFunctions;
import peace.org.db.dto.RcRemoteController;
import peace.org.db.dto.RcRemoteControllerExt;
import peace.org.db.dto.RcRemoteKey;
import peace.org.db.dto.RcRemoteKeyExt;
import peace.org.db.dto.SpRemoteMap;
import peace.org.db.factory.RcBrandRemoteMapDaoFactory;
import peace.org.db.factory.RcCountryFunctionsDaoFactory;
import peace.org.db.factory.RcDeviceTypeBrandMapDaoFactory;
import peace.org.db.factory.RcFunctionsDaoFactory;
import peace.org.db.factory.RcRemoteControllerDaoFactory;
import peace.org.db.factory.RcRemoteControllerExtDaoFactory;
import peace.org.db.factory.RcRemoteKeyDaoFactory;
import peace.org.db.factory.RcRemoteKeyExtDaoFactory;
import peace.org.db.factory.SpRemoteMapDaoFactory;
import peace.org.struct.RcBrand;
import peace.org.tools.BatchDb;
import peace.org.tools.EncryptionUtil;
import peace.org.tools.StringUtils;

public class RcW2 {
	/**
	 * Single shared instance; the class holds no other fields, so every call works only on its
	 * arguments and the database.
	 */
	private static final RcW2 inst = new RcW2();

	public static RcW2 i() {
		return inst;
	}

	/**
	 * The brand id column is stored encrypted, so the id is encrypted before binding, while the
	 * device type is bound as a plain int. The result is sorted by rank, then by numeric remote
	 * id: ranks 2 and 2 with remote ids 10 and 7 put remote 7 first.
	 */
	public RcBrandRemoteMap[] getRcBrandRemoteMap(DbUtils dbUtils, int deviceType, int brandId) throws Exception {
		RcBrandRemoteMap[] maps = RcBrandRemoteMapDaoFactory.create().find(dbUtils, "brand_id= ? " + " and device_type_id= ? ", new Object[] { EncryptionUtil.enc2Str(String.valueOf(brandId)), deviceType }, null,
				0, 0);
		Arrays.sort(maps, new Comparator<RcBrandRemoteMap>() {
			public int compare(RcBrandRemoteMap m1, RcBrandRemoteMap m2) {
				int r = m1.getRank() - m2.getRank();
				if (r == 0) {
					try {
						// If either remote id cannot be read as an int, the error is logged and r
						// stays 0, so that pair counts as equal.
						r = m1.getRemoteIdInt() - m2.getRemoteIdInt();
					} catch (Exception e) {
						Log.e("error", "getRcBrandRemoteMap compare error", e);
					}
				}
				return r;
			}
		});
		return maps;
	}

	/**
	 * Same lookup and sort as the overload above, restricted to one country; the country value is
	 * bound as given, without encryption.
	 */
	public RcBrandRemoteMap[] getRcBrandRemoteMap(DbUtils dbUtils, int deviceType, int brandId, String country) throws Exception {
		RcBrandRemoteMap[] maps = RcBrandRemoteMapDaoFactory.create().find(dbUtils, "brand_id= ? " + " and device_type_id= ? " + " and country= ? ", new Object[] { EncryptionUtil.enc2Str(String.valueOf(brandId)), deviceType, country }, null,
				0, 0);
		Arrays.sort(maps, new Comparator<RcBrandRemoteMap>() {
			public int compare(RcBrandRemoteMap m1, RcBrandRemoteMap m2) {
				int r = m1.getRank() - m2.getRank();
				if (r == 0) {
					try {
						r = m1.getRemoteIdInt() - m2.getRemoteIdInt();
					} catch (Exception e) {
						Log.e("error", "getRcBrandRemoteMap compare error", e);
					}
				}
				return r;
			}
		});
		return maps;
	}

	public RcDeviceTypeBrandMap[] getRcDeviceTypeBrandMap(DbUtils dbUtils, int deviceType) throws Exception {
		// Ordering comes from the SQL order clause here, so no sort is needed in Java.
		return RcDeviceTypeBrandMapDaoFactory.create().find(dbUtils, "device_type_id= ? ", new Object[] { deviceType }, " order by rank asc ", 0, 0);
	}

	/**
	 * remoteId must already be in stored (encrypted) form; getAvailableIrData encrypts before
	 * calling.
	 */
	public RcRemoteController getRcRemoteController(DbUtils dbUtils, String remoteId) throws Exception {
		return RcRemoteControllerDaoFactory.create().findByPrimaryKey(dbUtils, remoteId);
	}

	/**
	 * Returns null when no controller row exists for the id; otherwise fills the frequency, type,
	 * controller extensions and all keys that have a function row. lang picks each key's display
	 * name through getFunctionDisplayName.
	 */
	public IrData getAvailableIrData(DbUtils dbUtils, int remoteId, String lang) throws Exception {
		// The id is encrypted once and reused for every lookup below, while data.rid keeps the
		// plain int the caller passed.
		String id = EncryptionUtil.enc2Str("" + remoteId);
		RcRemoteController controller = RcW2.i().getRcRemoteController(dbUtils, id);
		if (controller == null) {
			return null;
		}
		IrData data = new IrData();
		data.rid = remoteId;
		data.fre = controller.getFrequency();
		data.type = controller.getType();
		// The controller param blob is handed to decodePulse for every key; when it is null the
		// stored pulse text is kept unchanged.
		byte[] param = controller.getParam();

		// 遥控器扩展信息
		{
			RcRemoteControllerExt[] exts = RcW2.i().getRcRemoteControllerExt(dbUtils, id);
			HashMap<Integer, String> stringStringHashMap = new HashMap<>();
			for (RcRemoteControllerExt ext : exts) {
				// If two extension rows share a tag, the later one overwrites the earlier in the
				// map.
				stringStringHashMap.put(ext.getTag(), ext.getValue());
			}
			data.exts = stringStringHashMap;
		}

		// 遥控器的所有可用按键
		{
			RcRemoteKey[] remoteKeys = RcW2.i().getRcRemoteKeysAvailable(dbUtils, id);
			ArrayList<IrData.IrKey> irKeyList = new ArrayList<>();
			for (RcRemoteKey k : remoteKeys) {
				IrData.IrKey irKey = new IrData.IrKey();
				RcFunctions function = RcW2.i().getRcFunction(dbUtils, k.getFunctionId());
				// Keys with no matching function row are dropped instead of being added with blank
				// names.
				if (function != null) {
					irKey.fid = k.getFunctionId();
					irKey.fkey = function.getFunctionName();
					irKey.fname = getFunctionDisplayName(dbUtils, function, lang);
					// Format, system code and data code are fixed values here; the key's timing
					// data is carried in pulse.
					irKey.format = 0;
					irKey.scode = "";
					irKey.dcode = "";
					irKey.pulse = decodePulse(param, k.getPulseData());
					HashMap<Integer, String> stringStringHashMap = new HashMap<>();
					irKey.exts = stringStringHashMap;
					// Key extensions are looked up by the key's own id, not by the remote id used
					// above.
					RcRemoteKeyExt[] kExts = getRcRemoteKeyExt(dbUtils, k.getRemoteKeyId());
					for (RcRemoteKeyExt e : kExts) {
						stringStringHashMap.put(e.getTag(), e.getValue());
					}
					irKeyList.add(irKey);
				}
			}
			data.keys = irKeyList;
		}
		return data;
	}

	/**
	 * When param is non-null and v has no comma, v is taken as hex frames separated by '&'. Each
	 * frame is turned into a timing array by IrDevice after createRemote loads param. Numbers are
	 * joined with commas and frames with '&': two frames come back as "t1,t2,...&u1,u2,...".
	 * Otherwise v is returned as given. v must not be null when param is non-null.
	 */
	public String decodePulse(byte[] param, String v) {
		if (param != null && !v.contains(",")) {
			String[] rs = v.split("&");
			StringBuilder sb = new StringBuilder();
			// createRemote and the following getTimePattern calls are static, so they run inside
			// one lock on IrDevice.class and two callers of this method cannot interleave them.
			synchronized (IrDevice.class) {
				IrDevice.createRemote(0, param);
				for (String s : rs) {
					int[] pulse = IrDevice.getTimePattern(StringUtil.hex2Bytes(s));
					for (int v1 : pulse) {
						sb.append(v1).append(',');
					}
					// Turns the frame's trailing comma into the '&' separator before the next
					// frame.
					if (sb.length() > 0) {
						sb.setLength(sb.length() - 1);
						sb.append('&');
					}
				}
			}
			// Removes the '&' left after the last frame.
			if (sb.length() > 0) {
				sb.setLength(sb.length() - 1);
			}
			return sb.toString();
		}
		return v;
	}

	/**
	 * Falls back in four steps: the exact code l (such as "zh_CN"), then the part before '_'
	 * ("zh"), then "en", then the function's internal name. An underscore at index 0 skips the
	 * second step. l must be non-null.
	 */
	public String getFunctionDisplayName(DbUtils dbUtils, RcFunctions function, String l) throws Exception {
		RcCountryFunctions cf = getRcCountryFunctions(dbUtils, function.getFunctionId(), l);
		int i = l.indexOf("_");
		if (cf == null && i > 0) {
			String primaryLang = l.substring(0, i);
			cf = getRcCountryFunctions(dbUtils, function.getFunctionId(), primaryLang);
		}
		if (cf == null)
			cf = getRcCountryFunctions(dbUtils, function.getFunctionId(), "en");
		return cf == null ? function.getFunctionName() : cf.getDisplayName();
	}

	public RcCountryFunctions getRcCountryFunctions(DbUtils dbUtils, int functionId, String langCode) throws Exception {
		// If several rows match, the first one returned is used; the query sets no order.
		RcCountryFunctions[] result = RcCountryFunctionsDaoFactory.create().find(dbUtils, "function_id= ? " + " and lang_code= ? ", new Object[] { functionId, langCode }, null, 0, 0);
		return result.length > 0 ? result[0] : null;
	}

	public RcRemoteKeyExt[] getRcRemoteKeyExt(DbUtils dbUtils, int remoteKeyId) throws Exception {
		// A single bind value is passed rather than an array; remoteKeyId is the plain key id, not
		// an encrypted one.
		return RcRemoteKeyExtDaoFactory.create().find(dbUtils, "remote_key_id= ? ", remoteKeyId, null, 0, 0);
	}

	public RcRemoteControllerExt[] getRcRemoteControllerExt(DbUtils dbUtils, String remoteId) throws Exception {
		// remoteId must be in stored (encrypted) form.
		return RcRemoteControllerExtDaoFactory.create().find(dbUtils, "remote_id= ? ", remoteId, null, 0, 0);
	}

	public RcRemoteKey[] getRcRemoteKeysAvailable(DbUtils dbUtils, String remoteId) throws Exception {
		// Returns every key row of the remote; no filtering happens in this method despite its
		// name.
		return RcRemoteKeyDaoFactory.create().find(dbUtils, "remote_id= ? ", remoteId, null, 0, 0);
	}

	public RcFunctions getRcFunction(DbUtils dbUtils, int functionId) throws Exception {
		return RcFunctionsDaoFactory.create().findByPrimaryKey(dbUtils, functionId);
	}

	/**
	 * Only when spRemoteIds is empty does it build the candidate list from the operator's remote
	 * map for the area. If that query finds nothing, the caller's rcRemoteIds is used as given. It
	 * then delegates to the general search with device type 1.
	 */
	public void getRcTestKeyForSTB(DbUtils dbUtils, int spId, int areaId, String rcRemoteIds, String rcFunctionIds, int correctInfoReceiver, String spRemoteIds, String language, RcTestRemoteKeyList rtn,
			int headEndType) throws Exception {
		if (StringUtils.isEmpty(spRemoteIds)) {
			String cityId = EncryptionUtil.enc2Str(AddressW2.getCityIdByAreaId(areaId));
			String provinceId = EncryptionUtil.enc2Str(AddressW2.getProvinceIdByArea(areaId));
			String spIdStr = EncryptionUtil.enc2Str(spId);
			String areaIdStr = addQuotes(EncryptionUtil.enc2Str(areaId));
			String zeroAreaIdStr = addQuotes(EncryptionUtil.enc2Str(0));
			// 优先匹配本区域，其次本城市，最后同省份的码库
			String localW = " ( select remote_id , min(rank) rank from " + " ( " + "  select remote_id , " + " (case when area_id=" + areaIdStr + " then 100000 + rank"
					+ "  when area_id=" + zeroAreaIdStr + " then 200000 + rank" + "  else 300000 + rank end) rank" + "  from SpRemoteMap" + "  where sp_id=" + addQuotes(spIdStr)
					+ "  and city_id=" + addQuotes(cityId) + "  union " + "  select remote_id , 400000 + rank rank from SpRemoteMap" + "  where sp_id=" + addQuotes(spIdStr)
					+ "  and city_id in " + "  ( " + "  select city_id from CityArea" + "  where province_id=" + addQuotes(provinceId) + "  )" + " ) a group by remote_id " + " ) ";
			// Keeps only remotes that have a controller row and orders them by best score.
			String s1 = " select a.remote_id from " + localW + " a where " + " exists " + " ( " + "  select 1 from RcRemoteController b where b.remote_id=a.remote_id" + "  ) " + " order by a.rank ";
			List<String> remoteIdList = new ArrayList<String>();
			BatchDb.query1Field(dbUtils, s1, null, remoteIdList);
			if (remoteIdList.size() > 0) {
				StringBuilder sb = new StringBuilder();
				for (int n = 0; n < remoteIdList.size(); n++) {
					// Ids are decrypted here because getRcTestKey expects plain ids and encrypts
					// the whole list itself.
					sb.append(",").append(getDecryptedIds(remoteIdList.get(n)));
				}
				rcRemoteIds = sb.substring(1);
			}
		}
		getRcTestKey(dbUtils, 1, rcRemoteIds, rcFunctionIds, correctInfoReceiver, spRemoteIds, language, rtn, headEndType);
	}

	/**
	 * Outside "CN", rows of every country count, with rows of the given country ranked as is and
	 * others at 10000+rank, keeping each remote's minimum. A remote ranked 2 in this country and 5
	 * elsewhere scores 2; one ranked 5 only elsewhere scores 10005. For "CN", only rows of that
	 * country are read.
	 */
	public void getRcTestKey(DbUtils dbUtils, int brandId, int deviceTypeId, String rcRemoteIds, String rcFunctionIds, int correctInfoReceiver, String spRemoteIds,
			RcTestRemoteKeyList rtn, String country, String language, int headEndType) throws Exception {
		String temp1 = "  select remote_id , min(rank) rank from " + " ( " + "  select a.remote_id ," + " ( case when country= ? then rank else 10000 + rank end ) rank" + "  from RcBrandRemoteMap a "
				+ "  where brand_id= ? " + " and device_type_id= ? " + "  ) a " + " group by remote_id order by rank";

		String temp2 = " select remote_id from RcBrandRemoteMap a" + " where country= ? " + " and brand_id= ? " + " and device_type_id= ? " + " order by rank";
		String sql;
		if ("CN".equals(country))
			sql = temp2;
		else
			sql = temp1;
		// The brand's candidates are read only when no spRemoteIds were supplied; with no rows
		// found, the caller's rcRemoteIds stays in use.
		if (StringUtils.isEmpty(spRemoteIds)) {
			List<String> spRemoteIdList = new ArrayList<String>();
			// Bind order must match the three placeholders in both SQL texts: country, encrypted
			// brand id, device type.
			BatchDb.query1Field(dbUtils, sql, new Object[] { country, EncryptionUtil.enc2Str(brandId), deviceTypeId }, spRemoteIdList);
			if (spRemoteIdList.size() > 0) {
				StringBuilder sb = new StringBuilder();
				for (int n = 0; n < spRemoteIdList.size(); n++) {
					sb.append(",").append(getDecryptedIds(spRemoteIdList.get(n)));
				}
				rcRemoteIds = sb.substring(1);
			}
		}
		getRcTestKey(dbUtils, deviceTypeId, rcRemoteIds, rcFunctionIds, correctInfoReceiver, spRemoteIds, language, rtn, headEndType);
	}

	// 获取第一个测试按键
	private String getFunctionClause1(int deviceTypeId, int correctInfoReceiver, String rcRemoteIds, String excludedRcFunctionIds, String havingOfQueryRemoteId, int counterOfRcRemoteIds, int headEndType) {
		// The inner query keeps functions that have a test key of this type and entity and whose
		// matching row count equals counterOfRcRemoteIds, the number of candidates. The outer
		// query groups those functions' keys by code (format, data code or the negated key id when
		// data code is null, system code). havingOfQueryRemoteId keeps codes shared by fewer than
		// all candidates. The result is ordered by rank, larger group, then function id, and
		// limited to one function id. It is returned as parenthesized subquery text for the
		// function_id= slot.
		return " ( select b.function_id from RcRemoteKey b , RcTestKey a " + "where a.type=" + correctInfoReceiver
				+ " and entity_id="+headEndType+" and b.function_id in " + " ( select b.function_id from RcRemoteKey b , RcTestKey a " + "where a.type="
				+ correctInfoReceiver + " and entity_id="+headEndType+" and remote_id in " + " " + " ( " + addQuotes(rcRemoteIds) + ")" + " and b.function_id=a.function_id" + " and device_type_id=" + deviceTypeId
				+ excludedRcFunctionIds + " group by b.function_id having " + " count(1) =" + counterOfRcRemoteIds + " ) "
				+ " and remote_id in " + " " + " ( " + addQuotes(rcRemoteIds) + ")" + " and b.function_id=a.function_id" + " and device_type_id=" + deviceTypeId + excludedRcFunctionIds
				+ " group by b.function_id , format_id , ifnull(data_code , -remote_key_id ) " + " , system_code" + havingOfQueryRemoteId + " order by rank, " + " count(1) " + " desc " + " , b.function_id"
				+ " limit " + " 1 " + " ) ";
	}

	/**
	 * Used when no test-key-based clause gave rows. It groups candidate keys per function and
	 * keeps those with more than one distinct code, or where every key's code is distinct. Remotes
	 * with codes A, A, B give two distinct codes and pass. The function with the most distinct
	 * codes wins, then fewer remotes, then lower function id.
	 */
	private String getFunctionClause2(DbUtils dbUtils, String rcRemoteIds, String excludedRcFunctionIds, int headEndType,int deviceTypeId,int correctInfoReceiver) throws Exception {
		String allowDuplicated = "";
		String havingPrefix = "count(remote_id)=count(distinct format_id||','||ifnull(data_code , -remote_key_id ) ||','||system_code ) "+" or ";
		// 506 类型有测试按键时，只在这些按键中查找
		if(headEndType==506){
			// For entity 506 the search is limited to that entity's test-key functions and the
			// "all distinct" alternative is dropped; when none exist, the general clause above is
			// kept.
			int[] ints = BatchDb.queryIntField(dbUtils, " select function_id from RcTestKey where device_type_id=?  and entity_id=? and type=? " , new Object[]{deviceTypeId,headEndType,correctInfoReceiver});
			if(ints.length>0){
				StringBuilder sb = new StringBuilder();
				for(int id:ints){
					sb.append(",").append(id);
				}
				allowDuplicated = " and b.function_id in ("+sb.substring(1)+") ";
				havingPrefix = "";
			}
		}
		return " ( select b.function_id from RcRemoteKey b " + "where remote_id in " 
				+ " ( " + addQuotes(rcRemoteIds) + ")" 
				+ excludedRcFunctionIds + allowDuplicated + " group by b.function_id having "
				+ havingPrefix +"count(distinct format_id||','||ifnull(data_code , -remote_key_id ) "
				+ " ||','||system_code ) " 
				+ " > 1 " + " " + " order by "
				+ " count(distinct format_id||','||ifnull(data_code , -remote_key_id ) ||','||system_code ) desc"
				+ " , count(remote_id) " + " , function_id" + " limit " + " 1 " + " ) ";
	}

	/**
	 * Returns, as text, the lowest-ranked test function for this device type, entity and type that
	 * exists on any candidate remote. A literal id fits the same function_id= slot as the subquery
	 * clauses. With no row, or on any error, it returns "1".
	 */
	private String getFirstTestFunction(DbUtils dbUtils, String rcRemoteIds, int deviceTypeId, int headEndType,int correctInfoReceiver) {
		try {
			int[] ints = BatchDb.queryIntField(dbUtils, " select function_id from RcTestKey where device_type_id=? and entity_id=? and type=? and function_id in " + " ( " + " select function_id from RcRemoteKey where remote_id in " 
			+ " ( " + addQuotes(rcRemoteIds) + ")" 
			+ " ) " + " order by rank limit 1" , new Object[] { deviceTypeId , headEndType , correctInfoReceiver });
			if (ints.length > 0) {
				return ints[0] + "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "1";
	}

	/**
	 * Takes plain comma-separated ids and encrypts them before any SQL. When spRemoteIds is given,
	 * the pre-check may end the call early. It searches for a test key with up to three clauses
	 * and stores either the grouped keys or, when none are found, the first candidate as default
	 * remote.
	 */
	public void getRcTestKey(DbUtils dbUtils, int deviceTypeId, String rcRemoteIds, String rcFunctionIds, int correctInfoReceiver, String spRemoteIds, String language, RcTestRemoteKeyList rtn, int headEndType)
			throws Exception {
		rcRemoteIds = this.getEncryptedIds(rcRemoteIds);
		spRemoteIds = this.getEncryptedIds(spRemoteIds);
		// A null from the pre-check means the call is over; rtn may already hold a default remote
		// set there.
		if (!StringUtils.isEmpty(spRemoteIds)) {
			Map<String, String> checkResult = doCheckBeforeRcKeyCalc(dbUtils, deviceTypeId, rcRemoteIds, rcFunctionIds, correctInfoReceiver, spRemoteIds, rtn);
			if (checkResult == null) return;
			rcRemoteIds = checkResult.get("rcRemoteIds");
			rcFunctionIds = checkResult.get("rcFunctionIds");
		}
		String excludedRcFunctionIds = "";
		if (!StringUtils.isEmpty(rcFunctionIds)) {
			// 只保留数字和逗号，防止拼接进 SQL 的内容被注入
			excludedRcFunctionIds = " and b.function_id not in " + " ( " + rcFunctionIds.replaceAll("[^0-9,]", "") + ")";
		}
		// From here rcRemoteIds must be non-null, since it is split directly.
		String[] ss = rcRemoteIds.split(",");
		StringBuilder sb = new StringBuilder();
		// Builds an inline table of candidates whose rank is their position, such as " ( select
		// 'a' remote_id , 0 rank union all select 'b' remote_id , 1 rank ) ". Results are then
		// ordered by each candidate's place in the list.
		for (int n = 0; n < ss.length; n++) {
			sb.append(" union all ");
			sb.append(" select " + addQuotes(ss[n]) + " remote_id , " + n + " rank");
		}
		// Drops the leading " union all" (10 characters) left in front of the first select.
		sb.delete(0, 10);
		sb.insert(0, " ( ");
		sb.append(" ) ");
		String s = sb.toString();
		int length = ss.length;
		String havingOfQueryRemoteId = "";
		// With a single candidate no having filter is used, since "fewer than 1" would match
		// nothing.
		if (length > 1) {
			havingOfQueryRemoteId = " having " + " count(1) " + " < " + length;
		}
		String findFunctionClause;

		// A first round with no feedback (receiver 0 and no excluded functions) starts from the
		// ranked test key; any other round goes straight to the grouped clause.
		if (correctInfoReceiver == 0 && StringUtils.isEmpty(rcFunctionIds))
			findFunctionClause = getFirstTestFunction(dbUtils, rcRemoteIds, deviceTypeId, headEndType , correctInfoReceiver);
		else
			findFunctionClause = getFunctionClause1(deviceTypeId, correctInfoReceiver, rcRemoteIds, excludedRcFunctionIds, havingOfQueryRemoteId, length , headEndType);
		// The column order must match the cursor indexes in executeTestKeySql. The placeholder is
		// replaced on each attempt, so the same text is reused for every fallback.
		String sql = " select c.format_id" + " , c.system_code" + " , c.data_code" + " , c.remote_key_id" + " , c.remote_id" + " , c.function_id" + " , c.pulse_data" + " , e.type" + " , e.frequency" + " , d.rank"
				+ " , e.param" + " from RcRemoteKey c" + " , " + s + " d" + " , RcRemoteController e" + " where c.remote_id=d.remote_id" + " and c.remote_id=e.remote_id" + " and function_id=${findFunctionClause} order by rank";
		List<RcTestRemoteKey> keylist = new ArrayList<RcTestRemoteKey>();
		executeTestKeySql(dbUtils, sql, findFunctionClause, keylist);

		// Fallback order: first round tries clause1, then clause2; later rounds try only clause2.
		// keylist is still empty before each retry, so no rows mix.
		if (keylist.size() == 0) {
			if (correctInfoReceiver == 0 && StringUtils.isEmpty(rcFunctionIds)) {
				findFunctionClause = getFunctionClause1(deviceTypeId, correctInfoReceiver, rcRemoteIds, excludedRcFunctionIds, havingOfQueryRemoteId, length , headEndType);
				executeTestKeySql(dbUtils, sql, findFunctionClause, keylist);
				if (keylist.size() == 0) {
					findFunctionClause = getFunctionClause2(dbUtils, rcRemoteIds, excludedRcFunctionIds, headEndType , deviceTypeId , correctInfoReceiver);
					executeTestKeySql(dbUtils, sql, findFunctionClause, keylist);
				}
			} else {
				findFunctionClause = getFunctionClause2(dbUtils, rcRemoteIds, excludedRcFunctionIds, headEndType , deviceTypeId , correctInfoReceiver);
				executeTestKeySql(dbUtils, sql, findFunctionClause, keylist);
			}
		}
		// Stored plain; it is read back just below to test for remote 5695.
		rtn.setAllRemoteIds(getDecryptedIds(rcRemoteIds));
		if (keylist.size() == 0) {
			// With no distinguishing key, the first candidate in list order becomes the default
			// remote.
			rtn.setDefaultRemoteId(Integer.valueOf(getDecryptedIds(ss[0])));
		} else {
			if (deviceTypeId == 6 && Arrays.asList(rtn.getAllRemoteIds().split(",")).contains("5695")) {
				// 包含遥控器5695且首个测试键为方向键时，改用功能45
				String scf = ""+rcFunctionIds;
				if(!scf.contains("45")){
					int functionId = keylist.get(0).getFunctionId();
					if(functionId==47 || functionId==49 || functionId==46 || functionId==48){
						keylist.clear();
						findFunctionClause = "45";
						// If the remotes have no key for function 45, keylist stays empty and an
						// empty list is stored.
						executeTestKeySql(dbUtils, sql, findFunctionClause, keylist);
					}
				}
			}
			rtn.setRemoteKeyList(boxTestKey(dbUtils, language, keylist));
		}
	}

	/**
	 * Returns null to end the caller's search, or a map holding the remote list and a possibly
	 * extended excluded-function list. With no excluded functions both values pass through
	 * unchanged.
	 */
	private Map<String, String> doCheckBeforeRcKeyCalc(DbUtils dbUtils, int deviceTypeId, String rcRemoteIds, String rcFunctionIds, int correctInfoReceiver, String spRemoteIds, RcTestRemoteKeyList rtn)
			throws Exception {
		Map<String, String> result = new HashMap<String, String>();
		if (!StringUtils.isEmpty(rcFunctionIds)) {
			// excluded
			String[] arr = rcFunctionIds.split(",");
			// check remote list
			if (StringUtils.isEmpty(rcRemoteIds)) {
				// With no candidates left, device types above 3 stop without a default.
				if (deviceTypeId > 3) return null;
				String last = arr[arr.length - 1];
				if ("1".equals(last)) {
					return null;
				}
				// Checks whether the last excluded function is a test key with rank below 100; if
				// it is, no default remote is set.
				int[] ints = BatchDb.queryIntField(dbUtils, " select " + " count(1)" + " from RcTestKey" + " where device_type_id=?" + " and type=?" + " and rank < 100" + " and function_id=?", new Object[] {
						deviceTypeId, correctInfoReceiver, last });
				// A count query always returns exactly one row, so ints[0] exists.
				if (ints[0] > 0) return null;
				// spRemoteIds arrives encrypted from the caller, so its first id is decrypted
				// before parsing.
				rtn.setDefaultRemoteId(Integer.valueOf(getDecryptedIds(spRemoteIds.split(",")[0]) + ""));
				return null;
			} else {
				// 已排除的按键超过3个时直接推荐默认码
				if (arr.length > 3) {
					rtn.setDefaultRemoteId(Integer.valueOf(getDecryptedIds(rcRemoteIds.split(",")[0]) + ""));
					return null;
				} else {
					// 判断方向键在不同遥控器之间是否重码
					String checkCodes = rcRemoteIds;
					String checkFunctionIds = "48,49,50,51";
					// A self-join that finds a key among these functions whose format, system and
					// data code equal those of a key of a different function on a different
					// remote. For example, function 48 on remote A and function 50 on remote B
					// with identical codes; any such row triggers exclusion.
					String fourDirections = " select 1 from RcRemoteKey a where remote_id in " 
					+ " ( " + addQuotes(checkCodes) + ")"
					+ " and function_id in (" + checkFunctionIds + ")"
					+ " and  exists " 
					+" ( select 1 from RcRemoteKey b where remote_id in "
					+" ( " + addQuotes(checkCodes) + ")"
					+ " and function_id in (" + checkFunctionIds + ")"
					+" and a.system_code=b.system_code and a.data_code=b.data_code and a.format_id=b.format_id"
					+" and a.remote_id <> b.remote_id and a.function_id <> b.function_id"
					+" )";
					int[] ints = BatchDb.queryIntField(dbUtils,fourDirections, null);
					if (ints.length > 0) {
						// Adds these four functions to the excluded list so the next test key
						// avoids them; ids already in the list do no harm inside NOT IN.
						rcFunctionIds = rcFunctionIds + "," + checkFunctionIds;
					}
				}
			}
		}
		result.put("rcFunctionIds", rcFunctionIds);
		result.put("rcRemoteIds", rcRemoteIds);
		return result;
	}

	/**
	 * Quotes each comma-separated value for SQL and doubles embedded single quotes: "a,b'c"
	 * becomes 'a','b''c'. An empty string becomes ''. v must be non-null.
	 */
	private String addQuotes(String v) {
		if (v.contains(",")) {
			String[] split = v.split(",");
			StringBuilder sb = new StringBuilder();
			for (String s : split) {
				sb.append(",").append("'").append(s.replace("'", "''")).append("'");
			}
			v = sb.substring(1);
		} else {
			v = "'" + v.replace("'", "''") + "'";
		}
		return v;
	}

	/**
	 * Encrypts each comma-separated id on its own: "12,34" becomes enc(12),enc(34). Null or empty
	 * input is returned as given.
	 */
	private String getEncryptedIds(String v) throws Exception {
		if (StringUtils.isEmpty(v)) return v;
		if (v.contains(",")) {
			String[] split = v.split(",");
			StringBuilder sb = new StringBuilder();
			for (String s : split) {
				sb.append(",").append(EncryptionUtil.enc2Str(s));
			}
			v = sb.substring(1);
		} else {
			v = EncryptionUtil.enc2Str(v);
		}
		return v;
	}

	/**
	 * Inverse of getEncryptedIds; it splits on commas, so it relies on encrypted values containing
	 * no comma.
	 */
	private String getDecryptedIds(String v) throws Exception {
		if (StringUtils.isEmpty(v)) return v;
		if (v.contains(",")) {
			String[] split = v.split(",");
			StringBuilder sb = new StringBuilder();
			for (String s : split) {
				sb.append(",").append(EncryptionUtil.dec2Str(s));
			}
			v = sb.substring(1);
		} else {
			v = EncryptionUtil.dec2Str(v);
		}
		return v;
	}

	/**
	 * Swaps the chosen clause into the shared SQL and appends one RcTestRemoteKey per row to the
	 * caller's list, in query order. Cursor indexes follow the column order of the select.
	 */
	private void executeTestKeySql(DbUtils dbUtils, String sql, String findFunctionClause, final List<RcTestRemoteKey> keylist) throws Exception {
		String s = sql.replace("${findFunctionClause}", findFunctionClause);
		new BatchDb.Query() {

			@Override
			public void op(Cursor cursor) throws Exception {
				RcTestRemoteKey k = new RcTestRemoteKey();
				k.setDataCode(cursor.getString(2));
				// format_id is stored encrypted, so it is decrypted before being parsed as an int.
				k.setFormatId(Integer.parseInt(getDecryptedIds(cursor.getString(0))));
				k.setFunctionId(cursor.getInt(5));
				k.setRemoteIds(getDecryptedIds(cursor.getString(4)));
				// The pulse blob is decrypted to text, then decodePulse converts it with the
				// controller param taken from column 10.
				String blob_en = EncryptionUtil.dec2Str(cursor.getBlob(6));
				k.setSystemCode(cursor.getString(1));
				k.setRemoteKeyId(cursor.getInt(3));
				k.setType(cursor.getShort(7));
				k.setFrequency(cursor.getInt(8));
				k.setRank(cursor.getInt(9));
				byte[] param = cursor.getBlob(10);
				k.setPulseData(decodePulse(param, blob_en));
				keylist.add(k);
			}
		}.exec(dbUtils, s, null);
	}

	/**
	 * Drops repeated remote key ids (the first one is kept) and groups keys by format, system code
	 * and data code. Each group yields one key, the group's first, carrying all of the group's
	 * remote ids plus the function name, the localized name and the first key's extensions. The
	 * final sort undoes HashMap iteration order.
	 */
	private List<RcTestRemoteKey> boxTestKey(DbUtils dbUtils, String language, List<RcTestRemoteKey> keylist) throws Exception {
		Map<String, List<RcTestRemoteKey>> map = new HashMap<String, List<RcTestRemoteKey>>();
		Set<Integer> remoteKeyIds = new HashSet<Integer>();
		for (RcTestRemoteKey k : keylist) {
			if (remoteKeyIds.add(k.getRemoteKeyId())) {
				// A null data code becomes the text "null" here, so keys with null data codes from
				// different remotes share a group.
				String key = k.getFormatId() + "," + k.getSystemCode() + "," + k.getDataCode();
				if (map.containsKey(key)) {
					List<RcTestRemoteKey> list = map.get(key);
					list.add(k);
				} else {
					List<RcTestRemoteKey> list = new ArrayList<RcTestRemoteKey>();
					list.add(k);
					map.put(key, list);
				}
			}
		}
		List<RcTestRemoteKey> rtn = new ArrayList<RcTestRemoteKey>();
		for (String key : map.keySet()) {
			List<RcTestRemoteKey> list = map.get(key);
			RcTestRemoteKey k = list.get(0);
			String allRemoteIds = "";
			for (RcTestRemoteKey k1 : map.get(key)) {
				// Remote ids join in keylist order, which follows the candidate rank from the SQL.
				allRemoteIds += "," + k1.getRemoteIds();
			}
			RcFunctions function = getRcFunction(dbUtils, k.getFunctionId());
			// A function row must exist for every returned key; getRcFunction's result is used
			// without a null check.
			k.setFunctionName(function.getFunctionName());
			k.setDisplayName(getFunctionDisplayName(dbUtils, function, language));
			k.setRemoteIds(allRemoteIds.substring(1));
			int remoteKeyId = k.getRemoteKeyId();
			// The key id is kept for the extension lookup and then cleared to 0 on the returned
			// object.
			k.setRemoteKeyId(0);
			RcRemoteKeyExt[] rcRemoteKeyExt = getRcRemoteKeyExt(dbUtils, remoteKeyId);
			if (rcRemoteKeyExt != null && rcRemoteKeyExt.length > 0) {
				List<com.kookong.app.data.RcRemoteKeyExt> extList = new ArrayList<com.kookong.app.data.RcRemoteKeyExt>();
				for (RcRemoteKeyExt ext : rcRemoteKeyExt) {
					com.kookong.app.data.RcRemoteKeyExt ext2 = new com.kookong.app.data.RcRemoteKeyExt();
					ext2.setTag(ext.getTag());
					ext2.setValue(ext.getValue());
					extList.add(ext2);
				}
				k.setRemoteKeyExtList(extList);
			}
			rtn.add(k);
		}
		Collections.sort(rtn);
		return rtn;
	}

	public ArrayList<String> getSpIdsByCityId(DbUtils dbUtils, int cityId) throws Exception {
		ArrayList<String> spIdList = new ArrayList<String>();
		// The city id is encrypted for binding; the sp ids come back in stored form without
		// decryption.
		BatchDb.query1Field(dbUtils, " select  distinct sp_id from SpCityMap where city_id= ?  order by rank", EncryptionUtil.enc2Str(cityId), spIdList);
		return spIdList;
	}

	/**
	 * Both ids are bound as given, so callers pass the stored (encrypted) form.
	 */
	public SpRemoteMap[] getSpRemoteMapBySpCity(DbUtils dbUtils, String spId, String cityId) throws Exception {
		return SpRemoteMapDaoFactory.create().find(dbUtils, "sp_id= ? " + " and city_id= ? ", new Object[] { spId, cityId }, null, 0, 0);
	}

	/**
	 * Reads brand rows for the device type and country in the requested language, in "en", and,
	 * when lang contains '_', in its primary part. Ids, initials and names are decrypted. Rows are
	 * sorted by map rank, then brand id, so that rows of one brand sit together before
	 * compoundRcBrand merges them.
	 */
	public List<RcBrand> getBrandByDeviceTypeCountryLangCode(DbUtils dbUtils, int deviceType, String countryCode, String lang, int flag, int brandNumber) throws Exception {
		String selectWhere = "";
		Object[] bindValues = null;
		int i = lang.indexOf("_");
		if (i > 0) {
			String primaryLang = lang.substring(0, i);
			selectWhere = " select " 
			+ " r.brand_id , r.lang_code , r.initial , r.name , m.rank from RcCountryBrand r , RcDeviceTypeBrandMap m where r.brand_id=m.brand_id and " + " m.device_type_id= ?  and "
					+ " m.country= ? " + " and " + " ( " + " r.lang_code= ? " + " or " + " r.lang_code= ? " + " or " + " r.lang_code= ? ";
			// Bind order follows the placeholders: device type, country, then lang, "en" and the
			// primary language for the three lang_code tests.
			bindValues = new Object[] { deviceType, countryCode, lang, "en", primaryLang };
		} else {
			selectWhere = " select " + " r.brand_id , r.lang_code , r.initial , r.name , m.rank from RcCountryBrand r , RcDeviceTypeBrandMap m where r.brand_id=m.brand_id and " + " m.device_type_id= ? "
					+ " and " + " m.country= ? " + " and " + " ( " + " r.lang_code= ? " + " or " + " r.lang_code= ? ";
			bindValues = new Object[] { deviceType, countryCode, lang, "en" };
		}
		// The parenthesis closes the lang_code OR group opened in selectWhere.
		String sql = selectWhere + " ) " + " order by " + " m.rank";
		final List<RcBrand> rtn = new ArrayList<RcBrand>();
		final List<Object[]> rcBrandList = new ArrayList<Object[]>();
		new BatchDb.Query() {

			@Override
			public void op(Cursor cursor) throws Exception {
				// Row layout used by the comparator and compoundRcBrand: [0] brand id, [1]
				// language code, [2] initial, [3] name, [4] rank.
				Object[] obj = new Object[] { EncryptionUtil.dec2Int(cursor.getString(0)), cursor.getString(1), EncryptionUtil.dec2Str(cursor.getString(2)), EncryptionUtil.dec2Str(cursor.getString(3)),
						cursor.getInt(4) };
				rcBrandList.add(obj);
			}
		}.exec(dbUtils, sql, bindValues);
		if (rcBrandList.size() > 0) {
			Collections.sort(rcBrandList, new Comparator<Object[]>() {

				@Override
				public int compare(Object[] arg0, Object[] arg1) {
					// Equal ranks fall back to brand id, so rows of the same brand stay next to
					// each other.
					int r = (Integer) arg0[4] - (Integer) arg1[4];
					if (r == 0) {
						r = (Integer) arg0[0] - (Integer) arg1[0];
					}
					return r;
				}
			});
			compoundRcBrand(lang, rcBrandList, rtn, flag, brandNumber);
		}
		return rtn;
	}

	/**
	 * Same language merge without a country filter: brand ids are taken distinct from the
	 * device-type map, sorted by id alone, and returned without a cap.
	 */
	public List<RcBrand> getBrandByDeviceTypeLangCode(DbUtils dbUtils, int deviceType, String lang) throws Exception {
		String selectWhere = "";
		Object[] bindValues;
		int i = lang.indexOf("_");
		if (i > 0) {
			String primaryLang = lang.substring(0, i);
			selectWhere = " select " + " r.brand_id , r.lang_code , r.initial , r.name from RcCountryBrand r , " + " " + " ( " + " select "
					+ " distinct a.brand_id from RcDeviceTypeBrandMap a" + " where " + " a.device_type_id= ? " + " )" + " m where r.brand_id=m.brand_id and " + " ( " + " r.lang_code= ? " + " or "
					+ " r.lang_code= ? " + " or " + " r.lang_code= ? ";
			bindValues = new Object[] { deviceType, lang, "en", primaryLang };
		} else {
			selectWhere = " select " + " r.brand_id , r.lang_code , r.initial , r.name from RcCountryBrand r , " + " " + " ( " + " select "
					+ " distinct a.brand_id from RcDeviceTypeBrandMap a" + " where " + " a.device_type_id= ? " + " ) m " + " where r.brand_id=m.brand_id and " + " ( " + " r.lang_code= ? " + " or "
					+ " r.lang_code= ? ";
			bindValues = new Object[] { deviceType, lang, "en" };
		}
		String sql = selectWhere + " ) ";
		final List<Object[]> rcBrandList = new ArrayList<Object[]>();
		new BatchDb.Query() {

			@Override
			public void op(Cursor cursor) throws Exception {
				Object[] obj = new Object[] { EncryptionUtil.dec2Int(cursor.getString(0)), cursor.getString(1), EncryptionUtil.dec2Str(cursor.getString(2)), EncryptionUtil.dec2Str(cursor.getString(3)) };
				rcBrandList.add(obj);
			}
		}.exec(dbUtils, sql, bindValues);
		List<RcBrand> rtn = new ArrayList<RcBrand>();
		if (rcBrandList.size() > 0) {
			Collections.sort(rcBrandList, new Comparator<Object[]>() {
				@Override
				public int compare(Object[] lhs, Object[] rhs) {
					// Sorting by brand id puts all language rows of a brand together, which
					// compoundRcBrand needs.
					return (Integer) lhs[0] - (Integer) rhs[0];
				}
			});
			compoundRcBrand(lang, rcBrandList, rtn, 0, 0);
		}
		return rtn;
	}

	/**
	 * Walks the sorted rows and opens one RcBrand each time the brand id changes. The exact
	 * language sets localName and initial; "en" sets englishName and fills initial only if it is
	 * empty; any other language fills localName and initial only while localName is empty. For
	 * lang "zh_CN", rows ("en","A","Alpha") then ("zh","B","Beta") give englishName Alpha,
	 * localName Beta, initial B. flag is not read.
	 */
	private void compoundRcBrand(String lang, List<Object[]> rcBrandList, List<RcBrand> rtn, int flag, int brandNumber) {
		int last_brand_id = 0;
		RcBrand b = null;
		for (Object[] r : rcBrandList) {
			int brandId = (int) r[0];
			String l  = (String) r[1];
			String code = (String) r[2];
			String cn = (String) r[3];
			if (brandId != last_brand_id) {
				// Before moving on, a brand without a local name takes its English name.
				if (b != null && (b.localName == null || b.localName.length() <= 0)) {
					b.localName = b.englishName;
				}
				// A positive brandNumber caps the result: the loop stops just before opening brand
				// brandNumber+1.
				if (brandNumber > 0 && rtn.size() == brandNumber) {
					break;
				}
				b = new RcBrand();
				rtn.add(b);
			}
			if (l.equalsIgnoreCase(lang)) {// 指定语言
				b.localName = cn;
				b.initial = code;
				if (lang.equals("en")) {
					b.englishName = cn;
				}
			} else if (l.equalsIgnoreCase("en")) {// 英文
				b.englishName = cn;
				if (StringUtils.isEmpty(b.initial)) {
					b.initial = code;
				}
			} else if (b.localName == null || b.localName.length() <= 0) {// 其它语言
				b.localName = cn;
				b.initial = code;
			}
			// The id is set from the brand's first row only.
			if (b.brandId == 0) {
				b.brandId = brandId;
			}
			last_brand_id = brandId;
		}
		// Applies the same English-name fallback to the last brand, which no later id change would
		// close.
		if (b != null && (b.localName == null || b.localName.length() <= 0)) {
			b.localName = b.englishName;
		}
	}

	/**
	 * Raw row holder for the V3 search: format id and codes stay in stored form, and the pulse
	 * blob and param stay undecoded until boxTestKeyV3.
	 */
	private class RcTestRemoteKeyV3Result {
		public String formatId;
		public String sysCode;
		public String dataCode;
		public int remoteKeyId;
		public String remoteId;
		public int functionId;
		public byte[] pulseData;
		public int frequency;
		public int rank;
		public byte[] param;
	}

	/**
	 * spRemoteIds is a history of groups split by '_', each "ids" or "ids|functionId|result"; any
	 * other group shape ends the call with no result. Example "1,2,3|45|1_2,3": the first group is
	 * valid with function 45 right, the second is valid. The default becomes "1,2,3", candidates
	 * become [2,3], 45 is excluded, and the search goes on.
	 */
	public void getRcTestKeyV3(DbUtils dbUtils, int deviceType, int correctInfoReceiver, String spRemoteIds, String language, RcTestRemoteKeyListV3 tkv3, int headEndType) throws Exception {
		String[] keyGroups = spRemoteIds.split("_");
		List<String> validList = new ArrayList<String>();
		List<String> mixedList = new ArrayList<String>();
		List<String> rightList = new ArrayList<String>();
		List<String> wrongList = new ArrayList<String>();
		List<String> allWrongList = new ArrayList<String>();
		int keyGroupSize = keyGroups.length;
		for (String groupStr : keyGroups) {
			String[] group = groupStr.split("\\|");
			if (group.length == 1) {
				validList.add(group[0]);
			} else if (group.length == 3) {
				if ("1".equals(group[2])) {
					validList.add(group[0]);
					// A confirmed group clears earlier unconfirmed groups, so only unconfirmed
					// groups after the last confirmation remove candidates.
					mixedList.clear();
					rightList.add(group[1]);
				} else {
					mixedList.add(group[0]);
					wrongList.add(group[1]);
				}
				// Every tested function, right or wrong, goes into allWrongList and is excluded
				// from later searches.
				allWrongList.add(group[1]);
			} else {
				return;
			}
		}
		String defaultRemoteId = null;
		if (keyGroupSize > 1) {
			if (mixedList.size() > 0) {
				defaultRemoteId = mixedList.get(mixedList.size() - 1);
			} else {
				// Without unconfirmed groups, the default is the valid group before the last one.
				defaultRemoteId = validList.get(validList.size() - 2);
			}
		}
		// Candidates start from the last valid group, minus every id of the unconfirmed groups
		// after it.
		String[] split = validList.get(validList.size() - 1).split(",");
		List<String> list2 = new ArrayList<String>(Arrays.asList(split));
		for (String s : mixedList) {
			String[] split2 = s.split(",");
			for (String s2 : split2) {
				list2.remove(s2);
			}
		}
		if (defaultRemoteId != null) {
			// It stops when no candidate is left or more than three functions were tested. It
			// stops without a result if none was confirmed, if function 1 was wrong, or if a wrong
			// one is a test key ranked below 100. Otherwise it sets the default remote and
			// returns.
			if (list2.size() == 0 || allWrongList.size() > 3) {
				if (rightList.size() == 0) return;
				if (wrongList.size() > 0) {
					if (wrongList.contains("1")) return;
					int[] ints = BatchDb.queryIntField(dbUtils, " select 1 from RcTestKey" + " where device_type_id=?" + " and type=?" + " and entity_id=?"
							+ " and rank < 100" + " and function_id in" + " " + " ( " + join(wrongList) + ")", new Object[] { deviceType, correctInfoReceiver, headEndType });
					if (ints.length > 0) return;
				}
				if (list2.size() == 0) {
					// defaultRemoteId may be a comma list, so only its first id is used.
					tkv3.defaultRemoteId = Integer.parseInt(defaultRemoteId.split(",")[0]);
				} else {
					tkv3.defaultRemoteId = Integer.parseInt(list2.get(0));
				}
				return;
			}
			// 判断方向键在不同遥控器之间是否重码
			doCheckBeforeRcKeyCalcV3(dbUtils, deviceType, list2, allWrongList);
		}
		String excludedRcFunctionIds = "";
		if (allWrongList.size() > 0) {
			// join keeps only digits of each id before they go into NOT IN.
			excludedRcFunctionIds = " and b.function_id not in " + " ( " + join(allWrongList) + ")";
		}
		StringBuilder sb = new StringBuilder();
		int length = list2.size();
		for (int n = 0; n < length; n++) {
			sb.append(" union all ");
			// Ids are encrypted because the remote_id column is stored encrypted; list2 itself
			// stays plain for the 5695 test and the default id parse.
			sb.append(" select " + addQuotes(EncryptionUtil.enc2Str(list2.get(n))) + " remote_id , " + n + " rank");
		}
		sb.delete(0, 10);
		sb.insert(0, " ( ");
		sb.append(" ) ");
		String s = sb.toString();
		String havingOfQueryRemoteId = "";
		if (length > 1) {
			havingOfQueryRemoteId = " having " + " count(1) " + " < " + length;
		}
		String findFunctionClause;
		// Encrypted comma list, still unquoted; each clause builder quotes it through addQuotes.
		String allRemoteIds = joinAndEncrypt(list2);
		if (correctInfoReceiver == 0 && allWrongList.size() == 0)
			findFunctionClause = getFirstTestFunction(dbUtils, allRemoteIds, deviceType , headEndType , correctInfoReceiver);
		else
			findFunctionClause = getFunctionClause1(deviceType, correctInfoReceiver, allRemoteIds, excludedRcFunctionIds, havingOfQueryRemoteId, length , headEndType);
		// Unlike the select in getRcTestKey, this one has no controller type column;
		// executeTestKeySqlV3 reads indexes 7 to 9 to match this order.
		String sql = " select c.format_id" + " , c.system_code" + " , c.data_code" + " , c.remote_key_id" + " , c.remote_id" + " , c.function_id" + " , c.pulse_data" + " , e.frequency" + " , d.rank"
				+ " , e.param" + " from RcRemoteKey c" + " , " + s + " d" + " , RcRemoteController e" + " where" + " c.remote_id=d.remote_id" + " and c.remote_id=e.remote_id" + " and function_id=${findFunctionClause} order by rank";
		List<RcTestRemoteKeyV3Result> keylist = new ArrayList<RcTestRemoteKeyV3Result>();
		executeTestKeySqlV3(dbUtils, sql, findFunctionClause, keylist);
		// Same fallback order as getRcTestKey, with "no excluded functions" meaning an empty
		// allWrongList.
		if (keylist.size() == 0) {
			if (correctInfoReceiver == 0 && allWrongList.size() == 0) {
				findFunctionClause = getFunctionClause1(deviceType, correctInfoReceiver, allRemoteIds, excludedRcFunctionIds, havingOfQueryRemoteId, length , headEndType);
				executeTestKeySqlV3(dbUtils, sql, findFunctionClause, keylist);
				if (keylist.size() == 0) {
					findFunctionClause = getFunctionClause2(dbUtils, allRemoteIds, excludedRcFunctionIds, headEndType , deviceType , correctInfoReceiver);
					executeTestKeySqlV3(dbUtils, sql, findFunctionClause, keylist);
				}
			} else {
				findFunctionClause = getFunctionClause2(dbUtils, allRemoteIds, excludedRcFunctionIds, headEndType , deviceType , correctInfoReceiver);
				executeTestKeySqlV3(dbUtils, sql, findFunctionClause, keylist);
			}
		}
		if (keylist.size() == 0) {
			// With no key found, the first remaining candidate becomes the default.
			tkv3.defaultRemoteId = Integer.parseInt(list2.get(0));
		} else {
			if (deviceType == 6 && list2.contains("5695")) {
				// 包含遥控器5695且首个测试键为方向键时，改用功能45
				if(!("" + allWrongList).contains("45")){
					int functionId = keylist.get(0).functionId;
					if(functionId==47 || functionId==49 || functionId==46 || functionId==48){
						keylist.clear();
						findFunctionClause = "45";
						executeTestKeySqlV3(dbUtils, sql, findFunctionClause, keylist);
					}
				}
			}
			tkv3.remoteKeyList = boxTestKeyV3(dbUtils, language, keylist);
		}
	}

	/**
	 * Runs the same cross-remote code collision query as getRcTestKey's pre-check over the
	 * remaining candidates; on a hit it adds the four function ids to the caller's list in place.
	 */
	private void doCheckBeforeRcKeyCalcV3(DbUtils dbUtils, int deviceTypeId, List<String> list2, List<String> rcFunctionIds) throws Exception {
		String rcRemoteIds = joinAndEncrypt(list2);
		String checkFunctionIds = "48,49,50,51";
		String fourDirections = " select 1 from RcRemoteKey a where remote_id in" + " " + " ( " + addQuotes(rcRemoteIds) + ")" + " and function_id in (" + checkFunctionIds + ")" + " and " + " exists " + " (" + " select 1 from RcRemoteKey b where remote_id in" + " ( " + addQuotes(rcRemoteIds) + ")" + " and function_id in (" + checkFunctionIds + ")"
				+ " and a.system_code=b.system_code and a.data_code=b.data_code and a.format_id=b.format_id" + " and a.remote_id <> b.remote_id and a.function_id <> b.function_id" + " )";
		int[] ints = BatchDb.queryIntField(dbUtils, fourDirections, null);
		if (ints.length > 0) {
			String[] split = checkFunctionIds.split(",");
			for (String s : split)
				rcFunctionIds.add(s);
		}
	}

	/**
	 * Only the remote id is decrypted per row; format id, codes, pulse blob and param are kept raw
	 * for boxTestKeyV3.
	 */
	private void executeTestKeySqlV3(DbUtils dbUtils, String sql, String findFunctionClause, final List<RcTestRemoteKeyV3Result> keylist) throws Exception {
		String s = sql.replace("${findFunctionClause}", findFunctionClause);
		new BatchDb.Query() {

			@Override
			public void op(Cursor cursor) throws Exception {
				RcTestRemoteKeyV3Result k = new RcTestRemoteKeyV3Result();
				k.formatId = cursor.getString(0);
				k.sysCode = cursor.getString(1);
				k.dataCode = cursor.getString(2);
				k.remoteKeyId = cursor.getInt(3);
				k.remoteId = getDecryptedIds(cursor.getString(4));
				k.functionId = cursor.getInt(5);
				k.pulseData = cursor.getBlob(6);
				k.frequency = cursor.getInt(7);
				k.rank = cursor.getInt(8);
				k.param = cursor.getBlob(9);
				keylist.add(k);
			}
		}.exec(dbUtils, s, null);
	}

	// 拼接按键编号，只保留数字，防止拼接进 SQL 的内容被注入
	private String join(List<String> list) {
		// Both callers check first that the list is non-empty, since substring(1) on an empty
		// builder would throw.
		StringBuilder sb = new StringBuilder();
		for (String s : list) {
			sb.append(",").append(s.replaceAll("[^0-9]", ""));
		}
		return sb.substring(1);
	}

	/**
	 * Encrypts each id and joins them with commas; quoting is left to addQuotes in the clause
	 * builders.
	 */
	private String joinAndEncrypt(List<String> list) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (String s : list) {
			sb.append(",").append(EncryptionUtil.enc2Str(s));
		}
		return sb.substring(1);
	}

	/**
	 * Groups rows as boxTestKey does, skipping repeated key ids and keying on the still-encrypted
	 * format id with system and data code. For each group it decodes the first row's pulse data
	 * with its param, joins all remote ids, adds names and sorts the output. No extension list is
	 * attached here.
	 */
	private List<RcTestRemoteKeyV3> boxTestKeyV3(DbUtils dbUtils, String language, List<RcTestRemoteKeyV3Result> keylist) throws Exception {
		Map<String, List<RcTestRemoteKeyV3Result>> map = new HashMap<String, List<RcTestRemoteKeyV3Result>>();
		Set<Integer> ids = new HashSet<Integer>();
		for (RcTestRemoteKeyV3Result r : keylist) {
			if (ids.add(r.remoteKeyId)) {
				String key = r.formatId + "," + r.sysCode + "," + r.dataCode;
				List<RcTestRemoteKeyV3Result> list = null;
				if ((list = map.get(key)) != null) {
					list.add(r);
				} else {
					list = new ArrayList<RcTestRemoteKeyV3Result>();
					list.add(r);
					map.put(key, list);
				}
			}
		}
		List<RcTestRemoteKeyV3> rtn2 = new ArrayList<RcTestRemoteKeyV3>();
		for (String key : map.keySet()) {
			List<RcTestRemoteKeyV3Result> list = map.get(key);
			RcTestRemoteKeyV3Result k = list.get(0);
			String allRemoteIds = "";
			for (RcTestRemoteKeyV3Result k1 : map.get(key)) {
				allRemoteIds += "," + k1.remoteId;
			}
			RcFunctions function = getRcFunction(dbUtils, k.functionId);

			RcTestRemoteKeyV3 k2 = new RcTestRemoteKeyV3();
			k2.functionId = k.functionId;
			k2.functionName = function.getFunctionName();
			k2.displayName = getFunctionDisplayName(dbUtils, function, language);
			String blob_en = EncryptionUtil.dec2Str(k.pulseData);
			k2.pulseData = decodePulse(k.param, blob_en);
			k2.remoteIds = allRemoteIds.substring(1);
			k2.frequency = k.frequency;
			k2.rank = k.rank;
			rtn2.add(k2);
		}
		Collections.sort(rtn2);
		return rtn2;
	}

}
