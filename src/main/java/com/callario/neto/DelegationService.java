/*
 * Subclass of the library's DelegationService, with no behaviour of its own.
 */
package com.callario.neto;

public class DelegationService extends com.google.androidbrowserhelper.trusted.DelegationService {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
