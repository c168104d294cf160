package seven.irish.music.sh;

final class ObjectUtils
{
	/**
	 * Null-safe equality: two nulls are equal.
	 */
	static boolean equal(Object a, Object b)
	{
		// a == b covers two nulls and the same instance.
		return a == b || (a != null && a.equals(b));
	}
}
