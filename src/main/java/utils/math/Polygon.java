/*
 * Tests whether a latitude/longitude point lies inside a polygon whose vertex coordinates are
 * stored multiplied by coorCoefficient. It first counts any point within one unit of an edge as
 * inside. Otherwise it uses ray-casting parity.
 */
package utils.math;

import java.util.ArrayList;

/**
 * 多边形，顶点坐标已乘以coorCoefficient
 */
public class Polygon {

	/**
	 * With this factor one unit equals 1e-6 degree.
	 */
	public static final double coorCoefficient = 1000000;

	private ArrayList<Double> xs;
	private ArrayList<Double> ys;

	public Polygon(ArrayList<Double> xs, ArrayList<Double> ys) {
		this.xs = xs;
		this.ys = ys;
	}

	/**
	 * 判断点是否在多边形内（射线法），点落在边上（误差1e-6度内）也算在内
	 * @param lat 纬度（度）
	 * @param lng 经度（度）
	 */
	public boolean isPointInPolygon(double lat, double lng) {
		// x is the scaled latitude and y the scaled longitude, matching the order of xs and ys.
		double x = lat * coorCoefficient;
		double y = lng * coorCoefficient;
		int n = xs.size();
		boolean inside = false;
		// j trails i, so each vertex pairs with the one before it, and vertex 0 pairs with the
		// last to close the ring; with no vertices the loop is skipped and false is returned.
		for (int i = 0, j = n - 1; i < n; j = i++) {
			double xi = xs.get(i), yi = ys.get(i);
			double xj = xs.get(j), yj = ys.get(j);
			// 离边不到1个单位(1e-6度)就算在边上
			double segLen = Math.hypot(xj - xi, yj - yi);
			// The cross product equals the point's distance from the edge's line times segLen, so
			// comparing it with segLen tests a distance of at most one unit; the bounding box,
			// padded by one unit, keeps this to the segment itself.
			if (Math.abs((x - xi) * (yj - yi) - (y - yi) * (xj - xi)) <= segLen
					&& Math.min(xi, xj) - 1 <= x && x <= Math.max(xi, xj) + 1
					&& Math.min(yi, yj) - 1 <= y && y <= Math.max(yi, yj) + 1) {
				return true;
			}
			// The edge must straddle y, which also makes yj - yi nonzero; each crossing on the far
			// side of x flips the parity. For a square from 0 to 10, the point (5,5) crosses one
			// edge and is inside.
			if ((yi > y) != (yj > y)
					&& x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
				inside = !inside;
			}
		}
		return inside;
	}
}
