package kd.bos.logging;

/**
 * Stand-in for the host platform's logger: writes to the console.
 */
public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        System.out.println("INFO " + name + " - " + message);
    }

    public void error(String message, Throwable throwable) {
        System.err.println("ERROR " + name + " - " + message);
        throwable.printStackTrace();
    }
}
