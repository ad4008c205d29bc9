/*
 * Wraps a ReentrantReadWriteLock. Each lockRead must be paired with releaseRead, and each
 * lockWrite with releaseWrite, on the same thread, because releasing a lock the thread does not
 * hold throws.
 */
package art.library.utils.synchro;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Read/write lock: many readers or one writer.
 */
public class Mutex
{
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	public void lockRead()
	{
		lock.readLock().lock();
	}

	public void releaseRead()
	{
		lock.readLock().unlock();
	}

	public void lockWrite()
	{
		lock.writeLock().lock();
	}

	public void releaseWrite()
	{
		lock.writeLock().unlock();
	}
}
