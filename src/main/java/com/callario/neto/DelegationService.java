package com.callario.neto;

import r0.g_2;

/**
 * Overrides onCreate only to call the base class. It adds no behavior of its own.
 */
public class DelegationService extends g_2 {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
