/*
 * Drives the map screen with the clock set to local noon. It checks the asset boundary line, a
 * lost client shown after one failed and one good fetch, and client and forward markers. Near
 * drivers are fetched 8 s after start and again on a long press, at most once per 10 s. Choosing a
 * driver sends /SelSpecDriver, and a recreated screen still shows the kept lost client. Markers
 * are looked up by position through at(), so each step's result is read straight off the MapView.
 */
package com.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.driver.PhoneTestBase;
import com.driver.activity.R;
import com.driver.host.PhoneHost;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.tencentmap.mapsdk.map.MapView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MapJobsTest extends PhoneTestBase {
	/**
	 * Reassigned after recreate(), since the new screen has its own MapView.
	 */
	private MapView map;

	/** The marker at a point, or null. */
	private Marker at(double lat, double lng) {
		// Matches within 1e-5° on both axes and returns the first marker found.
		for (Marker m : map.getMarkers()) {
			if (Math.abs(m.getPosition().getLatitude() - lat) < 1e-5 && Math.abs(m.getPosition().getLongitude() - lng) < 1e-5) {
				return m;
			}
		}
		return null;
	}

	@Test
	public void nearDriversOnTheMapTakeAClientAndClientMarkersAndBoundlinesShow() throws Exception {
		// lost clients are fetched from 10 o'clock on: the phone's clock reads noon
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour)));
		// a driver whose position doesn't parse gets no marker, and the markers after it stay right
		operator("/Operator/Set?path=/GetNearDrivers", "[{\"id\":9004,\"name\":\"赵师傅\",\"state\":0,\"latitude\":\"\",\"longtitude\":\"\","
				+ "\"hometown\":\"安徽\",\"photoAddr\":\"\",\"driverSetState\":0,\"needShuttle\":0},{\"id\":9002,\"name\":\"王师傅\",\"state\":0,\"latitude\":\"30.281\",\"longtitude\":\"120.161\","
				+ "\"hometown\":\"浙江\",\"photoAddr\":\"\",\"driverSetState\":0,\"needShuttle\":1},{\"id\":9003,\"name\":\"李师傅\",\"state\":1,"
				+ "\"latitude\":\"30.282\",\"longtitude\":\"120.162\",\"hometown\":\"江苏\",\"photoAddr\":\"\",\"driverSetState\":2,\"needShuttle\":0}]");
		// the first reply to the lost clients' fetch is no JSON
		operator("/Operator/Set?path=/GetLostMsg", "<html>Bad Gateway</html>");
		// Places driver 9002 on the host; the same call with only the id later returns what that
		// driver has received.
		operator("/DriverApp", "id=9002&latitude=30.281&longtitude=120.161");
		startMain(8001);
		map = (MapView) main.findViewById(R.id.bmapView);
		// Two readings 2.5 s apart start the app's location-driven jobs.
		for (int i = 0; i < 2; i++) {
			fixes(1, PhoneHost.LAT, PhoneHost.LNG);
			waitFor(() -> false, 2500);
		}

		// boundary lines from assets, lost clients once
		assertTrue(waitFor(() -> map.getPolylines().size() == 1, 3000));
		// The boundary line from assets has 5 points.
		assertEquals(5, map.getPolylines().get(0).getPoints().size());
		assertNotNull(serverGot(5000, "/GetLostMsg", "driverId=8001", "lat=30.28"));
		assertTrue(waitFor(() -> "网络出现错误，请重试！".equals(toast()), 5000));
		// The failed fetch's thread ends, so the next reading can start a new one.
		assertTrue(threadEnds("GetLostMsgFromServer", 5000));
		operator("/Operator/Set?path=/GetLostMsg", "[{\"time\":\"2026-12-14 21:05:00\",\"clientLat\":\"30.29\",\"clientLng\":\"120.17\"}]");
		fixes(1, PhoneHost.LAT, PhoneHost.LNG);
		assertTrue(waitFor(() -> at(30.29, 120.17) != null, 5000));
		long fetches = count("POST /GetLostMsg");
		fixes(2, PhoneHost.LAT, PhoneHost.LNG);
		// Once a lost client has been shown, further readings fetch no more.
		assertEquals(fetches, count("POST /GetLostMsg"));
		map.pressMarker(at(30.29, 120.17));
		assertTrue(texts(dialog()).contains("叫单时间:2026-12-14 21:05:00"));
		dialog().findViewById(android.R.id.button1).performClick();
		// the latest client (a client's order), others' forwards in the hall, my forward unanswered 10 min
		operator("/Operator/Push?driverId=8001", "{\"msgType\":1,\"msgContent\":[{\"clientPhone\":\"13911112222\",\"clientWeixinId\":\"\","
				+ "\"clientFromArea\":10000,\"msgType\":0,\"senderType\":\"顾客\",\"clientAddress\":\"\",\"postwords\":\"\","
				+ "\"time\":\"2026-12-15 12:00:00\",\"clientLatitude\":\"30.275\",\"clientLongtitude\":\"120.155\"}]}");
		String forward = "&senderType=顾客&clientAddress=&postwords=&clientWeixinId=&clientFromArea=10000&clientLatitude=";
		operator("/DriverAddReassignMsg", "driverId=9002&clientPhone=13922223333&time=2026-12-15 12:01:00" + forward + "30.27&clientLongtitude=120.15");
		// My own forward is stamped 10 min back, the age at which it shows as unanswered.
		String tenMinAgo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 600000));
		operator("/DriverAddReassignMsg", "driverId=8001&clientPhone=13933334444&time=" + tenMinAgo + forward + "30.26&clientLongtitude=120.14");
		click(main.getWindow().getDecorView(), R.id.reassign_msg_list_refresh_btn);
		click(main.getWindow().getDecorView(), R.id.my_forward_msg_list_refresh_btn);
		assertTrue(waitFor(() -> at(30.275, 120.155) != null && at(30.27, 120.15) != null && at(30.26, 120.14) != null, 8000));

		// drivers near the phone, once 8 s after start
		assertNotNull(serverGot(12000, "/GetNearDrivers", "driverId=8001", "latitude=30.28"));
		assertTrue(waitFor(() -> at(30.281, 120.161) != null && at(30.282, 120.162) != null, 5000));
		assertEquals("王师傅", at(30.281, 120.161).getTitle());
		// The first near-driver fetch was less than 10 s ago, so a manual refresh is refused.
		click(main.getWindow().getDecorView(), R.id.request);
		assertEquals("10秒内只能刷新一次", toast());
		PhoneHost.serverLog.clear();
		waitFor(() -> false, 10000);
		map.performLongClick();
		assertTrue(texts(dialog()).contains("以此点为显示中心?"));
		dialog().findViewById(android.R.id.button1).performClick();
		assertNotNull(serverGot(5000, "/GetNearDrivers", "latitude=30.28"));
		assertTrue(waitFor(() -> "刷新成功".equals(toast()), 5000));
		// Only driver markers carry titles: 9002 and 9003, not 9004.
		assertEquals(2, map.getMarkers().stream().filter(m -> !m.getTitle().isEmpty()).count());

		map.pressMarker(at(30.281, 120.161));
		Intent intent = started(main);
		assertEquals(DriverPopupActivity.class.getName(), intent.getComponent().getClassName());
		Activity popup = Robolectric.buildActivity(DriverPopupActivity.class, intent).setup().get();
		View root = popup.getWindow().getDecorView();
		assertTrue(texts(popup).contains("[姓名:王师傅] [籍贯:浙江] [状态:空闲]"));
		type(root, R.id.spec_driver_clientphone, "1380000000");
		click(root, R.id.selectDriver);
		// A 10-digit phone is refused.
		assertEquals("电话只能为11位的数字", toast());
		type(root, R.id.spec_driver_clientphone, "13800000000");
		type(root, R.id.spec_driver_postwords, "西湖边接人");
		click(root, R.id.selectDriver);
		// The phone and the note are sent joined by a newline as postwords.
		assertNotNull(serverGot(5000, "/SelSpecDriver", "driverId=9002", "fromDriverId=8001", "postwords=13800000000\\n西湖边接人"));
		assertTrue(waitFor(() -> "选择司机成功！".equals(toast()) && popup.isFinishing(), 5000));
		assertTrue(threadEnds("SelSpecDriverThread", 5000));
		assertTrue(operator("/DriverApp", "id=9002").contains("\"clientPhone\":\"13800000000\""));

		// the main screen recreated, as on a rotation: its map shows the kept lost client, and it gets its init data
		long inits = count("POST /GetInitData");
		// recreate() rebuilds the activity as a configuration change would.
		main = mainController.recreate().get();
		map = (MapView) main.findViewById(R.id.bmapView);
		assertTrue(waitFor(() -> at(30.29, 120.17) != null, 5000));
		fixes(2, PhoneHost.LAT, PhoneHost.LNG);
		assertTrue(waitFor(() -> count("POST /GetInitData") > inits, 10000));
	}

	/**
	 * Locks serverLog while streaming it, since host threads append to it.
	 */
	private static long count(String fragment) {
		synchronized (PhoneHost.serverLog) {
			return PhoneHost.serverLog.stream().filter(line -> line.contains(fragment)).count();
		}
	}
}
