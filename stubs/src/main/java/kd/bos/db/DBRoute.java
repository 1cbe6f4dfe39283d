// Stand-in for the kd.bos host: a database route (all routes reach the one store).
package kd.bos.db;

public class DBRoute {
	public static DBRoute of(String routeKey) {
		return new DBRoute();
	}
}
