/*
 * Loads every asset file under "boundlines" once into a list of boundary polygons, one list of
 * LatLng points per file, in the order the asset listing returns them. The first call to
 * getUrbanBoundlines parses everything in the constructor; later calls return the same instance
 * and ignore the context they pass.
 */
package utils.cross_area_boundline;

import android.content.Context;

import com.tencent.mapsdk.raster.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class UrbanBoundlines {
	private String boundlineFolderName = "boundlines";

	private static UrbanBoundlines urbanBoundline = null;
	private ArrayList<ArrayList<LatLng>> allUrbanBoundlines = new ArrayList<ArrayList<LatLng>>();

	private Context context;

	private UrbanBoundlines(Context context) {
		this.context = context;
		parseUrbanBoundLinesFromAssets();
	}

	public static UrbanBoundlines getUrbanBoundlines(Context context) {
		if (urbanBoundline == null) {
			urbanBoundline = new UrbanBoundlines(context);
		}
		return urbanBoundline;
	}

	/**
	 * Returns the internal list itself, so a caller that modifies it changes what every other
	 * caller sees.
	 */
	public ArrayList<ArrayList<LatLng>> getAllUrbanBoundlines() {
		return allUrbanBoundlines;
	}

	private void parseUrbanBoundLinesFromAssets() {
		try {
			String[] fileLists = context.getAssets().list(boundlineFolderName);

			if (fileLists != null) {
				for (int i = 0; i < fileLists.length; i++) {
					String fileName = boundlineFolderName + "/" + fileLists[i];
					ArrayList<LatLng> anUrbanBoundline = parseAnUrbanBoundlineFile(fileName);
					allUrbanBoundlines.add(anUrbanBoundline);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private ArrayList<LatLng> parseAnUrbanBoundlineFile(String fileName) {
		ArrayList<LatLng> urbanArea = new ArrayList<LatLng>();
		try {
			InputStreamReader inputReader = new InputStreamReader(context
					.getAssets().open(fileName));

			BufferedReader bufReader = new BufferedReader(inputReader);

			String line = "";
			while ((line = bufReader.readLine()) != null) {
				// Skips blank or too-short lines; a line needs at least five characters, such as
				// "1,2.5", to be parsed.
				if (line.length() < 5) {
					continue;
				}

				// A line such as "31.2, 121.5" splits into exactly two parts and becomes
				// LatLng(31.2, 121.5); lines with any other number of commas are ignored.
				String[] coords = line.split(",");
				if (coords != null && coords.length == 2) {
					double lat = Double.valueOf(coords[0].trim());
					double lng = Double.valueOf(coords[1].trim());
					urbanArea.add(new LatLng(lat, lng));
				}
			}

			if (bufReader != null) {
				bufReader.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return urbanArea;
	}
}
