/* Stand-in for the BlackBox engine's host configuration: see BlackBoxCore. */
package top.niunaijun.blackbox.app.configuration;

public abstract class ClientConfiguration {
    public abstract String getHostPackageName();
}
