/*
 * The host uses this interface to supply two identity strings on request.
 */
package com.cyvenor.data.aphone.core.api;

/**
 * 身份标识来源，由宿主应用通过IdentityHolder.setDelegate设置
 */
public interface IdentitySource {

    String getFirstValue();

    String getSecondValue();
}
