// Stand-in of the kd.bos platform (not its code): a logger; info is dropped, error goes to stderr.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String format, Object... args) {
    }

    public void error(String format, Object... args) {
        StringBuilder sb = new StringBuilder(name).append(": ");
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(format, from, at).append(arg);
            from = at + 2;
        }
        System.err.println(sb.append(format.substring(from)));
    }
}
