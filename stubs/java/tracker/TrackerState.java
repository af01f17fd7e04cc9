// The tracker-service stand-in's state and its SOAP methods (see TrackerServer). Everything is
// loaded from the seed file and changed only by the calls; answers are built from it, never canned.
// All times are the stand-in's local time; the TimeZones parameter is accepted and not applied.
package tracker;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TrackerState {
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	static final String[] SETTING_KEYS = { "sos1", "sos2", "sos3", "centerPhone", "overspeed", "lz", "vib", "uploadTime", "lowbat", "led", "remove" };
	static final String[] OBD_KEYS = { "dshyl", "pjyh", "zhyl", "dchyl", "bglyh", "zlc", "dclc", "xslc", "cs", "zdcs", "jscs", "fdjqd", "rqdsj",
			"dcjssj", "dcdssj", "dpdy", "sw", "zs", "gzdjl", "ryyw", "dy", "yjjgz", "wjjgz" };

	/** A method name the service does not have. */
	static class UnknownMethodException extends Exception {
		private static final long serialVersionUID = 1L;

		UnknownMethodException(String method) {
			super("unknown method " + method);
		}
	}

	static class User {
		int id;
		String loginName, password, name, contact, phone, email, address, timeZone, warnStr;
	}

	static class Device {
		int id, userId, model, status;
		String name, sn, carNum, phone, masterPhone, type, sendCommand, password, hireExpireTime, contact, cellPhone, timeZone, warnStr;
		LocalDateTime created;
		boolean answers;
		Map<String, String> settings = new LinkedHashMap<String, String>();
		// current position
		LocalDateTime posTime, stopSince;
		double lat, lng, speed;
		int course, isGPS;
		boolean isStop;
		JSONObject obd;
	}

	static class Point {
		int deviceId, course, gps, stm;
		LocalDateTime time;
		double lat, lng, speed;
		boolean stop;
	}

	static class Trip {
		int deviceId;
		LocalDateTime start, end;
	}

	static class Fence {
		int id, deviceId, userId;
		String name;
		double lat, lng, radius;
		LocalDateTime created;
	}

	static class Warn {
		int id, deviceId;
		LocalDateTime created, deviceTime;
		String text;
	}

	static class Command {
		int id, deviceId;
		String type, param, responseText;
		LocalDateTime sendDate, responseDate;
		boolean isSend, isResponse;
	}

	private final Path seedFile;
	private LocalDateTime loadTime;
	private int answerMs;
	private final List<User> users = new ArrayList<User>();
	private final List<Device> devices = new ArrayList<Device>();
	private final List<Point> points = new ArrayList<Point>();
	private final List<Trip> trips = new ArrayList<Trip>();
	private final List<Fence> fences = new ArrayList<Fence>();
	private final List<Warn> warns = new ArrayList<Warn>();
	private final List<Command> commands = new ArrayList<Command>();
	// issued Key -> the service path it was issued on; kept across reset
	private final Map<String, String> keys = new HashMap<String, String>();
	private int nextDeviceId, nextFenceId, nextCommandId;

	TrackerState(Path seedFile) throws IOException, JSONException {
		this.seedFile = seedFile;
		reset();
	}

	// ---------------------------------------------------------------- seed

	/** Reloads the seed file; relative times in it are resolved against now. */
	synchronized void reset() throws IOException, JSONException {
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8));
		loadTime = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
		answerMs = seed.optInt("commandAnswerMs", 1500);
		users.clear();
		devices.clear();
		points.clear();
		trips.clear();
		fences.clear();
		warns.clear();
		commands.clear();

		JSONArray a = seed.getJSONArray("users");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			User u = new User();
			u.id = o.getInt("id");
			u.loginName = o.getString("loginName");
			u.password = o.getString("password");
			u.name = o.optString("name", u.loginName);
			u.contact = o.optString("contact");
			u.phone = o.optString("phone");
			u.email = o.optString("email");
			u.address = o.optString("address");
			u.timeZone = o.optString("timeZone", "8");
			u.warnStr = o.optString("warnStr", "1-1-1-1-1-1-1-1-1-1-1");
			users.add(u);
		}
		a = seed.getJSONArray("devices");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Device d = new Device();
			d.id = o.getInt("id");
			d.userId = o.optInt("userId", 0);
			d.name = o.getString("name");
			d.sn = o.getString("sn");
			d.carNum = o.optString("carNum");
			d.phone = o.optString("phone");
			d.masterPhone = o.optString("masterPhone");
			d.model = o.optInt("model", 0);
			d.type = o.optString("type", "GT" + d.model);
			d.status = o.optInt("status", 3);
			d.sendCommand = o.optString("sendCommand", "0-0-0-0");
			d.password = o.optString("password", "");
			d.hireExpireTime = time(o.optString("hireExpireTime", "d+365")).format(DATE);
			d.contact = o.optString("contact");
			d.cellPhone = o.optString("cellPhone");
			d.timeZone = o.optString("timeZone", null);
			d.warnStr = o.optString("warnStr", "");
			d.created = time(o.optString("created", "d-30 10:00:00"));
			d.answers = o.optBoolean("answers", true);
			JSONObject s = o.optJSONObject("settings");
			for (String k : SETTING_KEYS)
				d.settings.put(k, s == null ? "" : s.optString(k, ""));
			JSONObject p = o.getJSONObject("position");
			d.posTime = time(p.getString("time"));
			d.lat = p.getDouble("lat");
			d.lng = p.getDouble("lng");
			d.course = p.optInt("course", 0);
			d.speed = p.optDouble("speed", 0);
			d.isGPS = p.optInt("isGPS", 1);
			d.isStop = p.optBoolean("isStop", d.speed == 0);
			d.stopSince = p.has("stopSince") ? time(p.getString("stopSince")) : d.posTime;
			d.obd = o.optJSONObject("obd");
			devices.add(d);
		}
		a = seed.optJSONArray("history");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Point p = new Point();
			p.deviceId = o.getInt("deviceId");
			p.time = time(o.getString("time"));
			p.lat = o.getDouble("lat");
			p.lng = o.getDouble("lng");
			p.course = o.optInt("course", 0);
			p.speed = o.optDouble("speed", 0);
			p.stop = o.optBoolean("stop", false);
			p.gps = o.optInt("gps", 1);
			p.stm = o.optInt("stm", 0);
			points.add(p);
		}
		points.sort(Comparator.comparing(p -> p.time));
		a = seed.optJSONArray("trips");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Trip t = new Trip();
			t.deviceId = o.getInt("deviceId");
			t.start = time(o.getString("startTime"));
			t.end = time(o.getString("endTime"));
			trips.add(t);
		}
		a = seed.optJSONArray("geofences");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Fence f = new Fence();
			f.id = o.getInt("id");
			f.deviceId = o.getInt("deviceId");
			f.userId = o.optInt("userId", -1);
			f.name = o.getString("name");
			f.lat = o.getDouble("lat");
			f.lng = o.getDouble("lng");
			f.radius = o.getDouble("radius");
			f.created = time(o.optString("createTime", "d-7 09:00:00"));
			fences.add(f);
		}
		a = seed.optJSONArray("warnings");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Warn w = new Warn();
			w.id = o.getInt("id");
			w.deviceId = o.getInt("deviceId");
			w.created = time(o.getString("createDate"));
			w.deviceTime = o.has("deviceDate") ? time(o.getString("deviceDate")) : w.created.minusSeconds(5);
			w.text = o.getString("warn");
			warns.add(w);
		}
		a = seed.optJSONArray("commands");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Command c = new Command();
			c.id = o.getInt("id");
			c.deviceId = o.getInt("deviceId");
			c.type = o.getString("type");
			c.param = o.optString("param", "");
			c.sendDate = time(o.getString("sendDate"));
			c.isSend = o.optBoolean("isSend", true);
			c.isResponse = o.has("responseDate");
			c.responseDate = c.isResponse ? time(o.getString("responseDate")) : null;
			c.responseText = o.optString("responseText", c.isResponse ? "OK" : "");
			commands.add(c);
		}
		nextDeviceId = 1;
		for (Device d : devices)
			nextDeviceId = Math.max(nextDeviceId, d.id + 1);
		nextFenceId = 1;
		for (Fence f : fences)
			nextFenceId = Math.max(nextFenceId, f.id + 1);
		nextCommandId = 1;
		for (Command c : commands)
			nextCommandId = Math.max(nextCommandId, c.id + 1);
	}

	private static final Pattern DAY_OFFSET = Pattern.compile("d([+-]?\\d+)(?:\\s+(\\d{1,2}:\\d{2}(?::\\d{2})?))?");
	private static final Pattern MINUTE_OFFSET = Pattern.compile("m([+-]\\d+)");
	private static final Pattern DAY_FRACTION = Pattern.compile("f(0?\\.\\d+)");

	/**
	 * A seed time: "d-1 08:15:00" (a day relative to the load day, at that time), "m-90" (minutes
	 * relative to the load time), "f0.3" (that fraction of the load day so far: today and in the
	 * past at any load time), or an absolute "yyyy-MM-dd HH:mm:ss".
	 */
	private LocalDateTime time(String s) {
		s = s.trim();
		Matcher m = DAY_OFFSET.matcher(s);
		if (m.matches()) {
			LocalTime t = m.group(2) == null ? LocalTime.MIDNIGHT : LocalTime.parse(m.group(2).length() == 4 ? "0" + m.group(2) : m.group(2));
			return loadTime.toLocalDate().plusDays(Long.parseLong(m.group(1))).atTime(t);
		}
		m = MINUTE_OFFSET.matcher(s);
		if (m.matches())
			return loadTime.plusMinutes(Long.parseLong(m.group(1)));
		m = DAY_FRACTION.matcher(s);
		if (m.matches()) {
			LocalDateTime midnight = loadTime.toLocalDate().atStartOfDay();
			return midnight.plusSeconds(Math.round(ChronoUnit.SECONDS.between(midnight, loadTime) * Double.parseDouble(m.group(1))));
		}
		LocalDateTime t = parseTime(s);
		if (t == null)
			throw new IllegalArgumentException("bad seed time " + s);
		return t;
	}

	/** A request time: yyyy-MM-dd with optional HH:mm[:ss], '-' or '/' in the date; null if not one. */
	static LocalDateTime parseTime(String s) {
		if (s == null)
			return null;
		s = s.trim().replace('/', '-').replace('T', ' ');
		Matcher m = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:\\s+(\\d{1,2}):(\\d{2})(?::(\\d{2}))?)?").matcher(s);
		if (!m.matches())
			return null;
		try {
			return LocalDateTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
					m.group(4) == null ? 0 : Integer.parseInt(m.group(4)), m.group(5) == null ? 0 : Integer.parseInt(m.group(5)),
					m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
		} catch (RuntimeException e) {
			return null;
		}
	}

	static String fmt(LocalDateTime t) {
		return t == null ? "" : t.format(TIME);
	}

	// ---------------------------------------------------------------- dispatch

	/** Parameters of one request, by element name; a missing or nil element is null. */
	static class Params {
		final Map<String, String> map;

		Params(Map<String, String> map) {
			this.map = map;
		}

		String str(String name) {
			return map.get(name);
		}

		String trimmed(String name) {
			String s = map.get(name);
			return s == null ? "" : s.trim();
		}

		/** An int parameter; missing or empty is 0 (as .NET does), anything else non-numeric is a bad request. */
		int num(String name) {
			String s = trimmed(name);
			if (s.isEmpty())
				return 0;
			try {
				return Integer.parseInt(s);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("parameter " + name + " is not an integer: " + s);
			}
		}

		double dbl(String name) {
			try {
				return Double.parseDouble(trimmed(name));
			} catch (NumberFormatException e) {
				return Double.NaN;
			}
		}
	}

	/**
	 * Answers one SOAP call. servicePath is the URL the call came to (scheme, host, path); the reply
	 * is the text of the method's Result element.
	 */
	synchronized String call(String method, Params p, String servicePath) throws Exception {
		settleCommands();
		switch (method) {
		case "AddDeviceByMg": return addDeviceByMg(p);
		case "ClearExceptionMessageByID": return clearExceptionMessageByID(p);
		case "DelGeofence": return delGeofence(p);
		case "GetCarNewOBDDetail": return getCarNewOBDDetail(p);
		case "GetCarTodayOBD": return getCarTodayOBD(p);
		case "GetCommandList": return getCommandList(p);
		case "GetDeviceDetail": return getDeviceDetail(p);
		case "GetDeviceList": return getDeviceList(p);
		case "GetDeviceSetInfo": return getDeviceSetInfo(p);
		case "GetDeviceStatus": return getDeviceStatus(p);
		case "GetDevicesHistory": return getDevicesHistory(p);
		case "GetGeofence": return getGeofence(p);
		case "GetGeofenceDetail": return getGeofenceDetail(p);
		case "GetMonitorByUserID": return getMonitorByUserID(p);
		case "GetNewWarn": return getNewWarn(p);
		case "GetResponse": return getResponse(p);
		case "GetTracking": return getTracking(p);
		case "GetTrip": return getTrip(p);
		case "GetUserInfo": return getUserInfo(p);
		case "GetWarnList": return getWarnList(p);
		case "Login": return login(p, servicePath);
		case "LoginByMg": return loginByMg(p, servicePath);
		case "SaveGeofence": return saveGeofence(p);
		case "SendCommandByAPP": return sendCommandByAPP(p);
		case "UpdateDevice": return updateDevice(p);
		case "UpdateDeviceByMg": return updateDeviceByMg(p);
		case "UpdateDevicePass": return updateDevicePass(p);
		case "UpdateUserPass": return updateUserPass(p);
		case "ValidAppLogin": return validAppLogin(p);
		default: throw new UnknownMethodException(method);
		}
	}

	// ---------------------------------------------------------------- helpers

	private static String state(int state) throws JSONException {
		return new JSONObject().put("state", state).toString();
	}

	private User user(int id) {
		for (User u : users)
			if (u.id == id)
				return u;
		return null;
	}

	private Device device(int id) {
		for (Device d : devices)
			if (d.id == id)
				return d;
		return null;
	}

	private Device deviceBySn(String sn) {
		for (Device d : devices)
			if (d.sn.equalsIgnoreCase(sn))
				return d;
		return null;
	}

	/** The user's devices, the most recently added first. */
	private List<Device> devicesOf(int userId) {
		List<Device> list = new ArrayList<Device>();
		for (Device d : devices)
			if (d.userId == userId)
				list.add(d);
		list.sort((x, y) -> y.created.compareTo(x.created));
		return list;
	}

	/** "<code>-<text>" while moving (the text is the speed), else the bare code. */
	private static Object statusValue(Device d) {
		if (d.status == 1)
			return "1-" + Math.round(d.speed) + "km/h";
		return d.status;
	}

	/** Minutes stopped, as integer text; "0" while moving. */
	private String stm(Device d) {
		if (!d.isStop)
			return "0";
		return String.valueOf(Math.max(0, ChronoUnit.MINUTES.between(d.stopSince, LocalDateTime.now())));
	}

	private String timeZoneOf(Device d) {
		if (d.timeZone != null && !d.timeZone.isEmpty())
			return d.timeZone;
		User u = user(d.userId);
		return u == null ? "8" : u.timeZone;
	}

	private String issueKey(String servicePath) {
		String key = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
		keys.put(key, normalizeUrl(servicePath));
		return key;
	}

	/** Lower-case scheme and host, default port dropped, so equal URLs compare equal. */
	static String normalizeUrl(String url) {
		if (url == null)
			return "";
		try {
			URI u = new URI(url.trim());
			String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
			String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
			int port = u.getPort();
			if ((port == 80 && scheme.equals("http")) || (port == 443 && scheme.equals("https")))
				port = -1;
			return scheme + "://" + host + (port < 0 ? "" : ":" + port) + (u.getRawPath() == null ? "" : u.getRawPath());
		} catch (Exception e) {
			return url.trim();
		}
	}

	private static int[] page(Params p, int total) {
		int no = Math.max(1, p.num("PageNo"));
		int count = p.num("PageCount");
		if (count <= 0)
			count = 30;
		long from = Math.min((long) (no - 1) * count, total);
		long to = Math.min(from + count, total);
		return new int[] { (int) from, (int) to };
	}

	private static double km(double lat1, double lng1, double lat2, double lng2) {
		double r = 6371.0;
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * r * Math.asin(Math.sqrt(a));
	}

	/** Distance driven today by the device, from its history. */
	private double todayKm(int deviceId) {
		LocalDate today = LocalDate.now();
		double sum = 0;
		Point last = null;
		for (Point p : points) {
			if (p.deviceId != deviceId || !p.time.toLocalDate().equals(today))
				continue;
			if (last != null)
				sum += km(last.lat, last.lng, p.lat, p.lng);
			last = p;
		}
		return sum;
	}

	private static double round6(double v) {
		return Math.round(v * 1e6) / 1e6;
	}

	private static String one(double v) {
		return String.format(Locale.ROOT, "%.1f", v);
	}

	// ---------------------------------------------------------------- commands

	private static final Map<String, String> COMMAND_NAMES = new HashMap<String, String>();
	static {
		String[] names = { "CR", "Locate now", "DY", "Cut off oil", "HFY", "Restore oil", "SF", "Set fence", "CF", "Remove fence",
				"S71S", "Real-time tracking", "330S715", "Timing tracking", "S71DM", "Track once", "S71G", "GPS off", "S71LED", "LED",
				"S71GJ", "Shut down", "S7101", "Set master number", "330S711", "GPS work hours", "330S714", "Upload interval",
				"330S712", "GPS on", "330S713", "GPS off", "330S7133", "Sentinel tracking", "S71330DDG", "Sentinel tracking off",
				"S71330K", "Timing GPS on", "S71330G", "Timing GPS off", "S7113", "Restore factory settings", "CENTER", "Center number",
				"SOS", "SOS numbers", "OVERSED", "Overspeed", "LOWBAT", "Low battery alarm", "BT", "Vibration alarm", "LEDSET", "LED",
				"CALL", "Monitor", "LZ", "Language and time zone", "UPLOAD", "Work pattern", "REMOVE", "Remove alarm",
				"STOP0", "Cut off oil", "STOP1", "Restore oil", "S7102", "SOS numbers", "S7103", "Change password",
				"SCF0", "Arm", "SCF1", "Disarm", "S200", "Cut off oil", "S201", "Restore oil", "S7108", "Timing interval",
				"S7109", "Vibration alarm", "S7110", "Move alarm", "S7111", "Overspeed", "S21", "Fence", "R8", "Monitor",
				"R1", "Restart", "S7114", "Language", "S7115", "Time zone" };
		for (int i = 0; i < names.length; i += 2)
			COMMAND_NAMES.put(names[i], names[i + 1]);
	}

	private static String commandName(Command c) {
		if (c.type == null || c.type.isEmpty())
			return c.param;
		String n = COMMAND_NAMES.getOrDefault(c.type, c.type);
		return c.param == null || c.param.isEmpty() ? n : n + " (" + c.param + ")";
	}

	/** Commands whose device answers get their answer answerMs after they were sent. */
	private void settleCommands() {
		// Command answers are made up here on each call rather than coming from a tracker. Every
		// sent, unanswered command of a device whose answers flag is set becomes answered once
		// answerMs has passed, with text "OK" and responseDate set to the due time, not the time
		// of the poll. For example, with the default 1500 ms, a command sent at 10:00:00.000 and
		// first polled at 10:00:05 gets responseDate 10:00:01.500.
		LocalDateTime now = LocalDateTime.now();
		for (Command c : commands) {
			if (c.isResponse || !c.isSend)
				continue;
			Device d = device(c.deviceId);
			if (d == null || !d.answers)
				continue;
			LocalDateTime due = c.sendDate.plus(answerMs, ChronoUnit.MILLIS);
			if (now.isBefore(due))
				continue;
			c.isResponse = true;
			c.responseDate = due;
			c.responseText = "OK";
			applyCommand(d, c);
		}
	}

	/** What an answered command changes on the device. */
	private void applyCommand(Device d, Command c) {
		String param = c.param == null ? "" : c.param;
		switch (c.type == null ? "" : c.type) {
		case "CR":
		case "S71DM":
			// a moving device reports where it has got to since its last fix, on its course
			if (!d.isStop && d.speed > 0) {
				// The located position is computed here, not reported by a device. The distance is
				// speed times the hours since the last fix, and a degree of latitude is taken as
				// 111.195 km. For example, at 60 km/h on course 0 for 30 minutes, 30 km moves the
				// latitude by about 0.2698 degrees and leaves the longitude unchanged.
				double km = d.speed * ChronoUnit.MILLIS.between(d.posTime, c.responseDate) / 3600000.0;
				d.lat = round6(d.lat + km / 111.195 * Math.cos(Math.toRadians(d.course)));
				d.lng = round6(d.lng + km / (111.195 * Math.cos(Math.toRadians(d.lat))) * Math.sin(Math.toRadians(d.course)));
			}
			d.posTime = c.responseDate.truncatedTo(ChronoUnit.SECONDS);
			c.responseText = "Position " + d.lat + "," + d.lng;
			break;
		case "S7101":
			d.masterPhone = param;
			break;
		case "CENTER":
			d.settings.put("centerPhone", param);
			break;
		case "SOS": {
			String[] n = param.split(",", -1);
			for (int i = 0; i < 3; i++)
				d.settings.put("sos" + (i + 1), i < n.length ? n[i].trim() : "");
			break;
		}
		case "OVERSED": d.settings.put("overspeed", param); break;
		case "LZ": d.settings.put("lz", param); break;
		case "BT": d.settings.put("vib", param); break;
		case "UPLOAD": d.settings.put("uploadTime", param); break;
		case "LOWBAT": d.settings.put("lowbat", param); break;
		case "LEDSET": d.settings.put("led", param); break;
		case "REMOVE": d.settings.put("remove", param); break;
		default:
		}
	}

	private JSONObject commandJson(Command c) throws JSONException {
		return new JSONObject()
				.put("id", c.id)
				.put("commandName", commandName(c))
				.put("commandType", c.type == null ? "" : c.type)
				.put("sendDate", fmt(c.sendDate))
				.put("responseDate", c.isResponse ? fmt(c.responseDate) : "")
				.put("isSend", c.isSend ? 1 : 0)
				.put("isResponse", c.isResponse ? 1 : 0)
				.put("responseText", c.isResponse ? c.responseText : "");
	}

	// ---------------------------------------------------------------- log-in and account

	private JSONObject userInfo(User u, String key) throws JSONException {
		return new JSONObject()
				.put("userID", u.id)
				.put("loginName", u.loginName)
				.put("name", u.name)
				.put("timeZone", u.timeZone)
				.put("warnStr", u.warnStr)
				.put("key2018", key);
	}

	private JSONObject deviceInfo(Device d, String key) throws JSONException {
		return new JSONObject()
				.put("deviceID", d.id)
				.put("deviceName", d.name)
				.put("sn", d.sn)
				.put("sendCommand", d.sendCommand)
				.put("timeZone", timeZoneOf(d))
				.put("warnStr", d.warnStr)
				.put("model", d.model)
				.put("key2018", key);
	}

	private User userLogin(String name, String pass) {
		for (User u : users)
			if (u.loginName.equalsIgnoreCase(name) && u.password.equals(pass))
				return u;
		return null;
	}

	/** A device by IMEI/SN or by car number, with its own password. */
	private Device deviceLogin(String name, String pass) {
		if (name.isEmpty() || pass.isEmpty())
			return null;
		for (Device d : devices)
			if ((d.sn.equalsIgnoreCase(name) || (!d.carNum.isEmpty() && d.carNum.equalsIgnoreCase(name))) && d.password.equals(pass))
				return d;
		return null;
	}

	private String loginByMg(Params p, String servicePath) throws JSONException {
		String name = p.trimmed("Name"), pass = p.trimmed("Pass");
		User u = userLogin(name, pass);
		if (u != null)
			return new JSONObject().put("state", 0).put("loginType", 0).put("userInfo", userInfo(u, issueKey(servicePath))).toString();
		Device d = deviceLogin(name, pass);
		if (d != null)
			return new JSONObject().put("state", 0).put("loginType", 1).put("deviceInfo", deviceInfo(d, issueKey(servicePath))).toString();
		return state(1);
	}

	private String login(Params p, String servicePath) throws JSONException {
		String name = p.trimmed("Name"), pass = p.trimmed("Pass");
		if ("0".equals(p.trimmed("LoginType"))) {
			User u = userLogin(name, pass);
			if (u != null)
				return new JSONObject().put("state", 0).put("loginType", 0).put("userInfo", userInfo(u, issueKey(servicePath))).toString();
		} else if ("1".equals(p.trimmed("LoginType"))) {
			Device d = deviceLogin(name, pass);
			if (d != null)
				return new JSONObject().put("state", 0).put("loginType", 1).put("deviceInfo", deviceInfo(d, issueKey(servicePath))).toString();
		}
		return state(1);
	}

	private String validAppLogin(Params p) {
		String path = keys.get(p.trimmed("Key"));
		return path != null && path.equals(normalizeUrl(p.str("URL"))) ? "1" : "0";
	}

	private String getUserInfo(Params p) throws JSONException {
		User u = user(p.num("UserID"));
		if (u == null)
			return state(2002);
		return new JSONObject().put("state", 0)
				.put("id", u.id)
				.put("name", u.name)
				.put("loginName", u.loginName)
				.put("contact", u.contact)
				.put("phone", u.phone)
				.put("email", u.email)
				.put("address", u.address)
				.put("timeZone", u.timeZone)
				.toString();
	}

	private String updateUserPass(Params p) {
		User u = user(p.num("UserID"));
		String oldPass = p.trimmed("OldPass"), newPass = p.trimmed("NewPass");
		if (u == null || !u.password.equals(oldPass) || newPass.isEmpty())
			return "0";
		u.password = newPass;
		return "1";
	}

	private String updateDevicePass(Params p) {
		Device d = device(p.num("DeviceID"));
		String oldPass = p.trimmed("OldPass"), newPass = p.trimmed("NewPass");
		if (d == null || !d.password.equals(oldPass) || newPass.isEmpty())
			return "0";
		d.password = newPass;
		return "1";
	}

	// ---------------------------------------------------------------- devices

	private static boolean validSn(String sn) {
		return sn.matches("[0-9A-Za-z]{6,20}");
	}

	private Device newDevice(String sn, int userId) {
		Device d = new Device();
		d.id = nextDeviceId++;
		d.userId = userId;
		d.sn = sn;
		d.name = "Tracker " + sn.substring(Math.max(0, sn.length() - 4));
		d.carNum = "";
		d.phone = "";
		d.masterPhone = "";
		d.model = 123;
		d.type = "GT123";
		d.status = 3;
		d.sendCommand = "0-0-0-0";
		d.password = "";
		d.hireExpireTime = LocalDate.now().plusYears(1).format(DATE);
		d.contact = "";
		d.cellPhone = "";
		d.warnStr = "";
		d.created = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
		d.answers = true;
		for (String k : SETTING_KEYS)
			d.settings.put(k, "");
		// no fix yet: it stays where it was made, offline
		d.posTime = d.created;
		d.stopSince = d.created;
		d.lat = 22.543099;
		d.lng = 114.057868;
		d.isStop = true;
		devices.add(d);
		return d;
	}

	private String addDeviceByMg(Params p) throws JSONException {
		String sn = p.trimmed("SN");
		int userId = p.num("UserID");
		if (user(userId) == null || !validSn(sn))
			return state(1);
		Device d = deviceBySn(sn);
		if (d == null) {
			d = newDevice(sn, userId);
		} else if (d.userId != 0 && d.userId != userId) {
			return state(3);
		} else {
			d.userId = userId;
			d.created = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
		}
		if (!p.trimmed("PhoneNum").isEmpty())
			d.phone = p.trimmed("PhoneNum");
		if (!p.trimmed("MasterPhone").isEmpty())
			d.masterPhone = p.trimmed("MasterPhone");
		return new JSONObject().put("state", 0).put("deviceID", d.id).toString();
	}

	private String updateDeviceByMg(Params p) throws JSONException {
		String sn = p.trimmed("SN"), pass = p.trimmed("Password");
		if (!validSn(sn) || pass.length() < 6)
			return state(1);
		Device d = deviceBySn(sn);
		if (d == null)
			d = newDevice(sn, 0);
		if (!p.trimmed("PhoneNum").isEmpty())
			d.phone = p.trimmed("PhoneNum");
		if (!p.trimmed("MasterPhone").isEmpty())
			d.masterPhone = p.trimmed("MasterPhone");
		d.password = pass;
		return new JSONObject().put("state", 0).put("deviceID", d.id).toString();
	}

	private JSONObject listItem(Device d) throws JSONException {
		return new JSONObject()
				.put("id", d.id)
				.put("name", d.name)
				.put("sn", d.sn)
				.put("carNum", d.carNum)
				.put("phone", d.phone)
				.put("model", d.model)
				.put("status", statusValue(d))
				.put("sendCommand", d.sendCommand)
				.put("positionTime", fmt(d.posTime))
				.put("lat", d.lat)
				.put("lng", d.lng);
	}

	private String getDeviceList(Params p) throws JSONException {
		List<Device> list;
		if (p.num("TypeID") == 0) {
			list = devicesOf(p.num("ID"));
		} else {
			list = new ArrayList<Device>();
			Device d = device(p.num("ID"));
			if (d != null)
				list.add(d);
		}
		if (list.isEmpty())
			return state(2002);
		int[] r = page(p, list.size());
		JSONArray arr = new JSONArray();
		for (int i = r[0]; i < r[1]; i++)
			arr.put(listItem(list.get(i)));
		return new JSONObject().put("state", 0).put("arr", arr).put("resSize", list.size()).toString();
	}

	private String getDeviceDetail(Params p) throws JSONException {
		Device d = device(p.num("DeviceID"));
		if (d == null)
			return state(2002);
		return new JSONObject().put("state", 0)
				.put("id", d.id)
				.put("name", d.name)
				.put("sn", d.sn)
				.put("phone", d.phone)
				.put("model", d.model)
				.put("type", d.type)
				.put("carNum", d.carNum)
				.put("hireExpireTime", d.hireExpireTime)
				.put("userName", d.contact)
				.put("cellPhone", d.cellPhone)
				.put("masterPhone", d.masterPhone)
				.put("status", statusValue(d))
				.put("sendCommand", d.sendCommand)
				.toString();
	}

	private String updateDevice(Params p) throws JSONException {
		Device d = device(p.num("DeviceID"));
		if (d == null)
			return state(2002);
		String name = p.trimmed("DeviceName"), carNum = p.trimmed("CarNum");
		if (name.isEmpty())
			return state(1);
		if (!carNum.isEmpty())
			for (Device o : devices)
				if (o != d && o.carNum.equalsIgnoreCase(carNum))
					return state(2003);
		d.name = name;
		d.carNum = carNum;
		d.phone = p.trimmed("PhoneNumbe");
		d.contact = p.trimmed("CarUserName");
		d.cellPhone = p.trimmed("CellPhone");
		return state(2005);
	}

	private String getDeviceSetInfo(Params p) throws JSONException {
		Device d = device(p.num("DeviceID"));
		if (d == null)
			return state(2002);
		JSONObject o = new JSONObject().put("state", 0);
		for (Map.Entry<String, String> e : d.settings.entrySet())
			o.put(e.getKey(), e.getValue());
		return o.toString();
	}

	private Warn lastWarn(int deviceId) {
		Warn last = null;
		for (Warn w : warns)
			if (w.deviceId == deviceId && (last == null || w.id > last.id))
				last = w;
		return last;
	}

	private String getDeviceStatus(Params p) throws JSONException {
		Device d = device(p.num("DeviceID"));
		if (d == null)
			return state(2002);
		Warn w = lastWarn(d.id);
		return new JSONObject().put("state", 0)
				.put("status", statusValue(d))
				.put("positionTime", fmt(d.posTime))
				.put("warnTxt", w == null ? "" : w.text)
				.put("warnTime", w == null ? "" : fmt(w.created))
				.toString();
	}

	private JSONObject positionJson(Device d) throws JSONException {
		return new JSONObject()
				.put("id", d.id)
				.put("name", d.name)
				.put("positionTime", fmt(d.posTime))
				.put("lat", d.lat)
				.put("lng", d.lng)
				.put("course", String.valueOf(d.course))
				.put("speed", d.speed)
				.put("isStop", d.isStop ? 1 : 0)
				.put("stm", stm(d))
				.put("isGPS", d.isGPS)
				.put("status", statusValue(d));
	}

	private String getTracking(Params p) throws JSONException {
		Device d = device(p.num("DeviceID"));
		if (d == null)
			return state(2002);
		return positionJson(d).put("state", 0).toString();
	}

	private String getMonitorByUserID(Params p) throws JSONException {
		List<Device> list = devicesOf(p.num("UserID"));
		JSONArray arr = new JSONArray();
		for (Device d : list)
			arr.put(positionJson(d));
		return new JSONObject().put("state", list.isEmpty() ? 2002 : 0).put("devices", arr).toString();
	}

	// ---------------------------------------------------------------- history, trips, OBD

	private String getDevicesHistory(Params p) throws JSONException {
		Device d = device(p.num("DeviceID"));
		LocalDateTime from = parseTime(p.str("StartTime")), to = parseTime(p.str("EndTime"));
		if (d == null)
			return state(2002);
		if (from == null || to == null)
			return state(1);
		// an end time given to the minute covers that whole minute
		if (to.getSecond() == 0 && p.trimmed("EndTime").length() <= 16)
			to = to.plusSeconds(59);
		boolean lbs = "1".equals(p.trimmed("ShowLBS"));
		int max = p.num("SelectCount");
		JSONArray arr = new JSONArray();
		for (Point pt : points) {
			if (pt.deviceId != d.id || pt.time.isBefore(from) || pt.time.isAfter(to) || (pt.gps == 0 && !lbs))
				continue;
			if (max > 0 && arr.length() >= max)
				break;
			arr.put(new JSONObject()
					.put("pt", fmt(pt.time))
					.put("lat", pt.lat)
					.put("lng", pt.lng)
					.put("c", String.valueOf(pt.course))
					.put("s", pt.speed)
					.put("stop", pt.stop ? 1 : 0)
					.put("g", pt.gps)
					.put("stm", String.valueOf(pt.stop ? pt.stm : 0)));
		}
		if (arr.length() == 0)
			return state(2002);
		return new JSONObject().put("state", 0).put("devices", arr).toString();
	}

	private String getTrip(Params p) throws JSONException {
		Device d = device(p.num("DeviceID"));
		LocalDateTime day = parseTime(p.str("Time"));
		if (d == null)
			return state(2002);
		if (day == null)
			return state(1);
		List<Trip> list = new ArrayList<Trip>();
		for (Trip t : trips)
			if (t.deviceId == d.id && t.start.toLocalDate().equals(day.toLocalDate()))
				list.add(t);
		if (list.isEmpty())
			return state(2002);
		list.sort(Comparator.comparing(t -> t.start));
		JSONArray arr = new JSONArray();
		for (Trip t : list)
			arr.put(new JSONObject().put("startTime", fmt(t.start)).put("endTime", fmt(t.end)));
		return new JSONObject().put("state", 0).put("arr", arr).toString();
	}

	private String getCarTodayOBD(Params p) throws JSONException {
		Device d = device(p.num("DeviceID"));
		if (d == null || d.obd == null)
			return state(2002);
		double today = todayKm(d.id);
		double per100 = d.obd.optDouble("oil100", 8.0);
		double totalKm = d.obd.optDouble("totalKm", 0) + today;
		return new JSONObject().put("state", 0)
				.put("allDistance", one(totalKm))
				.put("todayDistance", one(today))
				.put("allOIL", one(totalKm * per100 / 100))
				.put("todayOil", one(today * per100 / 100))
				.put("Oil100", one(per100))
				.put("score", d.obd.optInt("score", 80))
				.put("pid", d.obd.optString("pid", ""))
				.toString();
	}

	private String getCarNewOBDDetail(Params p) throws JSONException {
		Device d = device(p.num("DeviceID"));
		if (d == null || d.obd == null)
			return state(2002);
		JSONObject detail = d.obd.optJSONObject("detail");
		JSONObject o = new JSONObject().put("state", 0)
				.put("isNormal", d.obd.optString("pid", "").isEmpty() ? "1" : "0")
				.put("pidInfo", d.obd.optString("pidInfo", ""));
		for (String k : OBD_KEYS)
			o.put(k, detail == null ? "" : detail.optString(k, ""));
		// the mileage figures follow the history
		double today = todayKm(d.id);
		o.put("zlc", one(d.obd.optDouble("totalKm", 0) + today));
		o.put("dclc", one(today));
		return o.toString();
	}

	// ---------------------------------------------------------------- geofences

	private JSONObject fenceJson(Fence f) throws JSONException {
		return new JSONObject()
				.put("geofenceID", f.id)
				.put("fenceName", f.name)
				.put("lat", f.lat)
				.put("lng", f.lng)
				.put("radius", f.radius)
				.put("createTime", fmt(f.created));
	}

	private String getGeofence(Params p) throws JSONException {
		int deviceId = p.num("DeviceID");
		JSONArray arr = new JSONArray();
		for (Fence f : fences)
			if (f.deviceId == deviceId)
				arr.put(fenceJson(f));
		if (arr.length() == 0)
			return state(2002);
		return new JSONObject().put("state", 0).put("geofences", arr).toString();
	}

	private Fence fence(int id, int deviceId) {
		for (Fence f : fences)
			if (f.id == id && f.deviceId == deviceId)
				return f;
		return null;
	}

	private String getGeofenceDetail(Params p) throws JSONException {
		Device d = device(p.num("DeviceID"));
		Fence f = d == null ? null : fence(p.num("GeofenceID"), d.id);
		if (f == null)
			return state(2002);
		return fenceJson(f).put("state", 0).put("deviceLat", d.lat).put("deviceLng", d.lng).toString();
	}

	private String saveGeofence(Params p) {
		Device d = device(p.num("DeviceID"));
		String name = p.trimmed("GeofenceName");
		double lat = p.dbl("Lat"), lng = p.dbl("Lng"), radius = p.dbl("Radius");
		if (d == null || name.isEmpty() || !(lat >= -90 && lat <= 90) || !(lng >= -180 && lng <= 180) || !(radius > 0))
			return "0";
		int id = p.num("GeofenceID");
		Fence f;
		if (id == 0) {
			f = new Fence();
			f.id = nextFenceId++;
			f.deviceId = d.id;
			f.created = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
			fences.add(f);
		} else {
			f = fence(id, d.id);
			if (f == null)
				return "0";
		}
		f.userId = p.num("UserID");
		f.name = name;
		f.lat = lat;
		f.lng = lng;
		f.radius = radius;
		return String.valueOf(f.id);
	}

	private String delGeofence(Params p) {
		Fence f = fence(p.num("GeofenceID"), p.num("DeviceID"));
		if (f == null)
			return "0";
		fences.remove(f);
		return "1";
	}

	// ---------------------------------------------------------------- commands

	private String sendCommandByAPP(Params p) {
		Device d = device(p.num("DeviceID"));
		if (d == null && !p.trimmed("SN").isEmpty())
			d = deviceBySn(p.trimmed("SN"));
		if (d == null)
			return "-1";
		// not enabled or in arrears: the service does not reach it
		if (d.status == 0 || d.status == 4)
			return "-2";
		String type = p.trimmed("CommandType"), param = p.trimmed("Paramter");
		if (type.isEmpty() && param.isEmpty())
			return "-4";
		Command c = new Command();
		c.id = nextCommandId++;
		c.deviceId = d.id;
		c.type = type;
		c.param = param;
		c.sendDate = LocalDateTime.now();
		// an offline device gets it when it comes back
		c.isSend = d.status == 1 || d.status == 2;
		c.responseText = "";
		commands.add(c);
		return String.valueOf(c.id);
	}

	private String getResponse(Params p) throws JSONException {
		int id = p.num("CommandID");
		for (Command c : commands)
			if (c.id == id)
				return commandJson(c).put("state", 0).toString();
		return state(2002);
	}

	private String getCommandList(Params p) throws JSONException {
		Device d = device(p.num("DeviceID"));
		if (d == null && !p.trimmed("SN").isEmpty())
			d = deviceBySn(p.trimmed("SN"));
		if (d == null)
			return state(2002);
		List<Command> list = new ArrayList<Command>();
		for (Command c : commands)
			if (c.deviceId == d.id)
				list.add(c);
		if (list.isEmpty())
			return state(2002);
		list.sort((x, y) -> x.sendDate.equals(y.sendDate) ? y.id - x.id : y.sendDate.compareTo(x.sendDate));
		int[] r = page(p, list.size());
		JSONArray arr = new JSONArray();
		for (int i = r[0]; i < r[1]; i++)
			arr.put(commandJson(list.get(i)));
		return new JSONObject().put("state", 0).put("commandArr", arr).put("resSize", list.size()).toString();
	}

	// ---------------------------------------------------------------- warnings

	/** Warnings of one device (TypeID 1) or of all the user's devices (TypeID 0), newest first. */
	private List<Warn> warnsFor(int id, int typeId) {
		List<Warn> list = new ArrayList<Warn>();
		for (Warn w : warns) {
			Device d = device(w.deviceId);
			if (typeId == 0 ? d != null && d.userId == id : w.deviceId == id)
				list.add(w);
		}
		list.sort((x, y) -> y.id - x.id);
		return list;
	}

	private String getWarnList(Params p) throws JSONException {
		List<Warn> list = warnsFor(p.num("ID"), p.num("TypeID"));
		if (list.isEmpty())
			return state(2002);
		int[] r = page(p, list.size());
		JSONArray arr = new JSONArray();
		for (int i = r[0]; i < r[1]; i++) {
			Warn w = list.get(i);
			Device d = device(w.deviceId);
			arr.put(new JSONObject()
					.put("id", w.id)
					.put("deviceID", w.deviceId)
					.put("name", d == null ? "" : d.name)
					.put("warn", w.text)
					.put("createDate", fmt(w.created))
					.put("deviceDate", fmt(w.deviceTime)));
		}
		return new JSONObject().put("state", 0).put("arr", arr).put("resSize", list.size()).toString();
	}

	private String getNewWarn(Params p) throws JSONException {
		int lastId = p.num("LastID");
		List<Warn> list = warnsFor(p.num("ID"), p.num("TypeID"));
		if (list.isEmpty() || list.get(0).id <= lastId)
			return new JSONObject().put("state", 2002).put("id", lastId).toString();
		Warn w = list.get(0);
		Device d = device(w.deviceId);
		return new JSONObject().put("state", 0)
				.put("id", w.id)
				.put("deviceID", w.deviceId)
				.put("name", d == null ? "" : d.name)
				.put("warnTxt", w.text)
				.put("warnTime", fmt(w.created))
				.toString();
	}

	private String clearExceptionMessageByID(Params p) throws JSONException {
		int id = p.num("ID"), typeId = p.num("TypeID"), warnId = p.num("ExceptionID");
		for (Iterator<Warn> it = warns.iterator(); it.hasNext();) {
			Warn w = it.next();
			if (w.id != warnId)
				continue;
			Device d = device(w.deviceId);
			if (typeId == 0 ? d == null || d.userId != id : w.deviceId != id)
				break;
			it.remove();
			return state(0);
		}
		return state(2002);
	}
}
