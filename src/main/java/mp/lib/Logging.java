package mp.lib;

public final class Logging {
    public static final Logger logger = new Logger();
}
