package seven.irish.music.sh;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes so that PendingIntents made for different requests don't replace each other.
 */
final class RequestCodes
{
	private static final AtomicInteger lastCode = new AtomicInteger();

	static int next()
	{
		// The increment is atomic, so concurrent callers get distinct codes; the first code is 1.
		return lastCode.incrementAndGet();
	}
}
