/*
 * Stand-in for com.kookong.app.data.BrandList (infrared-code cloud SDK, not served by any registry):
 * the brands of one device type; the first hotCount entries are the hot brands.
 */
package com.kookong.app.data;

import java.util.List;

public class BrandList {
    public List<Brand> brandList;
    public int hotCount;

    public static class Brand {
        public int brandId;
        public String cname;
        public String ename;
        public String initial;
    }
}
