/*
 * Singleton IdentitySource that forwards both identity values to a delegate set at run time, and
 * returns an empty string when no delegate is set or the delegate returns null.
 */
package com.cyvenor.data.aphone.core.identity;

import com.cyvenor.data.aphone.core.api.IdentitySource;

/**
 * 单例代理，未设置代理或代理返回null时返回空字符串
 */
public class IdentityHolder implements IdentitySource {

    private static volatile IdentityHolder instance;
    private IdentitySource delegate;

    public void setDelegate(IdentitySource delegate) {
        this.delegate = delegate;
    }

    public static IdentityHolder getInstance() {
        if (instance == null) {
            instance = new IdentityHolder();
        }
        return instance;
    }

    @Override
    public String getFirstValue() {
        // The delegate is called twice, once for the null check and once for the value, so what is
        // returned comes from the second call.
        return delegate == null ? "" : delegate.getFirstValue() == null ? "" : delegate.getFirstValue();
    }

    @Override
    public String getSecondValue() {
        return delegate == null ? "" : delegate.getSecondValue() == null ? "" : delegate.getSecondValue();
    }
}
