/*
 * Wraps a service instance in a Binder, so that onBind can return it and a caller in the same
 * process can cast the binder and call getService.
 */
package com.Fenvovex.djterpesona.remixtiktok;

import android.app.Service;
import android.os.Binder;

/**
 * Binder returned by onBind. A caller bound in the same process gets the service itself from it.
 */
public class ServiceBinder<T extends Service> extends Binder
{
    private final T service;

    public ServiceBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
