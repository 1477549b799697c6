/*
 * Outcome of FixChecker.applyPendingFix, which calls exactly one of these methods per run.
 */
package com.welretia.mhotfix;

interface FixCallback {

    void onSuccess();

    void onFailure();
}
