/*
 * Holds fixed lookup tables for the all-spot list: city names, their emblem drawables and, for
 * each city, its district names. The three arrays run in parallel by index, so CITY[i], IMAGE[i]
 * and AREA[i] describe the same city. The code getters derive numbers from positions rather than
 * storing them: cities are numbered from 1 and each city's districts from 10. The getters for the
 * three tables return the private arrays themselves, so a caller that writes into one changes it
 * for every later caller.
 */
package com.ralvivo.android.urlife.spot;

import com.ralvivo.android.urlife.R;

/**
 * The 25 cities and counties of Taiwan with their districts, for the all-spot list. A city's
 * code is its position from 1 and an area's code its position from 10, so that the two joined
 * as text give the spot server's area key (city 1, area 10: "110").
 */
public class Catagory {

	/**
	 * Index order is the shared key. IMAGE and AREA must list cities in this same order, and
	 * inserting a city anywhere but the end shifts the code of every city after it.
	 */
	private static final String[] CITY = { "臺北市", "臺北縣", "基隆市", "新竹市", "新竹縣",
			"桃園縣", "苗栗縣", "臺中市", "臺中縣", "彰化縣", "雲林縣", "南投縣", "高雄市", "高雄縣",
			"嘉義市", "嘉義縣", "臺南市", "臺南縣", "屏東縣", "宜蘭縣", "花蓮縣", "臺東縣", "澎湖縣",
			"金門縣", "連江縣" };

	/**
	 * One emblem per city, matched to CITY by index; the number in each resource name follows the
	 * same order.
	 */
	private static final int[] IMAGE = { R.drawable.emblem_01_taipei_city,
			R.drawable.emblem_02_taipei_county, R.drawable.emblem_03_keelung_city,
			R.drawable.emblem_04_hsinchu_city, R.drawable.emblem_05_hsinchu_county,
			R.drawable.emblem_06_taoyuan_county, R.drawable.emblem_07_miaoli_county,
			R.drawable.emblem_08_taichung_city, R.drawable.emblem_09_taichung_county,
			R.drawable.emblem_10_changhua_county, R.drawable.emblem_11_yunlin_county,
			R.drawable.emblem_12_nantou_county, R.drawable.emblem_13_kaohsiung_city,
			R.drawable.emblem_14_kaohsiung_county, R.drawable.emblem_15_chiayi_city,
			R.drawable.emblem_16_chiayi_county, R.drawable.emblem_17_tainan_city,
			R.drawable.emblem_18_tainan_county, R.drawable.emblem_19_pingtung_county,
			R.drawable.emblem_20_yilan_county_emblem, R.drawable.emblem_21_hualien_county,
			R.drawable.emblem_22_taitung_county, R.drawable.emblem_23_penghu_county,
			R.drawable.emblem_24_kinmen_county, R.drawable.emblem_25_lienchiang_county };

	/**
	 * AREA[i] lists the districts of CITY[i]. The inner lengths differ, from 2 (嘉義市) to 33 (屏東縣),
	 * so callers must size loops by AREA[i].length rather than by a fixed width.
	 */
	private static final String[][] AREA = {
			{ "中正區", "大同區", "中山區", "松山區", "大安區", "萬華區", "信義區", "士林區", "北投區",
					"內湖區", "南港區", "文山區" },
			{ "板橋市", "三重市", "中和市", "永和市", "新莊市", "新店市", "樹林市", "鶯歌鎮", "三峽鎮",
					"淡水鎮", "汐止市", "瑞芳鎮", "土城市", "蘆洲市", "五股鄉", "泰山鄉", "林口鄉", "深坑鄉",
					"石碇鄉", "坪林鄉", "三芝鄉", "石門鄉", "八里鄉", "平溪鄉", "雙溪鄉", "貢寮鄉", "金山鄉",
					"萬里鄉", "烏來鄉" },
			{ "仁愛區", "信義區", "中正區", "中山區", "安樂區", "暖暖區", "七堵區" },
			{ "東區", "北區", "香山區" },
			{ "竹北市", "竹東鎮", "新埔鎮", "關西鎮", "湖口鄉", "新豐鄉", "芎林鄉", "橫山鄉", "北埔鄉",
					"寶山鄉", "峨眉鄉", "尖石鄉", "五峰鄉" },
			{ "桃園市", "中壢市", "平鎮市", "八德市", "楊梅鎮", "大溪鎮", "蘆竹鄉", "大園鄉", "龜山鄉",
					"龍潭鄉", "新屋鄉", "觀音鄉", "復興鄉" },
			{ "苗栗市", "頭份鎮", "竹南鎮", "後龍鎮", "通霄鎮", "苑裡鎮", "卓蘭鎮", "造橋鄉", "西湖鄉",
					"頭屋鄉", "公館鄉", "銅鑼鄉", "三義鄉", "大湖鄉", "獅潭鄉", "三灣鄉", "南庄鄉", "泰安鄉" },
			{ "中區", "東區", "南區", "西區", "北區", "西屯區", "南屯區", "北屯區" },
			{ "豐原市", "大里市", "太平市", "東勢鎮", "大甲鎮", "清水鎮", "沙鹿鎮", "梧棲鎮", "后里鄉",
					"神岡鄉", "潭子鄉", "大雅鄉", "新社鄉", "石岡鄉", "外埔鄉", "大安鄉", "烏日鄉", "大肚鄉",
					"龍井鄉", "霧峰鄉", "和平鄉" },
			{ "彰化市", "鹿港鎮", "和美鎮", "線西鄉", "伸港鄉", "福興鄉", "秀水鄉", "花壇鄉", "芬園鄉",
					"員林鎮", "溪湖鎮", "田中鎮", "大村鄉", "埔鹽鄉", "埔心鄉", "永靖鄉", "社頭鄉", "二水鄉",
					"北斗鎮", "二林鎮", "田尾鄉", "埤頭鄉", "芳苑鄉", "大城鄉", "竹塘鄉", "溪州鄉" },
			{ "斗六市", "斗南鎮", "虎尾鎮", "西螺鎮", "土庫鎮", "北港鎮", "古坑鄉", "大埤鄉", "莿桐鄉",
					"林內鄉", "二崙鄉", "崙背鄉", "麥寮鄉", "東勢鄉", "褒忠鄉", "臺西鄉", "元長鄉", "四湖鄉",
					"口湖鄉", "水林鄉" },
			{ "南投市", "埔里鎮", "草屯鎮", "竹山鎮", "集集鎮", "名間鄉", "鹿谷鄉", "中寮鄉", "魚池鄉",
					"國姓鄉", "水里鄉", "信義鄉", "仁愛鄉" },
			{ "新興區", "前金區", "苓雅區", "鹽埕區", "鼓山區", "旗津區", "前鎮區", "三民區", "左營區",
					"楠梓區", "小港區" },
			{ "鳳山市", "岡山鎮", "旗山鎮", "美濃鎮", "林園鄉", "大寮鄉", "大樹鄉", "仁武鄉", "大社鄉",
					"鳥松鄉", "橋頭鄉", "燕巢鄉", "田寮鄉", "阿蓮鄉", "路竹鄉", "湖內鄉", "茄萣鄉", "永安鄉",
					"彌陀鄉", "梓官鄉", "六龜鄉", "甲仙鄉", "杉林鄉", "內門鄉", "茂林鄉", "桃源鄉", "三民鄉" },
			{ "東區", "西區" },
			{ "太保市", "朴子市", "布袋鎮", "大林鎮", "民雄鄉", "溪口鄉", "新港鄉", "六腳鄉", "東石鄉",
					"義竹鄉", "鹿草鄉", "水上鄉", "中埔鄉", "竹崎鄉", "梅山鄉", "番路鄉", "大埔鄉", "阿里山鄉" },
			{ "東區", "南區", "北區", "安南區", "安平區", "中西區" },
			{ "新營市", "永康市", "鹽水鎮", "白河鎮", "麻豆鎮", "佳里鎮", "新化鎮", "善化鎮", "學甲鎮",
					"柳營鄉", "後壁鄉", "東山鄉", "下營鄉", "六甲鄉", "官田鄉", "大內鄉", "西港鄉", "七股鄉",
					"將軍鄉", "北門鄉", "新市鄉", "安定鄉", "山上鄉", "玉井鄉", "楠西鄉", "南化鄉", "左鎮鄉",
					"仁德鄉", "歸仁鄉", "關廟鄉", "龍崎鄉" },
			{ "屏東市", "潮州鎮", "東港鎮", "恆春鎮", "萬丹鄉", "長治鄉", "麟洛鄉", "九如鄉", "里港鄉",
					"鹽埔鄉", "高樹鄉", "萬巒鄉", "內埔鄉", "竹田鄉", "新埤鄉", "枋寮鄉", "新園鄉", "崁頂鄉",
					"林邊鄉", "南州鄉", "佳冬鄉", "琉球鄉", "車城鄉", "滿州鄉", "枋山鄉", "三地門鄉", "霧臺鄉",
					"瑪家鄉", "泰武鄉", "來義鄉", "春日鄉", "獅子鄉", "牡丹鄉" },
			{ "宜蘭市", "羅東鎮", "蘇澳鎮", "頭城鎮", "礁溪鄉", "壯圍鄉", "員山鄉", "冬山鄉", "五結鄉",
					"三星鄉", "大同鄉", "南澳鄉" },
			{ "花蓮市", "鳳林鎮", "玉里鎮", "新城鄉", "吉安鄉", "壽豐鄉", "光復鄉", "豐濱鄉", "瑞穗鄉",
					"富里鄉", "秀林鄉", "萬榮鄉", "卓溪鄉" },
			{ "臺東市", "成功鎮", "關山鎮", "卑南鄉", "鹿野鄉", "池上鄉", "東河鄉", "長濱鄉", "太麻里鄉",
					"大武鄉", "綠島鄉", "海端鄉", "延平鄉", "金峰鄉", "達仁鄉", "蘭嶼鄉" },
			{ "馬公市", "湖西鄉", "白沙鄉", "西嶼鄉", "望安鄉", "七美鄉" },
			{ "金城鎮", "金湖鎮", "金沙鎮", "金寧鄉", "烈嶼鄉", "烏坵鄉" },
			{ "南竿鄉", "北竿鄉", "莒光鄉", "東引鄉" } };

	public static String[] getSelectCatagoryCity() {
		return CITY;
	}

	public static int[] getSelectCatagoriesImage() {
		return IMAGE;
	}

	public static String[][] getSelectCatagoryArea() {
		return AREA;
	}

	/**
	 * Position i gives code i + 1, so 臺北市 at index 0 is 1 and 連江縣 at index 24 is 25. A new array
	 * is built on every call.
	 */
	public static int[] getSelectCatagoryCityCode() {
		int[] code = new int[CITY.length];
		for (int i = 0; i < code.length; i++) {
			code[i] = i + 1;
		}
		return code;
	}

	/**
	 * Builds a ragged array shaped like AREA and gives the j-th district of every city the code j
	 * + 10. For example, 北區 of 新竹市 (city 4, index 1) gets 11, which joins to "411". The longest
	 * list ends at 42, so area codes are always two digits and the last two digits of a joined key
	 * are always the area.
	 */
	public static int[][] getSelectCatagoryAreaCode() {
		int[][] code = new int[AREA.length][];
		for (int i = 0; i < code.length; i++) {
			code[i] = new int[AREA[i].length];
			for (int j = 0; j < code[i].length; j++) {
				code[i][j] = j + 10;
			}
		}
		return code;
	}
}
