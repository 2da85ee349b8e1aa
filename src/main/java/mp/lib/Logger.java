package mp.lib;

/**
 * The library's logger, taken from Logging.logger.
 */
public final class Logger {
}
