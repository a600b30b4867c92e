package surah.baqarah.pdf;

import android.os.Binder;

/**
 * The Binder that a local service returns from onBind, so that a bound client in the same process
 * can reach the service itself.
 */
public class LocalBinder<T> extends Binder
{
    private final T service;

    public LocalBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
