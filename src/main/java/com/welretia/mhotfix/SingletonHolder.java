/*
 * Holds the single FixManager, which is built the first time instance is read.
 */
package com.welretia.mhotfix;

final class SingletonHolder {

    static final FixManager instance = new FixManager();
}
