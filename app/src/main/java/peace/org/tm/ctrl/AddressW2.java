package peace.org.tm.ctrl;

/**
 * Address ids are 6-digit administrative codes: 2 digits of province, 2 of city, 2 of area, so an
 * area's city and province are its code with the lower digits set to zero.
 */
public class AddressW2 {

	public static int getCityIdByAreaId(int areaId) {
		return areaId / 100 * 100;
	}

	public static int getProvinceIdByArea(int areaId) {
		return areaId / 10000 * 10000;
	}
}
