// Stand-in for the kd.bos host: a database route (all routes reach the one store).
package kd.bos.db;

public class DBRoute {
	private final String routeKey;

	public DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	public static DBRoute of(String routeKey) {
		return new DBRoute(routeKey);
	}

	public String getRouteKey() {
		return routeKey;
	}
}
