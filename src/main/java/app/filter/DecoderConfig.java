package app.filter;

/**
 * Marks the configuration of a decoder the viewer ships with (as opposed to one described by the
 * server).
 */
public interface DecoderConfig {
}
