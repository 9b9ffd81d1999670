/*
 * Maps a location to the server that serves it. On first use the singleton reads each asset file
 * under "server_district": the first usable line of a file is that district's server IP, and the
 * "lat,lng" lines after it are its boundary vertices. These fill three lists kept parallel by
 * index (points, IPs, polygons), and getPointBelongServerIp returns the IP of the first polygon
 * that contains the point.
 */
package utils.server_district;

import android.content.Context;

import com.tencent.mapsdk.raster.model.LatLng;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

import utils.math.Polygon;

public class ServerDistrict {

	private String folderName = "server_district";

	private static ServerDistrict serverDistrict = null;
	private ArrayList<ArrayList<LatLng>> districts = new ArrayList<ArrayList<LatLng>>();
	/**
	 * Index i must match districts and districtPolygons, so each district file needs at least one
	 * line of five or more characters to supply its IP entry.
	 */
	private ArrayList<String> districtsSeriverIp = new ArrayList<String>();
	private ArrayList<Polygon> districtPolygons;

	private Context context;

	private ServerDistrict(Context context) {
		this.context = context;
		parseDistrictFiles();
	}

	public static ServerDistrict getServerDistrict(Context context) {
		if (serverDistrict == null) {
			serverDistrict = new ServerDistrict(context);
		}

		return serverDistrict;
	}

	private void parseDistrictFiles() {
		try {
			String[] fileLists = context.getAssets().list(folderName);
			// With no listing, districtPolygons stays null, and getPointBelongServerIp treats that
			// as having no districts.
			if (fileLists == null) {
				return;
			}
			for (int i = 0; i < fileLists.length; i++) {
				String fileName = folderName + "/" + fileLists[i];
				System.out.println(i + ":" + fileLists[i]);
				ArrayList<LatLng> aDistrict = parseADistrictFile(fileName);
				districts.add(aDistrict);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Runs even if the listing or a file failed above, building polygons from whatever
		// districts were read.
		districtPolygons = new ArrayList<Polygon>();
		Iterator<ArrayList<LatLng>> districtIt = districts.iterator();
		while (districtIt.hasNext()) {
			ArrayList<Double> polygonXa = new ArrayList<Double>();
			ArrayList<Double> polygonYa = new ArrayList<Double>();

			ArrayList<LatLng> aDistrict = districtIt.next();
			Iterator<LatLng> aDistrictIt = aDistrict.iterator();
			while (aDistrictIt.hasNext()) {
				LatLng point = aDistrictIt.next();
				addPolygonVetex(point.getLatitude(), point.getLongitude(),
						polygonXa, polygonYa);
			}

			Polygon aDistrictPolygon = new Polygon(polygonXa, polygonYa);
			districtPolygons.add(aDistrictPolygon);
		}
	}

	/**
	 * Latitude becomes x and longitude becomes y, each scaled by Polygon.coorCoefficient before it
	 * is stored in the polygon.
	 */
	private void addPolygonVetex(double x, double y,
			ArrayList<Double> polygonXa, ArrayList<Double> polygonYa) {
		polygonXa.add(x * Polygon.coorCoefficient);
		polygonYa.add(y * Polygon.coorCoefficient);
	}

	/**
	 * Returns a fixed fallback address when no polygons exist or none contains the point.
	 * Districts are tested in file order, so where they overlap the earlier file wins, and an
	 * exception from one polygon test just moves on to the next.
	 */
	public String getPointBelongServerIp(double lat, double lng) {

		String defaultIp = "203.0.113.10";
		if (districtPolygons == null || districtPolygons.size() == 0) {
			return defaultIp;
		}

		for (int i = 0; i < districtPolygons.size(); i++) {
			Polygon polygon = districtPolygons.get(i);
			try {
				if (polygon.isPointInPolygon(lat, lng)) {
					defaultIp = districtsSeriverIp.get(i);
					break;
				}
			} catch (Exception e) {
			}
		}

		return defaultIp;
	}

	private ArrayList<LatLng> parseADistrictFile(String fileName) {
		ArrayList<LatLng> anArea = new ArrayList<LatLng>();
		try {
			InputStreamReader inputReader = new InputStreamReader(context
					.getAssets().open(fileName));
			BufferedReader bufReader = new BufferedReader(inputReader);

			boolean firstLine = true;
			String line = "";
			while ((line = bufReader.readLine()) != null) {
				if (line.length() < 5) {
					continue;
				}

				// the first usable line of a district file holds its server IP
				if (firstLine) {
					firstLine = false;
					districtsSeriverIp.add(line);
				}

				// The IP line holds no comma, so it splits into one part and is not taken as a
				// vertex.
				String[] coords = line.split(",");
				if (coords != null && coords.length == 2) {
					double lat = Double.valueOf(coords[0].trim());
					double lng = Double.valueOf(coords[1].trim());
					anArea.add(new LatLng(lat, lng));
				}
			}

			if (bufReader != null) {
				bufReader.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return anArea;
	}

}
