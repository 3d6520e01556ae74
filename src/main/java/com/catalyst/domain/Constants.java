package com.catalyst.domain;

/**
 * Constants of the alternate build flavour that differ from com.melsavik.domain.Constants.
 */
public class Constants {

    /**
     * Action of the local broadcast that carries a push message to MainActivity in this flavour.
     */
    public static final String BROADCAST_ACTION = "com.catalyst.DISPLAY_MESSAGE";
}
