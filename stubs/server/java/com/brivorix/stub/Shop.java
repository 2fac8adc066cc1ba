/*
 * The shop's data kept by the courier back-end stand-in (CourierBackend): profile, clerks, couriers,
 * waybills, messages, balance log, top-up orders and feedback, loaded from courier-seed.json.
 * Times are seconds, money is fen unless a field says otherwise; icon and file fields are paths on
 * the stand-in server (Call.abs makes them absolute).
 */
package com.brivorix.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Shop {
	public static class Clerk {
		public int clerkId;
		public String clerkName, clerkTel;
		/** 1 店长（不能删除），2 店员 */
		public int clerkType;
		/** 密码的保存形式 CourierBackend.stored(明文) */
		public String stored;
		/** 推送目标 "cid:..."，空为没有 */
		public String pushTarget = "";
		/** 最后登录的设备 */
		public String phoneId = "";
		/** 已同意充值协议 */
		public boolean rechargeAgreed;
	}

	public static class Courier {
		public String name, tel, rank, rankIconUrl;
		public double lat, lon;
		/** 已配送的单数 */
		public int delivered;
	}

	public static class Waybill {
		public static final int WAIT_GRAB = 1, WAIT_COLLECT = 2, WAIT_SIGN = 3, CANCELLING = 4, REJECTING = 5,
				SIGNED = 10, CANCELED = 12, REJECTED = 14, CLOSED = 16;
		public int waybillId;
		public String waybillCode;
		/** 上面的状态之一：待接单、待揽收、待签收、取消中、拒收中，以及已完成/已取消/已拒收/已关闭 */
		public int state;
		/** 快速发单（只有价格） */
		public boolean quick;
		public String consigneeName = "", consigneeTel = "", consigneeAddress = "";
		public double consigneeLat, consigneeLon;
		/** 发单时店员的位置（0 为没有定位） */
		public double sendLat, sendLon;
		public String needTimeRange = "", content = "", mdActivityName = "";
		public int waybillPrice, freight;
		/** 1 需要垫付，2 不需要 */
		public int isPaidAdvance = 2;
		public int isCod, isGenerationOfOperating;
		/** 发单、揽收、签收（完成）、取消/拒收/关闭的时间，0 为没有 */
		public long createTime, collectionTime, receivingTime, killedTime;
		public String killedReason = "", killedMemo = "";
		/** 拒收照片张数 0..2 */
		public int killedPhoto;
		/** 配送员上传的拒收照片（PNG）；种子数据里的没有内容 */
		public final List<byte[]> photos = new ArrayList<byte[]>();
		/** 接单的配送员，待接单时为 null */
		public Courier courier;
	}

	public static class Notice {
		public int id;
		/** 1 系统消息，2 订单消息 */
		public int type;
		public String title, content;
		public long createTime;
		public boolean read;
	}

	public static class LogEntry {
		public String operTypeName, orderNumber;
		/** 分，带符号 */
		public long money;
		public long operTime;
	}

	public static class TopUpOrder {
		public String orderNumber, rewordDetail = "";
		/** 充值金额与到账金额（元） */
		public int money, realMoney;
		public long createTime;
		/** 过了这一时刻（秒）订单失效，不能再支付 */
		public long disableTime;
		public boolean paid;
	}

	public String brandIdUrl, shopName, shopTel, shopAddress, telCode, cityName, countyName;
	public String shopGroupIconUrl, quickTypeIconUrl, downloadUrl;
	public String needUpgrade;
	/** App 的最新版本 */
	public String version;
	/** 服务器上 App 的安装包（downloadApk）；null 为还没放上去，下载答 404 */
	public volatile byte[] apk = "stand-in for the shop app's APK".getBytes(java.nio.charset.StandardCharsets.UTF_8);
	public double lat, lon;
	/** 账户余额（分） */
	public long balance;
	/** 当前充值活动（空为没有）：充满 rewordMin 元送 reword 元 */
	public String actionDetail, actionTime, actionMemo;
	public int rewordMin, reword;
	/** 充值订单下单后可支付的时长（秒） */
	public long payLimit = 30 * 60;
	public final List<Clerk> clerks = new ArrayList<Clerk>();
	public final List<Courier> couriers = new ArrayList<Courier>();
	public final List<Waybill> waybills = new ArrayList<Waybill>();
	public final List<Notice> notices = new ArrayList<Notice>();
	public final List<LogEntry> balanceLog = new ArrayList<LogEntry>();
	public final List<TopUpOrder> orders = new ArrayList<TopUpOrder>();
	public final List<String> feedback = new ArrayList<String>();
	private int lastId = 1000;

	/** 新的编号（店员、运单、消息共用一个序列） */
	public int nextId() {
		return ++lastId;
	}

	public Clerk clerk(String tel) {
		for (Clerk c : clerks) {
			if (c.clerkTel.equals(tel)) {
				return c;
			}
		}
		return null;
	}

	/** 未读消息数（系统和订单消息合计） */
	public int unreadCount() {
		int n = 0;
		for (Notice m : notices) {
			if (!m.read) {
				n++;
			}
		}
		return n;
	}

	Courier courier(String tel) {
		for (Courier c : couriers) {
			if (c.tel.equals(tel)) {
				return c;
			}
		}
		return null;
	}

	/** 种子文件里的时间写成 “多少分钟前”（…Ago） */
	static Shop load(String json, long now) throws JSONException {
		JSONObject seed = new JSONObject(json);
		Shop s = new Shop();
		JSONObject p = seed.getJSONObject("shop");
		s.brandIdUrl = p.getString("brandIdUrl");
		s.shopName = p.getString("shopName");
		s.shopTel = p.getString("shopTel");
		s.shopAddress = p.getString("shopAddress");
		s.telCode = p.getString("telCode");
		s.cityName = p.getString("cityName");
		s.countyName = p.getString("countyName");
		s.shopGroupIconUrl = p.getString("shopGroupIconUrl");
		s.quickTypeIconUrl = p.getString("quickTypeIconUrl");
		s.downloadUrl = p.getString("downloadUrl");
		s.needUpgrade = p.getString("needUpgrade");
		s.version = p.getString("version");
		s.lat = p.getDouble("lat");
		s.lon = p.getDouble("lon");
		s.balance = p.getLong("balance");
		JSONObject a = seed.getJSONObject("action");
		s.actionDetail = a.getString("actionDetail");
		s.actionTime = a.getString("actionTime");
		s.actionMemo = a.getString("actionMemo");
		s.rewordMin = a.getInt("rewordMin");
		s.reword = a.getInt("reword");
		JSONArray rows = seed.getJSONArray("clerks");
		for (int i = 0; i < rows.length(); i++) {
			JSONObject r = rows.getJSONObject(i);
			Clerk c = new Clerk();
			c.clerkId = s.nextId();
			c.clerkName = r.getString("clerkName");
			c.clerkTel = r.getString("clerkTel");
			c.clerkType = r.getInt("clerkType");
			c.stored = CourierBackend.stored(r.getString("password"));
			s.clerks.add(c);
		}
		rows = seed.getJSONArray("couriers");
		for (int i = 0; i < rows.length(); i++) {
			JSONObject r = rows.getJSONObject(i);
			Courier c = new Courier();
			c.name = r.getString("name");
			c.tel = r.getString("tel");
			c.rank = r.getString("rank");
			c.rankIconUrl = r.getString("rankIconUrl");
			c.lat = r.getDouble("lat");
			c.lon = r.getDouble("lon");
			c.delivered = r.getInt("delivered");
			s.couriers.add(c);
		}
		rows = seed.getJSONArray("waybills");
		for (int i = 0; i < rows.length(); i++) {
			JSONObject r = rows.getJSONObject(i);
			for (int n = 0; n < r.optInt("copies", 1); n++) {
				Waybill w = new Waybill();
				w.waybillId = s.nextId();
				w.waybillCode = String.valueOf(80000000 + w.waybillId);
				w.state = r.getInt("state");
				w.quick = r.optBoolean("quick");
				w.consigneeName = r.optString("consigneeName");
				w.consigneeTel = r.optString("consigneeTel");
				w.consigneeAddress = r.optString("consigneeAddress");
				w.consigneeLat = r.optDouble("consigneeLat", 0);
				w.consigneeLon = r.optDouble("consigneeLon", 0);
				w.needTimeRange = r.optString("needTimeRange");
				w.content = r.optString("content");
				w.mdActivityName = r.optString("mdActivityName");
				w.waybillPrice = r.getInt("waybillPrice");
				w.freight = r.getInt("freight");
				w.isPaidAdvance = r.optInt("isPaidAdvance", 2);
				w.createTime = ago(now, r, "createdAgo", n);
				w.collectionTime = ago(now, r, "collectedAgo", n);
				w.receivingTime = ago(now, r, "receivedAgo", n);
				w.killedTime = ago(now, r, "killedAgo", n);
				w.killedReason = r.optString("killedReason");
				w.killedMemo = r.optString("killedMemo");
				w.killedPhoto = r.optInt("killedPhoto");
				w.courier = s.courier(r.optString("courier"));
				s.waybills.add(w);
			}
		}
		rows = seed.getJSONArray("notices");
		for (int i = 0; i < rows.length(); i++) {
			JSONObject r = rows.getJSONObject(i);
			Notice m = new Notice();
			m.id = s.nextId();
			m.type = r.getInt("type");
			m.title = r.getString("title");
			m.content = r.getString("content");
			m.createTime = ago(now, r, "createdAgo", 0);
			m.read = r.getBoolean("read");
			s.notices.add(m);
		}
		rows = seed.getJSONArray("balanceLog");
		for (int i = 0; i < rows.length(); i++) {
			JSONObject r = rows.getJSONObject(i);
			LogEntry l = new LogEntry();
			l.operTypeName = r.getString("operTypeName");
			l.orderNumber = r.getString("orderNumber");
			l.money = r.getLong("money");
			l.operTime = ago(now, r, "operAgo", 0);
			s.balanceLog.add(l);
		}
		return s;
	}

	/** 复制出来的第 n 行比前一行早一分钟 */
	private static long ago(long now, JSONObject r, String key, int n) throws JSONException {
		return r.has(key) ? now - (r.getLong(key) + n) * 60 : 0;
	}
}
