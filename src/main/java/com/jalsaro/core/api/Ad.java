package com.jalsaro.core.api;

/**
 * One ad handed to the host.
 */
public interface Ad {

    String getId();

    String getPackageName();
}
