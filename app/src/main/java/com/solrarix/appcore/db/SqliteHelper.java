/*
 * Keeps the app's local SQLite store for one signed-in user and mirrors most of its tables in
 * static in-memory caches that other code reads through quick lookup methods. A single instance is
 * made by createSqlHelper, which opens the database at once so that onCreate or onUpgrade runs
 * before any query; getInstance returns that shared object. Bundled JSON assets are loaded by
 * parseJsonFile, which can skip a file whose MD5 matches the one stored in the user dictionary.
 * Bulk save methods write inside a transaction, then reset and rebuild the matching cache, and
 * several of them notify listeners with broadcast intents; the clear methods empty tables and
 * caches together and also call DeviceImpl.
 */
package com.solrarix.appcore.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.solrarix.appcore.entity.AppDevice;
import com.solrarix.appcore.entity.AppDevicePropertyValues;
import com.solrarix.appcore.entity.AppProductProperty;
import com.solrarix.appcore.entity.AppProductServiceGroup;
import com.solrarix.appcore.entity.EventDeviceBean;
import com.solrarix.appcore.entity.GroupOnProperties;
import com.solrarix.appcore.entity.ImageDTO;
import com.solrarix.appcore.entity.IntervalEventDTO;
import com.solrarix.appcore.entity.IotAreaDTO;
import com.solrarix.appcore.entity.IotControlDTO;
import com.solrarix.appcore.entity.IotHomeDTO;
import com.solrarix.appcore.entity.IotLabel;
import com.solrarix.appcore.entity.IotProductDTO;
import com.solrarix.appcore.entity.IotSceneDTO;
import com.solrarix.appcore.entity.IotSmartDTO;
import com.solrarix.appcore.entity.PropertyEnumItem;
import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.entity.UserToken;
import com.solrarix.appcore.entity.pub.MessageInfo;
import com.solrarix.appcore.task.AbstractAsyncTask;
import com.solrarix.appcore.util.CommonUtil;
import com.solrarix.appcore.util.FileUtil;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.MD5Util;
import com.solrarix.appcore.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Most cached state is static, so it is shared by every caller of the single instance; only
 * mProducts, forceUpdate and networkStatus belong to the instance. A null cache field means "not
 * loaded": the getters rebuild it from the tables on demand, and writers set it back to null after
 * they change rows.
 */
public class SqliteHelper extends SQLiteOpenHelper {

    /**
     * Values of the "type" field that saveAreaInfo switches on. Any other value leaves the tables
     * unchanged, but saveAreaInfo still reloads the area cache and sends the refresh broadcast.
     */
    public static final String ADD = "ADD";  //新增
    public static final String UPDATE = "UPDATE";  //更新
    public static final String DELETE = "DELETE";  //删除
    /**
     * Key for interval events saved without a source, and the product id that getShowProductName
     * treats as no filter.
     */
    public static final String ALL = "all";
    /**
     * Prefix of the synthetic per-gateway area ids that getIotDeviceAreaList builds as "others|"
     * plus the sn code; these areas have no row in sys_user_area.
     */
    public static final String OTHERS = "others";
    private static final String TAG = SqliteHelper.class.getSimpleName();
    private final static String NAME = "setting";
    private static final int FIRST_DATABASE_VERSION = 1;
    /**
     * Raising this number makes onUpgrade run once with the stored and the new number. A matching
     * case must be added there for the new number, or that upgrade step does nothing.
     */
    private final static int DATABASE_VERSION = 5;
    /**
     * getIotProductListBySql reads these columns by position, 0 for id through 24 for zigbee, so
     * adding or moving a column means changing those indices too. getIotProductDTOList appends the
     * WHERE and ORDER BY parts, which is why the text ends with a space.
     */
    private static final String PRODUCT_SQL = "SELECT id,product_class,product_type_id,grouping_map,name,alias,order_weight,online_icon,offline_icon,"
            + "close_icon,image,small_image,close_image,online_icon_source,offline_icon_source,close_icon_source,image_source,small_image_source,"
            + "close_image_source,full_power, brightness, product_properties,product_service_groups,model_properties,zigbee FROM sys_user_product ";
    /**
     * Shared instance. It stays null until createSqlHelper runs, so a getInstance call before that
     * point returns null.
     */
    public static SqliteHelper helper = null;
    /**
     * Context recorded at construction; the asset reads and every broadcast in this class go
     * through it.
     */
    private static Context mContext;
    private static UserToken mUserToken;
    private static UserInfo mUserInfo;
    /**
     * The area list and id map are filled together by getIotDeviceAreaList. The map holds every
     * area at any depth plus the synthetic "others|" areas, while the list holds only the top
     * level, with children nested inside.
     */
    private static List<IotAreaDTO> mAreas;
    /**
     * The control list and map are rebuilt together by getControlList; the list follows
     * order_weight.
     */
    private static List<IotControlDTO> mControls;
    private static Map<String, IotControlDTO> mControlMap;
    private static Map<String, IotAreaDTO> mAreaMap;
    /**
     * Top-level products, those with an empty product type id, keyed by id in order_weight order
     * with their children nested; unlike the other caches this field belongs to the instance.
     */
    private LinkedHashMap<String, IotProductDTO> mProducts;
    /**
     * Flat map of every loaded product at any depth. getIotProductListBySql fills it as a side
     * effect, so it must be non-null before that method runs.
     */
    private static LinkedHashMap<String, IotProductDTO> mProductMap;
    private static LinkedHashMap<String, IotLabel> mLabels;
    private static List<IotSceneDTO> mSceneDTOList;
    private static Map<String, IotSceneDTO> mSceneMap;
    /**
     * Set only by upgradeToVersion5 after it rebuilds the tables, and read through isForceUpdate.
     * Nothing here resets it, so it stays true for the life of this instance.
     */
    private boolean forceUpdate;

    private static List<IotSmartDTO> mSmartDTOList;
    private static Map<String, IotSmartDTO> mSmartMap;
    /**
     * Raw value_range rows, id to JSON text, where an id joins the modular type id, function id
     * and property name with "|". It is refreshed after each value range or ZigBee load and filled
     * lazily by getPropertyValues.
     */
    private static LinkedHashMap<String, String> rangeInfoMap;
    /**
     * In memory only: interval events are never written to a table, and clearOtherCache empties
     * this map. saveIntervalEvents and getIntervalEvents build its keys the same way.
     */
    private final static Map<String, List<IntervalEventDTO>> intervalEventListMap = new ConcurrentHashMap<>();
    /**
     * Starts as connected with the OK message. setNetworkStatus and sendNetworkStatus change this
     * object in place, so a caller holding the object from getNetworkStatus sees later updates.
     */
    private final NetworkStatus networkStatus = new NetworkStatus(true,NetworkStatus.MSG_OK);

    /**
     * Mutable pair of a connected flag and a status text. The fields are package-visible so that
     * sendNetworkStatus can set errorMsg directly; the three constants are texts offered for that
     * message.
     */
    public static class NetworkStatus{
        public static final String MSG_OK = "网络正常";
        public static final String MSG_CONNECTING = "正在连接中...";
        public static final String MSG_NO_CONNECTED = "未连接";
        boolean isOk;
        String errorMsg;

        NetworkStatus(boolean isOk,String errorMsg){
            this.isOk = isOk;
            this.errorMsg = errorMsg;
        }

        public boolean isOk() {
            return isOk;
        }

        public void setOk(boolean ok) {
            isOk = ok;
        }

        public String getErrorMsg() {
            return errorMsg;
        }
    }

    /**
     * Private, so createSqlHelper is the only way to build one. It records the context in the
     * static field that getContext, the asset reads and the broadcasts use.
     */
    private SqliteHelper(Context context) {
        super(context, NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Creates the instance on the first call only; contexts passed to later calls are ignored.
     * Calling getWritableDatabase right away makes SQLiteOpenHelper run onCreate or onUpgrade now,
     * so the tables exist before parseJsonFile or any query runs. The null check has no locking,
     * so the first call should come from a single thread.
     */
    public static SqliteHelper createSqlHelper(Context context) {
        if (helper == null) {
            helper = new SqliteHelper(context);
            helper.getWritableDatabase();
        }
        return helper;
    }

    public static SqliteHelper getInstance() {
        return helper;
    }

    public static Context getContext() {
        return mContext;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    /**
     * Runs every step from the stored version up to the new one, in order. The loop starts at
     * oldVersion itself, so that step runs again: going from 4 to 5 runs upgradeToVersion4 and
     * then upgradeToVersion5, and going from 1 to 5 runs steps 2 to 5, since there is no case 1.
     * Steps 2 and 4 check for their columns first, so repeating them changes nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (int i = oldVersion; i <= newVersion; i++) {
            switch (i) {
                case 2:
                    upgradeToVersion2(db);
                    break;
                case 3:
                    upgradeToVersion3(db);
                    break;
                case 4:
                    upgradeToVersion4(db);
                    break;
                case 5:
                    upgradeToVersion5(db);
                    break;
            }

        }
    }

    /**
     * Drops and recreates each table and index, so calling it wipes the stored data; only sys_dict
     * uses CREATE IF NOT EXISTS and keeps its rows. It runs on a fresh database and again from
     * upgradeToVersion5. Each drop comes before its create, so the create never meets an object
     * that already exists.
     */
    private void createTable(SQLiteDatabase db) {
        String sql;
        //系统信息表
        sql = "DROP TABLE IF EXISTS store_system_info";
        db.execSQL(sql);
        sql = "CREATE TABLE store_system_info (id varchar(50) primary key,login_date varchar(50) )";
        db.execSQL(sql);

        //读取用户名密码后登陆表
        sql = "DROP TABLE IF EXISTS store_user_login";
        db.execSQL(sql);
        sql = "CREATE TABLE store_user_login (user_name varchar(20), password varchar(50),login_date varchar(50))";
        db.execSQL(sql);

        //系统字典值表
        sql = "CREATE TABLE IF NOT EXISTS sys_dict (dict_type varchar(50), dict_tag varchar(50), dict_value text)";
        // Not dropped, so values written with setSysDict, such as the share records, survive a
        // version 5 upgrade and every clear method in this class.
        db.execSQL(sql);
        //用户自定义字典值表
        sql = "DROP TABLE IF EXISTS sys_user_dict";
        db.execSQL(sql);
        sql = "CREATE TABLE sys_user_dict (dict_type varchar(50), dict_tag varchar(50), dict_value text)";
        db.execSQL(sql);

        //用户 token
        sql = "DROP TABLE IF EXISTS sys_user_token";
        db.execSQL(sql);
        sql = "CREATE TABLE sys_user_token (access_token varchar(200) primary key, refresh_token varchar(50), token_type varchar(50), auth_type varchar(10),"
                + "expires_in numeric(10,0),scope varchar(50), default_pwd integer,login_date numeric(10,0),maturity_time numeric(10,0))";
        db.execSQL(sql);
        //用户信息
        sql = "DROP TABLE IF EXISTS sys_user_info";
        db.execSQL(sql);
        sql = "CREATE TABLE sys_user_info (id varchar(32) primary key, info_json text)";
        db.execSQL(sql);
        //用户产品
        sql = "DROP TABLE IF EXISTS sys_user_product";
        db.execSQL(sql);
        sql = "CREATE TABLE sys_user_product (id varchar(32) primary key,product_class varchar(100),product_type_id varchar(32),grouping_map varchar(100),name varchar(100),alias varchar(100),order_weight integer,"
                + "online_icon text,offline_icon text,close_icon text,image text,small_image text,close_image text,"
                + "online_icon_source integer,offline_icon_source integer,close_icon_source integer,image_source integer,small_image_source integer,"
                + "close_image_source integer,full_power integer, brightness integer, product_properties text, product_service_groups text, model_properties text, zigbee integer"
                + ")";
        db.execSQL(sql);
        //用户标签
        sql = "DROP TABLE IF EXISTS sys_user_label";
        db.execSQL(sql);
        sql = "CREATE TABLE sys_user_label (id varchar(64) primary key,name varchar(100),sn_code varchar(32),"
                + "online_icon text,offline_icon text,close_icon text,image text,small_image text,close_image text,"
                + "online_icon_source integer,offline_icon_source integer,close_icon_source integer,image_source integer,small_image_source integer,"
                + "close_image_source integer,order_weight integer)";
        db.execSQL(sql);
        // 用户消息
        sql = "DROP TABLE IF EXISTS sys_user_message";
        db.execSQL(sql);
        sql = "CREATE TABLE sys_user_message (id varchar(32) primary key,message_type integer,content_type integer,business_type integer,"
                + "url varchar(100),product_id varchar(32),sn_code varchar(32),device_target varchar(32),device_target_value varchar(32),"
                + "title varchar(50),body varchar(500),created numeric(10,0), modified numeric(10,0),already_read integer,read_time numeric(10,0), "
                + "push_type varchar(32))";
        db.execSQL(sql);

        //用户所有分区表
        sql = "DROP TABLE IF EXISTS sys_user_area";
        db.execSQL(sql);
        sql = "CREATE TABLE sys_user_area (id varchar(64) primary key,name varchar(100),sn_code varchar(32),parent_id varchar(32), icon_url varchar(200), icon_source integer, created numeric(10,0))";
        db.execSQL(sql);
        //设备表
        sql = "DROP TABLE IF EXISTS iot_device";
        db.execSQL(sql);
        sql = "CREATE TABLE iot_device (id varchar(64) primary key, hide integer,name varchar(50),state integer,order_weight integer,area_id varchar(32),label_id varchar(32),"
                + "grouping varchar(2),grouping_map varchar(100),product_id varchar(50),modular_id varchar(32), sn_code varchar(32), modular_type_id varchar(32), group_on_properties text, disable_push integer)";
        db.execSQL(sql);

        //控制模块表
        sql = "DROP TABLE IF EXISTS iot_device_control";
        db.execSQL(sql);
        sql = "CREATE TABLE iot_device_control (id varchar(64) primary key,name varchar(50),modular_type_id varchar(32), area_id varchar(32), " +
                "sn_code varchar(32), order_weight integer, product_id varchar(32), user_device_ids text, powerstate varchar(5), property_map text, " +
                "property_true_map text, properties text, disable_push integer)";
        db.execSQL(sql);

        //动态属性表
        sql = "DROP TABLE IF EXISTS iot_device_property";
        db.execSQL(sql);
        sql = "CREATE TABLE iot_device_property (id varchar(32),device_id varchar(64),name varchar(50), value varchar(50), func_id varchar(32),"
                + "starting_address varchar(32), sn_code varchar(32), primary key (id,device_id))";
        db.execSQL(sql);

        //智能数据表
        sql = "DROP TABLE IF EXISTS iot_smart";
        db.execSQL(sql);
        sql = "CREATE TABLE iot_smart (id varchar(64) primary key,name varchar(100), sn_code varchar(32), icon varchar(200), status integer, mapping integer, remarks varchar(100), order_weight integer)";
        db.execSQL(sql);

        //场景
        sql = "DROP TABLE IF EXISTS iot_scene";
        db.execSQL(sql);
        sql = "CREATE TABLE iot_scene (id varchar(64) primary key,name varchar(50), change integer, delayed integer, sn_code varchar(32), order_weight integer, on_icon varchar(100), on_image varchar(100), " +
                "on_icon_source integer,on_image_source integer,status integer, device_list mediumtext, disable_push integer)";
        db.execSQL(sql);

        //图片
        sql = "DROP TABLE IF EXISTS iot_image";
        db.execSQL(sql);
        sql = "DROP TABLE IF EXISTS iot_image_value";
        db.execSQL(sql);
        // Images are stored once per MD5. iot_image maps a target, source and business type to an
        // MD5, and iot_image_value holds the bytes for each MD5, so targets with the same file
        // share one blob; saveImage keeps the two tables in step.
        sql = "CREATE TABLE iot_image (target_id varchar(50), source varchar(32), business_type varchar(32), md5 varchar(32), primary key (target_id, source, business_type))";
        db.execSQL(sql);
        sql = "CREATE TABLE iot_image_value (md5 varchar(64) primary key, value binary)";
        db.execSQL(sql);
        //icons
        sql = "DROP TABLE IF EXISTS icons_path";
        db.execSQL(sql);
        // Filled by saveIcons with ids of the form group name, "/", icon name.
        sql = "CREATE TABLE icons_path (id varchar(32) primary key, file_path text)";
        db.execSQL(sql);

        sql = "DROP TABLE IF EXISTS value_range";
        db.execSQL(sql);
        sql = "CREATE TABLE value_range (id varchar(32) primary key, range text)";
        db.execSQL(sql);

        //新增索引
        sql = "DROP INDEX IF EXISTS user_msg_product_index";
        // The indexes match the columns that the queries and deletes filter on: messages by
        // product and by target, per-gateway deletes by sn_code, devices by area and product,
        // product children by product_type_id, and properties by device.
        db.execSQL(sql);
        sql = "DROP INDEX IF EXISTS user_msg_target_value_index";
        db.execSQL(sql);
        sql = "CREATE INDEX user_msg_product_index ON sys_user_message (product_id)";
        db.execSQL(sql);
        sql = "CREATE INDEX user_msg_target_value_index ON sys_user_message (device_target, device_target_value, sn_code)";
        db.execSQL(sql);
        sql = "DROP INDEX IF EXISTS area_sn_code_index";
        db.execSQL(sql);
        sql = "CREATE INDEX area_sn_code_index ON sys_user_area (sn_code)";
        db.execSQL(sql);
        sql = "DROP INDEX IF EXISTS label_sn_code_index";
        db.execSQL(sql);
        sql = "CREATE INDEX label_sn_code_index ON sys_user_label (sn_code)";
        db.execSQL(sql);

        sql = "DROP INDEX IF EXISTS device_sn_code_index";
        db.execSQL(sql);
        sql = "DROP INDEX IF EXISTS device_area_index";
        db.execSQL(sql);
        sql = "DROP INDEX IF EXISTS device_product_id_index";
        db.execSQL(sql);


        sql = "CREATE INDEX device_sn_code_index ON iot_device (sn_code)";
        db.execSQL(sql);
        sql = "CREATE INDEX device_area_index ON iot_device (area_id)";
        db.execSQL(sql);
        sql = "CREATE INDEX device_product_id_index ON iot_device (product_id)";
        db.execSQL(sql);
        sql = "DROP INDEX IF EXISTS device_area_product_id_index";
        db.execSQL(sql);
        sql = "CREATE INDEX device_area_product_id_index ON iot_device (area_id, product_id)";
        db.execSQL(sql);

        sql = "DROP INDEX IF EXISTS product_type_id_index";
        db.execSQL(sql);
        sql = "CREATE INDEX product_type_id_index ON sys_user_product (product_type_id)";
        db.execSQL(sql);

        sql = "DROP INDEX IF EXISTS control_sn_code_index";
        db.execSQL(sql);
        sql = "DROP INDEX IF EXISTS control_product_id_index";
        db.execSQL(sql);
        sql = "CREATE INDEX control_sn_code_index ON iot_device_control (sn_code)";
        db.execSQL(sql);
        sql = "CREATE INDEX control_product_id_index ON iot_device_control (product_id)";
        db.execSQL(sql);

        sql = "DROP INDEX IF EXISTS scene_sn_code_index";
        db.execSQL(sql);
        sql = "CREATE INDEX scene_sn_code_index ON iot_scene (sn_code)";
        db.execSQL(sql);

        sql = "DROP INDEX IF EXISTS property_device_id_index";
        db.execSQL(sql);
        sql = "CREATE INDEX property_device_id_index ON iot_device_property (device_id)";
        db.execSQL(sql);

        sql = "DROP INDEX IF EXISTS property_device_id_property_id_index";
        db.execSQL(sql);
        sql = "CREATE INDEX property_device_id_property_id_index ON iot_device_property (id,device_id)";
        db.execSQL(sql);
    }

    /**
     * True only after a version 5 upgrade has run on this instance.
     */
    public boolean isForceUpdate() {
        return forceUpdate;
    }

    /**
     * Lists the asset folder json and handles each .json file by the text before its first dot:
     * icon, terminalProduct, valueRange and zigbeeProducts; other names are skipped. Each file's
     * MD5 is computed first and passed on, so a handler can skip work when the stored MD5 matches.
     * The ZigBee file is only remembered inside the loop and parsed after it, since the
     * terminalProduct and valueRange loads clear tables that the ZigBee load writes into.
     */
    public void parseJsonFile() {

        String[] fileNames = null;
        try {
            // If the folder cannot be listed, no asset is loaded.
            fileNames = mContext.getResources().getAssets().list("json");
        } catch (IOException e) {
            return;
        }
        String zigBeeFileMd5 = null;
        boolean isChangeProduct = false;
        if (fileNames != null) {
            for (String fileName : fileNames) {
                if (!fileName.contains(".json")) {
                    continue;
                }
                // For "terminalProduct.json" the split gives ["terminalProduct", "json"], so type
                // is "terminalProduct"; a name such as "a.b.json" gives type "a".
                String[] names = fileName.split("\\.");
                if (names.length <= 1) {
                    continue;
                }
                String type = names[0];
                String md5 = null;
                try {

                    // If hashing fails, md5 stays null. The icon, product and value range handlers
                    // treat a null MD5 as changed and reload, while a null ZigBee MD5 makes the
                    // ZigBee load below be skipped.
                    long time = System.currentTimeMillis();
                    InputStream in = mContext.getAssets().open("json/" + fileName);
                    md5 = MD5Util.generateMd5ForInputStream(in);
                    LogUtil.d(TAG, fileName + "MD5=" + md5 + "," + "耗时：" + (System.currentTimeMillis() - time) + "ms");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if ("icon".equals(type)) {

                    //图标
                    this.parseIcons(md5);
                } else if ("terminalProduct".equals(type)) {

                    //终端产品
                    boolean isChange = parseFyProduct(md5);
                    // isChangeProduct turns true once either handler reports a change and never
                    // goes back to false, so reloading either file forces the ZigBee reload below.
                    if (!isChangeProduct) {
                        isChangeProduct = isChange;
                    }
                } else if ("valueRange".equals(type)) {

                    //取值范围
                    boolean isChange = parseValueChange(md5);
                    if (!isChangeProduct) {
                        isChangeProduct = isChange;
                    }
                } else if ("zigbeeProducts".equals(type)) {

                    //zigBee产品
                    zigBeeFileMd5 = md5;
                }
            }
        }
        // Runs after the loop so it sees the final isChangeProduct. It is skipped when the ZigBee
        // MD5 is empty, which happens when there is no ZigBee file or its hashing failed.
        if (!StringUtil.isEmpty(zigBeeFileMd5)) {
            this.parseZigBeeProduct(zigBeeFileMd5, isChangeProduct);
        }
    }

    /**
     * Reloads the terminal product file when its MD5 differs from the stored one and reports
     * whether it did. It returns false only on a match; when the asset cannot be read it still
     * returns true, so the caller reloads the ZigBee data. Each product and each entry under its
     * productChildren becomes one sys_user_product row; a child keeps its own key as id and has
     * productName moved to name.
     */
    public boolean parseFyProduct(String md5) {

        String dbMd5 = SqliteHelper.getInstance().getDict("file_md5", "terminal_product");
        if (md5 != null && md5.equals(dbMd5)) {
            return false;
        }
        long time = System.currentTimeMillis();
        byte[] bytes = FileUtil.readBytesFromAsserts(mContext, "json/terminalProduct.json");
        LogUtil.d(TAG, "parseProduct 读取到产品文件" + " 耗时：" + (System.currentTimeMillis() - time) + "ms");
        if (bytes == null) {
            return true;
        }
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            long parseTime = System.currentTimeMillis();
            JSONObject products = JSONObject.parseObject(bytes, JSONObject.class, Feature.OrderedField);
            LogUtil.d(TAG, "parseProduct byte[]转LinkedHashMap" + " 耗时：" + (System.currentTimeMillis() - parseTime) + "ms");
            long saveTime = System.currentTimeMillis();
            LogUtil.d(TAG, "parseProduct 开始存入数据库：" + saveTime);
            db.beginTransaction();  // 手动设置开始事务
            // Every product row is deleted first, ZigBee rows included, which is why parseJsonFile
            // reloads the ZigBee file after any change here.
            db.delete("sys_user_product", null, null);
            for (String id : products.keySet()) {
                JSONObject product = products.getJSONObject(id);
                // The JSON key is the product id; it is copied into the object because saveProduct
                // reads every value from the object.
                product.put("id", id);
                this.saveProduct(db, product);
                JSONObject children = product.getJSONObject("productChildren");
                if (children != null) {
                    for (String childId : children.keySet()) {
                        JSONObject child = children.getJSONObject(childId);
                        child.put("id", childId);
                        String name = child.getString("productName");
                        child.put("name", name);
                        child.remove("productName");
                        this.saveProduct(db, child);
                    }
                }
            }
            // The new MD5 is stored only after every row has been written, so a failure before
            // this point leaves the old MD5 in place and the file is read again on the next run.
            SqliteHelper.getInstance().setDict("file_md5", "terminal_product", md5);
            LogUtil.d(TAG, "parseProduct 存入数据库" + " 耗时：" + (System.currentTimeMillis() - saveTime) + "ms");
            LogUtil.d(TAG, "parseProduct 产品解析完毕" + "  耗时：" + (System.currentTimeMillis() - time) + "ms");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Only a transaction that was begun is ended: if parsing fails before
            // beginTransaction, inTransaction is false and nothing is closed here.
            if (db.inTransaction()) {
                db.setTransactionSuccessful();  // 设置事务处理成功，不设置会自动回滚不提交
                db.endTransaction();            // 处理完成
            }
        }
        return true;
    }

    /**
     * Returns early only when no product change was reported and the MD5 matches. ZigBee products
     * sit under products, then a product type id, then productChildren; each child is saved with
     * its parent key as productTypeId, so it later loads as a child of that product. The
     * propertyValues object is copied key by key into value_range, and rangeInfoMap is reloaded so
     * getPropertyValues sees the new rows.
     */
    public void parseZigBeeProduct(String md5, boolean isChangeProduct) {

        String dbMd5 = SqliteHelper.getInstance().getDict("file_md5", "zigBee_product");
        if (!isChangeProduct && md5 != null && md5.equals(dbMd5)) {
            return;
        }
        long time = System.currentTimeMillis();
        byte[] bytes = FileUtil.readBytesFromAsserts(mContext, "json/zigbeeProducts.json");
        LogUtil.d(TAG, "parseZigBeeProduct 读取到产品文件" + " 耗时：" + (System.currentTimeMillis() - time) + "ms");
        if (bytes == null) {
            return;
        }
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            long parseTime = System.currentTimeMillis();
            JSONObject zigBeeProducts = JSONObject.parseObject(bytes, JSONObject.class, Feature.OrderedField);
            LogUtil.d(TAG, "parsezigbeeProduct byte[]转LinkedHashMap" + " 耗时：" + (System.currentTimeMillis() - parseTime) + "ms");
            long saveTime = System.currentTimeMillis();
            LogUtil.d(TAG, "parsezigbeeProduct 开始存入数据库：" + saveTime);
            db.beginTransaction();  // 手动设置开始事务
            JSONObject products = zigBeeProducts.getJSONObject("products");
            if (products != null) {
                for (String productTypeId : products.keySet()) {
                    JSONObject zigbeeProductChild = products.getJSONObject(productTypeId);
                    JSONObject children = zigbeeProductChild.getJSONObject("productChildren");
                    if (children != null) {
                        for (String childId : children.keySet()) {
                            JSONObject child = children.getJSONObject(childId);
                            child.put("id", childId);
                            child.put("productTypeId", productTypeId);
                            this.saveZigBeeProduct(db, child);
                        }
                    }
                }
            }
            JSONObject propertyValues = zigBeeProducts.getJSONObject("propertyValues");
            // Each key becomes a value_range id with its value stored as text; getPropertyValues
            // later parses these rows like any other.
            for (String key : propertyValues.keySet()) {
                String value = propertyValues.getString(key);
                ContentValues values = new ContentValues();
                values.put("id", key);
                values.put("range", value);
                db.replace("value_range", null, values);
            }
            SqliteHelper.getInstance().setDict("file_md5", "zigBee_product", md5);
            rangeInfoMap = SqliteHelper.getInstance().getRangeInfoMap();
            LogUtil.d(TAG, "parsezigbeeProduct 存入数据库" + " 耗时：" + (System.currentTimeMillis() - saveTime) + "ms");
            LogUtil.d(TAG, "parsezigbeeProduct 产品解析完毕" + "  耗时：" + (System.currentTimeMillis() - time) + "ms");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db.inTransaction()) {
                db.setTransactionSuccessful();  // 设置事务处理成功，不设置会自动回滚不提交
                db.endTransaction();            // 处理完成
            }
        }
    }

    /**
     * Maps one product JSON object onto a sys_user_product row. Missing numeric keys become 0
     * through getIntValue, and full_power is written only when the key exists. Properties and
     * service groups are reordered by weight through CommonUtil.orderByWeight before being stored
     * as JSON, so the stored text already carries the display order that getIotProductListBySql
     * keeps when it parses with ordered fields.
     */
    private void saveProduct(SQLiteDatabase db, JSONObject product) {
        ContentValues values = new ContentValues();
        values.put("id", product.getString("id"));
        values.put("name", product.getString("name"));
        values.put("product_class", product.getString("productClass"));
        values.put("alias", product.getString("alias"));
        values.put("order_weight", product.getIntValue("orderWeight"));
        values.put("product_type_id", product.getString("productTypeId"));
        values.put("grouping_map", product.getString("groupingMap"));
        values.put("online_icon", product.getString("onLineIcon"));
        values.put("offline_icon", product.getString("offLineIcon"));
        values.put("close_icon", product.getString("closeIcon"));
        values.put("small_image", product.getString("smallImage"));
        values.put("image", product.getString("image"));
        values.put("close_image", product.getString("closeImage"));
        values.put("online_icon_source", product.getIntValue("onLineIconSource"));
        values.put("offline_icon_source", product.getIntValue("offLineIconSource"));
        values.put("close_icon_source", product.getIntValue("closeIconSource"));
        values.put("small_image_source", product.getIntValue("smallImageSource"));
        values.put("image_source", product.getIntValue("imageSource"));
        values.put("close_image_source", product.getIntValue("closeImageSource"));
        if (product.containsKey("fullPower")) {
            values.put("full_power", product.getBoolean("fullPower"));
        }
        JSONObject productProperties = product.getJSONObject("productProperties");
        values.put("product_properties", JSONObject.toJSONString(CommonUtil.orderByWeight(productProperties)));
        JSONObject productServiceGroups = product.getJSONObject("productServiceGroups");
        if (productServiceGroups != null) {
            LinkedHashMap<String, Object> orderedGroups = CommonUtil.orderByWeight(productServiceGroups);
            for (Map.Entry<String, Object> entry : orderedGroups.entrySet()) {
                // Each group is changed in place, its services replaced by the ordered map and its
                // key added as id, before the whole map is serialized.
                JSONObject group = (JSONObject) entry.getValue();
                JSONObject productService = group.getJSONObject("productServices");
                group.put("productServices", CommonUtil.orderByWeight(productService));
                group.put("id", entry.getKey());
            }
            values.put("product_service_groups", JSONObject.toJSONString(orderedGroups));
        }
        db.replace("sys_user_product", null, values);
    }

    /**
     * A ZigBee row uses the child id for id, product_class and order_weight, so the id must parse
     * as an integer; otherwise parseInt throws and the load ends in the catch of
     * parseZigBeeProduct. For example, id "12" gives order_weight 12. The property JSON is stored
     * as given, without reordering, and zigbee is set to 1 so readers can tell these rows apart.
     */
    private void saveZigBeeProduct(SQLiteDatabase db, JSONObject product) {
        ContentValues values = new ContentValues();
        String id = product.getString("id");
        values.put("id", id);
        values.put("product_class", id);
        values.put("name", product.getString("name"));
        values.put("order_weight", Integer.parseInt(id));
        values.put("product_type_id", product.getString("productTypeId"));
        values.put("online_icon", product.getString("onLineIcon"));
        values.put("offline_icon", product.getString("offLineIcon"));
        values.put("close_icon", product.getString("closeIcon"));
        values.put("small_image", product.getString("smallImage"));
        values.put("image", product.getString("image"));
        values.put("close_image", product.getString("closeImage"));
        values.put("product_properties", product.getString("productProperties"));
        if (product.containsKey("modelProperties")) {
            values.put("model_properties", product.getString("modelProperties"));
        }
        values.put("zigbee", true);
        db.replace("sys_user_product", null, values);
    }

    /**
     * Reloads icon.json unless the MD5 matches and the icon map can be read. The file is a
     * two-level object of group name to icon name to path, which is handed to saveIcons; the MD5
     * is stored only after saving succeeds.
     */
    public void parseIcons(String md5) {


        String dbMd5 = SqliteHelper.getInstance().getDict("file_md5", "icon");
        if (md5 != null && md5.equals(dbMd5) && SqliteHelper.getInstance().getIconsMap() != null) {
            return;
        }
        long time = System.currentTimeMillis();
        byte[] bytes = FileUtil.readBytesFromAsserts(mContext, "json/icon.json");
        LogUtil.d(TAG, "解析json/icon.json 读取json文件到byte[]耗时：" + (System.currentTimeMillis() - time) + "ms");
        if (bytes == null) {
            return;
        }
        try {
            long startTime = System.currentTimeMillis();
            JSONObject icons = JSONObject.parseObject(bytes, JSONObject.class);
            long endTime = System.currentTimeMillis();
            LogUtil.d(TAG, "解析json/icon.json byte[]转json对象耗时：" + (endTime - startTime) + "ms");
            LogUtil.d(TAG, "解析json/icon.json 总耗时：" + (endTime - time) + "ms");
            long time1 = System.currentTimeMillis();
            LogUtil.d(TAG, "解析json/icon.json 存入数据库开始：" + time1);
            SqliteHelper.getInstance().saveIcons(icons);
            SqliteHelper.getInstance().setDict("file_md5", "icon", md5);
            LogUtil.d(TAG, "解析json/icon.json 存入数据库耗时：" + (System.currentTimeMillis() - time1) + "ms");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * On a matching MD5 it only loads rangeInfoMap from the table and returns false. Otherwise it
     * rebuilds value_range from valueRange.json and returns true, even when the file could not be
     * read, so the ZigBee property values are written again afterwards. A parse error here is not
     * caught and reaches the caller.
     */
    public boolean parseValueChange(String md5) {
        String dbMd5 = SqliteHelper.getInstance().getDict("file_md5", "value_range");
        if (md5 != null && md5.equals(dbMd5)) {
            rangeInfoMap = SqliteHelper.getInstance().getRangeInfoMap();
            return false;
        }
        long time = System.currentTimeMillis();
        byte[] bytes = FileUtil.readBytesFromAsserts(mContext, "json/valueRange.json");
        if (bytes != null) {
            JSONObject valueRange = null;
            valueRange = JSONObject.parseObject(bytes, JSONObject.class, Feature.OrderedField);
            LogUtil.d(TAG, "parseValueChange 取值范围读取耗时: " + (System.currentTimeMillis() - time) + "ms");
            time = System.currentTimeMillis();
            saveModularTypeInfo(valueRange);
            SqliteHelper.getInstance().setDict("file_md5", "value_range", md5);
            LogUtil.d(TAG, "parseValueChange 存入数据库耗时: " + (System.currentTimeMillis() - time) + "ms");
            rangeInfoMap = SqliteHelper.getInstance().getRangeInfoMap();
        }

        return true;
    }

    /**
     * Turns the value range file into one value_range row per property. The file nests modular
     * type id, function id and property name, and the row id joins them, for example "m1|f1|INT".
     * Only the names BOOL, ENUM and INT produce a row; other property names are skipped. All old
     * rows are deleted first, inside the same transaction.
     */
    private void saveModularTypeInfo(JSONObject modularTypes) {
        SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();  // 手动设置开始事务
        try {
            // This also removes the ZigBee property values; parseJsonFile writes them back by
            // forcing the ZigBee reload.
            db.delete("value_range", null, null);
            for (String modularTypeId : modularTypes.keySet()) {
                JSONObject modularTypeJson = modularTypes.getJSONObject(modularTypeId);
                if (modularTypeJson == null) continue;
                for (String functionId : modularTypeJson.keySet()) {
                    JSONObject functionObject = modularTypeJson.getJSONObject(functionId);
                    if (functionObject == null) continue;
                    for (String propertyName : functionObject.keySet()) {
                        JSONObject propertyObject = functionObject.getJSONObject(propertyName);
                        JSONObject propertyValue = propertyObject.getJSONObject("valueRange");
                        AppDevicePropertyValues appDevicePropertyValues = null;
                        String unit = propertyObject.getString("unit");
                        if (unit == null) unit = "";
                        String type = propertyObject.getString("type");
                        String readWrite = propertyObject.getString("readWrite");
                        // The object under "set" supplies the raw values for true and false and,
                        // for INT, the first choice of min, max and step; the object under "get"
                        // maps raw values to display text and is the fallback for INT.
                        JSONObject getObject = propertyValue.getJSONObject("set");
                        JSONObject setObject = propertyValue.getJSONObject("get");
                        if ("BOOL".equals(propertyName)) {
                            appDevicePropertyValues = new AppDevicePropertyValues();
                            appDevicePropertyValues.setType(type);
                            appDevicePropertyValues.setReadWrite(readWrite);
                            appDevicePropertyValues.setUnit(unit);
                            // If either object is missing, only the text map from "get" is kept,
                            // which is null when that is missing too. Otherwise the on and off
                            // values come from "set" and their texts from "get": set
                            // {"true":"1","false":"0"} with get {"1":"On","0":"Off"} gives stateOn
                            // "1" with text "On" and stateOff "0" with text "Off".
                            if (getObject == null || setObject == null) {
                                appDevicePropertyValues.setValueTextMap(setObject);
                            } else {
                                String stateOn = getObject.getString("true");
                                String stateOff = getObject.getString("false");
                                appDevicePropertyValues.setStateOn(stateOn);
                                appDevicePropertyValues.setStateOnText(setObject.getString(stateOn));
                                appDevicePropertyValues.setStateOff(stateOff);
                                appDevicePropertyValues.setStateOffText(setObject.getString(stateOff));
                            }
                        } else if ("ENUM".equals(propertyName)) {
                            appDevicePropertyValues = new AppDevicePropertyValues();
                            appDevicePropertyValues.setType(type);
                            appDevicePropertyValues.setReadWrite(readWrite);
                            appDevicePropertyValues.setUnit(unit);
                            List<PropertyEnumItem> enumItems = new ArrayList<>();
                            if (setObject != null) {
                                // Each entry under "get" becomes one item: the entry key as
                                // enumKey, its key field as enumValue, its value field as
                                // enumText.
                                for (Map.Entry<String, Object> entry : setObject.entrySet()) {
                                    String key = entry.getKey();
                                    JSONObject valueObject = (JSONObject) entry.getValue();
                                    PropertyEnumItem enumItem = new PropertyEnumItem();
                                    enumItem.setEnumKey(key);
                                    enumItem.setEnumValue(valueObject.getString("key"));
                                    enumItem.setEnumText(valueObject.getString("value"));
                                    enumItem.setOrderWeight(valueObject.getIntValue("orderWeight"));
                                    enumItems.add(enumItem);
                                }
                            }
                            // Sorts by ascending orderWeight, so weights 3, 1, 2 come out as 1, 2,
                            // 3. A missing weight counts as 0, and the sort is stable, so items
                            // with equal weights keep their file order.
                            Collections.sort(enumItems, new Comparator<PropertyEnumItem>() {
                                @Override
                                public int compare(final PropertyEnumItem object1, final PropertyEnumItem object2) {
                                    return object1.getOrderWeight() - object2.getOrderWeight();
                                }
                            });
                            appDevicePropertyValues.setPropertyEnumItems(enumItems);
                        } else if ("INT".equals(propertyName)) {
                            appDevicePropertyValues = new AppDevicePropertyValues();
                            // Scale is set only when present. Missing bounds fall back to min 0,
                            // max 0 and step 1, so a property with no range data gets the range 0
                            // to 0.
                            Integer scale = propertyObject.getInteger("scale");
                            if (scale != null) appDevicePropertyValues.setScale(scale);
                            appDevicePropertyValues.setType(type);
                            appDevicePropertyValues.setReadWrite(readWrite);
                            BigDecimal min = null;
                            BigDecimal max = null;
                            BigDecimal step = null;
                            if (getObject != null) {
                                min = getObject.getBigDecimal("min");
                                max = getObject.getBigDecimal("max");
                                step = getObject.getBigDecimal("step");
                            } else if (setObject != null) {
                                min = setObject.getBigDecimal("min");
                                max = setObject.getBigDecimal("max");
                                step = setObject.getBigDecimal("step");
                            }
                            if (min == null) min = BigDecimal.ZERO;
                            appDevicePropertyValues.setNumberMin(min);
                            if (max == null) max = BigDecimal.ZERO;
                            appDevicePropertyValues.setNumberMax(max);
                            if (step == null) step = BigDecimal.ONE;
                            appDevicePropertyValues.setStep(step);
                            appDevicePropertyValues.setUnit(unit);
                        }

                        if (appDevicePropertyValues != null) {
                            // The row id joins the three levels; getPropertyValues must be given
                            // this full id.
                            String id = modularTypeId + "|" + functionId + "|" + propertyName;
                            String value = JSONObject.toJSONString(appDevicePropertyValues);
                            ContentValues values = new ContentValues();
                            values.put("id", id);
                            values.put("range", value);
                            db.replace("value_range", null, values);
                        }


                    }
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.setTransactionSuccessful();  // 设置事务处理成功，不设置会自动回滚不提交
            db.endTransaction();            // 处理完成
        }
    }

    /**
     * The argument is looked up as a full value_range id such as "m1|f1|INT", not as a bare
     * modular type id. The map is loaded on first use; an id with no row, an empty row or text
     * that fails to parse gives null.
     */
    public AppDevicePropertyValues getPropertyValues(String modularTypeId) {
        if (SqliteHelper.rangeInfoMap == null) {
            SqliteHelper.rangeInfoMap = SqliteHelper.getInstance().getRangeInfoMap();
        }
        if (SqliteHelper.rangeInfoMap != null) {
            String valueText = SqliteHelper.rangeInfoMap.get(modularTypeId);
            if (!StringUtil.isEmpty(valueText)) {
                try {
                    return this.parsePropertyValuesObject(valueText);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * min, max and step are taken out and rebuilt as BigDecimal from their string form before the
     * rest is bound to AppDevicePropertyValues, then set back, so the decimal digits stay as
     * written; a step of "0.1" stays exactly 0.1. A key that is absent leaves whatever value
     * binding gave that field. Any parse failure gives null.
     */
    private AppDevicePropertyValues parsePropertyValuesObject(String valueText) {

        try {
            JSONObject object = JSONObject.parseObject(valueText);
            BigDecimal numberMin = null;
            BigDecimal numberMax = null;
            BigDecimal step = null;
            if (object.containsKey("min")) {
                String numberMinStr = object.getString("min");
                object.remove("min");
                numberMin = new BigDecimal(numberMinStr);
            }
            if (object.containsKey("max")) {
                String numberMaxStr = object.getString("max");
                object.remove("max");
                numberMax = new BigDecimal(numberMaxStr);
            }
            if (object.containsKey("step")) {
                String numberStepStr = object.getString("step");
                object.remove("step");
                step = new BigDecimal(numberStepStr);
            }
            AppDevicePropertyValues propertyValues = JSONObject.parseObject(object.toJSONString(), AppDevicePropertyValues.class);
            if (numberMin != null) {
                propertyValues.setNumberMin(numberMin);
            }
            if (numberMax != null) {
                propertyValues.setNumberMax(numberMax);
            }
            if (step != null) {
                propertyValues.setStep(step);
            }
            return propertyValues;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Adds grouping_map to iot_device unless the table's CREATE text already mentions it, so
     * running it a second time does nothing.
     */
    private void upgradeToVersion2(SQLiteDatabase db) {
        boolean isFieldNotExist = isFieldNotExist(db, "iot_device", "grouping_map");
        if (isFieldNotExist) {
            String sql = "ALTER TABLE iot_device ADD COLUMN grouping_map varchar(100)";
            db.execSQL(sql);
        }
    }

    private void upgradeToVersion3(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS iot_smart (id varchar(64) primary key,name varchar(100), sn_code varchar(32), icon varchar(200), status integer, mapping integer, remarks varchar(100), order_weight integer)";
        db.execSQL(sql);
    }

    /**
     * Adds disable_push to the three tables that carry a push switch, each step guarded so a rerun
     * from onUpgrade adds nothing.
     */
    private void upgradeToVersion4(SQLiteDatabase db) {
        boolean isFieldNotExist = this.isFieldNotExist(db, "iot_device", "disable_push");
        if (isFieldNotExist) {
            String sql = "ALTER TABLE iot_device ADD COLUMN disable_push integer";
            db.execSQL(sql);
        }
        isFieldNotExist = this.isFieldNotExist(db, "iot_device_control", "disable_push");
        if (isFieldNotExist) {
            String sql = "ALTER TABLE iot_device_control ADD COLUMN disable_push integer";
            db.execSQL(sql);
        }
        isFieldNotExist = this.isFieldNotExist(db, "iot_scene", "disable_push");
        if (isFieldNotExist) {
            String sql = "ALTER TABLE iot_scene ADD COLUMN disable_push integer";
            db.execSQL(sql);
        }
    }

    /**
     * Rebuilds every table through createTable, which drops the stored data except sys_dict, and
     * sets forceUpdate.
     */
    private void upgradeToVersion5(SQLiteDatabase db) {
        this.createTable(db);
        this.forceUpdate = true;
    }

    /**
     * Reads the table's CREATE statement from sqlite_master and does a plain substring test, so a
     * column counts as present if its name appears anywhere in that text, even inside another
     * column's name. A missing table gives true. The table name is placed into the SQL text, so it
     * must be a fixed name, as all callers here pass.
     */
    private boolean isFieldNotExist(SQLiteDatabase db, String table, String field) {
        String sql = String.format("select sql from sqlite_master where type = 'table' and name = '%s'", table);
        String tableSql = null;
        Cursor cursor = db.rawQuery(sql, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex("sql");
                tableSql = cursor.getString(columnIndex);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tableSql == null || !tableSql.contains(field);
    }

    /**
     * The token rows and cached token go only when switching user, so a plain clear keeps the
     * login; the user info and everything handled by clearOtherCache are cleared every time.
     */
    public void clearCache(boolean isSwitchUser) {
        SQLiteDatabase db = this.getReadableDatabase();
        if (isSwitchUser) {
            db.delete("sys_user_token", null, null);
            mUserToken = null;
        }
        db.delete("sys_user_info", null, null);
        mUserInfo = null;
        this.clearOtherCache();
    }

    /**
     * Empties every per-home table and its cache field, the interval events and DeviceImpl's
     * cache. The product, icon and value range tables stay, though the product caches are reset.
     * Because sys_user_dict is emptied, the stored asset MD5s are lost and the next parseJsonFile
     * reloads every asset.
     */
    public void clearOtherCache() {
        SQLiteDatabase db = this.getReadableDatabase();
        db.delete("sys_user_message", null, null);
        db.delete("sys_user_area", null, null);
        db.delete("sys_user_label", null, null);
        db.delete("iot_device", null, null);
        db.delete("iot_device_control", null, null);
        db.delete("iot_device_property", null, null);
        db.delete("iot_scene", null, null);
        db.delete("iot_smart", null, null);
        db.delete("sys_user_dict", null, null);
        mAreas = null;
        mAreaMap = null;
        mLabels = null;
        mProductMap = null;
        mProducts = null;
        mSceneDTOList = null;
        mSceneMap =null;
        mSmartDTOList = null;
        mSmartMap = null;
        mControls = null;
        mControlMap = null;
        intervalEventListMap.clear();
        DeviceImpl.clearDeviceCache();
    }

    /**
     * Removes the areas, labels, scenes and controls of one or more gateways with one IN query per
     * table, plus each gateway's update_time dictionary entry; smarts and messages are left. Two
     * sn codes, for example, give " sn_code IN (?,?)" with both codes as arguments. The area,
     * scene and control caches are reset so the next read reloads them.
     */
    public void clearGatewayData(List<String> snCodes) {
        if (snCodes == null || snCodes.isEmpty()) return;
        SQLiteDatabase db = this.getReadableDatabase();
        String where = " sn_code IN (" + placeholders(snCodes.size()) + ")";
        String[] whereArgs = toArgs(snCodes);
        db.delete("sys_user_area", where, whereArgs);
        db.delete("sys_user_label", where, whereArgs);
        db.delete("iot_scene", where, whereArgs);
        db.delete("iot_device_control", where, whereArgs);
        for (String snCode : snCodes) {
            db.delete("sys_user_dict", "dict_type = ? and dict_tag = ?", new String[]{"update_time", snCode});
        }
        mAreas = null;
        mAreaMap = null;
        mSceneMap = null;
        mControls = null;
        mControlMap = null;
        mSceneDTOList = null;
        DeviceImpl.clearDeviceData(snCodes);
    }

    /**
     * Builds comma-separated question marks for an IN clause: 3 gives "?,?,?". A count of 0 gives
     * an empty string, so callers check for an empty list first.
     */
    private static String placeholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                builder.append(",");
            }
            builder.append("?");
        }
        return builder.toString();
    }

    /**
     * Each element goes through String.valueOf, so a null element becomes the text "null".
     */
    private static String[] toArgs(List<?> values) {
        String[] args = new String[values.size()];
        for (int i = 0; i < values.size(); i++) {
            args[i] = String.valueOf(values.get(i));
        }
        return args;
    }

    /**
     * Puts first ahead of the list values, matching SQL whose first placeholder is sn_code and
     * whose rest form the IN list.
     */
    private static String[] toArgs(String first, List<?> values) {
        String[] args = new String[values.size() + 1];
        args[0] = first;
        for (int i = 0; i < values.size(); i++) {
            args[i + 1] = String.valueOf(values.get(i));
        }
        return args;
    }

    /**
     * Leaves store_system_info with exactly one row holding a fresh random id and the current time
     * in milliseconds: an empty table gets an insert, and a non-empty one has all rows deleted
     * first. If the count query returns no row, nothing is written.
     */
    public void insertInit() {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("select count(*) from store_system_info", null);
        if (cursor.moveToNext()) {
            if (cursor.getInt(0) == 0) {
                ContentValues values = new ContentValues();
                values.put("id", UUID.randomUUID().toString().replaceAll(" ", ""));
                values.put("login_date", System.currentTimeMillis());
                db.insert("store_system_info", null, values);

            } else {
                db = this.getWritableDatabase();
                db.delete("store_system_info", null, null);
                ContentValues values = new ContentValues();
                values.put("id", UUID.randomUUID().toString().replaceAll(" ", ""));
                values.put("login_date", System.currentTimeMillis());
                db.insert("store_system_info", null, values);
            }
        }
        cursor.close();
    }

    /**
     * Upserts into sys_dict, the store that survives the clears and upgrades. An existing row is
     * updated only when its value differs, and with no row a new one is inserted. The type and tag
     * pair is not a key, so reads take the first match. Errors are printed and dropped.
     */
    public void setSysDict(String type, String tag, String value) {
        SQLiteDatabase db = this.getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT dict_value FROM sys_dict where dict_type = ? and dict_tag= ?",
                new String[]{
                        type, tag
                })) {
            ContentValues values = new ContentValues();
            if (cursor.moveToNext()) {
                values.put("dict_value", value);
                String date = cursor.getString(0);
                if (!date.equals(value)) {
                    String where = "dict_type = ? and dict_tag= ? ";
                    String[] whereArgs = {
                            type, tag
                    };
                    db.update("sys_dict", values, where, whereArgs);
                }
            } else {
                values.put("dict_type", type);
                values.put("dict_tag", tag);
                values.put("dict_value", value);
                db.insert("sys_dict", null, values);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no row matches or the query fails.
     */
    public String getSysDict(String type, String tag) {
        String result = null;
        try (Cursor cursor = this.getReadableDatabase().rawQuery("SELECT dict_value FROM sys_dict where dict_type = ? and dict_tag= ?",
                new String[]{
                        type, tag
                })) {
            if (cursor.moveToNext()) {
                result = cursor.getString(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Same upsert as setSysDict but on sys_user_dict, which clearOtherCache empties, and values
     * are compared with StringUtil.isEqual. The asset loaders store their MD5s here under type
     * file_md5.
     */
    public void setDict(String type, String tag, String value) {
        SQLiteDatabase db = this.getWritableDatabase();

        try (Cursor cursor = db.rawQuery("SELECT dict_value FROM sys_user_dict where dict_type = ? and dict_tag= ?",
                new String[]{
                        type, tag
                })) {
            ContentValues values = new ContentValues();
            if (cursor.moveToNext()) {
                values.put("dict_value", value);
                String date = cursor.getString(0);
                if (!StringUtil.isEqual(date, value)) {
                    String where = "dict_type = ? and dict_tag= ? ";
                    String[] whereArgs = {
                            type, tag
                    };
                    db.update("sys_user_dict", values, where, whereArgs);
                }
            } else {
                values.put("dict_type", type);
                values.put("dict_tag", tag);
                values.put("dict_value", value);
                db.insert("sys_user_dict", null, values);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no row matches or the query fails; failures are only logged.
     */
    public String getDict(String type, String tag) {
        String result = null;
        try (Cursor cursor = this.getReadableDatabase().rawQuery("SELECT dict_value FROM sys_user_dict where dict_type = ? and dict_tag= ?",
                new String[]{
                        type, tag
                })) {
            if (cursor.moveToNext()) {
                result = cursor.getString(0);
            }

        } catch (Exception e) {
            LogUtil.i(TAG, e.toString());
        }
        return result;
    }

    /**
     * Records, under sys_dict type share with tag shareInfoId, a JSON object whose userId is the
     * given user. Other fields of an existing record are kept, and an unreadable record is
     * replaced by a new object.
     */
    public void setShareCode(String shareInfoId, String userId) {
        JSONObject shareInfo = new JSONObject();
        String str = this.getSysDict("share", shareInfoId);
        if (!StringUtil.isEmpty(str)) {
            try {
                shareInfo = JSONObject.parseObject(str);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        shareInfo.put("userId", userId);
        str = shareInfo.toJSONString();
        this.setSysDict("share", shareInfoId, str);
    }

    /**
     * Returns false only when a readable record exists and its userId equals the current user's
     * id; a missing or unparsable record, or another user's id, gives true. A record
     * {"userId":"u1"} hides it for user u1 and shows it for user u2.
     */
    public boolean isShareCodeShow(String shareInfoId) {
        String str = this.getSysDict("share", shareInfoId);
        if (StringUtil.isEmpty(str)) {
            return true;
        }
        JSONObject shareInfo = null;
        if (!StringUtil.isEmpty(str)) {
            try {
                shareInfo = JSONObject.parseObject(str);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (shareInfo == null) {
            return true;
        }
        UserInfo userInfo = this.getUserInfo();
        String userId = shareInfo.getString("userId");
        if (!StringUtil.isEqual(userInfo.getId(), userId)) {
            return true;
        }
        return false;
    }

    /**
     * Counts from the cache only, without touching the table; 0 until getCacheScenes has loaded
     * the list.
     */
    public int getSceneCount() {
        if (mSceneDTOList != null) {
            return mSceneDTOList.size();
        }
        return 0;
    }

    /**
     * Counts from the cache only; 0 until getCacheSmarts has loaded the list.
     */
    public int getSmartCount() {
        if (mSmartDTOList != null) {
            return mSmartDTOList.size();
        }
        return 0;
    }

    /**
     * Returns the user's homes with the current home moved to the front and the rest in stored
     * order: homes A, B, C with current home B give B, A, C. With no current home id the list is
     * copied as is, and an id that matches no home gives A, B, C. A new list is built on each
     * call, empty when there is no user or home list.
     */
    public List<IotHomeDTO> getHomeList() {
        List<IotHomeDTO> mHomeList = new CopyOnWriteArrayList<>();
        UserInfo userInfo = this.getUserInfo();
        if (userInfo != null && userInfo.getHomeList() != null) {
            if (StringUtil.isEmpty(userInfo.getHomeId())) {
                mHomeList.addAll(userInfo.getHomeList());
            } else {
                IotHomeDTO currentHome = null;
                for (IotHomeDTO homeDTO : userInfo.getHomeList()) {
                    if (StringUtil.isEqual(homeDTO.getHomeId(), userInfo.getHomeId())) {
                        currentHome = homeDTO;
                    } else {
                        mHomeList.add(homeDTO);
                    }
                }
                if (currentHome != null) {
                    mHomeList.add(0, currentHome);
                }
            }
        }
        return mHomeList;
    }

    /**
     * Keeps only homes whose userType is 1, in stored order.
     */
    public List<IotHomeDTO> getManageHomeList() {
        List<IotHomeDTO> mHomeList = new ArrayList<>();
        UserInfo userInfo = this.getUserInfo();
        if (userInfo != null && userInfo.getHomeList() != null) {
            for (IotHomeDTO homeDTO : userInfo.getHomeList()) {
                if (homeDTO.getUserType() == 1) {
                    mHomeList.add(homeDTO);
                }
            }
        }
        return mHomeList;
    }

    /**
     * Served from the cache when set; otherwise reads the first row of sys_user_token. default_pwd
     * is stored as 0 or 1 and read back as a boolean. A missing row caches null, so the next call
     * queries again.
     */
    public UserToken getUserToken() {
        if (mUserToken != null) {
            return mUserToken;
        }
        SQLiteDatabase db = this.getReadableDatabase();
        UserToken result = null;
        Cursor cursor = db.rawQuery("SELECT access_token,refresh_token,token_type,auth_type,expires_in,scope, default_pwd,login_date,maturity_time FROM sys_user_token", null);
        if (cursor.moveToNext()) {
            result = new UserToken();
            result.setAccessToken(cursor.getString(0));
            result.setRefreshToken(cursor.getString(1));
            result.setTokenType(cursor.getString(2));
            result.setAuthType(cursor.getString(3));
            result.setExpiresIn(cursor.getLong(4));
            result.setScope(cursor.getString(5));
            int defaultPwdInt = cursor.getInt(6);
            boolean defaultPwd = defaultPwdInt == 1;
            result.setDefaultPwd(defaultPwd);
            result.setLoginDate(cursor.getLong(7));
            result.setMaturityTime(cursor.getLong(8));
        }
        cursor.close();
        mUserToken = result;
        return result;
    }

    public boolean hasToken() {
        UserToken token = this.getUserToken();
        return token != null;
    }

    /**
     * Saves the token, clears the cache and reloads it, so the cache holds the row as stored, with
     * login_date and maturity_time filled in.
     */
    public void loginUser(UserToken userToken) {
        if (userToken == null) return;
        this.saveUserToken(userToken);
        mUserToken = null;
        this.getUserToken();
    }

    /**
     * Keeps at most one row per auth type: any type other than "sms" is rewritten to "qrcode" on
     * the passed object, and the existing row of that type is deleted before the insert.
     * maturity_time is the login time in seconds plus expires_in, so a login at 1000 with
     * expires_in 7200 gives 8200; it stays null when expires_in is null. A cached token of the
     * same type only gets its default password flag updated.
     */
    public void saveUserToken(UserToken userToken) {
        if (mUserToken != null
                && StringUtil.isEqual(mUserToken.getAuthType(), userToken.getAuthType())) {
            mUserToken.setDefaultPwd(userToken.isDefaultPwd());
        }

        // Kept in seconds, unlike the millisecond times written to store_system_info and
        // store_user_login.
        Long loginTime = System.currentTimeMillis() / 1000;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            if (!"sms".equals(userToken.getAuthType())) {
                userToken.setAuthType("qrcode");
            }
            db.delete("sys_user_token", " auth_type = ? ", new String[]{
                    userToken.getAuthType()
            });
            ContentValues values = new ContentValues();
            values.put("scope", userToken.getScope());
            values.put("access_token", userToken.getAccessToken());
            values.put("refresh_token", userToken.getRefreshToken());
            values.put("token_type", userToken.getTokenType());
            values.put("auth_type", userToken.getAuthType());
            values.put("default_pwd", userToken.isDefaultPwd());
            values.put("expires_in", userToken.getExpiresIn());
            values.put("login_date", loginTime);
            if (userToken.getExpiresIn() != null) {
                values.put("maturity_time", loginTime + userToken.getExpiresIn());
            }

            db.insert("sys_user_token", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Removes only rows of the given auth type, and clears the cache only when it holds that type,
     * so a cached token of another type stays.
     */
    public void deleteLoginToken(UserToken userToken) {
        if (userToken != null) {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("sys_user_token", " auth_type = ? ", new String[]{
                    userToken.getAuthType()
            });
            if (mUserToken != null
                    && StringUtil.isEqual(mUserToken.getAuthType(), userToken.getAuthType())) {
                mUserToken = null;
            }
        }
    }

    /**
     * Removes every token row and the cached token.
     */
    public void deleteLoginToken() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("sys_user_token", null, null);
        mUserToken = null;
    }

    /**
     * Keeps a single user row: the table is emptied, then the object is stored as JSON with its
     * id. The cache is reloaded from the table, so later getUserInfo calls return a newly parsed
     * object rather than the one passed in, and listeners get the user info update broadcast.
     */
    public void saveUserInfo(UserInfo userInfo) {
        SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        try {
            db.delete("sys_user_info", null, null);
            ContentValues values = new ContentValues();
            values.put("id", userInfo.getId());
            values.put("info_json", JSONObject.toJSONString(userInfo));
            db.replace("sys_user_info", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        mUserInfo = null;
        mUserInfo = this.getUserInfo();
        Intent intent = new Intent("android.userInfo.update.action");
        intent.putExtra("message", "update");
        mContext.sendBroadcast(intent);
    }

    /**
     * Flattens the two-level icon object into icons_path rows whose id joins group and icon name
     * with "/", so group "g" with icon "i" gives id "g/i". Nothing is deleted, so rows with ids
     * that are no longer in the file stay.
     */
    public void saveIcons(JSONObject icons) {
        String id;

        SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        Set<String> typeSet = icons.keySet();
        for (String type : typeSet) {
            JSONObject group = icons.getJSONObject(type);
            Set<String> iconNames = group.keySet();
            for (String iconName : iconNames) {
                id = type + "/" + iconName;
                ContentValues values = new ContentValues();
                values.put("id", id);
                values.put("file_path", group.getString(iconName));
                db.replace("icons_path", null, values);
            }
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Returns every icon path keyed by "group/name" in table order; the result is not cached.
     */
    public LinkedHashMap<String, String> getIconsMap() {
        long time = System.currentTimeMillis();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT id, file_path from icons_path", null);
        LinkedHashMap<String, String> result = new LinkedHashMap<>();

        while (cursor.moveToNext()) {
            String id = cursor.getString(0);
            String value = cursor.getString(1);
            result.put(id, value);
        }
        cursor.close();
        LogUtil.d(TAG, "IconsMap 查询耗时: " + (System.currentTimeMillis() - time) + "ms");
        return result;
    }

    /**
     * Reads every value_range row into an id to text map; a read error keeps the rows read so far.
     */
    private LinkedHashMap<String, String> getRangeInfoMap() {
        long time = System.currentTimeMillis();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT id, range from value_range", null);
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        try {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                String value = cursor.getString(1);
                result.put(id, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        LogUtil.d(TAG, "取值范围 查询耗时: " + (System.currentTimeMillis() - time) + "ms");
        return result;
    }


    /**
     * Deletes every label whose id is not in the first list, then upserts the given labels; a null
     * or empty first list deletes all labels. With a first list of ["a","b"], only rows a and b
     * remain before the new labels are written. The label cache is then reloaded.
     */
    public void saveLabels(List<String> deleteLabels, List<IotLabel> labels) {
        String where = null;
        String[] whereArgs = null;
        if (deleteLabels != null && deleteLabels.size() > 0) {
            where = " id NOT IN (" + placeholders(deleteLabels.size()) + ") ";
            whereArgs = toArgs(deleteLabels);
        }
        SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        try {
            db.delete("sys_user_label", where, whereArgs);
            if (labels != null) {
                for (int index = 0; index < labels.size(); index++) {
                    ContentValues values = new ContentValues();
                    IotLabel label = labels.get(index);
                    values.put("id", label.getId());
                    values.put("name", label.getName());
                    values.put("sn_code", label.getSnCode());
                    values.put("online_icon", label.getOnLineIcon());
                    values.put("online_icon_source", label.getOnLineIconSource());
                    values.put("offline_icon", label.getOffLineIcon());
                    values.put("offline_icon_source", label.getOffLineIconSource());
                    values.put("close_icon", label.getCloseIcon());
                    values.put("close_icon_source", label.getCloseIconSource());
                    values.put("image", label.getImage());
                    values.put("image_source", label.getImageSource());
                    values.put("small_image", label.getSmallImage());
                    values.put("small_image_source", label.getSmallImageSource());
                    values.put("close_image", label.getCloseImage());
                    values.put("close_image_source", label.getCloseImageSource());
                    db.replace("sys_user_label", null, values);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        mLabels = null;
        this.getLabels();
    }

    /**
     * Reads the cache only, so it returns an empty list until labels have been loaded.
     */
    public List<IotLabel> getLabelBySnCode(String snCode) {
        List<IotLabel> result = new ArrayList<>();
        if (mLabels != null) {
            for (Map.Entry<String, IotLabel> entry : mLabels.entrySet()) {
                IotLabel value = entry.getValue();
                if (StringUtil.isEqual(value.getSnCode(), snCode)) {
                    result.add(value);
                }
            }
        }
        return result;
    }

    /**
     * Same keep-list delete as saveLabels, followed by an upsert of each area; both area caches
     * are then reset and reloaded.
     */
    public void saveAreas(List<String> deleteAreas, List<IotAreaDTO> areas) {
        String where = null;
        String[] whereArgs = null;
        if (deleteAreas != null && deleteAreas.size() > 0) {
            where = " id NOT IN (" + placeholders(deleteAreas.size()) + ") ";
            whereArgs = toArgs(deleteAreas);
        }
        SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        try {
            db.delete("sys_user_area", where, whereArgs);
            if (areas != null) {
                for (int index = 0; index < areas.size(); index++) {
                    IotAreaDTO area = areas.get(index);
                    this.saveArea(db, area);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        mAreas = null;
        mAreaMap = null;
        this.getAreas();
    }

    /**
     * A null parent id is stored as an empty string because getAreas finds top-level areas with
     * parent_id = "", so a null parent would hide the area.
     */
    private void saveArea(SQLiteDatabase db, IotAreaDTO area) {
        ContentValues values = new ContentValues();
        values.put("id", area.getId());
        values.put("name", area.getName());
        values.put("sn_code", area.getSnCode());
        values.put("icon_url", area.getIconUrl());
        values.put("icon_source", area.getIconSource());
        values.put("created", area.getCreated());
        values.put("parent_id", area.getParentId() != null ? area.getParentId() : "");
        db.replace("sys_user_area", null, values);
    }

    /**
     * Same keep-list delete as saveLabels on iot_smart, then an upsert of each smart and a rebuild
     * of both smart caches.
     */
    public void saveSmarts(List<String> deleteSmarts, List<IotSmartDTO> smarts) {
        String where = null;
        String[] whereArgs = null;
        if (deleteSmarts != null && deleteSmarts.size() > 0) {
            where = " id NOT IN (" + placeholders(deleteSmarts.size()) + ") ";
            whereArgs = toArgs(deleteSmarts);
        }
        SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        try {
            db.delete("iot_smart", where, whereArgs);
            if (smarts != null) {
                for (int index = 0; index < smarts.size(); index++) {
                    IotSmartDTO smart = smarts.get(index);
                    this.saveSmart(db, smart);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        mSmartDTOList = null;
        mSmartMap = null;
        this.getCacheSmarts();
    }

    private void saveSmart(SQLiteDatabase db, IotSmartDTO smart) {
        ContentValues values = new ContentValues();
        values.put("id", smart.getId());
        values.put("name", smart.getName());
        values.put("sn_code", smart.getSnCode());
        values.put("icon", smart.getIcon());
        values.put("status", smart.isStatus());
        values.put("mapping", smart.getMapping());
        values.put("remarks", smart.getRemarks());
        values.put("order_weight", smart.getOrderWeight());
        db.replace("iot_smart", null, values);
    }

    /**
     * Removes the first matching entry from the list cache, then the map entry, then the row.
     */
    public void deleteSmart(String id) {
        if (mSmartDTOList != null) {
            for (int index = 0; index < mSmartDTOList.size(); index++) {
                IotSmartDTO control = mSmartDTOList.get(index);
                if (StringUtil.isEqual(control.getId(), id)) {
                    mSmartDTOList.remove(index);
                    break;
                }
            }
        }
        if (mSmartMap != null) {
            mSmartMap.remove(id);
        }

        SQLiteDatabase db = this.getReadableDatabase();
        db.delete("iot_smart", " id = ? ", new String[]{id});
    }

    /**
     * Sets the status in both caches and the table; getCacheSmarts puts the same object into the
     * list and the map, so the second set repeats the first.
     */
    public void updateSmartStatus(String smartId, boolean status) {
        if (mSmartDTOList != null && !mSmartDTOList.isEmpty()) {
            for (IotSmartDTO smart : mSmartDTOList) {
                if (StringUtil.isEqual(smart.getId(), smartId)) {
                    smart.setStatus(status);
                    break;
                }
            }
        }
        if (mSmartMap != null && !mSmartMap.isEmpty()) {
            IotSmartDTO smartDTO = mSmartMap.get(smartId);
            if (smartDTO != null) {
                smartDTO.setStatus(status);
            }
        }
        ContentValues values = new ContentValues();
        values.put("status", status);
        SQLiteDatabase db = this.getReadableDatabase();
        db.update("iot_smart", values, " id = ? ", new String[]{smartId});
    }

    /**
     * Applies one area change message and returns early unless code is 200. ADD builds an area
     * with the current time in seconds as created, UPDATE renames an area found through the cache,
     * and DELETE removes the row and clears area_id on that gateway's controls in the table, in
     * both control caches and in DeviceImpl. The area cache is then rebuilt inside the transaction
     * and a data refresh broadcast goes out.
     */
    public void saveAreaInfo(JSONObject data) {
        if (!data.containsKey("code")) return;
        int code = data.getIntValue("code");
        if (code != 200) return;
        String type = data.getString("type");
        SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        try {
            String id = data.getString("id");
            String snCode = data.getString("snCode");
            switch (type) {
                case ADD:
                    IotAreaDTO area = new IotAreaDTO();
                    area.setId(id);
                    area.setName(data.getString("name"));
                    area.setParentId(data.getString("parentId"));
                    area.setSnCode(snCode);
                    area.setCreated(System.currentTimeMillis() / 1000);
                    this.saveArea(db, area);
                    break;
                case UPDATE:
                    // Only the name changes; an id that is not in the area cache is ignored.
                    area = this.getAreaQuickly(id);
                    if (area != null) {
                        area.setName(data.getString("name"));
                        this.saveArea(db, area);
                    }
                    break;
                case DELETE:
                    db.delete("sys_user_area", " id = ? AND sn_code = ?", new String[]{id, snCode});
                    ContentValues values = new ContentValues();
                    values.put("area_id", "");
                    db.update("iot_device_control", values, " area_id = ? AND sn_code = ? ", new String[]{id, snCode});
                    if (mControlMap != null) {
                        for (Map.Entry<String, IotControlDTO> entry : mControlMap.entrySet()) {
                            IotControlDTO control = entry.getValue();
                            if (StringUtil.isEqual(control.getAreaId(), id)) {
                                control.setAreaId("");
                            }
                        }
                    }
                    if (mControls != null) {
                        for (IotControlDTO control : mControls) {
                            if (StringUtil.isEqual(control.getAreaId(), id)) {
                                control.setAreaId("");
                            }
                        }
                    }
                    DeviceImpl.updateDeviceArea(data.getString("id"), "");
                    break;
            }
            mAreas = null;
            mAreaMap = null;
            this.getAreas();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        Intent intent = new Intent("android.data.refresh.action");
        mContext.sendBroadcast(intent);
    }

    /**
     * Works on one gateway: deletes that sn code's scenes whose ids are not in the list, or all of
     * them when the list is null or empty, then upserts the given scenes through updateScenes. A
     * null sn code becomes the text "null" here and matches no row.
     */
    public void saveScenes(List<String> deleteScenes, List<IotSceneDTO> scenes, String snCode) {
        SQLiteDatabase db = this.getReadableDatabase();
        String where;
        where = " sn_code = ?";
        String[] whereArgs = new String[]{String.valueOf(snCode)};
        if (deleteScenes != null && deleteScenes.size() > 0) {
            where += " AND id NOT IN (" + placeholders(deleteScenes.size()) + ")";
            whereArgs = toArgs(String.valueOf(snCode), deleteScenes);
        }

        db.delete("iot_scene", where, whereArgs);
        this.updateScenes(scenes);
    }

    /**
     * Upserts each scene in one transaction, resets the list cache and rebuilds it (getCacheScenes
     * rebuilds the list and map when either is null), then sends the scene update broadcast.
     */
    public void updateScenes(List<IotSceneDTO> scenes) {
        SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        try {
            if (scenes != null) {
                for (int index = 0; index < scenes.size(); index++) {
                    IotSceneDTO device = scenes.get(index);
                    db.replace("iot_scene", null, sceneToDbCv(device));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        mSceneDTOList = null;
        this.getCacheScenes();
        Intent intent = new Intent("android.scene.update.action");
        intent.putExtra("message", "update");
        mContext.sendBroadcast(intent);
    }

    /**
     * Rows are written with replace, so a scene whose device list is null ends up with no
     * device_list value. Booleans go in as 0 or 1 and are read back with == 1.
     */
    private ContentValues sceneToDbCv(IotSceneDTO device) {
        ContentValues values = new ContentValues();
        values.put("id", device.getId());
        values.put("name", device.getName());
        values.put("change", device.isChange());
        values.put("delayed", device.getDelayed());
        values.put("sn_code", device.getSnCode());
        values.put("order_weight", device.getOrderWeight());
        values.put("on_icon", device.getOnIcon());
        values.put("on_image", device.getOnImage());
        values.put("on_icon_source", device.getOnIconSource());
        values.put("on_image_source", device.getOnImageSource());
        values.put("status", device.getStatus());
        if (device.getDeviceList() != null) {
            values.put("device_list", JSON.toJSONString(device.getDeviceList()));
        }
        values.put("disable_push", device.isDisablePush());
        return values;
    }


    /**
     * Renames the scene in the table and in both caches.
     */
    public void updateScene(String sceneId, String name) {
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", name);
        db.update("iot_scene", values, " id = ? ", new String[]{sceneId});
        if (mSceneDTOList != null) {
            for (IotSceneDTO control : mSceneDTOList) {
                if (StringUtil.isEqual(control.getId(), sceneId)) {
                    control.setName(name);
                    break;
                }
            }
        }
        if (mSceneMap != null) {
            IotSceneDTO sceneDTO = mSceneMap.get(sceneId);
            if (sceneDTO != null) {
                sceneDTO.setName(name);
            }
        }
    }

    /**
     * Returns a copy so the caller can reorder it without changing the cache.
     */
    public List<IotSceneDTO> getSortableScenes() {
        List<IotSceneDTO> list = this.getCacheScenes();
        if (list != null) {
            List<IotSceneDTO> sortableList = new ArrayList<>(list);
            return sortableList;
        }
        return null;
    }

    /**
     * Rebuilds when either the list or the map is missing. The old list and map are cleared first,
     * so anyone still holding them sees them empty. Rows arrive ordered by order_weight; when the
     * user has more than one sn code the list is re-sorted by sn code, and the stable sort keeps
     * weights in order within a gateway, so weights 1 on S2, 2 on S1 and 3 on S2 give S1/2, S2/1,
     * S2/3.
     */
    public List<IotSceneDTO> getCacheScenes() {
        if (mSceneDTOList == null || mSceneMap == null) {
            if (mSceneDTOList != null) {
                mSceneDTOList.clear();
            }
            if (mSceneMap != null) {
                mSceneMap.clear();
            }
            List<IotSceneDTO> list = new ArrayList<>();
            Map<String, IotSceneDTO> map = new ConcurrentHashMap<>();
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT id,name,change,delayed,sn_code,order_weight,on_icon,on_image," +
                            "on_icon_source,on_image_source,status,device_list,disable_push" +
                            " FROM iot_scene ORDER BY order_weight",
                    null);
            while (cursor.moveToNext()) {
                IotSceneDTO scene = new IotSceneDTO();
                scene.setId(cursor.getString(0));
                scene.setName(cursor.getString(1));
                scene.setChange(cursor.getInt(2) == 1);
                scene.setDelayed(cursor.getInt(3));
                scene.setSnCode(cursor.getString(4));
                scene.setOrderWeight(cursor.getInt(5));
                scene.setOnIcon(cursor.getString(6));
                scene.setOnImage(cursor.getString(7));
                scene.setOnIconSource(cursor.getInt(8));
                scene.setOnImageSource(cursor.getInt(9));
                scene.setStatus(cursor.getInt(10));
                String deviceList = cursor.getString(11);
                if (!StringUtil.isEmpty(deviceList)) {
                    scene.setDeviceList(JSON.parseArray(deviceList, EventDeviceBean.class));
                }
                scene.setDisablePush(cursor.getInt(12) == 1);
                list.add(scene);
                map.put(scene.getId(), scene);
            }
            cursor.close();
            UserInfo userInfo = this.getInstance().getUserInfo();
            JSONObject snCodeMap = userInfo.snCodeMap();
            if (snCodeMap != null && snCodeMap.size() > 1) {
                Collections.sort(list, new Comparator<IotSceneDTO>() {
                    @Override
                    public int compare(final IotSceneDTO object1, final IotSceneDTO object2) {
                        return object1.getSnCode().compareTo(object2.getSnCode());
                    }
                });
            }
            // A copy-on-write list, so readers can keep iterating while another thread removes
            // entries.
            mSceneDTOList = new CopyOnWriteArrayList<>(list);
            mSceneMap = map;
        }
        return mSceneDTOList;
    }

    /**
     * Loads the scenes on first use; returns null for an empty id or an unknown scene.
     */
    public synchronized IotSceneDTO getSceneQuickly(String sceneId) {
        if (mSceneMap == null) {
            this.getCacheScenes();
        }
        if (mSceneMap == null || StringUtil.isEmpty(sceneId)) return null;
        return mSceneMap.get(sceneId);
    }

    /**
     * The cached scene changes at once, while the table write runs later in a background task, so
     * a read from the table right afterwards may still show the old status.
     */
    public void updateSceneStatus(final String sceneId, final int status) {
        IotSceneDTO sceneDTO = this.getSceneQuickly(sceneId);
        if (sceneDTO != null) {
            sceneDTO.setStatus(status);
        }
        new AbstractAsyncTask() {

            @Override
            protected Boolean doInBackground(Void... voids) {
                SQLiteDatabase db = SqliteHelper.this.getReadableDatabase();
                ContentValues values = new ContentValues();
                values.put("status", status);
                db.update("iot_scene", values, "id = ? ", new String[]{
                        sceneId
                });
                return true;
            }
        }.setPoolType(3).execute();
    }

    /**
     * Same rebuild as getCacheScenes for iot_smart: ordered by order_weight, regrouped by sn code
     * when the user has more than one, with status read back from 0 or 1.
     */
    public List<IotSmartDTO> getCacheSmarts() {
        if (mSmartDTOList == null || mSmartMap == null) {
            if (mSmartDTOList != null) {
                mSmartDTOList.clear();
            }
            if (mSmartMap != null) {
                mSmartMap.clear();
            }
            List<IotSmartDTO> list = new ArrayList<>();
            Map<String, IotSmartDTO> map = new ConcurrentHashMap<>();
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT id,name,sn_code,icon,status,mapping,remarks,order_weight" +
                            " FROM iot_smart ORDER BY order_weight",
                    null);
            while (cursor.moveToNext()) {
                IotSmartDTO controlDTO = new IotSmartDTO();
                controlDTO.setId(cursor.getString(0));
                controlDTO.setName(cursor.getString(1));
                controlDTO.setSnCode(cursor.getString(2));
                controlDTO.setIcon(cursor.getString(3));
                controlDTO.setStatus(cursor.getInt(4) == 1);
                controlDTO.setMapping(cursor.getInt(5));
                controlDTO.setRemarks(cursor.getString(6));
                controlDTO.setOrderWeight(cursor.getInt(7));
                list.add(controlDTO);
                map.put(controlDTO.getId(), controlDTO);
            }
            cursor.close();
            UserInfo userInfo = this.getInstance().getUserInfo();
            JSONObject snCodeMap = userInfo.snCodeMap();
            if (snCodeMap != null && snCodeMap.size() > 1) {
                Collections.sort(list, new Comparator<IotSmartDTO>() {
                    @Override
                    public int compare(final IotSmartDTO object1, final IotSmartDTO object2) {
                        return object1.getSnCode().compareTo(object2.getSnCode());
                    }
                });
            }
            mSmartDTOList = new CopyOnWriteArrayList<>(list);
            mSmartMap = map;
        }
        return mSmartDTOList;
    }

    /**
     * Merges a control state change. It does nothing without a control id, when both maps are
     * null, or when DeviceImpl has no device for the id. Values in propertyMap are merged into the
     * control's existing map and pushed to the device; a non-empty powerstate and a non-empty
     * propertyTrueMap replace the old ones on the control and its group properties. The table is
     * updated later in a background task with only the changed columns.
     */
    public void updateControl(final String controlId, final JSONObject propertyMap, final JSONObject propertyTrueMap, final String powerstate) {
        if (StringUtil.isEmpty(controlId)) return;
        if (propertyTrueMap == null && propertyMap == null) return;
        AppDevice device = DeviceImpl.getControlDeviceQuickly(controlId);
        if (device == null) return;

        GroupOnProperties groupOnProperties = device.getGroupOnProperties();

        IotControlDTO controlDTO = this.getControlQuickly(controlId);
        JSONObject pMap = controlDTO.getPropertyMap();
        if (pMap == null) {
            pMap = new JSONObject();
        }
        try {
            if (propertyMap != null) {
                for (String key : propertyMap.keySet()) {
                    // Each value is stored as its string form, so 50 becomes "50"; existing keys
                    // that are not in propertyMap are kept.
                    pMap.put(key, propertyMap.getString(key));
                }
                controlDTO.setPropertyMap(pMap);
                device.updatePropertiesValue(pMap);
            }

            if (!StringUtil.isEmpty(powerstate)) {
                controlDTO.setPowerstate(powerstate);
                groupOnProperties.setPowerState(powerstate);
            }

            if (propertyTrueMap != null && !propertyTrueMap.isEmpty()) {
                controlDTO.setPropertyTrueMap(propertyTrueMap);
                groupOnProperties.setProperties(propertyTrueMap);
            }

            // Serialized now, so the background write stores the map as it is at this point.
            final String pInfo = JSONObject.toJSONString(pMap);


            new AbstractAsyncTask() {

                @Override
                protected Boolean doInBackground(Void... voids) {
                    ContentValues values = new ContentValues();
                    if (propertyMap != null) {
                        values.put("property_map", pInfo);
                    }
                    if (!StringUtil.isEmpty(powerstate)) {
                        values.put("powerstate", powerstate);
                    }
                    if (propertyTrueMap != null && !propertyTrueMap.isEmpty()) {
                        values.put("property_true_map", JSONObject.toJSONString(propertyTrueMap));
                    }
                    // No update runs when no column was added, for example when only an empty
                    // propertyTrueMap was passed.
                    if (values.size() > 0) {
                        SQLiteDatabase db = SqliteHelper.this.getWritableDatabase();
                        db.update("iot_device_control", values, "id = ? ", new String[]{
                                controlId
                        });
                    }
                    return true;
                }
            }.setPoolType(3).execute();
        } catch (Exception e) {
            LogUtil.i(TAG, e.toString());
        }

    }

    /**
     * Stamps every event with its source and source id, then stores the list under a key of source
     * plus source id (source "s" with id "1" gives "s1", with no id just "s"), or under "all" when
     * the source is empty. A new list replaces any earlier one for the same key.
     */
    public void saveIntervalEvents(final String source, String sourceId, final List<IntervalEventDTO> intervalEventDTOS) {
        if (intervalEventDTOS != null) {
            for (IntervalEventDTO dto: intervalEventDTOS){
                dto.setSource(source);
                dto.setSourceId(sourceId);
            }
        }
        String type = "";
        if (!StringUtil.isEmpty(source)) {
            type = source;
            if (StringUtil.isEmpty(sourceId)) {
                sourceId = "";
            }
            type += sourceId;
        } else {
            type = ALL;
        }
        intervalEventListMap.put(type, intervalEventDTOS);
    }

    /**
     * Builds the key as saveIntervalEvents does and returns a new list, empty when nothing is
     * stored, so callers can change it freely.
     */
    public List<IntervalEventDTO> getIntervalEvents(String source, String sourceId) {
        String type = "";
        if (!StringUtil.isEmpty(source)) {
            type = source;
            if (StringUtil.isEmpty(sourceId)) {
                sourceId = "";
            }
            type += sourceId;
        } else {
            type = ALL;
        }
        List<IntervalEventDTO> allList = new ArrayList<>();
        List<IntervalEventDTO> list = intervalEventListMap.get(type);
        if (list != null) {
            allList.addAll(list);
        }

        return allList;
    }

    /**
     * The id column overrides any id inside the JSON. With no row the cache stays null and the
     * next call queries again.
     */
    public UserInfo getUserInfo() {
        if (mUserInfo != null) {
            return mUserInfo;
        }
        SQLiteDatabase db = this.getReadableDatabase();
        UserInfo result = null;
        Cursor cursor = db.rawQuery("SELECT id,info_json FROM sys_user_info ", null);
        if (cursor != null && cursor.moveToNext()) {
            result = JSONObject.parseObject(cursor.getString(1), UserInfo.class);
            result.setId(cursor.getString(0));
        }
        if (cursor != null)
            cursor.close();
        mUserInfo = result;
        return result;
    }

    /**
     * Builds "parent/child" from the show texts when the product has a parent product, just the
     * product's own text when it has none, and an empty string for an unknown id; an empty id or
     * "all" gives the fixed 我的设备 label.
     */
    public String getShowProductName(String productTypeId) {
        String text = "";
        if (!StringUtil.isEmpty(productTypeId) && !SqliteHelper.ALL.equals(productTypeId)) {
            IotProductDTO product = this.getIotProduct(productTypeId);
            if (product != null) {
                IotProductDTO parent = this.getIotProduct(product.getProductTypeId());
                if (parent != null) {
                    text = parent.getShowText() + "/" + product.getShowText();
                } else {
                    text = text + product.getShowText();
                }
            }
        } else {
            text = "我的设备";
        }
        return text;
    }

    /**
     * Loads the labels on first use; returns null for an unknown id.
     */
    public IotLabel getLabelQuickly(String labelId) {
        if (mLabels == null) {
            mLabels = this.getLabels();
        }
        if (mLabels != null) {
            return mLabels.get(labelId);
        }
        return null;
    }

    /**
     * Loads the product tree when the cache is missing or empty. mProductMap is replaced by an
     * empty map first because getIotProductListBySql adds every product it reads to it, so the
     * flat map and the tree are rebuilt together.
     */
    public LinkedHashMap<String, IotProductDTO> getProductTypes() {
        if (mProducts == null || mProducts.isEmpty()) {
            mProductMap = null;
            mProductMap = new LinkedHashMap<>();
            long time = System.currentTimeMillis();
            mProducts = this.getIotProductDTOList("");
            LogUtil.d(TAG, "getProductTypes 查询产品完毕" + "  耗时：" + (System.currentTimeMillis() - time) + "ms");
        }
        return mProducts;
    }

    /**
     * Served from the cache when set; otherwise reads every label ordered by order_weight and
     * caches the result.
     */
    public LinkedHashMap<String, IotLabel> getLabels() {
        if (mLabels != null) {
            return mLabels;
        }
        LinkedHashMap<String, IotLabel> result = new LinkedHashMap<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT id,name,sn_code,online_icon,offline_icon," +
                        "close_icon,image,small_image,close_image,online_icon_source,offline_icon_source,close_icon_source," +
                        "image_source,small_image_source,close_image_source" +
                        " FROM sys_user_label ORDER BY order_weight",
                null);
        while (cursor.moveToNext()) {
            IotLabel label = new IotLabel();
            label.setId(cursor.getString(0));
            label.setName(cursor.getString(1));
            label.setSnCode(cursor.getString(2));
            label.setOnLineIcon(cursor.getString(3));
            label.setOffLineIcon(cursor.getString(4));
            label.setCloseIcon(cursor.getString(5));
            label.setImage(cursor.getString(6));
            label.setSmallImage(cursor.getString(7));
            label.setCloseImage(cursor.getString(8));
            label.setOnLineIconSource(cursor.getInt(9));
            label.setOffLineIconSource(cursor.getInt(10));
            label.setCloseIconSource(cursor.getInt(11));
            label.setImageSource(cursor.getInt(12));
            label.setSmallImageSource(cursor.getInt(13));
            label.setCloseImageSource(cursor.getInt(14));
            result.put(label.getId(), label);
        }
        cursor.close();
        mLabels = result;
        return result;
    }

    /**
     * An empty id selects top-level products, those whose product_type_id is null or empty; any
     * other id selects that product's direct children. Results come in order_weight order.
     */
    private LinkedHashMap<String, IotProductDTO> getIotProductDTOList(String productTypeId) {
        String sql = PRODUCT_SQL;
        String[] selectionArgs = null;
        if (!StringUtil.isEmpty(productTypeId)) {
            sql += " where product_type_id = ? ";
            selectionArgs = new String[]{
                    productTypeId
            };
        } else {
            sql += " where product_type_id is null or product_type_id = '' ";
        }
        sql += " order by order_weight ";

        return this.getIotProductListBySql(sql, selectionArgs);
    }

    /**
     * Reads each product by column position as laid out in PRODUCT_SQL. For each row it queries
     * that row's own children, so the whole tree below a product loads depth first with one query
     * per product, and every product at any depth is also put into mProductMap. A failure stops
     * the loop and returns the rows read so far.
     */
    private LinkedHashMap<String, IotProductDTO> getIotProductListBySql(String sql, String[] selectionArgs) {
        LinkedHashMap<String, IotProductDTO> list = new LinkedHashMap<>();
        try (Cursor cursor = this.getReadableDatabase().rawQuery(sql, selectionArgs)) {
            while (cursor.moveToNext()) {
                IotProductDTO product = new IotProductDTO();
                product.setId(cursor.getString(0));
                product.setProductClass(cursor.getString(1));
                product.setProductTypeId(cursor.getString(2));
                String groupingMapStr = cursor.getString(3);
                if (!StringUtil.isEmpty(groupingMapStr)) {
                    JSONObject groupingMap = JSONObject.parseObject(groupingMapStr);
                    product.setGroupingMap(groupingMap);
                }
                product.setName(cursor.getString(4));
                product.setAlias(cursor.getString(5));
                product.setOrderWeight(cursor.getInt(6));
                product.setOnLineIcon(cursor.getString(7));
                product.setOffLineIcon(cursor.getString(8));
                product.setCloseIcon(cursor.getString(9));
                product.setImage(cursor.getString(10));
                product.setSmallImage(cursor.getString(11));
                product.setCloseImage(cursor.getString(12));
                product.setOnLineIconSource(cursor.getInt(13));
                product.setOffLineIconSource(cursor.getInt(14));
                product.setCloseIconSource(cursor.getInt(15));
                product.setImageSource(cursor.getInt(16));
                product.setSmallImageSource(cursor.getInt(17));
                product.setCloseImageSource(cursor.getInt(18));
                product.setFullPower(cursor.getInt(19) == 1);
                product.setBrightness(cursor.getInt(20) == 1);

                // Parsed with ordered fields into a LinkedHashMap, so the weight order written by
                // saveProduct is kept.
                String productProperties = cursor.getString(21);
                if (!StringUtil.isEmpty(productProperties)) {
                    LinkedHashMap<String, AppProductProperty> propertyMap = JSONObject.parseObject(productProperties,
                            new TypeReference<LinkedHashMap<String, AppProductProperty>>() {
                            }, Feature.OrderedField);
                    product.setProductProperties(propertyMap);
                }

                String serviceGroups = cursor.getString(22);
                if (!StringUtil.isEmpty(serviceGroups)) {
                    LinkedHashMap<String, AppProductServiceGroup> serviceGroupMap = JSONObject.parseObject(serviceGroups,
                            new TypeReference<LinkedHashMap<String, AppProductServiceGroup>>() {
                            }, Feature.OrderedField);
                    product.setProductServiceGroups(serviceGroupMap);
                }

                String modelProperties = cursor.getString(23);
                if (!StringUtil.isEmpty(modelProperties)) {
                    LinkedHashMap<String, List<String>> modelPropertyMap = JSONObject.parseObject(modelProperties,
                            new TypeReference<LinkedHashMap<String, List<String>>>() {
                            }, Feature.OrderedField);
                    product.setModelProperties(modelPropertyMap);
                }


                product.setZigBee(cursor.getInt(24) == 1);

                LinkedHashMap<String, IotProductDTO> productChildren = this.getIotProductDTOList(product.getId());
                if (productChildren.size() > 0) {
                    product.setProductChildren(productChildren);
                }
                list.put(product.getId(), product);
                mProductMap.put(product.getId(), product);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }


    /**
     * Loads from the top level (empty parent id), which also fills mAreaMap and adds the synthetic
     * per-gateway areas.
     */
    public List<IotAreaDTO> getAreas() {
        if (mAreas == null) {
            List<IotAreaDTO> list = this.getIotDeviceAreaList("");
            mAreas = new CopyOnWriteArrayList<>(list);

        }
        return mAreas;
    }

    /**
     * When the map is missing, the list is reset as well, since only a fresh load fills the map.
     */
    public IotAreaDTO getAreaQuickly(String areaId) {
        if (mAreaMap == null) {
            mAreas = null;
            this.getAreas();
        }
        if (mAreaMap == null || StringUtil.isEmpty(areaId)) return null;
        return mAreaMap.get(areaId);
    }


    /**
     * Looks at the product and its direct children only, not at deeper levels.
     */
    private IotProductDTO getProductById(IotProductDTO product, String id) {
        if (product.getId().equals(id)) {
            return product;
        }
        LinkedHashMap<String, IotProductDTO> productChildren = product.getProductChildren();
        if (productChildren != null) {
            for (Map.Entry<String, IotProductDTO> entry : productChildren.entrySet()) {
                if (entry.getKey().equals(id)) {
                    return entry.getValue();
                }
            }
        }

        return null;
    }

    /**
     * Depth-first search through the area and all of its descendants.
     */
    private IotAreaDTO getArea(IotAreaDTO device, String id) {
        if (device.getId().equals(id)) {
            return device;
        }

        if (device.getChildren() != null) {
            for (int i = 0; i < device.getChildren().size(); i++) {
                IotAreaDTO result = this.getArea(device.getChildren().get(i), id);
                if (result != null) return result;
            }
        }
        return null;
    }

    /**
     * Returns the area id followed by the ids of all its descendants, or null for an empty or
     * "all" id. An id that is not found still gives a list holding just itself. With area A whose
     * child is B and whose grandchild is C, the result is A followed by B and C in map order.
     */
    public List<String> getAreaIds(String areaId) {
        IotAreaDTO device = null;
        if (areaId == null || "".equals(areaId) || "all".equals(areaId)) return null;
        List<String> result = new ArrayList<>();
        result.add(areaId);
        List<IotAreaDTO> areaDTOList = this.getAreas();
        for (int i = 0; i < areaDTOList.size(); i++) {
            IotAreaDTO doDevice = this.getArea(areaDTOList.get(i), areaId);
            if (doDevice != null) {
                device = doDevice;
                break;
            }
        }
        if (device != null && device.getChildren() != null) {
            // Besides collecting the ids, this call sets each descendant's parentId to the area it
            // sits under, changing the cached objects.
            Map<String, IotAreaDTO> result1 = this.getArea(device.getChildren(), device.getId());
            if (result1 != null) {
                result.addAll(result1.keySet());
            }


        }
        return result;
    }

    /**
     * Returns the id followed by its direct children's ids, or null for an empty or "all" id. Only
     * top-level products and their direct children are searched.
     */
    public List<String> getProductIds(String productTypeId) {
        if (productTypeId == null || "".equals(productTypeId) || "all".equals(productTypeId)) return null;
        List<String> result = new ArrayList<>();
        result.add(productTypeId);
        IotProductDTO product = null;
        LinkedHashMap<String, IotProductDTO> productTypes = this.getProductTypes();
        for (Map.Entry<String, IotProductDTO> entry : productTypes.entrySet()) {
            IotProductDTO iotProductDTO = this.getProductById(entry.getValue(), productTypeId);
            if (iotProductDTO != null) {
                product = iotProductDTO;
                break;
            }
        }
        if (product != null) {
            Map<String, IotProductDTO> childrenMap = product.getProductChildren();
            if (childrenMap != null) {
                result.addAll(childrenMap.keySet());
            }
        }
        return result;
    }

    /**
     * Recursively builds the area tree below a parent id and puts every area it reads into
     * mAreaMap. Only the top-level call, with an empty id, adds for each of the user's sn codes a
     * synthetic unassigned area inserted at the front, and re-sorts the list by sn code when there
     * is more than one. A null argument drops the parent filter and selects every area.
     */
    private List<IotAreaDTO> getIotDeviceAreaList(String area) {
        List<IotAreaDTO> list = new ArrayList<>();
        String sql = "SELECT id,name,sn_code,parent_id,icon_url,icon_source,created" +
                " FROM sys_user_area ";
        String[] selectionArgs = null;
        if (area != null) {
            sql += " where parent_id = ?";
            selectionArgs = new String[]{
                    area
            };
        }
        sql += " order by created ";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, selectionArgs);
        while (cursor.moveToNext()) {
            IotAreaDTO device = new IotAreaDTO();
            device.setId(cursor.getString(0));
            device.setName(cursor.getString(1));
            device.setSnCode(cursor.getString(2));
            device.setParentId(cursor.getString(3));
            device.setIconUrl(cursor.getString(4));
            device.setIconSource(cursor.getInt(5));
            device.setCreated(cursor.getLong(6));
            List<IotAreaDTO> children = this.getIotDeviceAreaList(device.getId());
            if (children.size() > 0) {
                device.setChildren(children);
            }
            list.add(device);
            if (mAreaMap == null) {
                mAreaMap = new ConcurrentHashMap<>();
            }
            mAreaMap.put(device.getId(), device);
        }
        cursor.close();
        if (mAreaMap == null) {
            mAreaMap = new ConcurrentHashMap<>();
        }
        UserInfo userInfo = this.getUserInfo();
        JSONObject snCodeMap = userInfo.snCodeMap();
        if (snCodeMap != null) {
            if (StringUtil.isEmpty(area)) {
                Set<String> keys = snCodeMap.keySet();
                for (String snCode : keys) {
                    IotAreaDTO areaDTO = new IotAreaDTO();
                    // The synthetic id is "others|" plus the sn code, so it cannot collide with
                    // the ids of real areas of that gateway read above.
                    areaDTO.setId(SqliteHelper.OTHERS + "|" + snCode);
                    areaDTO.setName("未分区");
                    areaDTO.setSnCode(snCode);
                    // An existing synthetic entry in the map is kept, while the list gets a new
                    // object on each load.
                    if (mAreaMap.get(SqliteHelper.OTHERS + "|" + snCode) == null) {
                        mAreaMap.put(areaDTO.getId(), areaDTO);
                    }
                    list.add(0, areaDTO);
                }
                // Each synthetic area was put ahead of the real ones and the sort is stable, so
                // with sn codes S1 and S2, real area a on S2 and b on S1, the list ends as
                // others|S1, b, others|S2, a.
                if (snCodeMap.size() > 1) {
                    Collections.sort(list, new Comparator<IotAreaDTO>() {
                        @Override
                        public int compare(final IotAreaDTO object1, final IotAreaDTO object2) {
                            return object1.getSnCode().compareTo(object2.getSnCode());
                        }
                    });
                }

            }

        }
        return list;
    }

    /**
     * Flattens a subtree into an id to area map, setting each area's parentId to the id of the
     * area it sits under; this changes the cached objects. An id already in the result keeps its
     * first entry.
     */
    public Map<String, IotAreaDTO> getArea(List<IotAreaDTO> children, String parentId) {
        Map<String, IotAreaDTO> result = new ConcurrentHashMap<>();
        for (IotAreaDTO device : children) {
            if (result.get(device.getId()) == null) {
                device.setParentId(parentId);
                result.put(device.getId(), device);
            }
            if (device.getChildren() != null && device.getChildren().size() > 0) {
                result.putAll(this.getArea(device.getChildren(), device.getId()));
            }
        }
        return result;
    }

    /**
     * Loads the tree when either product cache is empty, then looks in the flat map, so ids at any
     * depth are found.
     */
    public IotProductDTO getIotProduct(String productId) {
        if (mProductMap == null || mProductMap.isEmpty() || mProducts == null || mProducts.isEmpty()) {
            this.getProductTypes();
        }
        if (mProductMap != null) {
            return mProductMap.get(productId);
        }
        return null;
    }

    /**
     * Same per-gateway keep-list delete as saveScenes, on iot_device_control, followed by
     * updateControls.
     */
    public void saveControlList(List<String> deleteControls, List<IotControlDTO> controls, String snCode) {
        SQLiteDatabase db = this.getReadableDatabase();
        String where;
        where = " sn_code = ?";
        String[] whereArgs = new String[]{String.valueOf(snCode)};
        if (deleteControls != null && deleteControls.size() > 0) {
            where += " AND id NOT IN (" + placeholders(deleteControls.size()) + ")";
            whereArgs = toArgs(String.valueOf(snCode), deleteControls);
        }

        db.delete("iot_device_control", where, whereArgs);

        this.updateControls(controls);
    }

    /**
     * Deletes the listed controls of one gateway. The ids are first passed through
     * CommonUtil.contactArray with "|" plus the sn code, and the array it returns is what is
     * matched against the stored ids, the list cache, the map cache and DeviceImpl.
     */
    public void deleteControlList(JSONArray deleteControls, String snCode) {
        if (deleteControls == null || deleteControls.size() <= 0) return;
        deleteControls = CommonUtil.contactArray(deleteControls, "|" + snCode);

        if (deleteControls == null || deleteControls.isEmpty()) return;
        String where;
        SQLiteDatabase db = this.getReadableDatabase();
        where = " sn_code = ?";
        where += " AND id IN (" + placeholders(deleteControls.size()) + ")";
        db.delete("iot_device_control", where, toArgs(String.valueOf(snCode), deleteControls));
        if (mControls != null) {
            // Walks backward so that removing an entry does not shift the indices still to be
            // checked.
            for (int index = mControls.size() - 1; index >= 0; index--) {
                if (deleteControls.contains(mControls.get(index).getId())) {
                    mControls.remove(index);
                }
            }
        }

        if (mControlMap != null) {
            for (Object object : deleteControls) {
                if (object instanceof String) {
                    mControlMap.remove(object);
                }
            }
        }

        DeviceImpl.removeControlDevices(deleteControls);

    }

    /**
     * Same as deleteControlList for scenes, without a DeviceImpl call.
     */
    public void deleteSceneList(JSONArray deleteControls, String snCode) {
        if (deleteControls == null || deleteControls.size() <= 0) return;
        deleteControls = CommonUtil.contactArray(deleteControls, "|" + snCode);

        if (deleteControls == null || deleteControls.isEmpty()) return;
        String where;
        SQLiteDatabase db = this.getReadableDatabase();
        where = " sn_code = ?";
        where += " AND id IN (" + placeholders(deleteControls.size()) + ")";
        db.delete("iot_scene", where, toArgs(String.valueOf(snCode), deleteControls));
        if (mSceneDTOList != null) {
            for (int index = mSceneDTOList.size() - 1; index >= 0; index--) {
                if (deleteControls.contains(mSceneDTOList.get(index).getId())) {
                    mSceneDTOList.remove(index);
                }
            }
        }

        if (mSceneMap != null) {
            for (Object object : deleteControls) {
                if (object instanceof String) {
                    mSceneMap.remove(object);
                }
            }
        }


    }

    /**
     * Upserts every control in one transaction. Null id lists and maps are stored as "[]" or "{}",
     * so readers parse empty JSON rather than a missing value. Both control caches are then reset
     * and rebuilt before DeviceImpl.refreshControlDevices is called.
     */
    public void updateControls(List<IotControlDTO> controls) {
        SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        try {
            if (controls != null) {
                for (int index = 0; index < controls.size(); index++) {
                    IotControlDTO device = controls.get(index);
                    ContentValues values = new ContentValues();
                    values.put("id", device.getId());
                    values.put("name", device.getName());
                    values.put("modular_type_id", device.getModularTypeId());
                    values.put("area_id", device.getAreaId());
                    values.put("sn_code", device.getSnCode());
                    values.put("order_weight", device.getOrderWeight());
                    values.put("product_id", device.getProductId());
                    values.put("user_device_ids", device.getUserDeviceIds() != null ? JSONArray.toJSONString(device.getUserDeviceIds()) : "[]");
                    values.put("powerstate", device.getPowerstate());
                    values.put("property_map", device.getPropertyMap() != null ? JSONObject.toJSONString(device.getPropertyMap()) : "{}");
                    values.put("property_true_map", device.getPropertyTrueMap() != null ? JSONObject.toJSONString(device.getPropertyTrueMap()) : "{}");
                    values.put("properties", device.getProperties() != null ? JSONObject.toJSONString(device.getProperties()) : "{}");
                    values.put("disable_push", device.isDisablePush());
                    db.replace("iot_device_control", null, values);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        mControls = null;
        mControlMap = null;
        this.getControls();

        DeviceImpl.refreshControlDevices();
    }

    /**
     * Reading the list through getControlList also rebuilds mControlMap.
     */
    public List<IotControlDTO> getControls() {
        if (mControls == null) {
            mControls = this.getControlList("");
        }
        return mControls;
    }

    /**
     * Loads the controls when either cache is missing; returns null for an unknown id.
     */
    public IotControlDTO getControlQuickly(String controlId) {
        if (mControls == null || mControlMap == null) {
            this.getControls();
        }
        if (mControlMap != null) {
            return mControlMap.get(controlId);
        }
        return null;
    }

    /**
     * With an empty or "all" id it reads every control; otherwise "id IN (?)" with one argument
     * matches just that id. Either way mControlMap is replaced by a map of only the rows read, so
     * a call for one id leaves the map holding that single control while mControls is untouched.
     */
    public List<IotControlDTO> getControlList(final String modularId) {
        List<IotControlDTO> list = new CopyOnWriteArrayList<>();
        String sql = "SELECT id,name,modular_type_id,area_id,sn_code,order_weight,product_id,user_device_ids,powerstate,property_map,property_true_map,properties,disable_push " +
                " FROM iot_device_control ";
        String[] selectionArgs = null;
        if (modularId != null && !"".equals(modularId) && !"all".equals(modularId)) {
            sql += " WHERE " + "id IN (?) ";
            selectionArgs = new String[]{
                    modularId
            };
        }

        sql += " ORDER BY order_weight";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, selectionArgs);
        if (mControlMap != null) {
            mControlMap.clear();
        }
        Map<String, IotControlDTO> map = new ConcurrentHashMap<>();
        while (cursor.moveToNext()) {
            IotControlDTO control = new IotControlDTO();
            control.setId(cursor.getString(0));
            control.setName(cursor.getString(1));
            control.setModularTypeId(cursor.getString(2));
            control.setAreaId(cursor.getString(3));
            control.setSnCode(cursor.getString(4));
            control.setOrderWeight(cursor.getInt(5));
            control.setProductId(cursor.getString(6));
            // updateControls writes this column as a JSON array, "[]" when there are no ids.
            control.setUserDeviceIds(JSONArray.parseArray(cursor.getString(7), String.class));
            control.setPowerstate(cursor.getString(8));

            String propertyJson = cursor.getString(9);
            if (!StringUtil.isEmpty(propertyJson)) {
                control.setPropertyMap(JSONObject.parseObject(propertyJson));
            }

            String propertyTrueJson = cursor.getString(10);
            if (!StringUtil.isEmpty(propertyTrueJson)) {
                control.setPropertyTrueMap(JSONObject.parseObject(propertyTrueJson));
            }

            String propertiesJson = cursor.getString(11);
            if (!StringUtil.isEmpty(propertiesJson)) {
                control.setProperties(JSONObject.parseObject(propertiesJson));
            }

            control.setDisablePush(cursor.getInt(12) == 1);
            list.add(control);
            map.put(control.getId(), control);
        }
        cursor.close();
        mControlMap = map;
        return list;
    }

    /**
     * Stores an image for a target, source and business type; a null image or null bytes does
     * nothing. When the target had a different MD5 that no other row uses, the old bytes are
     * deleted. The mapping row is written only when the MD5 changed, and the bytes are always
     * written under the new MD5. If target T moves from X to Y while another target still uses X,
     * X's bytes stay, T points at Y and Y's bytes are stored.
     */
    public void saveImage(final ImageDTO imageDTO, final byte[] fileByte) {
        if (imageDTO == null || fileByte == null) return;
        SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        try {
            Cursor cursor = this.getReadableDatabase().rawQuery("SELECT md5 from iot_image WHERE target_id = ? AND source = ? AND business_type = ?", new String[]{
                    imageDTO.getTargetId(), imageDTO.getSource(), imageDTO.getBusinessType()
            });
            String oldMd5 = null;
            if (cursor.moveToNext()) {
                oldMd5 = cursor.getString(0);
                cursor.close();

                if (!StringUtil.isEqual(oldMd5, imageDTO.getFileMd5())) {
                    cursor = this.getReadableDatabase().rawQuery("SELECT count(1) from iot_image WHERE md5 = ?", new String[]{
                            oldMd5
                    });
                    if (cursor.moveToNext()) {
                        int count = cursor.getInt(0);
                        // A count of 1 means only this target's row still points at the old MD5,
                        // and that row is about to be replaced.
                        if (count == 1) {
                            db.delete("iot_image_value", "md5 = ?", new String[]{
                                    oldMd5
                            });
                        }
                    }
                    cursor.close();
                }
            } else {
                cursor.close();
            }

            ContentValues values = new ContentValues();

            if (!StringUtil.isEqual(oldMd5, imageDTO.getFileMd5())) {
                values.put("target_id", imageDTO.getTargetId());
                values.put("source", imageDTO.getSource());
                values.put("md5", imageDTO.getFileMd5());
                values.put("business_type", imageDTO.getBusinessType());
                db.replace("iot_image", null, values);
            }
            values = new ContentValues();
            values.put("md5", imageDTO.getFileMd5());
            values.put("value", fileByte);

            db.replace("iot_image_value", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Returns null when no bytes are stored for that MD5.
     */
    public byte[] getImageValue(String md5) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT value from iot_image_value WHERE md5 = ?", new String[]{
                md5
        });
        byte[] result = null;
        if (cursor.moveToNext()) {
            result = cursor.getBlob(0);
        }

        cursor.close();
        return result;
    }

    /**
     * Broadcasts the logout action with the message, adding the current user id and home id when
     * user info exists.
     */
    public void sendLogout(String message) {
        Intent intent = new Intent("android.logout.action");
        intent.putExtra("message", message);
        UserInfo userInfo = this.getUserInfo();
        if (userInfo != null) {
            intent.putExtra("userId", userInfo.getId());
            intent.putExtra("homeId", userInfo.getHomeId());
        }

        mContext.sendBroadcast(intent);
    }

    public void sendNoHome(String msg, int businessType) {
        Intent intent = new Intent("android.noHome.action");
        intent.putExtra("message", msg);
        intent.putExtra("businessType", businessType);
        mContext.sendBroadcast(intent);
    }

    /**
     * Runs clearOtherCache, then tells listeners with the clear home data broadcast.
     */
    public void clearHomeData() {
        this.clearOtherCache();
        Intent intent = new Intent("android.clearHomeData.action");
        intent.putExtra("message", "update");
        mContext.sendBroadcast(intent);
    }

    /**
     * Upserts messages by id. product_id does not hold the message's own product: it holds that
     * product's product type id, taken from the product when the message names one, or from the
     * product of the device or control in the target, looked up as target value plus "|" plus sn
     * code. With neither, product_id is left empty.
     */
    public void saveMessageInfo(List<MessageInfo> messageInfoList) {
        if (messageInfoList == null) {
            return;
        }
        SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        try {
            for (int index = 0; index < messageInfoList.size(); index++) {
                MessageInfo mi = messageInfoList.get(index);
                ContentValues values = new ContentValues();
                values.put("id", mi.getId());
                values.put("message_type", mi.getMessageType());
                values.put("content_type", mi.getContentType());
                values.put("business_type", mi.getBusinessType());
                values.put("url", mi.getUrl());
                if (!StringUtil.isEmpty(mi.getProductId())) {
                    IotProductDTO product = this.getIotProduct(mi.getProductId());
                    if (product != null) {
                        values.put("product_id", product.getProductTypeId());
                    }

                } else if ("device".equals(mi.getDeviceTarget()) || "control".equals(mi.getDeviceTarget())) {
                    AppDevice device = DeviceImpl.getDeviceQuickly(mi.getDeviceTargetValue() + "|" + mi.getSnCode());
                    if (device != null) {
                        IotProductDTO product = this.getIotProduct(device.getProductId());
                        if (product != null) {
                            values.put("product_id", product.getProductTypeId());
                        }
                    }
                }
                values.put("sn_code", mi.getSnCode());
                values.put("device_target", mi.getDeviceTarget());
                values.put("device_target_value", mi.getDeviceTargetValue());
                values.put("title", mi.getTitle());
                values.put("body", mi.getBody());
                values.put("created", mi.getCreated());
                values.put("modified", mi.getModified());
                values.put("already_read", mi.isAlreadyRead());
                values.put("read_time", mi.getReadTime());
                values.put("push_type", mi.getPushType());
                db.replace("sys_user_message", null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Builds the summary list: the newest system message (type 0), the newest scene message, then
     * the newest message for each top-level product type the user has a device of, in product
     * order. Each entry counts as read only when its whole group has no unread message.
     */
    public List<MessageInfo> getDefaultMessageInfo() {
        List<MessageInfo> list = new CopyOnWriteArrayList<>();
        MessageInfo device = this.selectOneMessageInfo(0, null, null);
        if (device != null) {
            list.add(device);
        }
        device = this.selectOneMessageInfo(1, "scene", null);
        if (device != null) {
            list.add(device);
        }
        List<AppDevice> deviceList = DeviceImpl.getDevicesByProductAndArea(null, null, true);
        List<String> productTypeIdList = new CopyOnWriteArrayList<>();

        for (int index = 0; index < deviceList.size(); index++) {
            AppDevice device1 = deviceList.get(index);
            IotProductDTO product = SqliteHelper.getInstance().getIotProduct(device1.getProductId());
            if (product != null && !productTypeIdList.contains(product.getProductTypeId())) {
                productTypeIdList.add(product.getProductTypeId());
            }
        }
        LinkedHashMap<String, IotProductDTO> productTypes = this.getProductTypes();

        if (productTypes != null) {
            for (Map.Entry<String, IotProductDTO> entry : productTypes.entrySet()) {
                IotProductDTO product = entry.getValue();
                if (productTypeIdList.contains(product.getId())) {
                    device = this.selectOneMessageInfo(1, "product", product.getId());
                    if (device != null) {
                        list.add(device);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Returns the newest message with modified > 0 in one group: message type 0, the scene target,
     * one product type, or all messages otherwise. Type 1 with target "product" and value P
     * queries " WHERE product_id = ?  AND modified > 0 " with P. The result's alreadyRead is then
     * replaced by whether that group has no unread message.
     */
    public MessageInfo selectOneMessageInfo(int messageType, String target, String targetValue) {
        String where = "";
        // connector before the "modified" condition: WHERE when no filter was added
        String connector = " AND ";
        String[] selectionArgs = null;
        if (messageType == 0) {
            where = " WHERE message_type = ? ";
            selectionArgs = new String[]{
                    0 + ""
            };
        } else if (StringUtil.isEqual(target, "scene")) {
            where = " WHERE device_target = ? ";
            selectionArgs = new String[]{
                    target
            };
        } else if (StringUtil.isEqual(target, "product")) {
            where = " WHERE product_id = ? ";
            selectionArgs = new String[]{
                    targetValue
            };
        } else {
            connector = " WHERE ";
        }
        where += connector + "modified > 0 ";
        // select * relies on the column order of CREATE TABLE sys_user_message, and the indices
        // below follow it.
        String sql = "select *  from sys_user_message " + where + "order by modified desc";
        MessageInfo result = null;
        try (Cursor cursor = this.getReadableDatabase().rawQuery(sql, selectionArgs)) {
            if (cursor != null && cursor.moveToNext()) {
                result = new MessageInfo();
                result.setId(cursor.getString(0));
                result.setMessageType(cursor.getInt(1));
                result.setContentType(cursor.getInt(2));
                result.setBusinessType(cursor.getInt(3));
                result.setUrl(cursor.getString(4));
                result.setProductId(cursor.getString(5));
                result.setSnCode(cursor.getString(6));
                result.setDeviceTarget(cursor.getString(7));
                result.setDeviceTargetValue(cursor.getString(8));
                result.setTitle(cursor.getString(9));
                result.setBody(cursor.getString(10));
                result.setCreated(cursor.getLong(11));
                result.setModified(cursor.getLong(12));
                result.setAlreadyRead(cursor.getInt(13) == 1);
                result.setReadTime(cursor.getLong(14));
                result.setPushType(cursor.getString(15));
                where += " AND already_read = 0 ";
                // The unread count reuses the same filter and arguments, with already_read = 0
                // added.
                sql = "select count(*) from sys_user_message " + where;
                try (Cursor countCursor = this.getReadableDatabase().rawQuery(sql, selectionArgs)) {
                    if (countCursor != null && countCursor.moveToNext()) {
                        result.setAlreadyRead(countCursor.getInt(0) == 0);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public int getUnreadMsgCount() {
        return getUnreadMsgCount(null);
    }

    /**
     * Counts unread messages, limited to one push type when one is given.
     */
    public int getUnreadMsgCount(String pushType) {
        String sql = null;
        int count = 0;
        sql = "select count(*) from sys_user_message where already_read = 0" + (pushType != null ? " and push_type = ?" : "");
        Cursor cursor = null;
        try {
            cursor = this.getReadableDatabase().rawQuery(sql, pushType != null ? new String[]{pushType} : null);
            if (cursor != null && cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }

    /**
     * Picks one filter in priority order: a message id, message type 0, a product target matched
     * against the product type stored in product_id, or the message type with an optional target
     * and target value. Results come newest first; null is returned only for a null argument.
     */
    public List<MessageInfo> getMessageInfo(MessageInfo messageInfo) {
        if (messageInfo == null) return null;
        String where = " WHERE ";
        String sql = null;
        String[] selectionArgs = null;
        if (!StringUtil.isEmpty(messageInfo.getId())) {
            where += "id = ? ";
            selectionArgs = new String[]{
                    messageInfo.getId()
            };
        } else if (messageInfo.getMessageType() == 0) {
            where += "message_type = ? ";
            selectionArgs = new String[]{
                    messageInfo.getMessageType() + ""
            };
        } else {
            if ("product".equals(messageInfo.getDeviceTarget())) {
                where += "product_id = ? ";
                selectionArgs = new String[]{
                        String.valueOf(messageInfo.getDeviceTargetValue())
                };
            } else {
                where += "message_type = ? ";
                where = where.replace("?", messageInfo.getMessageType() + "");
                // The message type was written straight into the text just above, before the
                // optional filters were appended, so only its placeholder was replaced: type 2
                // with target "device" gives " WHERE message_type = 2  AND device_target = ? "
                // with one argument.
                List<String> args = new ArrayList<>();
                if (!StringUtil.isEmpty(messageInfo.getDeviceTarget())) {
                    where += " AND device_target = ? ";
                    args.add(messageInfo.getDeviceTarget());
                }
                if (!StringUtil.isEmpty(messageInfo.getDeviceTargetValue())) {
                    where += " AND device_target_value = ? ";
                    args.add(messageInfo.getDeviceTargetValue());
                }
                if (!args.isEmpty()) {
                    selectionArgs = args.toArray(new String[0]);
                }
            }


        }

        sql = "select *  from sys_user_message " + where + "order by modified desc";
        List<MessageInfo> list = new CopyOnWriteArrayList<>();
        try (Cursor cursor = this.getReadableDatabase().rawQuery(sql, selectionArgs)) {
            while (cursor != null && cursor.moveToNext()) {
                MessageInfo result = new MessageInfo();
                result.setId(cursor.getString(0));
                result.setMessageType(cursor.getInt(1));
                result.setContentType(cursor.getInt(2));
                result.setBusinessType(cursor.getInt(3));
                result.setUrl(cursor.getString(4));
                result.setProductId(cursor.getString(5));
                result.setSnCode(cursor.getString(6));
                result.setDeviceTarget(cursor.getString(7));
                result.setDeviceTargetValue(cursor.getString(8));
                result.setTitle(cursor.getString(9));
                result.setBody(cursor.getString(10));
                result.setCreated(cursor.getLong(11));
                result.setModified(cursor.getLong(12));
                result.setAlreadyRead(cursor.getInt(13) == 1);
                result.setReadTime(cursor.getLong(14));
                result.setPushType(cursor.getString(15));
                list.add(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Marks the given messages as read.
     */
    public void readMessage(List<String> messageIds) {
        if (messageIds == null || messageIds.size() == 0) return;
        ContentValues values = new ContentValues();
        values.put("already_read", true);
        this.getWritableDatabase().update("sys_user_message", values, "id IN (" + placeholders(messageIds.size()) + ")", toArgs(messageIds));
    }

    public void deleteMessage(List<String> messageIds) {
        if (messageIds == null || messageIds.size() == 0) return;
        this.getWritableDatabase().delete("sys_user_message", "id IN (" + placeholders(messageIds.size()) + ")", toArgs(messageIds));
    }

    /**
     * Deletes every message and sends the message update broadcast with task type task_get.
     */
    public void cleanMessage() {
        this.getWritableDatabase().delete("sys_user_message", null, null);
        Intent intent = new Intent("android.userMessage.update.action");
        intent.putExtra("message", "update");
        intent.putExtra("taskType", "task_get");
        mContext.sendBroadcast(intent);
    }

    /**
     * Applies a push setting change by its source. User-wide switches and the per-product map are
     * written to the user info, which saveUserInfo stores and broadcasts. Control, device and
     * scene switches are keyed by id plus "|" plus sn code and update the cache, DeviceImpl and
     * the matching table row, only when the item is found. Unknown sources change nothing.
     */
    public void saveNoticeStatus(JSONObject data) {
        UserInfo userInfo = this.getUserInfo();
        String type = data.getString("source");
        String targetId = data.getString("id");
        String snCode = data.getString("snCode");
        boolean status = data.getBooleanValue("status");
        switch (type) {
            case "disturb":
                userInfo.setDisturbStatus(status);
                this.saveUserInfo(userInfo);
                break;
            case "productAll":
                userInfo.setDeviceStatus(status);
                this.saveUserInfo(userInfo);
                break;
            case "product":

                JSONObject productPush = userInfo.getProductPush();
                if (productPush == null) {
                    productPush = new JSONObject();
                    userInfo.setProductPush(productPush);
                }
                // Maps the product id to its push flag; the map is created on first use.
                productPush.put(targetId, status);
                this.saveUserInfo(userInfo);
                break;
            case "sceneAll":
                userInfo.setSceneStatus(status);
                this.saveUserInfo(userInfo);
                break;
            case "control":
                String controlId = targetId + "|" + snCode;
                IotControlDTO control = this.getControlQuickly(controlId);
                if (control != null) {
                    control.setDisablePush(status);
                    AppDevice device = DeviceImpl.getControlDeviceQuickly(controlId);
                    if (device != null) {
                        device.setDisablePush(status);
                    }
                    SQLiteDatabase db = this.getReadableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("disable_push", status);
                    db.update("iot_device_control", values, " id = ? ", new String[]{
                            controlId
                    });
                }

                break;
            case "device":
                String deviceId = targetId + "|" + snCode;
                AppDevice device = DeviceImpl.getDeviceQuickly(deviceId);
                if (device != null) {
                    device.setDisablePush(status);
                    SQLiteDatabase db = this.getReadableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("disable_push", status);
                    db.update("iot_device", values, " id = ? ", new String[]{
                            deviceId
                    });
                }

                break;
            case "system":
                userInfo.setSystemPush(status);
                this.saveUserInfo(userInfo);
                break;
            case "wxPush":
                userInfo.setWxPush(status);
                this.saveUserInfo(userInfo);
                break;
            case "scene":
                String sceneId = targetId + "|" + snCode;
                IotSceneDTO scene = this.getSceneQuickly(sceneId);
                if (scene != null) {
                    scene.setDisablePush(status);
                    SQLiteDatabase db = this.getReadableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("disable_push", status);
                    db.update("iot_scene", values, " id = ? ", new String[]{
                            sceneId
                    });
                }

                break;
            case "disturbTime":
                String start = data.getString("disturbStart");
                String end = data.getString("disturbEnd");
                userInfo.setDisturbStart(start);
                userInfo.setDisturbEnd(end);
                this.saveUserInfo(userInfo);
        }
    }

    /**
     * Keeps a single login row with the name and password as passed and the time in milliseconds.
     */
    public void updateLogin(String userName, String password) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("store_user_login", null, null);
        ContentValues values = new ContentValues();
        values.put("user_name", userName);
        values.put("password", password);
        values.put("login_date", System.currentTimeMillis());
        db.insert("store_user_login", null, values);
    }

    /**
     * Sets the flag first, then stores the message and broadcasts it through sendNetworkStatus.
     */
    public void setNetworkStatus(boolean isOk, String errorMsg) {
        networkStatus.setOk(isOk);
        this.sendNetworkStatus(errorMsg);
    }

    /**
     * The text is stored on every call; the broadcast goes out only when a user with a current
     * home exists.
     */
    public void sendNetworkStatus(String status) {
        networkStatus.errorMsg = status;
        UserInfo info = this.getUserInfo();
        if (info != null && !StringUtil.isEmpty(info.getHomeId())) {
            Intent intent = new Intent("android.networkStatusChange.action");
            intent.putExtra("message", status);
            mContext.sendBroadcast(intent);
        }
    }

    public NetworkStatus getNetworkStatus() {
        return networkStatus;
    }
}
