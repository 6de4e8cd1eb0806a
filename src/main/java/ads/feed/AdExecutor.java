/*
 * Shares one single-thread executor, so queued ad loads run one at a time in order.
 */
package ads.feed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AdExecutor {
	public final static ExecutorService executor = Executors.newSingleThreadExecutor();
}
