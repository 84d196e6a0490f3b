package kd.bos.db;

/**
 * Stand-in for the host platform's database route. There is one database here, so every route leads to it.
 */
public class DBRoute {
    private DBRoute() {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
