/*
 * One shared instance holding a read timeout value.
 */
package unnamed;

public class DownloadConfig {
    public static final DownloadConfig INSTANCE = new DownloadConfig();
    public int readTimeout;
}
